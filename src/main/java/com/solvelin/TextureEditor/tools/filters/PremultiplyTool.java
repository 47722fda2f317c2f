/*
 * Turns PremultiplyFilter into an advanced editor tool with no adjustable settings: its Info
 * offers one preset, and onCreateBottomMenu returns the builder it receives without adding any
 * option.
 */
package com.solvelin.TextureEditor.tools.filters;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.PremultiplyFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.appsupport.components.menu.MenuBuilder;

/** Premultiply filter tool */
public class PremultiplyTool extends FilterTool<PremultiplyFilter>
{
	public static final long serialVersionUID = -6747957659445938391L;

	/**
	 * Private; tools are made only through createTool on the Info from getNewInfo.
	 */
	private PremultiplyTool(Layer targetLayer, Filter.PresetBase<PremultiplyFilter> preset)
	{   super(getNewInfo(), targetLayer, preset); }

	public static Info<PremultiplyFilter> getNewInfo()
	{
		return new Info<PremultiplyFilter>(R.string.t_Premultiply, "Premultiply", "6") {
			private static final long serialVersionUID = 7897206138946298376L;

			public FilterTool createTool(Layer targetLayer, Filter.PresetBase<PremultiplyFilter> preset) { return new PremultiplyTool(targetLayer, preset); }

			@Override public boolean isAdvanced() { return true; }

			@Override
			public Filter.PresetBase<PremultiplyFilter>[] getPresets()
			{
				// The lone preset takes no values besides its label, and it reuses the tool's own
				// title string R.string.t_Premultiply.
				return new PremultiplyFilter.Preset[] {
						new PremultiplyFilter.Preset(R.string.t_Premultiply, "Premultiply"),
				};
			}
		};
	}

	// ------------------------------------------------------

	@Override
	public MenuBuilder onCreateBottomMenu(MenuBuilder menuBuilder)
	{   return menuBuilder;   }
}
