/*
 * Provides the gain filter tool. A descriptor from getNewInfo offers five presets of two values
 * each and constructs the tool through the private constructor. The bottom menu holds two percent
 * options that are tied to the filter's gain and bias fields.
 */
package com.solvelin.TextureEditor.tools.filters;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.GainFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class GainTool extends FilterTool<GainFilter> {
	public static final long serialVersionUID = 6603076502826098448L;

	private GainTool(Layer layer, Filter.PresetBase<GainFilter> preset) { super(getNewInfo(), layer, preset); }

	public static Info<GainFilter> getNewInfo() {
		return new Info<GainFilter>(R.string.t_Gain, "Gain", "3") {
			private static final long serialVersionUID = 5367658617015751625L;

			@Override
			public FilterTool createTool(Layer layer, Filter.PresetBase<GainFilter> preset) { return new GainTool(layer, preset); }

			@Override
			public Filter.PresetBase<GainFilter>[] getPresets() {
				// Each call returns a new array of new presets, so no caller shares state with
				// another through it.
				return new GainFilter.Preset[]{
						new GainFilter.Preset(R.string.Darken, "Darken", 0.05f, 0.05f),
						new GainFilter.Preset(R.string.Light_Shadow, "Light Shadow", 0.5f, 0.25f),
						new GainFilter.Preset(R.string.t_Stamp, "Stamp", 0.01f, 0.5f),
						new GainFilter.Preset(R.string.Somber, "Somber", 0.8f, 0.2f),
						new GainFilter.Preset(R.string.Depths, "Depths", 0.8f, 0.33f),

				};
			}
		};
	}

	@Override
	public MenuBuilder onCreateBottomMenu(MenuBuilder builder) {
		// The gain option is passed 0.1 and 10, whereas the bias option is passed 0 and 10.
		PercentOpt gainO = new PercentOpt(
				"Gain", getString(R.string.t_Gain),
				R.drawable.baseline_brightness_medium_24, 0.1f, 10,
				filter.u_gain,
				this);

		PercentOpt biasO = new PercentOpt(
				"Bias", getString(R.string.t_Bias),
				R.drawable.baseline_wb_sunny_24, 0, 10,
				filter.u_bias,
				this);

		// Gain is added before bias, and the builder returned by the last add is the result.
		return builder
				.add(gainO)
				.add(biasO)
				;
	}
}
