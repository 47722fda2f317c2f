/*
 * Adds the Minimum filter to the editor as a tool. The Info from getNewInfo is the factory:
 * createTool calls the private constructor, which passes a new Info, the layer and the preset up
 * to FilterTool. There is one preset, the Info is flagged advanced, and no controls are added to
 * the bottom menu.
 */
package com.solvelin.TextureEditor.tools.filters;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.MinimumFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class MinimumTool extends FilterTool<MinimumFilter>
{

	public static final long serialVersionUID = 8399974340833656662L;

	private MinimumTool(Layer layer, Filter.PresetBase<MinimumFilter> preset)
	{
		super(getNewInfo(), layer, preset);
	}

	/**
	 * Each call creates a separate anonymous Info subclass instance with its own serialVersionUID.
	 */
	public static Info<MinimumFilter> getNewInfo()
	{
		return new Info<MinimumFilter>(R.string.t_Minimum, "Minimum", "7") {

			private static final long serialVersionUID = -1340843810361801248L;

			@Override
			public FilterTool createTool(Layer layer, Filter.PresetBase<MinimumFilter> preset)
			{
				return new MinimumTool(layer, preset);
			}

			@Override
			public Filter.PresetBase<MinimumFilter>[] getPresets()
			{
				return new MinimumFilter.Preset[] {
					new MinimumFilter.Preset(R.string.t_Minimum, "Minimum"),
				};
			}

			@Override
			public boolean isAdvanced()
			{
				return true;
			}
		};
	}

	/**
	 * Returns the builder as passed in, with no options added for this filter.
	 */
	@Override
	public MenuBuilder onCreateBottomMenu(MenuBuilder menuBuilder)
	{

		return menuBuilder;
	}

}
