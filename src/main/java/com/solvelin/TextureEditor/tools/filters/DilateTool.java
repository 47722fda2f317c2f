/*
 * Wraps the dilate filter as a tool marked advanced. It offers one preset and a single integer
 * control for the filter's threshold, updated through the tool as listener.
 */
package com.solvelin.TextureEditor.tools.filters;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.DilateFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.IntOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

@SuppressWarnings("WeakerAccess")
public class DilateTool extends FilterTool<DilateFilter> {

	public static final long serialVersionUID = 8614239331388802461L;

	private DilateTool(Layer layer, Filter.PresetBase<DilateFilter> preset) {
		super(getNewInfo(), layer, preset);
	}

	/**
	 * A new Info is created per call; its createTool override is the only route to the private
	 * constructor.
	 */
	public static Info<DilateFilter> getNewInfo() {
		return new Info<DilateFilter>(R.string.t_Dilate, "Dilate", "7") {
			private static final long serialVersionUID = -5702120104688228587L;

			@Override
			public FilterTool createTool(Layer layer, Filter.PresetBase<DilateFilter> preset) {
				return new DilateTool(layer, preset);
			}

			@Override
			public Filter.PresetBase<DilateFilter>[] getPresets() {
				return new DilateFilter.Preset[] {
						new DilateFilter.Preset(R.string.Medium, "Medium", 8),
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
		// The threshold option is given 2 and 10 as limits, so the menu allows only whole values
		// in that range.
		return menuBuilder
				.add(new IntOpt("Threshold", getString(R.string.t_Threshold), R.drawable.baseline_exposure_24,
						2, 10, filter.u_threshold, this));

	}
}
