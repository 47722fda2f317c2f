/*
 * Exposes a weave pattern filter as a tool with eight presets. The bottom menu edits two per-axis
 * pairs on the filter, gap and thread size, with one pixel slider for each component. It also adds
 * three toggles and two colors. Slider listeners write a single X or Y component and then call
 * refresh(), while the toggles and colors pass the tool itself as listener instead.
 */
package com.solvelin.TextureEditor.tools.filters;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.WeaveFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.CheckOpt;
import com.solvelin.TextureEditor.tools.opts.ColorOpt;
import com.solvelin.TextureEditor.tools.opts.PixelsOpt;
import com.solvelin.TextureEditor.tools.opts.listeners.OnChangedFloatListener;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class WeaveTool extends FilterTool<WeaveFilter>
{
	private static final long serialVersionUID = -8487524147350839018L;
	
	
	/**
	 * Every call builds a fresh Info. Its createTool is the only path to the private constructor,
	 * which in turn asks for another new Info.
	 */
	public static FilterTool.Info<WeaveFilter> getNewInfo()
	{
		return new FilterTool.Info<WeaveFilter>(R.string.t_Weave, "Weave", "4")
		{
			private static final long serialVersionUID = -3261264055619057419L;
			
			
			public FilterTool createTool(Layer layer, Filter.PresetBase<WeaveFilter> preset)
			{
				return new WeaveTool(layer, preset);
			}
			
			
			@Override
			public Filter.PresetBase<WeaveFilter>[] getPresets()
			{
				// A new preset array is built on each call, so changing a returned array has no
				// effect on the presets later callers get.
				return new WeaveFilter.Preset[]{
						new WeaveFilter.Preset(R.string.Weaved_Wool, "Weaved Wool", 0.064f, 0.064f, 0.064f, 0.064f, false, true, true, 0xFFFFFFF0, 0xFFFFFBEB),
						new WeaveFilter.Preset(R.string.Huge, "Huge", 0.06666667f, 0.06666667f, 0.4f, 0.4f, true, false, true, 0xFFFFFFFF, 0xFF000000),
						new WeaveFilter.Preset(R.string.Knit, "Knit", 0.010666667f, 0.010666667f, 0.026666667f, 0.026666667f, true, false, true, 0xFFFF8080, 0xFF8080FF),
						new WeaveFilter.Preset(R.string.Large, "Large", 0.032f, 0.032f, 0.08533333f, 0.08533333f, true, false, true, 0xFFFF8080, 0xFF8080FF),
						new WeaveFilter.Preset(R.string.Medium, "Medium", 0.016f, 0.016f, 0.042666666f, 0.042666666f, true, false, true, 0xFFFF8080, 0xFF8080FF),
						new WeaveFilter.Preset(R.string.Large_Spaced, "Large Spaced", 0.08533333f, 0.08533333f, 0.08533333f, 0.08533333f, true, false, true, 0xFFFF8080, 0xFF8080FF),
						new WeaveFilter.Preset(R.string.Weaved_Wood, "Weaved Wood", 0.064f, 0.064f, 0.064f, 0.064f, false, false, true, 0xFFFBF3C0, 0xFFEDD792),
						new WeaveFilter.Preset(R.string.Grid, "Grid", 0.128f, 0.128f, 0.064f, 0.064f, false, false, false, 0xFFFFFFFF, 0xFFFFFFFF),
				};
			}
		};
	}
	
	
	private WeaveTool(Layer layer, Filter.PresetBase<WeaveFilter> preset)
	{
		super(getNewInfo(), layer, preset);
	}
	
	
	@Override
	public MenuBuilder onCreateBottomMenu(MenuBuilder bb)
	{
		// All four gap and size sliders range from 0 to 500 and start from the filter's current
		// component. The chosen value is stored as given, with no scaling to the layer bounds,
		// unlike the water tool's sliders.
		return bb
				.add(new PixelsOpt("X gap", getString(R.string.t_X_gap), R.drawable.baseline_swap_horiz_24, filter.u_gap_c.getX(), 0, 500,
				                   new OnChangedFloatListener()
				                   {
					                   // Only the X component of the gap changes here and Y keeps
					                   // its value, so the two axes can be set independently.
					                   @Override
					                   public void onChanged(float v)
					                   { filter.u_gap_c.setX(v); refresh(); }
				                   })
						)
				.add(new PixelsOpt("Y gap", getString(R.string.t_Y_gap), R.drawable.baseline_swap_vert_24, filter.u_gap_c.getY(), 0, 500,
				                   new OnChangedFloatListener()
				                   {
					                   @Override
					                   public void onChanged(float v)
					                   { filter.u_gap_c.setY(v); refresh(); }
				                   })
						)
				.add(new PixelsOpt("X width", getString(R.string.t_X_width), R.drawable.baseline_swap_horiz_24, filter.u_size_c.getX(), 0, 500,
				                   new OnChangedFloatListener()
				                   {
					                   @Override
					                   public void onChanged(float v)
					                   { filter.u_size_c.setX(v); refresh(); }
				                   })
						)
				.add(new PixelsOpt("Y width", getString(R.string.t_Y_width), R.drawable.baseline_swap_vert_24, filter.u_size_c.getY(), 0, 500,
				                   new OnChangedFloatListener()
				                   {
					                   // Y width is the last slider. The checkboxes that follow
					                   // bind the filter's three boolean flags directly, and the
					                   // color options labelled Start and End read their initial
					                   // values from u_xColor and u_yColor.
					                   @Override
					                   public void onChanged(float v)
					                   { filter.u_size_c.setY(v); refresh(); }
				                   })
						)
				.add(new CheckOpt("Use image colors", getString(R.string.t_Use_image_colors), R.drawable.baseline_invert_colors_24, filter.u_useImageColors, this))
				.add(new CheckOpt("Round threads", getString(R.string.t_Round_threads), R.drawable.baseline_ev_shadow_24, filter.u_roundThreads, this))
				.add(new CheckOpt("Shade crossings", getString(R.string.t_Shade_crossings), R.drawable.baseline_ev_shadow_24, filter.u_shadeCrossings, this))
				.add(new ColorOpt("Start color", getString(R.string.t_Start_color), R.drawable.baseline_counter_1_24, filter.u_xColor.get(), this))
				.add(new ColorOpt("End color", getString(R.string.t_End_color), R.drawable.baseline_counter_2_24, filter.u_yColor.get(), this));
	}
}
