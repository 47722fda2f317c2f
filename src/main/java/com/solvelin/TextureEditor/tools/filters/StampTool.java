/*
 * Sets up the stamp filter tool. getNewInfo returns the factory and eight presets.
 * onCreateBottomMenu exposes threshold, radius, softness and two colors. Threshold and softness
 * are bound directly to their uniforms with this as listener. Radius drives the filter's nested
 * gaussian through a custom listener, and each color option is seeded from its uniform's current
 * value.
 */
package com.solvelin.TextureEditor.tools.filters;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.StampFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.ColorOpt;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.TextureEditor.tools.opts.listeners.OnChangedFloatListener;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class StampTool extends FilterTool<StampFilter> {

	public static final long serialVersionUID = 5035596025363093237L;

	public static Info<StampFilter> getNewInfo() {
		return new Info<StampFilter>(R.string.t_Stamp, "Stamp", "1") {

			private static final long serialVersionUID = -8742841620789111664L;

			@Override
			public FilterTool<StampFilter> createTool(Layer contentLayer, Filter.PresetBase<StampFilter> preset) {
				return new StampTool(contentLayer, preset);
			}

			@Override
			public Filter.PresetBase<StampFilter>[] getPresets() {
				// A new array is built on each call, so changing a returned array does not affect
				// later calls.
				return new StampFilter.Preset[]{
						new StampFilter.Preset(R.string.Retro, "Retro", 0.5f, 0f, 0.6f, 0xFFFFFFFF, 0xFF000000),
						new StampFilter.Preset(R.string.Light_Retro, "Light Retro", 0.375f, 0f, 0.8f, 0xFFFFFFFF, 0xFF000000),
						new StampFilter.Preset(R.string.Old_Timey, "Old Timey", 0.5f, 0.7f, 1f, 0xFFE4E9F0, 0xFF31342E),
						new StampFilter.Preset(R.string.Cartoon, "Cartoon", 0.45f, 2f, 0f, 0xFFFFFFFF, 0xFF000000),
						new StampFilter.Preset(R.string.History, "History", 0.55f, 2f, 0.5f, 0xFFDFDFDF, 0xFF454545),
						new StampFilter.Preset(R.string.Old_Stamp, "Old Stamp", 0.5f, 1.5f, 0.5f, 0xFFFFFFFF, 0xFF735950),
						new StampFilter.Preset(R.string.Time_Worn, "Time-Worn", 0.45f, 4f, 0.5f, 0xFFFFFFFF, 0xFF31342E),
						new StampFilter.Preset(R.string.Vintage, "Vintage", 0.5f, 3f, 0.5f, 0xFFFFFFFF, 0xFFAB8477),
				};
			}
		};
	}

	private StampTool(Layer contentLayer, Filter.PresetBase<StampFilter> preset) {
		super(getNewInfo(), contentLayer, preset);

	}



	@Override
	public MenuBuilder onCreateBottomMenu(MenuBuilder menuBuilder) {
		return menuBuilder
				// threshold
				.add(new PercentOpt("Threshold", getString(R.string.t_Threshold),
						R.drawable.baseline_brightness_4_24,
						0, 1, filter.u_threshold, this))
				// radius
				.add(new PercentOpt("Radius", getString(R.string.t_Radius),
						R.drawable.baseline_size_24,
						filter.gaussian.getSigmaX_c(), 0, 10,
						new OnChangedFloatListener() {
							@Override
							public void onChanged(float value) {
								// Both sigmas get the same slider value, so while only this
								// listener sets them, X alone reflects the current radius. refresh
								// follows so it sees the new sigma.
								filter.gaussian.setSigma(value, value);
								refresh();
							}
						}))
				// softness
				.add(new PercentOpt("Softness", getString(R.string.t_Softness),
						R.drawable.baseline_blur_on_24,
						0, 1, filter.u_softness, this))
				// light color
				.add(new ColorOpt("Light color", getString(R.string.t_Light_color),
						R.drawable.baseline_brightness_5_24,
						filter.u_lightColor.get(), this))
				// dark color
				.add(new ColorOpt("Dark color", getString(R.string.t_Dark_color),
						R.drawable.baseline_brightness_7_24,
						filter.u_darkColor.get(), this))
				;

	}
}
