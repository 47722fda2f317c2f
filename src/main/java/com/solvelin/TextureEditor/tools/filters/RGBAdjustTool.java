/*
 * Adds an RGB channel adjustment filter tool. getNewInfo builds the Info that describes the tool,
 * offers thirteen named presets and creates tool instances through createTool. The private
 * constructor calls getNewInfo again, so every tool holds its own Info. onCreateBottomMenu then
 * binds three sliders directly to the filter's red, green and blue factor uniforms, with this tool
 * as their listener.
 */
package com.solvelin.TextureEditor.tools.filters;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.RGBAdjustFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class RGBAdjustTool extends FilterTool<RGBAdjustFilter>
{
	public static final long serialVersionUID = 6157159956843831631L;

	/**
	 * Private, so tools are made only through the Info's createTool, which passes the layer and
	 * the chosen preset on to FilterTool.
	 */
	private RGBAdjustTool(Layer layer, Filter.PresetBase<RGBAdjustFilter> preset)
	{
		super(getNewInfo(), layer, preset);
	}

	public static Info<RGBAdjustFilter> getNewInfo()
	{
		// A new anonymous Info is returned on each call, and getPresets rebuilds its array on
		// every call too. Unlike the other tools here, these presets carry literal names instead
		// of string resources.
		return new Info<RGBAdjustFilter>(R.string.t_Adjust, "RGBAdjust", "0")
		{
			private static final long serialVersionUID = 6287495451401664347L;

			@Override
			public FilterTool createTool(Layer layer, Filter.PresetBase<RGBAdjustFilter> preset)
			{
				return new RGBAdjustTool(layer, preset);
			}

			@Override
			public Filter.PresetBase<RGBAdjustFilter>[] getPresets()
			{
				return new RGBAdjustFilter.Preset[] {
						new RGBAdjustFilter.Preset("Midnight", 0, 0, 0.5f),
						new RGBAdjustFilter.Preset("Midnight Max", 0, 0, 0.75f),
						new RGBAdjustFilter.Preset("Sunrise", 0.5f, 0, 0),
						new RGBAdjustFilter.Preset("Twilight", 0.27f, 0.08f, 0.44f),
						new RGBAdjustFilter.Preset("Aurora", 0, 0.25f, 0.25f),
						new RGBAdjustFilter.Preset("Midnight Min", 0, 0, 0.25f),
						new RGBAdjustFilter.Preset("Midday", 0.5f, 0.5f, 0),
						new RGBAdjustFilter.Preset("Sunset", 0.5f, 0.2f, 0.35f),
						new RGBAdjustFilter.Preset("Candlelight", 0.5f, 0.32f, 0),
						new RGBAdjustFilter.Preset("Borealis", 0, 0.5f, 0),
						new RGBAdjustFilter.Preset("Midnight More", 0, 0, 0.62f),
						new RGBAdjustFilter.Preset("Dawn", 0.25f, 0, 0),
						new RGBAdjustFilter.Preset("Midnight Less", 0, 0, 0.37f),
				};
			}
		};
	}

	@Override
	public MenuBuilder onCreateBottomMenu(MenuBuilder menu)
	{
		// Each slider receives the uniform object itself, with -1 and 1 as bounds, so moving it
		// changes the filter through that uniform. The ARGB ints are opaque red, green and blue
		// used for the three options.
		final RGBAdjustFilter filter = this.filter;

		return menu.add(new PercentOpt("Red", getString(R.string.t_Red), R.drawable.baseline_swap_vertical_circle_24, 0xFFF44336, -1, 1, filter.u_rFactor, this ))
				.add(new PercentOpt("Green", getString(R.string.t_Green), R.drawable.baseline_swap_vertical_circle_24, 0xFF4CAF50, -1, 1, filter.u_gFactor, this ))
				.add(new PercentOpt("Blue", getString(R.string.t_Blue), R.drawable.baseline_swap_vertical_circle_24, 0xFF2196F3, -1, 1, filter.u_bFactor, this )) ;
	}

}
