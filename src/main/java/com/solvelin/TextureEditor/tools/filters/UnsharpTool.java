/*
 * Registers an unsharp filter as an editor tool. getNewInfo builds the Info that names the tool,
 * creates UnsharpTool instances for a layer and preset, and lists seven built-in presets, while
 * onCreateBottomMenu binds two sliders to the filter's threshold and amount fields.
 */
package com.solvelin.TextureEditor.tools.filters;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.UnsharpFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class UnsharpTool extends FilterTool<UnsharpFilter>
{
	public static final long serialVersionUID = -2279468237942245288L;
	
	
	/**
	 * Each call returns a new anonymous Info, and the private constructor also calls it, so tools
	 * are only built through createTool and each one gets its own Info.
	 */
	public static FilterTool.Info<UnsharpFilter> getNewInfo()
	{
		return new FilterTool.Info<UnsharpFilter>(R.string.t_Unsharp, "Unsharp", "2")
		{
			private static final long serialVersionUID = 5234451942468780029L;
			
			
			public FilterTool createTool(Layer layer, Filter.PresetBase<UnsharpFilter> preset)
			{
				return new UnsharpTool(layer, preset);
			}
			
			
			@Override
			public Filter.PresetBase<UnsharpFilter>[] getPresets()
			{
				return new UnsharpFilter.Preset[]{
						new UnsharpFilter.Preset(R.string.Detail, "Detail", 1f / 255, 0.5f),
						new UnsharpFilter.Preset(R.string.Light_Detail, "Light Detail", 1f / 255, 0.25f),
						new UnsharpFilter.Preset(R.string.More_Detail, "More Detail", 1f / 255, 0.75f),
						new UnsharpFilter.Preset(R.string.Dark_Detail, "Dark Detail", 0, 1),
						new UnsharpFilter.Preset(R.string.Sharp_Light, "Sharp Light", 30f / 255, 1),
						new UnsharpFilter.Preset(R.string.t_Drawing, "Drawing", 0, 10),
						new UnsharpFilter.Preset(R.string.t_Outline, "Outline", 0, 2),
				};
			}
		};
	}
	
	
	private UnsharpTool(Layer layer, Filter.PresetBase<UnsharpFilter> preset)
	{
		super(getNewInfo(), layer, preset);
	}
	
	
	@Override
	public MenuBuilder onCreateBottomMenu(MenuBuilder bb)
	{
		// Threshold runs from 0 to 30/255, and Amount runs from 0.1 to 10 on a geometric seekbar.
		// Both pass the filter field with the tool itself as listener, so this method converts no
		// values.
		return bb
				.add(new PercentOpt("Threshold", getString(R.string.t_Threshold), R.drawable.baseline_ev_shadow_24, 0, 30f / 255, filter.u_threshold, this))
				.add(new PercentOpt("Amount", getString(R.string.t_Amount), R.drawable.baseline_camera_24, 0.1f, 10, filter.u_amount, this).setGeometricSeekbar(true));
	}
}
