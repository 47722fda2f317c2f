/*
 * Adds the bump filter as a tool, created through its Info keyed "Bump" with "3" and given five
 * amount presets. Its bottom menu has one amount slider bound to the filter's u_amount, with this
 * tool as the listener.
 */
package com.solvelin.TextureEditor.tools.filters;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.BumpFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class BumpTool extends FilterTool<BumpFilter> {

	public final static long serialVersionUID = 5779575535386440849L;

	private BumpTool(Layer layer, Filter.PresetBase<BumpFilter> fp) {
		super(getNewInfo(), layer, fp);
	}

	public static FilterTool.Info<BumpFilter> getNewInfo() {
		return new FilterTool.Info<BumpFilter>(R.string.t_Bump, "Bump", "3") {
			public final static long serialVersionUID = -3491987641314387659L;

			@Override
			public FilterTool<BumpFilter> createTool(Layer layer, Filter.PresetBase<BumpFilter> fp) {
				return new BumpTool(layer, fp);
			}

			@Override
			public Filter.PresetBase<BumpFilter>[] getPresets() {
				// Preset amounts run from 0.5 to 50 and are not in order; Ghost, at 50, is the
				// slider's maximum.
				return new BumpFilter.Preset[] {
					new BumpFilter.Preset(R.string.t_Light, "Light", .5f),
					new BumpFilter.Preset(R.string.Soft, "Soft", 1),
					new BumpFilter.Preset(R.string.t_Outline, "Outline", 2),
					new BumpFilter.Preset(R.string.Ghost, "Ghost", 50),
					new BumpFilter.Preset(R.string.t_Drawing, "Drawing", 10),
				};
			}

		};
	}

	@Override
	public MenuBuilder onCreateBottomMenu(MenuBuilder menu) {
		// The range 0.1 to 50 spans a factor of 500, and the geometric seekbar setting is applied
		// to this wide range.
		return menu.add(new PercentOpt("Amount", this.getString(R.string.t_Amount), R.drawable.baseline_ev_shadow_24
			, .1f, 50, this.filter.u_amount, this).setGeometricSeekbar(true));
	}

}
