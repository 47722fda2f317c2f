/*
 * Adds the noise filter to the editor as a tool with eight presets and four bottom-menu options.
 * The private constructor is reached only through createTool and passes a fresh Info, the layer
 * and the preset to FilterTool. The menu binds amount, distribution, monochrome and density
 * directly to the filter's uniforms, with the tool as listener.
 */
package com.solvelin.TextureEditor.tools.filters;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.NoiseFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.CheckOpt;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.TextureEditor.tools.opts.SpinnerOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class NoiseTool extends FilterTool<NoiseFilter>
{

	public static final long serialVersionUID = 29983122237137671L;

	private NoiseTool(Layer layer, Filter.PresetBase<NoiseFilter> preset)
	{
		super(getNewInfo(), layer, preset);
	}

	public static Info<NoiseFilter> getNewInfo()
	{
		return new Info<NoiseFilter>(R.string.t_Noise, "Noise", "4") {

			private static final long serialVersionUID = -5782067638338490524L;

			@Override
			public FilterTool createTool(Layer layer, Filter.PresetBase<NoiseFilter> preset)
			{
				return new NoiseTool(layer, preset);
			}

			@Override
			public Filter.PresetBase<NoiseFilter>[] getPresets()
			{
				// Distributions are passed as their integer id rather than as the enum. This is
				// the same form u_distribution holds, and getById turns it back into an enum for
				// the spinner. Only the three snow presets pass true and a last value below 1
				// (.15, .45 and .75). All the others pass false and 1.
				return new NoiseFilter.Preset[] {
					new NoiseFilter.Preset(R.string.Noisy, "Noisy", .25f, NoiseFilter.Distribution.UNIFORM.getId(), false, 1),
					new NoiseFilter.Preset(R.string.t_Gaussian, "Gaussian", .5f, NoiseFilter.Distribution.GAUSSIAN.getId(), false, 1),
					new NoiseFilter.Preset(R.string.Light_Snow, "Light Snow", 1, NoiseFilter.Distribution.GAUSSIAN.getId(), true, .15f),
					new NoiseFilter.Preset(R.string.Extreme, "Extreme", 1, NoiseFilter.Distribution.UNIFORM.getId(), false, 1),
					new NoiseFilter.Preset(R.string.Medium_Snow, "Medium Snow", 1, NoiseFilter.Distribution.GAUSSIAN.getId(), true, .45f),
					new NoiseFilter.Preset(R.string.Heavy_Snow, "Heavy Snow", 1, NoiseFilter.Distribution.GAUSSIAN.getId(), true, .75f),
					new NoiseFilter.Preset(R.string.Heavy, "Heavy", .75f, NoiseFilter.Distribution.UNIFORM.getId(), false, 1),
					new NoiseFilter.Preset(R.string.Medium, "Medium", .5f, NoiseFilter.Distribution.UNIFORM.getId(), false, 1),
				};
			}
		};
	}

	@Override
	public MenuBuilder onCreateBottomMenu(MenuBuilder menuBuilder)
	{
		// The spinner's initial selection is looked up from the id currently stored in
		// u_distribution. That lookup runs before addAll fills the choices with every Distribution
		// value. Amount and density are both limited to 0–1.
		return menuBuilder
			.add(new PercentOpt("Amount",
					getString(R.string.t_Amount), R.drawable.baseline_grain_24,
					0, 1,
					filter.u_amount, this))
			.add(new SpinnerOpt<NoiseFilter.Distribution>("Distribution",
					getString(R.string.t_Distribution), 0,
					filter.u_distribution, this, NoiseFilter.Distribution.getById(filter.u_distribution.get()))
						.addAll(NoiseFilter.Distribution.values()))
			.add(new CheckOpt("Monochrome",
					getString(R.string.t_Monochrome), R.drawable.baseline_palette_24,
					filter.u_isMonochrome, this))
			.add(new PercentOpt("Density",
					getString(R.string.t_Density), R.drawable.baseline_grain_24,
					0, 1,
					filter.u_density, this))
			;
	}

}
