/*
 * Adds the opacity filter to the editor as a tool with six presets, an advanced flag and two
 * bottom-menu options. The private constructor is reached only through createTool and passes a
 * fresh Info, the layer and the preset to FilterTool. The menu binds an opacity amount and a type
 * selector to the filter's uniforms, with the tool as listener.
 */
package com.solvelin.TextureEditor.tools.filters;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.OpacityFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.TextureEditor.tools.opts.SpinnerOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class OpacityTool extends FilterTool<OpacityFilter>
{

	public static final long serialVersionUID = -529540785004974510L;

	private OpacityTool(Layer layer, Filter.PresetBase<OpacityFilter> preset)
	{
		super(getNewInfo(), layer, preset);
	}

	public static Info<OpacityFilter> getNewInfo()
	{
		return new Info<OpacityFilter>(R.string.t_Opacity, "Opacity", "6") {

			private static final long serialVersionUID = 1074402311773403561L;

			@Override
			public FilterTool createTool(Layer layer, Filter.PresetBase<OpacityFilter> preset)
			{
				return new OpacityTool(layer, preset);
			}

			@Override
			public Filter.PresetBase<OpacityFilter>[] getPresets()
			{
				// Unlike the noise presets, these pass the Type enum itself rather than its id.
				// The decrease presets differ only in their fraction, from .1 to .75. Reset
				// Opacity also passes .5, even though its type is RESET.
				return new OpacityFilter.Preset[] {
					new OpacityFilter.Preset(R.string.Opacity_50, "Opacity 50%", OpacityFilter.Type.DECREASE, .5f),
					new OpacityFilter.Preset(R.string.Opacity_75, "Opacity 75%", OpacityFilter.Type.DECREASE, .75f),
					new OpacityFilter.Preset(R.string.Opacity_30, "Opacity 30%", OpacityFilter.Type.DECREASE, .3f),
					new OpacityFilter.Preset(R.string.Opacity_20, "Opacity 20%", OpacityFilter.Type.DECREASE, .2f),
					new OpacityFilter.Preset(R.string.Reset_Opacity, "Reset Opacity", OpacityFilter.Type.RESET, .5f),
					new OpacityFilter.Preset(R.string.Opacity_10, "Opacity 10%", OpacityFilter.Type.DECREASE, .1f),
				};
			}

			@Override
			public boolean isAdvanced()
			{
				return true;
			}
		};
	}

	@Override
	public MenuBuilder onCreateBottomMenu(MenuBuilder menuBuilder)
	{
		// Opacity is limited to 0–1. The Type spinner first selects the type whose id is stored in
		// u_type, and is then filled with every Type value.
		return menuBuilder
			.add(new PercentOpt("Opacity",
					getString(R.string.t_Opacity), R.drawable.baseline_visibility_24,
					0, 1,
					filter.u_opacity, this))
			.add(new SpinnerOpt<OpacityFilter.Type>("Type",
					getString(R.string.t_Type), 0,
					filter.u_type, this, OpacityFilter.Type.getById(filter.u_type.get())).addAll(OpacityFilter.Type.values()))
			;
	}

}
