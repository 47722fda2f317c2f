/*
 * Adds a rescale filter tool whose single Scale slider edits the filter's scale uniform.
 * getNewInfo supplies seven presets and the createTool factory used to build the tool.
 */
package com.solvelin.TextureEditor.tools.filters;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.RescaleFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class RescaleTool extends FilterTool<RescaleFilter>
{
	public static final long serialVersionUID = 6014248990226836495L;

	private RescaleTool(Layer layer, Filter.PresetBase<RescaleFilter> preset)
	{
		super(getNewInfo(), layer, preset);
	}

	public static Info<RescaleFilter> getNewInfo()
	{
		return new Info<RescaleFilter>(R.string.t_Rescale, "Rescale", "1")
		{
			private static final long serialVersionUID = -2426851344902597786L;

			@Override
			public FilterTool createTool(Layer layer, Filter.PresetBase<RescaleFilter> preset)
			{
				return new RescaleTool(layer, preset);
			}

			@Override
			public Filter.PresetBase<RescaleFilter>[] getPresets()
			{
				// Preset factors run from 0.75 to 2.5, all inside the 0 to 10 bounds the Scale
				// slider is given, so any preset leaves the slider in range.
				return new RescaleFilter.Preset[] {
						new RescaleFilter.Preset(R.string.Lighten, "Lighten", 1.5f),
						new RescaleFilter.Preset(R.string.Darken, "Darken", 0.75f),
						new RescaleFilter.Preset(R.string.Sunny, "Sunny", 1.125f),
						new RescaleFilter.Preset(R.string.More_Sun, "More Sun", 1.25f),
						new RescaleFilter.Preset(R.string.Brighten, "Brighten", 2f),
						new RescaleFilter.Preset(R.string.Less_Sun, "Less Sun", 0.875f),
						new RescaleFilter.Preset(R.string.Very_Bright, "Very Bright", 2.5f),
				};
			}
		};
	}

	@Override
	public MenuBuilder onCreateBottomMenu(MenuBuilder menu)
	{
		final RescaleFilter filter = this.filter;

		// The slider is bound to the uniform object itself with this tool as listener, so edits go
		// straight to the filter. A lower bound of 0 allows a zero scale.
		return menu.add(new PercentOpt("Scale", getString(R.string.t_Scale), R.drawable.baseline_wb_sunny_24, 0, 10, filter.u_scale, this))
			;
	}
}
