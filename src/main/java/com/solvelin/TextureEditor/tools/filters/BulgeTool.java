/*
 * Adds the bulge filter as a tool, created only through its Info keyed "Bulge" with "5", which has
 * a single preset. The bottom menu sizes its slider ranges from the target's bounds when it is
 * built. It holds a sub-menu with centre X and Y, a radius slider and a scale slider. Every
 * listener writes the filter uniform directly and then asks for a render.
 */
package com.solvelin.TextureEditor.tools.filters;

import android.graphics.Rect;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.BulgeFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.TextureEditor.tools.opts.PixelsOpt;
import com.solvelin.TextureEditor.tools.opts.listeners.OnChangedFloatListener;
import com.solvelin.appsupport.components.menu.MenuBuilder;
import com.solvelin.appsupport.components.menu.SeekbarsSubMenu;

public class BulgeTool extends FilterTool<BulgeFilter> {
	private final static long serialVersionUID = 3987866740380096127L;

	private BulgeTool(Layer layer, Filter.PresetBase<BulgeFilter> fp) {
		super(getNewInfo(), layer, fp);
	}

	public static Info<BulgeFilter> getNewInfo() {
		return new Info<BulgeFilter>(R.string.t_Bulge, "Bulge", "5") {
			private static final long serialVersionUID = -1555347466942268511L;

			@Override
			public FilterTool<BulgeFilter> createTool(Layer layer, Filter.PresetBase<BulgeFilter> fp) {
				return new BulgeTool(layer, fp);
			}

			@Override
			public Filter.PresetBase<BulgeFilter>[] getPresets() {
				// The single preset uses 0.5 for all four values.
				return new BulgeFilter.Preset[] {
					new BulgeFilter.Preset(R.string.t_Bulge, "Bulge"
						, .5f, .5f, .5f, .5f) };
			}
		};
	}

	@Override
	public MenuBuilder onCreateBottomMenu(MenuBuilder menu) {
		// The bounds are read once, when the menu is built, so the slider ranges follow the
		// target's size at that moment.
		Rect r = _getTargetBounds();
		float w = r.width();
		float h = r.height();
		return menu.add(new SeekbarsSubMenu(getString(R.string.t_Center), R.drawable.baseline_gps_fixed_24)
			.add(new PixelsOpt("Center x", this.getString(R.string.t_Center_x), R.drawable.baseline_swap_horiz_24
				, filter.u_center_cc.getX(), -w / 2
				, w + w / 2, new OnChangedFloatListener() {
				@Override
				public void onChanged(float v) {
					filter.u_center_cc.setX(v);
					Tool.requestRender();
				}
			})).add(new PixelsOpt("Center y", this.getString(R.string.t_Center_y), R.drawable.baseline_swap_vert_24
				, filter.u_center_cc.getY(), -h / 2
				, h + h / 2, new OnChangedFloatListener() {
				@Override
				public void onChanged(float v) {
					filter.u_center_cc.setY(v);
					Tool.requestRender();
				}
			}))).add(new PixelsOpt("Radius", this.getString(R.string.t_Radius), R.drawable.baseline_filter_center_focus_24
				, filter.u_radius_c.get(), 1, Math.min(w, h) * 4, new OnChangedFloatListener() {
				@Override
				public void onChanged(float v) {
					filter.u_radius_c.set(v);
					Tool.requestRender();
				}
			})).add(new PercentOpt("Scale", this.getString(R.string.t_Scale), R.drawable.baseline_size_24
				, filter.u_scale.get(), -1, 10, new OnChangedFloatListener() {
				@Override
				public void onChanged(float value) {
					filter.u_scale.set(value);
					Tool.requestRender();
				}
			}));
	}
}
