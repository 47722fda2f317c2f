/*
 * Adds the Maximum filter to the editor as a tool. getNewInfo builds an Info whose createTool is
 * the only way to reach the private constructor, and each new tool gets a fresh Info along with
 * the target layer and the chosen preset. The Info offers one preset, is flagged advanced and adds
 * no adjustable options.
 */
package com.solvelin.TextureEditor.tools.filters;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.MaximumFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class MaximumTool extends FilterTool<MaximumFilter>
{

	public static final long serialVersionUID = 6015847437322429194L;

	private MaximumTool(Layer layer, Filter.PresetBase<MaximumFilter> preset)
	{
		super(getNewInfo(), layer, preset);
	}

	/**
	 * Returns a new anonymous Info on each call. The third constructor argument, "7", is also used
	 * by the Median, Minimum and Outline tools.
	 */
	public static Info<MaximumFilter> getNewInfo()
	{
		return new Info<MaximumFilter>(R.string.t_Maximum, "Maximum", "7") {

			private static final long serialVersionUID = 1670669381911304273L;

			@Override
			public FilterTool createTool(Layer layer, Filter.PresetBase<MaximumFilter> preset)
			{
				return new MaximumTool(layer, preset);
			}

			@Override
			public Filter.PresetBase<MaximumFilter>[] getPresets()
			{
				return new MaximumFilter.Preset[] {
					new MaximumFilter.Preset(R.string.t_Maximum, "Maximum"),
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
	 * Returns the builder unchanged, so the bottom menu shows no controls for this filter.
	 */
	@Override
	public MenuBuilder onCreateBottomMenu(MenuBuilder menuBuilder)
	{

		return menuBuilder;
	}

}
