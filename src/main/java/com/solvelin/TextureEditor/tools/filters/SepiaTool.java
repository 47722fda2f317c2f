/*
 * Adds a sepia filter tool whose only setting is a toning choice. getNewInfo supplies four
 * presets, each fixed to one Toning value, together with the createTool factory.
 * onCreateBottomMenu shows a spinner bound to the filter's toning uniform.
 */
package com.solvelin.TextureEditor.tools.filters;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.SepiaFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.SpinnerOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class SepiaTool extends FilterTool<SepiaFilter>
{
	public static final long serialVersionUID = 1055713881787450772L;

	/**
	 * Only createTool calls this, and getNewInfo builds a new Info for each tool.
	 */
	private SepiaTool(Layer layer, Filter.PresetBase<SepiaFilter> preset)
	{
		super(getNewInfo(), layer, preset);
	}

	public static Info<SepiaFilter> getNewInfo()
	{
		return new Info<SepiaFilter>(R.string.t_Sepia, "Sepia", "0")
		{
			private static final long serialVersionUID = 5868384216606152089L;

			@Override
			public FilterTool createTool(Layer layer, Filter.PresetBase<SepiaFilter> preset)
			{
				return new SepiaTool(layer, preset);
			}

			@Override
			public Filter.PresetBase<SepiaFilter>[] getPresets()
			{
				return new SepiaFilter.Preset[] {
						new SepiaFilter.Preset(R.string.Soft, "Soft", SepiaFilter.Toning.SOFT),
						new SepiaFilter.Preset(R.string.t_Top, "Top", SepiaFilter.Toning.TOP_SEPIA),
						new SepiaFilter.Preset(R.string.Blue_Majored, "Blue Majored", SepiaFilter.Toning.BLUE_MAJORED),
						new SepiaFilter.Preset(R.string.Green_Majored, "Green Majored", SepiaFilter.Toning.GREEN_MAJORED),
				};
			}

		};
	}

	@Override
	public MenuBuilder onCreateBottomMenu(MenuBuilder menu)
	{
		final SepiaFilter filter = this.filter;

		// The spinner starts on the Toning whose id equals the uniform's current value and lists
		// every Toning value. With this tool as listener, picking an entry goes through the
		// uniform passed in.
		return menu.add(new SpinnerOpt("Toning", getString(R.string.t_Toning), R.drawable.baseline_invert_colors_24, filter.u_toning, this, SepiaFilter.Toning.getById(filter.u_toning.get()))
				.addAll(SepiaFilter.Toning.values()))
		;
	}
}
