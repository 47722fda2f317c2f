/*
 * Builds the Laplace filter tool: getNewInfo supplies the factory and six presets, each made of a
 * float and a boolean. The bottom menu binds a contrast slider and an invert checkbox to the
 * filter's rangePass fields, with the tool itself as listener.
 */
package com.solvelin.TextureEditor.tools.filters;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.LaplaceFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.CheckOpt;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class LaplaceTool extends FilterTool<LaplaceFilter> {

	public static final long serialVersionUID = 4611441050920208296L;

	/**
	 * Private, so instances come only from the Info's createTool.
	 */
	private LaplaceTool(Layer layer, Filter.PresetBase<LaplaceFilter> base) {
		super(getNewInfo(), layer, base);
	}

	public static Info<LaplaceFilter> getNewInfo() {
		return new Info<LaplaceFilter>(R.string.t_Laplace, "Laplace", "3") {

			private static final long serialVersionUID = 2569830252232032711L;
			@Override
			public FilterTool<LaplaceFilter> createTool(Layer layer, Filter.PresetBase<LaplaceFilter> base) {
				return new LaplaceTool(layer, base);
			}

			@Override
			public Filter.PresetBase<LaplaceFilter>[] getPresets() {
				// The preset floats run from 6 to 20, and the boolean is false only for Dark
				// Strong.
				return new LaplaceFilter.Preset[] {
						new LaplaceFilter.Preset(R.string.Medium,     "Medium",      10f, true),
						new LaplaceFilter.Preset(R.string.Very_Strong,"Very Strong", 20f,true),
						new LaplaceFilter.Preset(R.string.Dark_Strong,"Dark Strong", 16f,false),
						new LaplaceFilter.Preset(R.string.Very_Light, "Very Light", 6f, true),
						new LaplaceFilter.Preset(R.string.Strong,     "Strong",      15f, true),
						new LaplaceFilter.Preset(R.string.t_Light,       "Light", 8f, true),
				};
			}
		};
	}

	@Override
	public MenuBuilder onCreateBottomMenu(MenuBuilder menuBuilder) {
		// Contrast spans 0 to 20 and starts from the current u_contrast, while Invert starts from
		// the current u_invert.
		return menuBuilder
				.add(new PercentOpt("Contrast", getString(R.string.t_Contrast), R.drawable.baseline_size_24, 0, 20, filter.rangePass.u_contrast, this))
				.add(new CheckOpt("Invert", getString(R.string.t_Invert), R.drawable.baseline_invert_colors_24, filter.rangePass.u_invert, this));
	}
}
