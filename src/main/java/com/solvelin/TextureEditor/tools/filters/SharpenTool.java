/*
 * Adds the sharpen entry to the filter tools. getNewInfo builds a descriptor whose createTool is
 * the only way to reach the private constructor, and whose getPresets supplies six fixed strength
 * presets. onCreateBottomMenu then exposes a single amount slider bound to the filter's amount
 * uniform.
 */
package com.solvelin.TextureEditor.tools.filters;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.SharpenFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class SharpenTool extends FilterTool<SharpenFilter> {

	public static final long serialVersionUID = 5779575535386440849L;

	/**
	 * Returns a new anonymous Info on every call, so each caller gets its own descriptor rather
	 * than a shared one.
	 */
	public static Info<SharpenFilter> getNewInfo() {
		return new Info<SharpenFilter>(R.string.t_Sharpen, "Sharpen", "2") {

			public static final long serialVersionUID = -3491987641314387659L;

			@Override
			public FilterTool<SharpenFilter> createTool(Layer contentLayer, Filter.PresetBase<SharpenFilter> preset) {
				return new SharpenTool(contentLayer, preset);
			}

			@Override
			public Filter.PresetBase<SharpenFilter>[] getPresets() {
				// Presets are returned in the listed order, which is not sorted by their trailing
				// strength value. Extreme's strength is written as the integer 4.
				SharpenFilter.Preset[] presets = new SharpenFilter.Preset[]{
						new SharpenFilter.Preset(R.string.Weak, "Weak", 0.4f),
						new SharpenFilter.Preset(R.string.t_Light, "Light", 0.8f),
						new SharpenFilter.Preset(R.string.t_Minimum, "Minimum", 0.2f),
						new SharpenFilter.Preset(R.string.Medium, "Medium", 1.5f),
						new SharpenFilter.Preset(R.string.Extreme, "Extreme", 4),
						new SharpenFilter.Preset(R.string.Strong, "Strong", 2.5f),
				};
				return presets;
			}
		};
	}

	/**
	 * Private, so tools are built only through the Info's createTool. Each construction passes a
	 * newly built Info to the base class.
	 */
	private SharpenTool(Layer contentLayer, Filter.PresetBase<SharpenFilter> preset) {
		super(getNewInfo(), contentLayer, preset);

	}



	@Override
	public MenuBuilder onCreateBottomMenu(MenuBuilder menuBuilder) {
		// The amount slider spans 0.01 to 20, more than three orders of magnitude, and is switched
		// to its geometric mode. Passing this as the listener leaves the write-back to the base
		// tool.
		return menuBuilder
				// amount
				.add(new PercentOpt("Amount", getString(R.string.t_Amount),
						R.drawable.baseline_camera_24,
						0.01f, 20, filter.u_amount, this)
						.setGeometricSeekbar(true))
				;
	}


}
