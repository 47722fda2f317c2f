/*
 * Registers the crystallize filter as a tool and builds its option menu. The static getNewInfo
 * factory returns an anonymous FilterTool.Info that creates the tool through the private
 * constructor and lists five presets. The constructor passes a fresh Info, the layer and the
 * preset to the FilterTool base, which owns the filter. onCreateBottomMenu binds a pixel-size
 * option, two fraction sliders and an edge color picker to the filter's uniforms, passing the tool
 * itself as their listener.
 */
package com.solvelin.TextureEditor.tools.filters;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.CrystallizeFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.ColorOpt;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.TextureEditor.tools.opts.PixelsOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class CrystallizeTool extends FilterTool<CrystallizeFilter>
{
	public static final long serialVersionUID = -8760908562043962777L;

	private CrystallizeTool(Layer layer, Filter.PresetBase<CrystallizeFilter> preset)
	{
		super(getNewInfo(), layer, preset);
	}

	public static FilterTool.Info<CrystallizeFilter> getNewInfo()
	{
		return new FilterTool.Info<CrystallizeFilter>(R.string.t_Crystallize, "Crystallize", "4") {
			private static final long serialVersionUID = 1715703448135320324L;
			@Override
			public FilterTool createTool(Layer layer, Filter.PresetBase<CrystallizeFilter> preset)
			{
				return new CrystallizeTool(layer, preset);
			}

			@Override
			public Filter.PresetBase<CrystallizeFilter>[] getPresets()
			{
				// Honey Comb is the only preset with its own edge color; the other four share
				// 0xFF000000. 8 Bit passes 0 for both fractional values.
				return new CrystallizeFilter.Preset[]{
						new CrystallizeFilter.Preset(R.string.Wax_Wall, "Wax Wall", 12, .1F, .1F, 0xFF000000),
						new CrystallizeFilter.Preset(R.string._8_Bit, "8 Bit", 6, .0F, .0F, 0xFF000000),
						new CrystallizeFilter.Preset(R.string.Hexagons, "Hexagons", 12, .5F, .3F, 0xFF000000),
						new CrystallizeFilter.Preset(R.string.Honey_Comb, "Honey Comb", 10, .4F, .5F, 0xFFA4921B),
						new CrystallizeFilter.Preset(R.string.Black_Comb, "Black Comb", 12, .2F, .75F, 0xFF000000)
				};
			}
		};
	}

	@Override
	public MenuBuilder onCreateBottomMenu(MenuBuilder menu)
	{
		PercentOpt edgeThicknessOpt;

		return menu
				.add(new PixelsOpt("Point radius", getString(R.string.t_Point_radius), R.drawable.baseline_exposure_24, 3, 20, filter.u_pointRadius_c, this))
				.add( edgeThicknessOpt = new PercentOpt("Edge thickness", getString(R.string.t_Edge_thickness), R.drawable.baseline_size_24, 0, 1, filter.u_edgeThickness, this))
				.add(new PercentOpt("Fade edges", getString(R.string.t_Fade_edges), R.drawable.baseline_blur_on_24, 0, 1, filter.u_edgeFade, this))
				.add(new ColorOpt("Edge color", getString(R.string.t_Edge_color), R.drawable.baseline_format_color_fill_nobar_24, filter.u_edgeColor.get(), this));
	}

}
