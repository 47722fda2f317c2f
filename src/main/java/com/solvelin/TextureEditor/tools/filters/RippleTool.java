/*
 * Adds a ripple distortion tool with five presets and a bottom menu for wave type and for
 * amplitude and wave length on each axis. The wave type spinner is bound to the waveType uniform.
 * The four sliders are not bound to uniforms directly. Each one shows the stored value divided by
 * the target's smaller side, and its own listener writes back the value times that side, then
 * calls refresh().
 */
package com.solvelin.TextureEditor.tools.filters;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.RippleFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.TextureEditor.tools.opts.SpinnerOpt;
import com.solvelin.TextureEditor.tools.opts.listeners.OnChangedFloatListener;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class RippleTool extends FilterTool<RippleFilter>
{
	public static final long serialVersionUID = -540836013419111184L;

	private RippleTool(Layer layer, Filter.PresetBase<RippleFilter> preset)
	{
		super(getNewInfo(), layer, preset);
	}

	public static Info<RippleFilter> getNewInfo()
	{
		return new Info<RippleFilter>(R.string.t_Ripple, "Ripple", "5")
		{
			private static final long serialVersionUID = -9096084576578343888L;

			@Override
			public FilterTool createTool(Layer layer, Filter.PresetBase<RippleFilter> preset)
			{
				return new RippleTool(layer, preset);
			}

			@Override
			public Filter.PresetBase<RippleFilter>[] getPresets()
			{
				return new RippleFilter.Preset[] {
						new RippleFilter.Preset(R.string.Ondulate, "Ondulate", RippleFilter.WaveType.SINE, 0.1f, 0.03f, 0, 0.03f),
						new RippleFilter.Preset(R.string.Tremble, "Tremble", RippleFilter.WaveType.SINE, 0.01f, 0.03f, 0, 0.03f),
						new RippleFilter.Preset(R.string.Wave, "Wave", RippleFilter.WaveType.SINE, 0.4f, 0.1f, 0.15f, 0.15f),
						new RippleFilter.Preset(R.string.Saw, "Saw", RippleFilter.WaveType.TRIANGLE, 0.3f, 0.35f, 0, 0.03f),
						new RippleFilter.Preset(R.string.Melt, "Melt", RippleFilter.WaveType.NOISE, 0.4f, 0.1f, 0.15f, 0.15f),
				};
			}

		};
	}

	@Override
	public MenuBuilder onCreateBottomMenu(MenuBuilder menu)
	{
		// s is computed once, when the menu is built, and every listener captures it, so if the
		// target bounds change later the sliders keep converting with the old size. Example: a
		// 512x256 target gives s = 256; an X amplitude of 25.6 shows as 0.1, and moving that
		// slider to 0.5 stores 128.
		final RippleFilter filter = this.filter;
		// amplitudes and wave lengths are shown relative to the smaller side of the target
		final float s = Math.min((float)_getTargetBounds().width(), (float)_getTargetBounds().height());

		SpinnerOpt opt;
		PercentOpt xAmplitudeOpt;
		// The spinner starts on the WaveType whose id matches the uniform's current value, and
		// addAll lists every WaveType value as a choice.
		return menu.add((opt = new SpinnerOpt("Composition", getString(R.string.t_Composition), 0, filter.u_waveType, this, RippleFilter.WaveType.getById(filter.u_waveType.get())))
				.addAll(RippleFilter.WaveType.values()))
				.add(xAmplitudeOpt = new PercentOpt("X amplitude", getString(R.string.t_X_amplitude), R.drawable.baseline_panorama_vertical_24, filter.u_amplitude.getX() / s, 0, 1,
						new OnChangedFloatListener()
						{
							@Override
							public void onChanged(float value)
							{
								// Writing through RippleTool.this.filter updates the same filter
								// the menu was built from. Only the X component changes; the Y
								// listener below handles the other axis separately.
								RippleTool.this.filter.u_amplitude.setX(value * s);
								refresh();
							}
						}))
				.add(new PercentOpt("X wave length", getString(R.string.t_X_wave_length), R.drawable.baseline_format_line_spacing_24, filter.u_waveLength.getX() / s, .01f, 1,
						new OnChangedFloatListener()
						{
							@Override
							public void onChanged(float value)
							{
								RippleTool.this.filter.u_waveLength.setX(value * s);
								refresh();
							}
						}))
				.add(new PercentOpt("Y amplitude", getString(R.string.t_Y_amplitude), R.drawable.baseline_panorama_vertical_24, filter.u_amplitude.getY() / s, 0, 1,
						new OnChangedFloatListener()
						{
							@Override
							public void onChanged(float value)
							{
								RippleTool.this.filter.u_amplitude.setY(value * s);
								refresh();
							}
						}))
				.add(new PercentOpt("Y wave length", getString(R.string.t_Y_wave_length), R.drawable.baseline_format_line_spacing_24, filter.u_waveLength.getY() / s, .01f, 1,
						new OnChangedFloatListener()
						{
							@Override
							public void onChanged(float value)
							{
								RippleTool.this.filter.u_waveLength.setY(value * s);
								refresh();
							}
						}))
		;
	}

}
