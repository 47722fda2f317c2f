/*
 * Turns PinchFilter into an editor tool with seven presets and a bottom menu. The filter keeps its
 * center and radius in the layer's coordinate space, while the menu shows them as fractions of the
 * target layer's bounds. Each custom listener converts a slider value back into those coordinates
 * before calling refresh. Angle and amount need no conversion and bind directly to filter fields
 * with the tool itself as listener.
 */
package com.solvelin.TextureEditor.tools.filters;

import android.graphics.Rect;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.PinchFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.DegreesOpt;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.TextureEditor.tools.opts.listeners.OnChangedFloatListener;
import com.solvelin.appsupport.components.menu.MenuBuilder;
import com.solvelin.appsupport.helper.MH;

/** Pinch filter tool */
public class PinchTool extends FilterTool<PinchFilter>
{
	public static final long serialVersionUID = 2973112321669000600L;

	private PinchTool(Layer targetLayer, Filter.PresetBase<PinchFilter> preset)
	{   super(getNewInfo(), targetLayer, preset);  }

	public static Info<PinchFilter> getNewInfo()
	{
		return new Info<PinchFilter>(R.string.t_Pinch, "Pinch", "5") {
			private static final long serialVersionUID = -2653767255317744971L;

			@Override public FilterTool createTool(Layer targetLayer, Filter.PresetBase<PinchFilter> preset) { return new PinchTool(targetLayer, preset); }

			@Override
			public Filter.PresetBase<PinchFilter>[] getPresets()
			{
				return new PinchFilter.Preset[] {
						new PinchFilter.Preset(R.string.Medium, "Medium", 0, 0.5f, 0.5f, 0.5f, 0.5f),
						new PinchFilter.Preset(R.string.t_Minimum, "Minimum", 0, 0.5f, 0.5f, 0.5f, 0.25f),
						new PinchFilter.Preset(R.string.Strong, "Strong", 0, 0.5f, 0.5f, 1f, 0.5f),
						new PinchFilter.Preset(R.string.Swirl, "Swirl", 180, 0.5f, 0.5f, 0.5f, 1f),
						new PinchFilter.Preset(R.string.Melt, "Melt", 0, 0.5f, 1f, 1.5f, 0.7f),
						new PinchFilter.Preset(R.string.Black_Hole, "Black Hole", 360, 0.5f, 0.5f, 1.2f, 0.3f),
						new PinchFilter.Preset(R.string.Bowtie, "Bowtie", 0, 0.5f, 0.5f, 1.5f, 0.6f),
				};
			}
		};
	}

	// ------------------------------------------------------

	@Override
	public MenuBuilder onCreateBottomMenu(MenuBuilder menuBuilder)
	{
		// The bounds are read once here; the listeners below capture these final values and keep
		// using them for as long as the menu lives.
		final Rect tb = _getTargetBounds();
		// size is the shorter side, so a radius slider value of 1 equals that side: for an 800 by
		// 600 target, size is 600 and a slider value of 0.5 stores a radius of 300.
		final float width = tb.width(), height = tb.height(), size = Math.min(width, height);

		return menuBuilder
				.add(new DegreesOpt("Angle", getString(R.string.t_Angle), R.drawable.baseline_rotate_left_24, filter.u_angleRad, DegreesOpt.Unit.RADIANS, this))
				.add(new PercentOpt("Center X", getString(R.string.t_Center_X), R.drawable.baseline_swap_horiz_24, (filter.u_center_cc.getX() - tb.left) / width, 0, 1, new OnChangedFloatListener() {
					// The slider starts at the center's offset from the left edge divided by the
					// width: left 100, width 400 and center x 300 give 0.5.
					@Override public void onChanged(float value) { filter.u_center_cc.setX(MH.mix(value, tb.left, tb.right)); refresh(); }
				}))
				.add(new PercentOpt("Center Y", getString(R.string.t_Center_Y), R.drawable.baseline_swap_vert_24, (filter.u_center_cc.getY() - tb.top) / height, 0, 1, new OnChangedFloatListener() {
					@Override public void onChanged(float value) { filter.u_center_cc.setY(MH.mix(value, tb.top, tb.bottom)); refresh(); }
				}))
				.add(new PercentOpt("Radius", getString(R.string.t_Radius), R.drawable.baseline_size_24, filter.u_radius_c.get() / size, 0, 2, new OnChangedFloatListener() {
					// Inverse of the starting value filter.u_radius_c.get() / size, so the 0 to 2
					// slider reaches up to twice the shorter side.
					@Override public void onChanged(float value) { filter.u_radius_c.set(value * size); refresh(); }
				}))
				.add(new PercentOpt("Amount", getString(R.string.t_Amount), R.drawable.baseline_panorama_vertical_24, 0, 1, filter.u_amount, this))
				;
	}
}
