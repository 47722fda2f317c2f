/*
 * Provides the gamma filter tool. The descriptor offers nine presets, each with three values, and
 * builds the tool through the private constructor. The bottom menu adds one percent option per
 * color channel, in the order red, green, blue. Each option is passed 0 and 2 and is bound to the
 * filter's matching gamma field. Unlike the percent options in the other tools here, these options
 * also take a color int.
 */
package com.solvelin.TextureEditor.tools.filters;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.GammaFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class GammaTool extends FilterTool<GammaFilter> {
	public static final long serialVersionUID = -529540785004974510L;

	private GammaTool(Layer layer, Filter.PresetBase<GammaFilter> preset) { super(getNewInfo(), layer, preset); }

	public static Info<GammaFilter> getNewInfo() {
		return new Info<GammaFilter>(R.string.t_Gamma, "Gamma", "1") {
			private static final long serialVersionUID = 1074402311773403561L;

			@Override
			public FilterTool createTool(Layer layer, Filter.PresetBase<GammaFilter> preset) { return new GammaTool(layer, preset); }

			@Override
			public Filter.PresetBase<GammaFilter>[] getPresets() {
				// Each call builds a new array, and each entry holds three float literals after
				// its string resource and name.
				return new GammaFilter.Preset[]{
						new GammaFilter.Preset(R.string.Warm, "Warm", 2.0f, 1.5f, 1.0f),
						new GammaFilter.Preset(R.string.Summmer, "Summer", 1.2f, 0.6f, 0.5f),
						new GammaFilter.Preset(R.string.Autumn, "Autumn", 1.2f, 0.8f, 1.3f),
						new GammaFilter.Preset(R.string.Winter, "Winter", 0.6f, 1.4f, 2.0f),
						new GammaFilter.Preset(R.string.Warming, "Warming", 1.5f, 1.25f, 1.0f),
						new GammaFilter.Preset(R.string.More_Warm, "More Warm", 3.0f, 1.875f, 1.0f),
						new GammaFilter.Preset(R.string.Hot, "Hot", 1.5f, 0.6f, 0.9f),
						new GammaFilter.Preset(R.string.Cold, "Cold", 0.6f, 1.5f, 1.5f),
						new GammaFilter.Preset(R.string.Spring, "Spring", 2.0f, 2.0f, 1.0f),
				};
			}
		};
	}

	@Override
	public MenuBuilder onCreateBottomMenu(MenuBuilder builder) {

		PercentOpt rGammaO = new PercentOpt(
				"Red gamma", getString(R.string.t_Red_gamma),
				R.drawable.baseline_swap_vertical_circle_24, 0xfff44336, 0, 2,
				filter.u_rGamma,
				this);
		// The builder that add returns is kept and used for the next add, so each option is added
		// to the result of the previous call.
		builder = builder.add(rGammaO);

		PercentOpt gGammaO = new PercentOpt(
				"Green gamma", getString(R.string.t_Green_gamma),
				R.drawable.baseline_swap_vertical_circle_24, 0xff4caf50, 0, 2,
				filter.u_gGamma,
				this);
		builder = builder.add(gGammaO);

		PercentOpt bGammaO = new PercentOpt(
				"Blue gamma", getString(R.string.t_Blue_gamma),
				R.drawable.baseline_swap_vertical_circle_24, 0xff2196f3, 0, 2,
				filter.u_bGamma,
				this);
		builder = builder.add(bGammaO);

		// Returns the builder from the third add, after all three channel options are in place.
		return builder;
	}
}
