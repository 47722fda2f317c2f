/*
 * Turns PlasmaFilter into an editor tool whose Info reports it as slow and offers seven presets,
 * each ending in a blend operation. The bottom menu binds nine controls directly to fields of the
 * filter, passing the tool itself as the change listener, so no value is converted between slider
 * and filter.
 */
package com.solvelin.TextureEditor.tools.filters;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.PlasmaFilter;
import com.solvelin.TextureEditor.filters.abstracts.BlendFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.BlendOperationOpt;
import com.solvelin.TextureEditor.tools.opts.CheckOpt;
import com.solvelin.TextureEditor.tools.opts.IntOpt;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

/** Plasma filter tool */
public class PlasmaTool extends FilterTool<PlasmaFilter>
{
	public static final long serialVersionUID = 1276030276072211557L;

	/**
	 * Private; instances come only from the Info's createTool.
	 */
	private PlasmaTool(Layer targetLayer, Filter.PresetBase<PlasmaFilter> preset)
	{   super(getNewInfo(), targetLayer, preset); }

	public static Info<PlasmaFilter> getNewInfo()
	{
		return new Info<PlasmaFilter>(R.string.Plasma, "Plasma", "4") {
			public static final long serialVersionUID = 227341873122903948L;

			public FilterTool createTool(Layer targetLayer, Filter.PresetBase<PlasmaFilter> preset) { return new PlasmaTool(targetLayer, preset); }

			@Override public boolean isSlow() { return true; }

			@Override
			public Filter.PresetBase<PlasmaFilter>[] getPresets()
			{
				// All seven presets pass false and 567 just before their blend operation and
				// differ only in the six leading numbers and the blend. They use five different
				// operations: HUE for the first three, then COLOR, EXCHANGE, SATURATION and VALUE.
				return new PlasmaFilter.Preset[] {
						new PlasmaFilter.Preset(R.string.Turbulent, "Turbulent", 5, 0.4f, 2.5f, 0.90f, 2.6f, 1f, false, 567, BlendFilter.BlendOperation.HUE),
						new PlasmaFilter.Preset(R.string.Rainbow, "Rainbow", 1, 0.3f, 2.2f, 0.67f, 3.0f, 1f, false, 567, BlendFilter.BlendOperation.HUE),
						new PlasmaFilter.Preset(R.string.Colorize, "Colorize", 3, 0.5f, 2f, 0.80f, 2.5f, 1f, false, 567, BlendFilter.BlendOperation.HUE),
						new PlasmaFilter.Preset(R.string.Rainbow_Splash, "Rainbow Splash", 5, 0.5f, 4f, 1.00f, 2.5f, 1f, false, 567, BlendFilter.BlendOperation.COLOR),
						new PlasmaFilter.Preset(R.string.Radiation, "Radiation", 5, 0.4f, 2.6f, 0.70f, 2.5f, 4, false, 567, BlendFilter.BlendOperation.EXCHANGE),
						new PlasmaFilter.Preset(R.string.Smudge, "Smudge", 5, 0.5f, 4f, 1.00f, 2.5f, 1, false, 567, BlendFilter.BlendOperation.SATURATION),
						new PlasmaFilter.Preset(R.string.Irradiation, "Irradiation", 5, 0.5f, 4f, 1.00f, 2.5f, 1, false, 567, BlendFilter.BlendOperation.VALUE)
				};
			}
		};
	}

	// ------------------------------------------------------

	@Override
	public MenuBuilder onCreateBottomMenu(MenuBuilder menuBuilder)
	{
		// Amplitude and Scaling start at 0.01 rather than 0, so those sliders cannot set zero;
		// Frequency, Lacunarity and Ridge Offset allow 0 to 5, and Persistence 0 to 2. These
		// PercentOpt calls put the minimum and maximum before the bound field, unlike the
		// value-and-callback form other tools use. The seed ranges over 0 to 1000 with no icon,
		// and the blend option takes no title string.
		return menuBuilder
				.add(new PercentOpt("Frequency", getString(R.string.t_Frequency), R.drawable.baseline_looks_24, 0, 5, filter.u_frequency, this))
				.add(new PercentOpt("Amplitude", getString(R.string.t_Amplitude), R.drawable.ic_sinusoid_black_24dp, 0.01f, 3, filter.u_amplitude, this))
				.add(new PercentOpt("Lacunarity", getString(R.string.t_Lacunarity), R.drawable.baseline_data_usage_24, 0, 5, filter.u_lacunarity, this))
				.add(new PercentOpt("Persistence", getString(R.string.t_Persistence), R.drawable.baseline_repeat_24, 0, 2, filter.u_persistence, this))
				.add(new PercentOpt("Ridge Offset", getString(R.string.t_Ridge_Offset), R.drawable.baseline_exposure_24, 0, 5, filter.u_ridgeOffset, this))
				.add(new PercentOpt("Scaling", getString(R.string.t_Scaling), R.drawable.baseline_size_24, 0.01f, 10, filter.u_scaling, this))
				.add(new CheckOpt("Use color map", getString(R.string.t_Use_color_map), R.drawable.baseline_palette_24, filter.u_useColorMap, this))
				.add(new IntOpt("Seed", getString(R.string.t_Seed), null, 0, 1000, filter.u_seed, this))
				.add(new BlendOperationOpt("Blend", R.drawable.baseline_invert_colors_24, filter.u_operation, this))
				;
	}
}
