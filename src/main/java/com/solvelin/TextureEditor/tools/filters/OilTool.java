/*
 * Adds the oil filter to the editor as a tool with three presets, taking the values 6, 20 and 14,
 * and one Radius option. The Radius option is bound to u_radius_c over 0–40 pixels. Tools are
 * created only through the Info's createTool, because the constructor is private.
 */
package com.solvelin.TextureEditor.tools.filters;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.OilFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.PixelsOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class OilTool extends FilterTool<OilFilter>
{

	public static final long serialVersionUID = -3934990832918272787L;

	private OilTool(Layer layer, Filter.PresetBase<OilFilter> preset)
	{
		super(getNewInfo(), layer, preset);
	}

	public static Info<OilFilter> getNewInfo()
	{
		return new Info<OilFilter>(R.string.t_Oil, "Oil", "3") {

			private static final long serialVersionUID = -2898984226670029053L;

			@Override
			public FilterTool createTool(Layer layer, Filter.PresetBase<OilFilter> preset)
			{
				return new OilTool(layer, preset);
			}

			@Override
			public Filter.PresetBase<OilFilter>[] getPresets()
			{
				return new OilFilter.Preset[] {
					new OilFilter.Preset(R.string.Soft, "Soft", 6),
					new OilFilter.Preset(R.string.Strong, "Strong", 20),
					new OilFilter.Preset(R.string.Medium, "Medium", 14),
				};
			}

			// Of the Info classes in these tools, this is the only one that overrides isSlow, and
			// it reports true.
			@Override
			public boolean isSlow()
			{
				return true;
			}
		};
	}

	/**
	 * The single option writes straight to the filter's radius uniform, with the tool passed as
	 * the change listener.
	 */
	@Override
	public MenuBuilder onCreateBottomMenu(MenuBuilder menuBuilder)
	{
		return menuBuilder
			.add(new PixelsOpt("Radius",
					getString(R.string.t_Radius), R.drawable.baseline_size_24,
					0, 40,
					filter.u_radius_c, this))
			;
	}

}
