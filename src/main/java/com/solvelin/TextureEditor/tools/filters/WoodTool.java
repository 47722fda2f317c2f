/*
 * Exposes a wood grain filter as a tool with six presets, each combining a blend operation with a
 * pair of colors. The bottom menu passes the tool itself as listener to every option, and none of
 * the options convert units in this class.
 */
package com.solvelin.TextureEditor.tools.filters;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.WoodFilter;
import com.solvelin.TextureEditor.filters.abstracts.BlendFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.BlendOperationOpt;
import com.solvelin.TextureEditor.tools.opts.ColorOpt;
import com.solvelin.TextureEditor.tools.opts.DegreesOpt;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class WoodTool extends FilterTool<WoodFilter>
{
	public static final long serialVersionUID = 7569503002437810110L;
	
	
	/**
	 * Returns a new Info on each call. Its createTool is what reaches the private constructor, and
	 * its getPresets builds a fresh array every time it is asked.
	 */
	public static FilterTool.Info<WoodFilter> getNewInfo()
	{
		return new FilterTool.Info<WoodFilter>(R.string.t_Wood, "Wood", "4")
		{
			private static final long serialVersionUID = 4112501983882198081L;
			
			
			public FilterTool createTool(Layer layer, Filter.PresetBase<WoodFilter> preset)
			{
				return new WoodTool(layer, preset);
			}
			
			
			@Override
			public Filter.PresetBase<WoodFilter>[] getPresets()
			{
				return new WoodFilter.Preset[]{
						new WoodFilter.Preset(R.string.Woody, "Woody", 0.5f, 200, 10, 90, 0, 0.5f, BlendFilter.BlendOperation.AVERAGE, 0xFFE5C494, 0xFF987B51),
						new WoodFilter.Preset(R.string.Myst, "Myst", 0.16f, 350, 7, 80, 0, 0, BlendFilter.BlendOperation.MAX, 0xAAE4FFFF, 0xFF000000),
						new WoodFilter.Preset(R.string.Trunk, "Trunk", 0.3f, 500, 2, 90, 0, 0.5f, BlendFilter.BlendOperation.AVERAGE, 0xFFE5C494, 0xFF987B51),
						new WoodFilter.Preset(R.string.Plasma, "Plasma", 0.1f, 250, 1, 90, 0, 0.5f, BlendFilter.BlendOperation.OVERLAY, 0xFFF6ED89, 0xFFE16423),
						new WoodFilter.Preset(R.string.Liquid, "Liquid", 0.1f, 250, 1, 90, 0, 0.5f, BlendFilter.BlendOperation.AVERAGE, 0xFFE5C494, 0xFF987B51),
						new WoodFilter.Preset(R.string.Psychedelic, "Psychedelic", 0.1f, 250, 1, 90, 0, 0.5f, BlendFilter.BlendOperation.OVERLAY, 0xFFE5C494, 0xFF987B51),
				};
			}
		};
	}
	
	
	private WoodTool(Layer layer, Filter.PresetBase<WoodFilter> preset)
	{
		super(getNewInfo(), layer, preset);
	}
	
	
	@Override
	public MenuBuilder onCreateBottomMenu(MenuBuilder bb)
	{
		// Turbulence is the only range that starts below zero, at -0.1. Stretch spans 0.05 to 20
		// on a geometric seekbar, and Scale runs from 0 to 500. The angle field is passed with the
		// RADIANS unit, so the option treats its stored value as radians. Blend takes no separate
		// label string, and the Start and End colors begin from the current values of u_startColor
		// and u_endColor.
		return bb
				.add(new PercentOpt("Rings", getString(R.string.t_Rings), R.drawable.baseline_grain_24, 0, 1, filter.u_rings, this))
				.add(new PercentOpt("Scale", getString(R.string.t_Scale), R.drawable.baseline_size_24, 0, 500, filter.u_scale_c, this))
				.add(new PercentOpt("Stretch", getString(R.string.t_Stretch), R.drawable.baseline_swap_horiz_24, 0.05f, 20, filter.u_stretch, this).setGeometricSeekbar(true))
				.add(new DegreesOpt("Angle", getString(R.string.t_Angle), R.drawable.baseline_rotate_left_24, filter.u_angle, DegreesOpt.Unit.RADIANS, this))
				.add(new PercentOpt("Turbulence", getString(R.string.t_Turbulence), R.drawable.baseline_data_usage_24, -0.1f, 0.5f, filter.u_turbulence, this))
				.add(new PercentOpt("Fibres", getString(R.string.t_Fibres), R.drawable.baseline_grain_24, 0, 1, filter.u_fibres, this))
				.add(new BlendOperationOpt("Blend", R.drawable.baseline_invert_colors_24, filter.u_operation, this))
				.add(new ColorOpt("Start color", getString(R.string.t_Start_color), R.drawable.baseline_counter_1_24, filter.u_startColor.get(), this))
				.add(new ColorOpt("End color", getString(R.string.t_End_color), R.drawable.baseline_counter_2_24, filter.u_endColor.get(), this));
	}
}
