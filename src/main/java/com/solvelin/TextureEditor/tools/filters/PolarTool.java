/*
 * Turns PolarFilter into an editor tool whose Info marks it as advanced and offers three presets,
 * each naming one PolarFilter.Type. The bottom menu has a single spinner bound to the filter's
 * u_type field with the tool as listener.
 */
package com.solvelin.TextureEditor.tools.filters;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.PolarFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.SpinnerOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

/** Polar filter tool */
public class PolarTool extends FilterTool<PolarFilter>
{
	public static final long serialVersionUID = -8020417867310715539L;

	private PolarTool(Layer targetLayer, Filter.PresetBase<PolarFilter> preset)
	{   super(getNewInfo(), targetLayer, preset);  }

	public static Info<PolarFilter> getNewInfo()
	{
		return new Info<PolarFilter>(R.string.t_Polar, "Polar", "5") {
			private static final long serialVersionUID = -1672185079695083268L;

			@Override public FilterTool createTool(Layer targetLayer, Filter.PresetBase<PolarFilter> preset) { return new PolarTool(targetLayer, preset); }

			@Override
			public Filter.PresetBase<PolarFilter>[] getPresets()
			{
				// A preset carries only a Type, so these three presets differ in that one choice.
				return new PolarFilter.Preset[] {
						new PolarFilter.Preset(R.string.To_Polar, "To Polar", PolarFilter.Type.RECT_TO_POLAR),
						new PolarFilter.Preset(R.string.From_Polar, "From Polar", PolarFilter.Type.POLAR_TO_RECT),
						new PolarFilter.Preset(R.string.Circle_Inverted, "Circle Inverted", PolarFilter.Type.INVERT_IN_CIRCLE),
				};
			}

			@Override
			public boolean isAdvanced() { return true; }
		};
	}

	// ------------------------------------------------------

	@Override
	public MenuBuilder onCreateBottomMenu(MenuBuilder menuBuilder)
	{
		// The spinner's starting item is the Type that getById finds for the stored u_type value,
		// and addAll fills the list from PolarFilter.Type.values().
		return menuBuilder
				.add(new SpinnerOpt<>("Type", getString(R.string.t_Type), 0, filter.u_type, this, PolarFilter.Type.getById(filter.u_type.get())).addAll(PolarFilter.Type.values()))
				;
	}
}
