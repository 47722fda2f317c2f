/*
 * Provides the glow filter tool. Its Info creates GlowTool instances and lists five presets, and
 * its bottom menu has a single percent option bound to the filter's amount.
 */
package com.solvelin.TextureEditor.tools.filters;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.GlowFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class GlowTool extends FilterTool<GlowFilter> {

	public static final long serialVersionUID = -285639830843725256L;

	/**
	 * Private, so instances come only through the Info built by getNewInfo, which is called again
	 * for every tool.
	 */
	private GlowTool(Layer layer , Filter.PresetBase<GlowFilter> preset) {
		super(getNewInfo(), layer, preset);
	}

	public static Info<GlowFilter> getNewInfo() {
		return new Info<GlowFilter>(R.string.t_Glow, "Glow", "1") {
			private static final long serialVersionUID = -93537955277389926L;

			@Override
			public FilterTool createTool(Layer layer,
					Filter.PresetBase<GlowFilter> preset) {
				return new com.solvelin.TextureEditor.tools.filters.GlowTool(layer, preset);
			}

			@Override
			public Filter.PresetBase<GlowFilter>[] getPresets() {
				// The preset order here sets the order of the returned array, not the order of the
				// amounts. For example, "Very Low" at 0.015 comes second, after "Low" at 0.060.
				return new GlowFilter.Preset[] {
					new GlowFilter.Preset(R.string.t_Low, "Low", 0.060f),
					new GlowFilter.Preset(R.string.t_Very_Low, "Very Low", 0.015f),
					new GlowFilter.Preset(R.string.t_Lower, "Lower", 0.030f),
					new GlowFilter.Preset(R.string.t_High, "High", 0.120f),
					new GlowFilter.Preset(R.string.Medium, "Medium", 0.090f)
							};
			}
		};
	}


	@Override
	public MenuBuilder onCreateBottomMenu(MenuBuilder menu) {
		// The amount ranges from 0 to 2, seeded from filter.u_amount, with this tool as listener.
		return menu.add(new PercentOpt("Amount)", getString(R.string.t_Amount), R.drawable.baseline_brightness_5_24, 0f, 2f,
				filter.u_amount, this));
	}
}
