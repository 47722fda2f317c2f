/*
 * Builds the diffuse filter tool with four presets, each carrying one small float, and a single
 * scale control. The control does not bind the field directly. Its listener converts between a
 * value expressed in thousandths of the target's smaller side and the stored scale, and then
 * refreshes.
 */
package com.solvelin.TextureEditor.tools.filters;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.DiffuseFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.TextureEditor.tools.opts.listeners.OnChangedFloatListener;
import com.solvelin.appsupport.components.menu.MenuBuilder;

@SuppressWarnings("WeakerAccess")
public class DiffuseTool extends FilterTool<DiffuseFilter> {

	public static final long serialVersionUID = -2380810903147322745L;

	private DiffuseTool(Layer layer, Filter.PresetBase<DiffuseFilter> preset) {
		super(getNewInfo(), layer, preset);
	}

	public static Info<DiffuseFilter> getNewInfo() {
		return new Info<DiffuseFilter>(R.string.t_Diffuse, "Diffuse", "3") {
			private static final long serialVersionUID = 2360007022421226085L;

			@Override
			public FilterTool createTool(Layer layer, Filter.PresetBase<DiffuseFilter> preset) {
				return new DiffuseTool(layer, preset);
			}

			@Override
			public Filter.PresetBase<DiffuseFilter>[] getPresets() {
				return new DiffuseFilter.Preset[] {
						new DiffuseFilter.Preset(R.string.Soft, "Soft", 0.004f),
						new DiffuseFilter.Preset(R.string.Very_Strong, "Very Strong", 0.010f),
						new DiffuseFilter.Preset(R.string.Medium, "Medium", 0.006f),
						new DiffuseFilter.Preset(R.string.Strong, "Strong", 0.008f),
				};
			}
		};
	}

	@Override
	public MenuBuilder onCreateBottomMenu(MenuBuilder menuBuilder) {
		// scale is shown in thousandths of the smaller side of the target
		final float s = Math.min(_getTargetBounds().width(), _getTargetBounds().height());
		// On a 500 by 800 target s is 500, so a stored scale of 2 shows as 4, and the slider's
		// maximum of 10 writes back 5. s is computed once when the menu is built and reused by the
		// listener, keeping reading and writing consistent.
		return menuBuilder
				.add(new PercentOpt("Scale", getString(R.string.t_Scale), R.drawable.baseline_camera_24,
						filter.u_scale_c.get() * 1000.0F / s, 0, 10, new OnChangedFloatListener() {
					@Override
					public void onChanged(float scale) {
						// Divides by 1000 then multiplies by s, undoing the display conversion,
						// before refresh so the filter works with the new scale.
						filter.u_scale_c.set(scale / 1000.0F * s);
						refresh();
					}
				}));

	}

}
