/*
 * Registers the contour filter as a tool and builds its option menu. The static getNewInfo factory
 * returns an anonymous Info that creates the tool through the private constructor and lists three
 * presets. The FilterTool base receives a fresh Info, the layer and the preset. onCreateBottomMenu
 * binds three numeric sliders and a color picker to the filter's uniforms, passing the tool itself
 * as their listener.
 */
package com.solvelin.TextureEditor.tools.filters;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.ContourFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.ColorOpt;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class ContourTool extends FilterTool<ContourFilter>
{
	public static final long serialVersionUID = -2377903938604719408L;

	private ContourTool(Layer layer, Filter.PresetBase<ContourFilter> preset)
	{
		super(getNewInfo(), layer, preset);
	}

	public static Info<ContourFilter> getNewInfo()
	{
		return new Info<ContourFilter>(R.string.t_Contour, "Contour", "7") {
			private static final long serialVersionUID = -3882609067651120375L;
			@Override
			public FilterTool createTool(Layer layer, Filter.PresetBase<ContourFilter> preset)
			{
				return new ContourTool(layer, preset);
			}

			@Override
			public Filter.PresetBase<ContourFilter>[] getPresets()
			{
				// All three presets pass 0 as the fourth value and the same 0xFF000000 color; they
				// differ only in the second and third values.
				return new ContourFilter.Preset[]{
						new ContourFilter.Preset(R.string.Strong, "Strong", 10, .5F, 0, 0xFF000000),
						new ContourFilter.Preset(R.string.Weak, "Weak", 2.5F, 3, 0, 0xFF000000),
						new ContourFilter.Preset(R.string.Medium, "Medium", 5, 1, 0, 0xFF000000)
				};
			}
		};
	}

	@Override
	public MenuBuilder onCreateBottomMenu(MenuBuilder menu)
	{
		PercentOpt edgeThicknessOpt;
		ColorOpt contourColorOpt;

		// Levels ranges from 0 to 10 and Scale from 0 to 5. Offset, from -10 to 10, is the only
		// option here that admits negative values.
		edgeThicknessOpt = new PercentOpt("Levels", getString(R.string.t_Levels), R.drawable.baseline_edit_24, 0, 10, filter.u_levels, this);
		return menu
				.add(edgeThicknessOpt)
				.add(new PercentOpt("Scale", getString(R.string.t_Scale), R.drawable.baseline_grain_24, 0, 5, filter.u_scale, this))
				.add(new PercentOpt("Offset", getString(R.string.t_Offset), R.drawable.baseline_looks_24, -10, 10, filter.u_offset, this))
				.add( contourColorOpt = new ColorOpt("Contour color", getString(R.string.t_Contour_color), R.drawable.baseline_format_color_fill_nobar_24, filter.u_contourColor.get(), this));
	}

}
