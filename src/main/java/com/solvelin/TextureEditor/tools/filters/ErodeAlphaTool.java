/*
 * Builds the erode-alpha tool, flagged as advanced, with three presets. Its radius control drives
 * the filter's gaussian sigma through a custom listener. Its threshold and softness options bind
 * directly to filter fields. The radius passes through unscaled, unlike tools that divide by the
 * target size.
 */
package com.solvelin.TextureEditor.tools.filters;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.ErodeAlphaFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.TextureEditor.tools.opts.PixelsOpt;
import com.solvelin.TextureEditor.tools.opts.listeners.OnChangedFloatListener;
import com.solvelin.appsupport.components.menu.MenuBuilder;

@SuppressWarnings("WeakerAccess")
public class ErodeAlphaTool extends FilterTool<ErodeAlphaFilter> {

	public static final long serialVersionUID = -953940950872911282L;

	private ErodeAlphaTool(Layer layer, Filter.PresetBase<ErodeAlphaFilter> preset) {
		super(getNewInfo(), layer, preset);
	}

	/**
	 * Creates a fresh Info on each call; createTool inside it is the only way to build this tool.
	 */
	public static Info<ErodeAlphaFilter> getNewInfo() {
		return new Info<ErodeAlphaFilter>(R.string.t_Erode_alpha, "ErodeAlpha", "6") {
			private static final long serialVersionUID = 4516818678892846097L;

			@Override
			public FilterTool createTool(Layer layer, Filter.PresetBase<ErodeAlphaFilter> preset) {
				return new ErodeAlphaTool(layer, preset);
			}

			@Override
			public Filter.PresetBase<ErodeAlphaFilter>[] getPresets() {
				return new ErodeAlphaFilter.Preset[] {
						new ErodeAlphaFilter.Preset(R.string.Very_Strong, "Very Strong", 0, .9f, 0.01f),
						new ErodeAlphaFilter.Preset(R.string.Medium, "Medium", 3, 0.5f, 1.00f),
						new ErodeAlphaFilter.Preset(R.string.Stronger, "Stronger", 1, 0.8f, .30f),
				};
			}

			@Override
			public boolean isAdvanced() {
				return true;
			}
		};
	}

	@Override
	public MenuBuilder onCreateBottomMenu(MenuBuilder menuBuilder) {
		// The radius starts from getSigmaX_c but is written with setSigma, so the shown value
		// follows the X sigma. A choice of 12 reaches setSigma as 12, within the 0 to 100 limits.
		return menuBuilder
				.add(new PixelsOpt("Radius", getString(R.string.t_Radius), R.drawable.baseline_size_24,
						filter.gaussian.getSigmaX_c(), 0, 100, new OnChangedFloatListener() {
					@Override
					public void onChanged(float value) {
						// refresh runs only after setSigma so the filter is redrawn with the
						// updated blur.
						filter.gaussian.setSigma(value);
						refresh();
					}
				}))
				.add(new PercentOpt("Threshold", getString(R.string.t_Threshold), R.drawable.baseline_data_usage_24,
						.01f, 1, filter.u_threshold, this))
				.add(new PercentOpt("Softness", getString(R.string.t_Softness), R.drawable.baseline_blur_on_24,
						.01f, 1, filter.u_softness, this));
	}
}
