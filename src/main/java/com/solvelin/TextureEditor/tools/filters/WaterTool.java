/*
 * Exposes a water ripple filter as a tool with six presets and a bottom menu of five sliders.
 * Lengths are held on the filter in pixels but shown as fractions of the target bounds: wavelength
 * and radius against the shorter side, and center X and Y against width and height. Each custom
 * listener turns the slider fraction back into pixels, writes it to the filter, then calls
 * refresh().
 */
package com.solvelin.TextureEditor.tools.filters;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.WaterFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.TextureEditor.tools.opts.listeners.OnChangedFloatListener;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class WaterTool extends FilterTool<WaterFilter>
{
	public static final long serialVersionUID = 5572322503059862664L;
	
	
	public static FilterTool.Info<WaterFilter> getNewInfo()
	{
		return new FilterTool.Info<WaterFilter>(R.string.t_Water, "Water", "4")
		{
			private static final long serialVersionUID = 6762883391261172622L;
			
			
			public FilterTool createTool(Layer layer, Filter.PresetBase<WaterFilter> preset)
			{
				return new WaterTool(layer, preset);
			}
			
			
			@Override
			public Filter.PresetBase<WaterFilter>[] getPresets()
			{
				return new WaterFilter.Preset[]{
						new WaterFilter.Preset(R.string.Ripples, "Ripples", 0.04f, 1, 0, 0.5f, 0.5f, 2),
						new WaterFilter.Preset(R.string.Distort, "Distort", 0.24f, 4, 0, 0.5f, 0.5f, 0.80f),
						new WaterFilter.Preset(R.string.Gentle_Up_Ripple, "Gentle Up Ripple", 0.01f, 1.5f, 0, 0.5f, 1, 0.80f),
						new WaterFilter.Preset(R.string.Strong_Up_Ripple, "Strong Up Ripple", 0.12f, 10, 0, 0.5f, 1, 0.80f),
						new WaterFilter.Preset(R.string.Large, "Large", 0.12f, 10, 0, 0.5f, 0.5f, 0.80f),
						new WaterFilter.Preset(R.string.Splash, "Splash", 0.03f, 10, 0, 0.5f, 0.5f, 2),
				};
			}
		};
	}
	
	
	private WaterTool(Layer layer, Filter.PresetBase<WaterFilter> preset)
	{
		super(getNewInfo(), layer, preset);
	}
	
	
	@Override
	public MenuBuilder onCreateBottomMenu(MenuBuilder bb)
	{
		// Width, height and their minimum are read once, when the menu is built. The listeners
		// below capture these values, so later slider moves still convert with the bounds seen at
		// build time.
		float w = _getTargetBounds().width();
		float h = _getTargetBounds().height();
		float s = Math.min(w, h);
		
		// For bounds of 200 by 100, s is 100. A stored wavelength of 10 shows as 0.1, and moving
		// the slider to 0.3 stores 30. Center X at 0.5 stores 100, and Center Y at 0.5 stores 50.
		return bb
				.add(new PercentOpt("Wavelength", getString(R.string.t_Wavelength), R.drawable.baseline_looks_24, filter.u_wavelength_c.get() / s, 0.01f, 0.3f,
				                    new OnChangedFloatListener()
				                    {
					                    @Override
					                    public void onChanged(float v)
					                    { filter.u_wavelength_c.set(v * s); refresh(); }
				                    })
						)
				.add(new PercentOpt("Amplitude", getString(R.string.t_Amplitude), R.drawable.baseline_data_usage_24, 0, 50, filter.u_amplitude, this))
				.add(new PercentOpt("Phase", getString(R.string.t_Phase), R.drawable.baseline_exposure_24, filter.u_phase_c.get(), 0, 5,
				                    new OnChangedFloatListener()
				                    {
					                    // Amplitude, above, uses the field-binding form of
					                    // PercentOpt with the tool as listener. Phase instead
					                    // passes its current value and writes the slider value,
					                    // from 0 to 5, unscaled.
					                    @Override
					                    public void onChanged(float v)
					                    { filter.u_phase_c.set(v); refresh(); }
				                    })
						)
				.add(new PercentOpt("Center X", getString(R.string.t_Center_X), R.drawable.baseline_swap_horiz_24, filter.u_center_cc.getX() / w, 0, 1,
				                    new OnChangedFloatListener()
				                    {
					                    @Override
					                    public void onChanged(float v)
					                    { filter.u_center_cc.setX(v * w); refresh(); }
				                    })
						)
				.add(new PercentOpt("Center Y)", getString(R.string.t_Center_Y), R.drawable.baseline_swap_vert_24, filter.u_center_cc.getY() / h, 0, 1,
				                    new OnChangedFloatListener()
				                    {
					                    @Override
					                    public void onChanged(float v)
					                    { filter.u_center_cc.setY(v * h); refresh(); }
				                    })
						)
				.add(new PercentOpt("Radius", getString(R.string.t_Radius), R.drawable.baseline_size_24, filter.u_radius_c.get() / s, 0.01f, 2.5f,
				                    new OnChangedFloatListener()
				                    {
					                    // The Radius slider allows up to 2.5 times the shorter
					                    // side, against at most 0.3 for wavelength. Its minimum of
					                    // 0.01 keeps the stored radius above zero for any
					                    // non-empty bounds.
					                    @Override
					                    public void onChanged(float v)
					                    { filter.u_radius_c.set(v * s); refresh(); }
				                    })
						);
	}
}
