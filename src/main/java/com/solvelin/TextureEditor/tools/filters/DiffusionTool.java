/*
 * Provides the diffusion filter tool with six presets, each built from two booleans and an
 * integer. Its bottom menu holds two check options and one pixel option. All three options bind
 * directly to the filter fields u_serpentine, u_colorDither and u_levels with the tool itself as
 * listener. No value is converted between what is shown and what is stored.
 */
package com.solvelin.TextureEditor.tools.filters;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.DiffusionFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.CheckOpt;
import com.solvelin.TextureEditor.tools.opts.PixelsOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

@SuppressWarnings("WeakerAccess")
public class DiffusionTool extends FilterTool<DiffusionFilter> {

	public static final long serialVersionUID = 5236393338725552363L;

	private DiffusionTool(Layer layer, Filter.PresetBase<DiffusionFilter> preset) {
		super(getNewInfo(), layer, preset);
	}

	/**
	 * Each call builds a fresh Info whose createTool is the only way to reach the private
	 * constructor.
	 */
	public static Info<DiffusionFilter> getNewInfo() {
		return new Info<DiffusionFilter>(R.string.t_Diffusion, "Diffusion", "3") {
			private static final long serialVersionUID = -4531206514959253037L;

			@Override
			public FilterTool createTool(Layer layer, Filter.PresetBase<DiffusionFilter> preset) {
				return new DiffusionTool(layer, preset);
			}

			@Override
			public Filter.PresetBase<DiffusionFilter>[] getPresets() {
				return new DiffusionFilter.Preset[] {
						new DiffusionFilter.Preset(R.string.Soft_Giffy, "Soft Giffy", false, true, 9),
						new DiffusionFilter.Preset(R.string.Giffy, "Giffy", false, true, 6),
						new DiffusionFilter.Preset(R.string.Disperse, "Disperse", true, true, 12),
						new DiffusionFilter.Preset(R.string.Scatter, "Scatter", true, true, 7),
						new DiffusionFilter.Preset(R.string.Soft_Dither, "Soft Dither", false, false, 6),
						new DiffusionFilter.Preset(R.string.Old_Dither, "Old Dither", true, false, 5),
				};
			}
		};
	}

	@Override
	public MenuBuilder onCreateBottomMenu(MenuBuilder menuBuilder) {
		// The levels option receives 2 and 20 as its limits ahead of the field, so the menu keeps
		// levels within that range. Options are appended in the order of these add calls.
		return menuBuilder
				.add(new CheckOpt("Serpentine", getString(R.string.t_Serpentine), R.drawable.baseline_brush_24,
						filter.u_serpentine, this))
				.add(new CheckOpt("Color dither", getString(R.string.t_Color_dither), R.drawable.baseline_invert_colors_24,
						filter.u_colorDither, this))
				.add(new PixelsOpt("Levels", getString(R.string.t_Levels), R.drawable.baseline_exposure_24,
						2, 20, filter.u_levels, this));

	}
}
