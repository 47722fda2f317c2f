/*
 * Registers the despeckle filter as a tool that has exactly one preset and no adjustable options.
 * isAdvanced is overridden to return true.
 */
package com.solvelin.TextureEditor.tools.filters;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.DespeckleFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.appsupport.components.menu.MenuBuilder;

@SuppressWarnings("WeakerAccess")
public class DespeckleTool extends FilterTool<DespeckleFilter> {

	public static final long serialVersionUID = -7981727414617981150L;

	/**
	 * The constructor is private, so tools come only from the Info's createTool, which passes the
	 * layer and chosen preset on to FilterTool.
	 */
	private DespeckleTool(Layer layer, Filter.PresetBase<DespeckleFilter> preset) {
		super(getNewInfo(), layer, preset);
	}

	public static Info<DespeckleFilter> getNewInfo() {
		return new Info<DespeckleFilter>(R.string.t_Despeckle, "Despeckle", "2") {
			private static final long serialVersionUID = 1367082953280848580L;

			@Override
			public FilterTool createTool(Layer layer, Filter.PresetBase<DespeckleFilter> preset) {
				return new DespeckleTool(layer, preset);
			}

			@Override
			public Filter.PresetBase<DespeckleFilter>[] getPresets() {
				return new DespeckleFilter.Preset[] {
						new DespeckleFilter.Preset(R.string.t_Despeckle, "Despeckle"),
				};
			}

			@Override
			public boolean isAdvanced() {
				return true;
			}
		};
	}

	/**
	 * No controls are added; the builder is handed back as received so a chained caller still gets
	 * it.
	 */
	@Override
	public MenuBuilder onCreateBottomMenu(MenuBuilder menuBuilder) {
		return menuBuilder;
	}

}
