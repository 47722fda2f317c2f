/*
 * Builds the colour-inverting filter tool: an advanced Info with one preset and a private
 * constructor reached only through createTool. No bottom menu is overridden here, so the
 * onCreateBottomMenu inherited from FilterTool is used.
 */
package com.solvelin.TextureEditor.tools.filters;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.InvertFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;

public class InvertTool extends FilterTool<InvertFilter> {

	public static final long serialVersionUID = -2078481711432447413L;

	private InvertTool(Layer layer, Filter.PresetBase<InvertFilter> base) {
		super(getNewInfo(), layer, base);
	}

	public static Info<InvertFilter> getNewInfo() {
		return new Info<InvertFilter>(R.string.t_Invert, "Invert", "0") {

			private static final long serialVersionUID = -7060296220923847613L;

			@Override
			public FilterTool<InvertFilter> createTool(Layer layer, Filter.PresetBase<InvertFilter> base) {
				return new InvertTool(layer, base);
			}

			@Override
			public boolean isAdvanced() {
				return true;
			}

			@Override
			public Filter.PresetBase<InvertFilter>[] getPresets() {
				return new InvertFilter.Preset[] {
						new InvertFilter.Preset(R.string.t_Invert, "Invert")};
			}
		};
	}
}
