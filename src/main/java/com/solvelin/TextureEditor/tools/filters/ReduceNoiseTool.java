/*
 * Adds a noise reduction filter tool with one preset and no adjustable settings. getNewInfo
 * supplies the Info whose createTool builds the tool, and the tool's constructor builds its own
 * Info through the same method.
 */
package com.solvelin.TextureEditor.tools.filters;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.ReduceNoiseFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class ReduceNoiseTool extends FilterTool<ReduceNoiseFilter>
{
	private ReduceNoiseTool(Layer layer, Filter.PresetBase<ReduceNoiseFilter> preset)
	{
		super(getNewInfo(), layer, preset);
	}

	public static Info<ReduceNoiseFilter> getNewInfo()
	{
		return new Info<ReduceNoiseFilter>(R.string.t_Reduce_Noise, "ReduceNoise", "2")
		{
			private static final long serialVersionUID = 1367082953280848580L;

			@Override
			public FilterTool createTool(Layer layer, Filter.PresetBase<ReduceNoiseFilter> preset)
			{
				return new ReduceNoiseTool(layer, preset);
			}

			@Override
			public Filter.PresetBase<ReduceNoiseFilter>[] getPresets()
			{
				return new ReduceNoiseFilter.Preset[] {
						new ReduceNoiseFilter.Preset(R.string.t_Reduce_Noise, "Reduce Noise"),
				};
			}

		};
	}

	/**
	 * No options are added; the builder is returned exactly as received, so the bottom menu shows
	 * only what the caller already put in it.
	 */
	@Override
	public MenuBuilder onCreateBottomMenu(MenuBuilder menu)
	{
		return menu
				;
	}
}
