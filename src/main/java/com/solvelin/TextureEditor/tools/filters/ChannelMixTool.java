/*
 * Adds the channel mix filter as a tool. The Info, keyed "ChannelMix" with "0", builds instances
 * through the private constructor and lists fourteen six-value presets. The bottom menu has six
 * sliders, each from 0 to 1. Each slider carries an opaque ARGB tint and writes one filter
 * uniform, with this tool as the listener.
 */
package com.solvelin.TextureEditor.tools.filters;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.ChannelMixFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class ChannelMixTool extends FilterTool<ChannelMixFilter> {
	public final static long serialVersionUID = -6393904797909340712L;


	private ChannelMixTool(Layer layer, Filter.PresetBase<ChannelMixFilter> fp) {
		super(getNewInfo(), layer, fp);
	}

	public static FilterTool.Info<ChannelMixFilter> getNewInfo() {
		return new FilterTool.Info<ChannelMixFilter>(R.string.t_Mix, "ChannelMix", "0") {
			private final static long serialVersionUID = 4088234601906019888L;

			@Override
			public FilterTool<ChannelMixFilter> createTool(Layer layer, Filter.PresetBase<ChannelMixFilter> fp) {
				return new ChannelMixTool(layer, fp);
			}

			@Override
			public Filter.PresetBase<ChannelMixFilter>[] getPresets() {
				// Each preset passes six values from 0 to 1, which fit the sliders' range. Violet
				// Skin sets all six to 1, and the vintage and mix presets use only 0 and 1.
				return new ChannelMixFilter.Preset[] {
					new ChannelMixFilter.Preset(R.string.Yellow_mix, "Yellow Mix"
						, 0, 0, 0, 0, 1, 0),
					new ChannelMixFilter.Preset(R.string.Red_vintage, "Red Vintage"
						, 0, 1, 0, 0, 1, 0),
					new ChannelMixFilter.Preset(R.string.Blush, "Blush"
						, 1, 0.78f, 0.39f, .5f, 0.57f, .1f),
					new ChannelMixFilter.Preset(R.string.Yellow_Tone, "Yellow Tone"
						, 0, 0, 0, 0, 0.5f, 0),
					new ChannelMixFilter.Preset(R.string.Reddish, "Reddish"
						, 0, 0.38f, 1, 0.22f, 0.04f, .42f),
					new ChannelMixFilter.Preset(R.string.Red_Tone, "Red Tone"
						, 0, 0.19f, 1, 0.11f, 0.02f, .21f),
					new ChannelMixFilter.Preset(R.string.Violet_skin, "Violet Skin"
						, 1, 1f, 1, 1, 1, 1),
					new ChannelMixFilter.Preset(R.string.Green_vintage, "Green Vintage"
						, 1, 0, 0, 1, 0, 0),
					new ChannelMixFilter.Preset(R.string.Violet_vintage, "Violet Vintage"
						, 0, 0, 1, 0, 0, 1),
					new ChannelMixFilter.Preset(R.string.Green_mix, "Green Mix"
						, 0, 0, 0, 1, 0, 0),
					new ChannelMixFilter.Preset(R.string.Vintage_mix, "Vintage Mix"
						, 1, 1, 0, 1, 1, 0),
					new ChannelMixFilter.Preset(R.string.Dinky, "Dinky"
						, .42f, 1, 1, .35f, .12f, .82f),
					new ChannelMixFilter.Preset(R.string.Lipserve, "Lipserve"
						, 0, 1, 1, .67f, .2f, .2f),
					new ChannelMixFilter.Preset(R.string.Vintage, "Vintage"
						, .67f, .82f, .5f, .59f, 1f, .15f),

				};
			}

		};
	}

	@Override
	public MenuBuilder onCreateBottomMenu(MenuBuilder menu) {
		// The three swap controls come first, then the three "into" controls, and each is bound to
		// its own uniform: u_blueGreen, u_redBlue, u_greenRed, u_intoR, u_intoG and u_intoB.
		return menu.add(new PercentOpt("Blue green", this.getString(R.string.t_Blue_green),
				R.drawable.baseline_swap_vertical_circle_24, 0xff00bcd4, 0, 1, this.filter.u_blueGreen, this))
			.add(new PercentOpt("Red blue", this.getString(R.string.t_Red_blue),
				R.drawable.baseline_swap_vertical_circle_24, 0xff9c27b0, 0, 1, this.filter.u_redBlue, this))
			.add(new PercentOpt("Green red", this.getString(R.string.t_Green_red),
				R.drawable.baseline_swap_vertical_circle_24, 0xffffeb3b, 0, 1, this.filter.u_greenRed, this))
			.add(new PercentOpt("Into red", this.getString(R.string.t_Into_red),
				R.drawable.baseline_swap_vertical_circle_24, 0xfff44336, 0, 1, this.filter.u_intoR, this))
			.add(new PercentOpt("Into green", this.getString(R.string.t_Into_green),
				R.drawable.baseline_swap_vertical_circle_24, 0xff4caf50, 0, 1, this.filter.u_intoG, this))
			.add(new PercentOpt("Into blue", this.getString(R.string.t_Into_blue),
				R.drawable.baseline_swap_vertical_circle_24, 0xff2196f3, 0, 1, this.filter.u_intoB, this));
	}

}
