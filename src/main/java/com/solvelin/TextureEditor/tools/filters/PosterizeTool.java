/*
 * Turns PosterizeFilter into an editor tool with five single-number presets and a bottom menu
 * holding one integer option bound to the filter's u_noLevels field, with the tool as its
 * listener.
 */
package com.solvelin.TextureEditor.tools.filters;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.PosterizeFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.IntOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

/** Posterize filter tool */
public class PosterizeTool extends FilterTool<PosterizeFilter>
{
	public static final long serialVersionUID = -7946009577478342725L;

	private PosterizeTool(Layer targetLayer, Filter.PresetBase<PosterizeFilter> preset)
	{   super(getNewInfo(), targetLayer, preset);  }

	public static Info<PosterizeFilter> getNewInfo()
	{
		return new Info<PosterizeFilter>(R.string.t_Posterize, "Posterize", "3") {
			private static final long serialVersionUID = 6928146798893393088L;

			@Override public FilterTool createTool(Layer targetLayer, Filter.PresetBase<PosterizeFilter> preset) { return new PosterizeTool(targetLayer, preset); }

			@Override
			public Filter.PresetBase<PosterizeFilter>[] getPresets()
			{
				// The array is not sorted by its numbers: 10, 2, 8, 6, 4. All five lie inside the
				// 1 to 20 range of the menu's integer option.
				return new PosterizeFilter.Preset[] {
						new PosterizeFilter.Preset(R.string.Very_Free, "Very Free", 10),
						new PosterizeFilter.Preset(R.string.Very_Limited, "Very Limited", 2),
						new PosterizeFilter.Preset(R.string.Free, "Free", 8),
						new PosterizeFilter.Preset(R.string.Medium, "Medium", 6),
						new PosterizeFilter.Preset(R.string.Limited, "Limited", 4),
				};
			}
		};
	}

	// ------------------------------------------------------

	@Override
	public MenuBuilder onCreateBottomMenu(MenuBuilder menuBuilder)
	{
		// The option allows 1 to 20, so the menu never sets u_noLevels below 1.
		return menuBuilder
				.add(new IntOpt("Posterize", getString(R.string.t_Posterize), R.drawable.baseline_palette_24, 1, 20, filter.u_noLevels, this))
				;
	}
}
