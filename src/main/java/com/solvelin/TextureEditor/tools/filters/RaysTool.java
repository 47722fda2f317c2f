/*
 * Adds a rays filter tool. getNewInfo describes it with three presets and a createTool factory.
 * onCreateBottomMenu binds opacity, threshold and strength sliders plus a rays-only check box to
 * the filter's uniforms, reporting changes to this tool.
 */
package com.solvelin.TextureEditor.tools.filters;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.RaysFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.CheckOpt;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class RaysTool extends FilterTool<RaysFilter>
{
	public static final long serialVersionUID = -8496338037381062001L;

	/**
	 * Reached only through createTool; calling getNewInfo here gives each tool a fresh Info of its
	 * own.
	 */
	private RaysTool(Layer layer, Filter.PresetBase<RaysFilter> preset)
	{
		super(getNewInfo(), layer, preset);
	}

	public static Info<RaysFilter> getNewInfo()
	{
		return new Info<RaysFilter>(R.string.t_Rays, "Rays", "1")
		{
			private static final long serialVersionUID = 3310682556058262022L;

			@Override
			public FilterTool createTool(Layer layer, Filter.PresetBase<RaysFilter> preset)
			{
				return new RaysTool(layer, preset);
			}

			@Override
			public Filter.PresetBase<RaysFilter>[] getPresets()
			{
				return new RaysFilter.Preset[] {
						new RaysFilter.Preset(R.string.t_Rays, "Rays", 1, .3f, .5f, false),
						new RaysFilter.Preset(R.string.t_Minimum, "Minimum", .5f, .075f, .125f, false),
						new RaysFilter.Preset(R.string.t_Light, "Light", .75f, .15f, .25f, false),
				};
			}

		};
	}

	@Override
	public MenuBuilder onCreateBottomMenu(MenuBuilder menu)
	{
		final RaysFilter filter = this.filter;

		// All three sliders take .01 rather than zero as their lower bound, so none of these
		// values can be set to zero from the menu. The check box writes the raysOnly uniform.
		return menu.add(new PercentOpt("Opacity", getString(R.string.t_Opacity), R.drawable.baseline_visibility_24, .01f, 1, filter.u_opacity, this))
				.add(new PercentOpt("Threshold", getString(R.string.t_Threshold), R.drawable.baseline_brightness_4_24, .01f, 1, filter.u_threshold, this))
				.add(new PercentOpt("Strength", getString(R.string.t_Strength), R.drawable.baseline_size_24, .01f, 1, filter.u_strength, this))
				.add(new CheckOpt("Rays only", getString(R.string.t_Rays_only), R.drawable.baseline_invert_colors_24, filter.u_raysOnly, this))
				;
	}
}
