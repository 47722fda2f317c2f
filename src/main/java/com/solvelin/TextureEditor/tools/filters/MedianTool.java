/*
 * Adds the Median filter to the editor as a tool built only through its Info's createTool, because
 * the constructor is private. Each tool receives a freshly built Info, the layer and the preset.
 * The Info offers one preset named after the filter, is flagged advanced and has no bottom-menu
 * options.
 */
package com.solvelin.TextureEditor.tools.filters;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.MedianFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class MedianTool extends FilterTool<MedianFilter>
{

	public static final long serialVersionUID = 7801452690178478497L;

	private MedianTool(Layer layer, Filter.PresetBase<MedianFilter> preset)
	{
		super(getNewInfo(), layer, preset);
	}

	/**
	 * The Info is rebuilt on every call, so nothing is shared between tools through it.
	 */
	public static Info<MedianFilter> getNewInfo()
	{
		return new Info<MedianFilter>(R.string.t_Median, "Median", "7") {

			private static final long serialVersionUID = 7074311425385525389L;

			@Override
			public FilterTool createTool(Layer layer, Filter.PresetBase<MedianFilter> preset)
			{
				return new MedianTool(layer, preset);
			}

			@Override
			public Filter.PresetBase<MedianFilter>[] getPresets()
			{
				return new MedianFilter.Preset[] {
					new MedianFilter.Preset(R.string.t_Median, "Median"),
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
	 * Adds nothing to the builder, so the filter has no adjustable settings.
	 */
	@Override
	public MenuBuilder onCreateBottomMenu(MenuBuilder menuBuilder)
	{

		return menuBuilder;
	}

}
