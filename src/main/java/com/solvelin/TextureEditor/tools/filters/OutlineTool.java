/*
 * Adds the Outline filter to the editor as a tool. getNewInfo returns the factory Info: its
 * createTool calls the private constructor, which passes a fresh Info, the layer and the preset to
 * FilterTool. The Info offers one preset, is flagged advanced and adds no adjustable options.
 */
package com.solvelin.TextureEditor.tools.filters;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.OutlineFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class OutlineTool extends FilterTool<OutlineFilter>
{

	public static final long serialVersionUID = 4394473705899838934L;

	private OutlineTool(Layer layer, Filter.PresetBase<OutlineFilter> preset)
	{
		super(getNewInfo(), layer, preset);
	}

	/**
	 * A new anonymous Info is built on each call, so every tool holds its own instance.
	 */
	public static Info<OutlineFilter> getNewInfo()
	{
		return new Info<OutlineFilter>(R.string.t_Outline, "Outline", "7") {

			private static final long serialVersionUID = -3596653154056955065L;

			@Override
			public FilterTool createTool(Layer layer, Filter.PresetBase<OutlineFilter> preset)
			{
				return new OutlineTool(layer, preset);
			}

			@Override
			public Filter.PresetBase<OutlineFilter>[] getPresets()
			{
				return new OutlineFilter.Preset[] {
					new OutlineFilter.Preset(R.string.t_Outline, "Outline"),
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
	 * Leaves the builder unchanged, so this filter shows no controls in the bottom menu.
	 */
	@Override
	public MenuBuilder onCreateBottomMenu(MenuBuilder menuBuilder)
	{

		return menuBuilder;
	}

}
