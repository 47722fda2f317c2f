/*
 * Provides the swim filter tool. getNewInfo supplies the factory and five presets, and
 * onCreateBottomMenu builds six options over the filter's uniforms. Amount and scale are stored in
 * target-bound units but shown as fractions of the target's smaller side. They are converted by
 * custom listeners that capture that side when the menu is built. Stretch, angle, turbulence and
 * time are bound directly with this as listener.
 */
package com.solvelin.TextureEditor.tools.filters;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.SwimFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.DegreesOpt;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.TextureEditor.tools.opts.listeners.OnChangedFloatListener;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class SwimTool extends FilterTool<SwimFilter> {

	public static final long serialVersionUID = 1419524130176674038L;

	public static Info<SwimFilter> getNewInfo() {
		return new Info<SwimFilter>(R.string.t_Swim, "Swim", "5") {

			private static final long serialVersionUID = 1877847539916048080L;

			@Override
			public FilterTool<SwimFilter> createTool(Layer contentLayer, Filter.PresetBase<SwimFilter> preset) {
				return new SwimTool(contentLayer, preset);
			}

			@Override
			public Filter.PresetBase<SwimFilter>[] getPresets() {
				// Drape is the only preset with a stretch other than 1, and its 10 sits at the
				// stretch slider's upper limit.
				SwimFilter.Preset[] presets = new SwimFilter.Preset[]{
						new SwimFilter.Preset(R.string.Ripples, "Ripples",
								// amount, scale, stretch, angle,  turbulence, time
								0.1f, 0.3f, 1, 0, 1, 0),
						new SwimFilter.Preset(R.string.Distort, "Distort",
								0.3f, 0.3f, 1, 0, 1, 0),
						new SwimFilter.Preset(R.string.Splatter, "Splatter",
								1f, 0.25f, 1, 0, 1, 0),
						new SwimFilter.Preset(R.string.Flag, "Flag",
								0.1f, 0.5f, 1, 0, 1, 0),
						new SwimFilter.Preset(R.string.Drape, "Drape",
								0.5f, 0.25f, 10, 0, 1, 0),
				};
				return presets;
			}
		};
	}

	private SwimTool(Layer contentLayer, Filter.PresetBase<SwimFilter> preset) {
		super(getNewInfo(), contentLayer, preset);

	}



	@Override
	public MenuBuilder onCreateBottomMenu(MenuBuilder menuBuilder) {
		// _getTargetBounds is called once per side. minSide is final so the listeners below can
		// capture it. For example, an 800x600 target gives minSide 600.
		final float minSide = Math.min((float) _getTargetBounds().width(), (float) _getTargetBounds().height());
		return menuBuilder
				// amount
				.add(new PercentOpt("Amount", getString(R.string.t_Amount),
						R.drawable.baseline_panorama_vertical_24,
						filter.u_amount_c.get() / minSide, 0, 1,
						new OnChangedFloatListener() {
							@Override
							public void onChanged(float percent) {
								// The inverse: slider 0.1 times minSide 600 writes 60, then
								// refresh runs with the new value.
								filter.u_amount_c.set(minSide * percent);
								refresh();
							}
						}))
				// scale
				.add(new PercentOpt("Scale", getString(R.string.t_Scale),
						R.drawable.baseline_size_24,
						filter.u_scale_c.get() / minSide, 0.01f, 1,
						new OnChangedFloatListener() {
							@Override
							public void onChanged(float percent) {
								filter.u_scale_c.set(minSide * percent);
								refresh();
							}
						}))
				// stretch
				.add(new PercentOpt("Stretch", getString(R.string.t_Stretch),
						R.drawable.baseline_swap_horiz_24,
						0.1f, 10, filter.u_stretch, this)
						.setGeometricSeekbar(true))
				// angleRad
				.add(new DegreesOpt("Angle", getString(R.string.t_Angle),
						R.drawable.baseline_rotate_left_24,
						filter.u_angleRad, DegreesOpt.Unit.RADIANS, this))
				// turbulence
				.add(new PercentOpt("Turbulence", getString(R.string.t_Turbulence),
						R.drawable.baseline_data_usage_24,
						0, 10, filter.u_turbulence, this))
				// time
				.add(new PercentOpt("Time", getString(R.string.t_Time),
						R.drawable.baseline_exposure_24,
						0, 1, filter.u_time, this))
				;
	}

}
