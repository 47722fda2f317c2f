/*
 * Builds the curl filter tool. getNewInfo supplies the factory that reaches the private
 * constructor, along with six fixed presets. onCreateBottomMenu then binds three controls to the
 * filter's transition, angle and radius. Transition and angle write straight into filter fields
 * with the tool itself as listener. Radius goes through its own listener, which rescales between
 * the displayed value and the stored one.
 */
package com.solvelin.TextureEditor.tools.filters;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.CurlFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.DegreesOpt;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.TextureEditor.tools.opts.listeners.OnChangedFloatListener;
import com.solvelin.appsupport.components.menu.MenuBuilder;

@SuppressWarnings("WeakerAccess")
public class CurlTool extends FilterTool<CurlFilter> {

	public static final long serialVersionUID = -5214683270967275699L;

	private CurlTool(Layer layer, Filter.PresetBase<CurlFilter> preset) {
		super(getNewInfo(), layer, preset);
	}

	/**
	 * Returns a new Info on every call, and the constructor calls it too, so each tool instance
	 * carries its own Info object rather than a shared one.
	 */
	public static Info<CurlFilter> getNewInfo() {
		return new Info<CurlFilter>(R.string.t_Curl, "Curl", "5") {
			private static final long serialVersionUID = 3766113128494585375L;

			@Override
			public FilterTool createTool(Layer layer, Filter.PresetBase<CurlFilter> preset) {
				return new CurlTool(layer, preset);
			}

			@Override
			public Filter.PresetBase<CurlFilter>[] getPresets() {
				CurlFilter.Preset[] ret = new CurlFilter.Preset[] {
						new CurlFilter.Preset(R.string.Bottom_Left, "Bottom Left", .2f, +336, .2f),
						new CurlFilter.Preset(R.string.Bottom_Right, "Bottom Right", .2f, +246, .2f),
						new CurlFilter.Preset(R.string.Top_Left, "Top Left", .2f, +66, .2f),
						new CurlFilter.Preset(R.string.Top_Right, "Top Right", .2f, +156, .2f),
						new CurlFilter.Preset(R.string.Pinch_Left, "Pinch Left", .5f, +190, .1f),
						new CurlFilter.Preset(R.string.Pinch_Right, "Pinch Right", .5f, +336, .1f),
				};
				return ret;
			}
		};
	}

	@Override
	public MenuBuilder onCreateBottomMenu(MenuBuilder menuBuilder) {
		// radius is shown relative to the smaller side of the target
		final float s = Math.min(_getTargetBounds().width(), _getTargetBounds().height());
		// The angle option is told Unit.RADIANS, so u_angleRad stays in radians whatever the
		// option displays. For radius on a 400 by 300 target, s is 300, so a stored radius of 60
		// shows as 0.2 and the slider's top of 5 writes back 1500. s is captured once here, so
		// both directions use the same divisor.
		return menuBuilder
				.add(new PercentOpt("Transition", getString(R.string.t_Transition), R.drawable.baseline_swap_horiz_24,
						0, 1, filter.u_transition, this))
				.add(new DegreesOpt("Angle", getString(R.string.t_Angle), R.drawable.baseline_rotate_left_24,
						filter.u_angleRad, DegreesOpt.Unit.RADIANS, this))
				.add(new PercentOpt("Radius", getString(R.string.t_Radius), R.drawable.baseline_brightness_5_24,
						filter.u_radius_c.get() / s, 0, 5, new OnChangedFloatListener() {
					@Override
					public void onChanged(float radius) {
						// Multiplies back by s, the inverse of the display formula, and only then
						// calls refresh so it sees the new radius.
						filter.u_radius_c.set(radius * s);
						refresh();
					}
				}));

	}
}
