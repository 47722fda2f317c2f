/*
 * Builds the alpha-inverting filter tool, which is marked as advanced and has a single preset and
 * an empty bottom menu.
 */
package com.solvelin.TextureEditor.tools.filters;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.InvertAlphaFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class InvertAlphaTool extends FilterTool<InvertAlphaFilter> {
    public static final long serialVersionUID = 1271571789136113732L;

    /**
     * Private, so instances come only from the Info's createTool.
     */
    private InvertAlphaTool(Layer layer, Filter.PresetBase<InvertAlphaFilter> base) {
		super(getNewInfo(), layer, base);
	}

	public static Info<InvertAlphaFilter> getNewInfo() {
		return new Info<InvertAlphaFilter>(R.string.t_Invert_alpha, "InvertAlpha", "6") {

			private static final long serialVersionUID = -4569119135490076188L;

			@Override
			public FilterTool<InvertAlphaFilter> createTool(Layer layer, Filter.PresetBase<InvertAlphaFilter> base) {
				return new InvertAlphaTool(layer, base);
			}

			@Override
			public boolean isAdvanced() {
				return true;
			}

			@Override
			public Filter.PresetBase<InvertAlphaFilter>[] getPresets() {
				return new InvertAlphaFilter.Preset[] {

						new InvertAlphaFilter.Preset(R.string.t_Invert_alpha, "Invert alpha"),
				};
			}
		};
	}

	@Override
	public MenuBuilder onCreateBottomMenu(MenuBuilder m) {
		return m;
	}
}
