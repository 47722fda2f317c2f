/*
 * Defines the dissolve filter tool, flagged as advanced. It has five presets, each with two float
 * values, and a menu of density and softness controls. Both controls span 0 to 1 and write
 * directly into filter fields with the tool as listener.
 */
package com.solvelin.TextureEditor.tools.filters;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.DissolveFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

@SuppressWarnings("WeakerAccess")
public class DissolveTool extends FilterTool<DissolveFilter> {

	public static final long serialVersionUID = 1024100042954548975L;

	private DissolveTool(Layer layer, Filter.PresetBase<DissolveFilter> preset) {
		super(getNewInfo(), layer, preset);
	}

	/**
	 * Declared static and final, so subclasses cannot hide it; the constructor uses it to give
	 * every tool its own Info.
	 */
	public static final Info<DissolveFilter> getNewInfo() {
		return new Info<DissolveFilter>(R.string.t_Dissolve, "Dissolve", "6") {
			private static final long serialVersionUID = 3740224972673425516L;

			@Override
			public FilterTool createTool(Layer layer, Filter.PresetBase<DissolveFilter> preset) {
				return new DissolveTool(layer, preset);
			}

			@Override
			public Filter.PresetBase<DissolveFilter>[] getPresets() {
				// Preset values written as divisions use float division. So 1 / 2.0f is 0.5, 1 /
				// 5.0f is 0.2 and 1 / 2.5f is 0.4, where integer 1 / 2 would give zero.
				return new DissolveFilter.Preset[] {
						new DissolveFilter.Preset(R.string.Medium, "Medium", 1 / 2.0f, .0f),
						new DissolveFilter.Preset(R.string.Soft, "Soft", 1 / 2.0f, 1.0f),
						new DissolveFilter.Preset(R.string.t_Dissolve, "Dissolve", 1 / 5.0f, .0f),
						new DissolveFilter.Preset(R.string.t_Erase, "Erase", 1 / 2.5f, 1.0f),
						new DissolveFilter.Preset(R.string.Strong, "Strong", .3f, .0f),
				};
			}

			@Override
			public boolean isAdvanced() {
				return true;
			}
		};
	}

	@Override
	public MenuBuilder onCreateBottomMenu(MenuBuilder menuBuilder) {
		// Density and softness both take the range 0 to 1 and receive the filter fields
		// themselves, so no listener conversion is needed.
		return menuBuilder
				.add(new PercentOpt("Density", getString(R.string.t_Density), R.drawable.baseline_grain_24,
						0, 1, filter.u_density, this))
				.add(new PercentOpt("Softness", getString(R.string.t_Softness), R.drawable.baseline_blur_on_24,
						0, 1, filter.u_softness, this));
	}

}
