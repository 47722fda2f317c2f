/*
 * Provides the Gaussian filter tool, with six presets of one value each and a bottom menu that
 * holds a single integer radius option. Moving that option writes the new value into both sigma
 * components of the filter and then calls refresh. As a result, the two axes are always equal
 * after a change made from this menu.
 */
package com.solvelin.TextureEditor.tools.filters;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.GaussianFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.IntOpt;
import com.solvelin.TextureEditor.tools.opts.listeners.OnChangedIntListener;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class GaussianTool extends FilterTool<GaussianFilter> {
	public static final long serialVersionUID = -213889630196282928L;

	private GaussianTool(Layer layer, Filter.PresetBase<GaussianFilter> preset) { super(getNewInfo(), layer, preset); }

	public static Info<GaussianFilter> getNewInfo() {
		return new Info<GaussianFilter>(R.string.t_Gaussian, "Gaussian", "2") {
			private static final long serialVersionUID = 8566736374544345766L;

			@Override
			public FilterTool createTool(Layer layer, Filter.PresetBase<GaussianFilter> preset) { return new GaussianTool(layer, preset); }

			@Override
			public Filter.PresetBase<GaussianFilter>[] getPresets() {
				// The presets are not sorted: Medium (3) comes after Very Strong (10).
				return new GaussianFilter.Preset[]{
						new GaussianFilter.Preset(R.string.t_Minimum, "Minimum", 1f),
						new GaussianFilter.Preset(R.string.Soft, "Soft", 2f),
						new GaussianFilter.Preset(R.string.Strong, "Strong", 4f),
						new GaussianFilter.Preset(R.string.Very_Strong, "Very Strong", 10f),
						new GaussianFilter.Preset(R.string.Medium, "Medium", 3f),
						new GaussianFilter.Preset(R.string.t_Maximum, "Maximum", 30f),

				};
			}
		};
	}

	@Override
	public MenuBuilder onCreateBottomMenu(MenuBuilder builder) {
		// The initial value is the filter's x sigma cast to int, which truncates, so a sigma of
		// 2.5 would show as 2. Only getSigmaX_c is read; the y sigma is not.
		IntOpt radiusO = new IntOpt(
				"Radius", getString(R.string.t_Radius),
				R.drawable.baseline_filter_center_focus_24, (int) filter.getSigmaX_c(), 0, 30,
				new OnChangedIntListener() {

					@Override
					public void onChanged(int newValue) {
						// The same integer goes to both axes, so after any change from this option
						// the x and y sigma are equal.
						filter.setSigma(newValue, newValue);

						// refresh is called only after setSigma has updated the filter.
						refresh();
					}
				});

		return builder
				.add(radiusO)
				;
	}
}
