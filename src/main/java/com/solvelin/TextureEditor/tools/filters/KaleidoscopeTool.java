/*
 * Builds the kaleidoscope filter tool: getNewInfo supplies the factory and ten presets, and
 * onCreateBottomMenu builds sliders for side count, two angles, centre and radius. Sides and
 * angles bind straight to filter fields with the tool as listener. Centre and radius use inline
 * listeners that convert between slider fractions and coordinates in the target bounds before
 * calling refresh().
 */
package com.solvelin.TextureEditor.tools.filters;

import android.graphics.Rect;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.KaleidoscopeFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.DegreesOpt;
import com.solvelin.TextureEditor.tools.opts.IntOpt;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.TextureEditor.tools.opts.listeners.OnChangedFloatListener;
import com.solvelin.appsupport.components.menu.MenuBuilder;
import com.solvelin.appsupport.helper.MH;

public class KaleidoscopeTool extends FilterTool<KaleidoscopeFilter> {

	public static final long serialVersionUID = -7057500330010917320L;

	private KaleidoscopeTool(Layer layer, Filter.PresetBase<KaleidoscopeFilter> base) {
		super(getNewInfo(), layer, base);
	}

	public static Info<KaleidoscopeFilter> getNewInfo() {
		return new Info<KaleidoscopeFilter>(R.string.t_Kaleidoscope, "Kaleidoscope", "5") {

			private static final long serialVersionUID = -272634719659787156L;
			@Override
			public FilterTool<KaleidoscopeFilter> createTool(Layer layer, Filter.PresetBase<KaleidoscopeFilter> base) {
				return new KaleidoscopeTool(layer, base);
			}

			@Override
			public Filter.PresetBase<KaleidoscopeFilter>[] getPresets() {
				// The angle arguments are written as degree expressions: 90 - 90f is 0, 180 - 20f
				// is 160 and 360f - 90f is 270. The side counts across the presets run from 3 to
				// 12.
				return new KaleidoscopeFilter.Preset[] {
						new KaleidoscopeFilter.Preset(R.string.Dynamic,    "Dynamic",    6, 60f, 120f, 0.5f, 0.5f, 0.5f),
						new KaleidoscopeFilter.Preset(R.string.Cross,      "Cross",      4, 45f, 135f, 0.5f, 0.5f, 1f),
						new KaleidoscopeFilter.Preset(R.string.Star,       "Star",       5, 90 - 90f, 180f, 0.5f, 0.5f, 2f),
						new KaleidoscopeFilter.Preset(R.string.Psychedelic,"Psychedelic",10, 0f, 0f, 0.5f, 0.5f, 0.5f),
						new KaleidoscopeFilter.Preset(R.string.Chain,      "Chain",      8, 180 - 20f, 0f, 0.5f, 0.5f, 1.5f),
						new KaleidoscopeFilter.Preset(R.string.Glass,      "Glass",      7, 90 - 15f, 180 - 15f, 0.5f, 0.5f, 1.2f),
						new KaleidoscopeFilter.Preset(R.string.Trifecta,   "Trifecta",   3, 0f, 0f, 0.5f, 0.5f, 0.5f),
						new KaleidoscopeFilter.Preset(R.string.Flipper,    "Flipper",    12, 90f, 180f, 1f, 1f, 0.5f),
						new KaleidoscopeFilter.Preset(R.string.Late_Rise,    "Late_Rise",						 5, 180f, 120f, 0.5f, 0f, 0.8f),
						new KaleidoscopeFilter.Preset(R.string.Mid_Dunes,    "Mid_Dunes",						 8, 0f, 360f - 90f, 0.5f, 1f, 1.6f),
				};
			}
		};
	}

	@Override
	public MenuBuilder onCreateBottomMenu(MenuBuilder m) {

		// The bounds, their sizes and minSide are read once when the menu is built and are
		// captured by the listeners, so the sliders map against the bounds as they were at that
		// moment.
		Rect tb = _getTargetBounds();
		final float width = tb.width(), height = tb.height();
		final float minSide = Math.min(width, height);

		return m
				.add(new IntOpt("Sides", getString(R.string.t_Sides), R.drawable.baseline_data_usage_24, 0, 12, filter.u_sides, this))
				.add(new DegreesOpt("Angle", getString(R.string.t_Angle), R.drawable.baseline_leak_add_24, filter.u_angleRad, DegreesOpt.Unit.RADIANS, this))
				.add(new DegreesOpt("Angle 2", getString(R.string.t_Angle_2), R.drawable.baseline_rotate_left_24, filter.u_angle2Rad, DegreesOpt.Unit.RADIANS, this))
				.add(new PercentOpt("Center X", getString(R.string.t_Center_X), R.drawable.baseline_swap_horiz_24, (filter.u_center_cc.getX() - tb.left) / width, 0f, 1f, new OnChangedFloatListener() {
					@Override
					public void onChanged(float value) {
						filter.u_center_cc.setX(MH.mix(value, tb.left, tb.right));
						refresh();
					}
				}))
				.add(new PercentOpt("Center Y", getString(R.string.t_Center_Y), R.drawable.baseline_swap_vert_24, (filter.u_center_cc.getY() - tb.top) / height, 0f, 1f, new OnChangedFloatListener() {
					@Override
					public void onChanged(float value) {
						filter.u_center_cc.setY(MH.mix(value, tb.top, tb.bottom));
						refresh();
					}
				}))
				.add(new PercentOpt("Radius", getString(R.string.t_Radius), R.drawable.baseline_size_24, filter.u_radius_c.get() / minSide, 0.01f, 2f, new OnChangedFloatListener() {
					@Override
					public void onChanged(float value) {
						filter.u_radius_c.set(value * minSide);
						refresh();
					}
				}))
				;
	}
}
