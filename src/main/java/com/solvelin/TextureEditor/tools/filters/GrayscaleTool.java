/*
 * Provides the grayscale filter tool. Its Info creates GrayscaleTool instances and lists one
 * preset for each of six composition modes. Its bottom menu has a single spinner that selects the
 * composition stored in the filter.
 */
package com.solvelin.TextureEditor.tools.filters;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.GrayscaleFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.SpinnerOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class GrayscaleTool extends FilterTool<GrayscaleFilter> {

	public static final long serialVersionUID = -5694319034117423960L;

	/**
	 * Private, so instances are made only by the Info's createTool. Each construction builds a new
	 * Info through getNewInfo.
	 */
	private GrayscaleTool(Layer layer , Filter.PresetBase<GrayscaleFilter> preset) {
		super(getNewInfo(), layer, preset);
	}

	public static Info<GrayscaleFilter> getNewInfo() {
		return new Info<GrayscaleFilter>(R.string.t_Gray, "Grayscale", "0") {
			private static final long serialVersionUID = -1789125680869955825L;

			@Override
			public FilterTool createTool(Layer layer,
					Filter.PresetBase<GrayscaleFilter> preset) {
				return new GrayscaleTool(layer, preset);
			}

			@Override
			public Filter.PresetBase<GrayscaleFilter>[] getPresets() {
				// Builds a new array on each call. The "Average" preset uses Composition.EQUAL, so
				// its label and enum name differ.
				return new GrayscaleFilter.Preset[]{
					new GrayscaleFilter.Preset(R.string.t_From_Red, "From Red", GrayscaleFilter.Composition.FROM_RED),
					new GrayscaleFilter.Preset(R.string.t_Intensity, "Intensity", GrayscaleFilter.Composition.INTENSITY),
					new GrayscaleFilter.Preset(R.string.t_Average, "Average", GrayscaleFilter.Composition.EQUAL),
					new GrayscaleFilter.Preset(R.string.t_From_Green, "From Green", GrayscaleFilter.Composition.FROM_GREEN),
					new GrayscaleFilter.Preset(R.string.t_From_Blue, "From Blue", GrayscaleFilter.Composition.FROM_BLUE),
					new GrayscaleFilter.Preset(R.string.t_Ntsc_Luma, "Ntsc Luma", GrayscaleFilter.Composition.NTSC_LUMA),

							};
			}
		};
	}

	@Override
	public MenuBuilder onCreateBottomMenu(MenuBuilder menu) {
		// The spinner lists every Composition value and preselects the one found by id from
		// filter.u_composition. Selecting an entry is reported to this tool as listener.
		return menu.add(new SpinnerOpt("Composition", getString(R.string.t_Composition), R.drawable.baseline_invert_colors_24,
			filter.u_composition, this, GrayscaleFilter.Composition.getById(filter.u_composition.get()))
				.addAll(GrayscaleFilter.Composition.values()));
	}
}
