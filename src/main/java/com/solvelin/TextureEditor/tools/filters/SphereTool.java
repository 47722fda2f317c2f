/*
 * Builds the sphere filter tool. getNewInfo supplies the factory and five presets.
 * onCreateBottomMenu maps the filter's radius and center, which are stored in target coordinates,
 * onto normalized sliders. Each custom listener converts a slider fraction back to coordinates
 * using the target bounds captured when the menu was built, writes the uniform and then calls
 * refresh. The refraction index is the only option bound directly to its uniform.
 */
package com.solvelin.TextureEditor.tools.filters;

import android.graphics.Rect;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.SphereFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.TextureEditor.tools.opts.listeners.OnChangedFloatListener;
import com.solvelin.appsupport.components.menu.MenuBuilder;
import com.solvelin.appsupport.helper.MH;

public class SphereTool extends FilterTool<SphereFilter> {

	public static final long serialVersionUID = -5689206827662569279L;

	public static Info<SphereFilter> getNewInfo() {
		return new Info<SphereFilter>(R.string.t_Sphere, "Sphere", "5") {

			private static final long serialVersionUID = -2154079976003160149L;

			@Override
			public FilterTool<SphereFilter> createTool(Layer contentLayer, Filter.PresetBase<SphereFilter> preset) {
				return new SphereTool(contentLayer, preset);
			}

			@Override
			public Filter.PresetBase<SphereFilter>[] getPresets() {
				SphereFilter.Preset[] presets = new SphereFilter.Preset[]{
						new SphereFilter.Preset(R.string.Large, "Large",
								2.5f, 0.6f, 0.5f, 0.5f),
						new SphereFilter.Preset(R.string.Inverse, "Inverse",
								0.6f, 0.4f, 0.5f, 0.5f),
						new SphereFilter.Preset(R.string.t_Sphere, "Sphere",
								2.5f, 0.4f, 0.5f, 0.5f),
						new SphereFilter.Preset(R.string.Globe, "Globe",
								2f, 0.4f, 0.5f, 1f),
						new SphereFilter.Preset(R.string.Small, "Small",
								2.5f, 0.2f, 0.5f, 0.5f),
				};
				return presets;
			}
		};
	}

	private SphereTool(Layer contentLayer, Filter.PresetBase<SphereFilter> preset) {
		super(getNewInfo(), contentLayer, preset);

	}



	@Override
	public MenuBuilder onCreateBottomMenu(MenuBuilder menuBuilder) {
		// These are final locals so the anonymous listeners below can capture them. They are not
		// re-read afterwards, so the listeners keep using the bounds from menu-build time.
		final Rect tb = _getTargetBounds();
		final float w = tb.width();
		final float h = tb.height();
		final float minSide = Math.min(w, h);
		return menuBuilder
				// refractionIndex
				.add(new PercentOpt("Refraction index", getString(R.string.t_Refraction_index),
						R.drawable.baseline_panorama_vertical_24,
						0.01f, 3f, filter.u_refractionIndex, this))
				// radius
				.add(new PercentOpt("Radius", getString(R.string.t_Radius),
						R.drawable.baseline_size_24,
						filter.u_radius_c.get() / minSide, 0, 2,
						new OnChangedFloatListener() {
							@Override
							public void onChanged(float percent) {
								// The inverse of the seeding: slider 0.5 times minSide 200 stores
								// 100.
								filter.u_radius_c.set(percent * minSide);
								refresh();
							}
						}))
				// centerX
				.add(new PercentOpt("Center X", getString(R.string.t_Center_X),
						R.drawable.baseline_swap_horiz_24,
						(filter.u_center_cc.getX() - tb.left) / w, 0, 1,
						new OnChangedFloatListener() {
							@Override
							public void onChanged(float percent) {
								// The slider fraction and the left and right edges go to MH.mix,
								// whose result becomes the new X before refresh.
								filter.u_center_cc.setX(MH.mix(percent, tb.left, tb.right));
								refresh();
							}
						}))
				// centerY
				.add(new PercentOpt("Center Y", getString(R.string.t_Center_Y),
						R.drawable.baseline_swap_vert_24,
						(filter.u_center_cc.getY() - tb.top) / h, 0, 1,
						new OnChangedFloatListener() {
							@Override
							public void onChanged(float percent) {
								// Mirrors the X listener, using the top and bottom edges instead.
								filter.u_center_cc.setY(MH.mix(percent, tb.top, tb.bottom));
								refresh();
							}
						}))
				;
	}


}
