/*
 * Provides the gradient filter tool. Its Info creates GradientTool instances and offers five
 * presets that pair two colours with a type, angle, interpolation, two fractions and a blend
 * operation. The bottom menu edits the colours, type, angle, repeat flag, interpolation, start
 * point and blend operation. The start point is shown as fractions of the tool's target bounds and
 * converted back to coordinates when changed.
 */
package com.solvelin.TextureEditor.tools.filters;

import android.graphics.Rect;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.GradientFilter;
import com.solvelin.TextureEditor.filters.abstracts.BlendFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.BlendOperationOpt;
import com.solvelin.TextureEditor.tools.opts.CheckOpt;
import com.solvelin.TextureEditor.tools.opts.ColorOpt;
import com.solvelin.TextureEditor.tools.opts.DegreesOpt;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.TextureEditor.tools.opts.SpinnerOpt;
import com.solvelin.TextureEditor.tools.opts.listeners.OnChangedFloatListener;
import com.solvelin.appsupport.components.menu.MenuBuilder;
import com.solvelin.appsupport.helper.MH;

public class GradientTool extends FilterTool<GradientFilter> {


	public static final long serialVersionUID = 3607326675732463538L;

	/**
	 * Private, so tools are made only through the Info from getNewInfo. Each construction builds a
	 * new Info.
	 */
	private GradientTool(Layer layer , Filter.PresetBase<GradientFilter> preset) {
		super(getNewInfo(), layer, preset);
	}

	public static Info<GradientFilter> getNewInfo() {
		return new Info<GradientFilter>(R.string.t_Gradient, "Gradient", "4") {
			private static final long serialVersionUID = 1248834162355537081L;

			@Override
			public FilterTool createTool(Layer layer,
					Filter.PresetBase<GradientFilter> preset) {
				return new GradientTool(layer, preset);
			}

			@Override
			public Filter.PresetBase<GradientFilter>[] getPresets() {
				// A new array of five presets is built on each call. Angles here are given as 90
				// or 45, while the menu edits u_angleRad in radians. The two Preset types can
				// convert between these units only in code that is not in this file.
				return new GradientFilter.Preset[]{
					new GradientFilter.Preset(R.string.Old_Photo, "Old Photo",
						0xffffffff, 0xff4E330A,
						GradientFilter.Type.RADIAL, 90, false,
						GradientFilter.Interpolation.LINEAR,
						0.5f, 0.5f, BlendFilter.BlendOperation.MIN),
					new GradientFilter.Preset(R.string.Vintage, "Vintage",
						0xffECC470, 0xff0D0903,
						GradientFilter.Type.BICONICAL, 45, false,
						GradientFilter.Interpolation.SMOOTH,
						0.5f, 0.75f, BlendFilter.BlendOperation.OVERLAY),
					new GradientFilter.Preset(R.string.t_Light, "Light",
						0xffffffff, 0xff000000,
						GradientFilter.Type.RADIAL, 90, false,
						GradientFilter.Interpolation.LINEAR,
						0.75f, 0.25f, BlendFilter.BlendOperation.OVERLAY),
					new GradientFilter.Preset(R.string.Horizon, "Horizon",
						0xff000000, 0xffffffff,
						GradientFilter.Type.BILINEAR, 90, false,
						GradientFilter.Interpolation.LINEAR,
						0, 0, BlendFilter.BlendOperation.OVERLAY),
					new GradientFilter.Preset(R.string.Worn, "Worn",
						0xffffffff, 0xff000000,
						GradientFilter.Type.LINEAR, 90, false,
						GradientFilter.Interpolation.LINEAR,
						0, 0, BlendFilter.BlendOperation.OVERLAY),

				};
			}
		};
	}


	@Override
	public MenuBuilder onCreateBottomMenu(MenuBuilder menu) {
		// The target bounds are read once, when the menu is built. The start x and y options then
		// work as fractions of these bounds. For example, with left 100, width 200 and start x
		// 150, the slider shows (150 - 100) / 200 = 0.25. The listeners reuse these same captured
		// bounds, so the bounds must be final.
		final Rect tb = _getTargetBounds();
		// Both spinners preselect the entry whose id matches the filter's current uniform and list
		// every value of their enum. The colour, angle, repeat, spinner and blend options all
		// report to this tool.
		return menu.add(new ColorOpt("Start color", "Start color", R.drawable.baseline_counter_1_24, filter.u_color1.get(), this))
			.add(new ColorOpt("End color", "End color", R.drawable.baseline_counter_2_24, filter.u_color2.get(), this))
			.add(new SpinnerOpt("Type", getString(R.string.t_Type), null, filter.u_type, this, GradientFilter.Type.getById(filter.u_type.get()))
				.addAll(GradientFilter.Type.values()))
			.add(new DegreesOpt("Angle", getString(R.string.t_Angle), R.drawable.baseline_rotate_left_24, filter.u_angleRad, DegreesOpt.Unit.RADIANS, this))
			.add(new CheckOpt("Repeat", getString(R.string.t_Repeat), R.drawable.baseline_repeat_24, filter.u_repeat, this))
			.add(new SpinnerOpt("Interpolation", getString(R.string.t_Interpolation),
				0, filter.u_interpolation, this, GradientFilter.Interpolation.getById(filter.u_interpolation.get()))
				.addAll(GradientFilter.Interpolation.values()))
			.add(new PercentOpt("Start x", getString(R.string.t_Start_x), R.drawable.baseline_swap_horiz_24,
				(filter.u_start_cc.getX() - tb.left) / tb.width(), 0, 1,
				new OnChangedFloatListener() {
                    @Override
                    public void onChanged(float value) {
                        // The listener passes the slider fraction, together with tb.left and
                        // tb.right, to MH.mix to get the x coordinate for the start point. It then
                        // calls refresh after the point is set.
                        filter.u_start_cc.setX(MH.mix(value, tb.left, tb.right));
                        refresh();
                    }
                }))
			.add(new PercentOpt("Start y", getString(R.string.t_Start_y), R.drawable.baseline_swap_vert_24,
				(filter.u_start_cc.getY() - tb.top) / tb.height(), 0, 1,
				new OnChangedFloatListener() {
                    @Override
                    public void onChanged(float value) {
                        // This does the same as start x, but on the vertical axis, using tb.top
                        // and tb.bottom.
                        filter.u_start_cc.setY(MH.mix(value, tb.top, tb.bottom));
                        refresh();
                    }
                }))
			.add(new BlendOperationOpt("Blend", R.drawable.baseline_invert_colors_24, filter.u_operation, this));
	}
}
