/*
 * Turns PerspectiveFilter into an editor tool with presets and a bottom menu of corner controls.
 * getNewInfo builds an Info whose createTool calls the private constructor, and that constructor
 * asks getNewInfo again, so each tool holds its own Info. onCreateBottomMenu reads the filter's
 * corner points u_TL, u_TR, u_BL and u_BR when the menu is built and offers one percent slider per
 * coordinate. Each slider's listener writes its value straight back into the filter and then calls
 * refresh.
 */
package com.solvelin.TextureEditor.tools.filters;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.PerspectiveFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.TextureEditor.tools.opts.listeners.OnChangedFloatListener;
import com.solvelin.appsupport.components.menu.MenuBuilder;

/** Perspective filter tool */
public class PerspectiveTool extends FilterTool<PerspectiveFilter>
{
	public static final long serialVersionUID = 2973112321669000600L;

	/**
	 * Private, so tools are made only through the Info's createTool; the target layer and chosen
	 * preset pass unchanged to FilterTool.
	 */
	private PerspectiveTool(Layer targetLayer, Filter.PresetBase<PerspectiveFilter> preset)
	{   super(getNewInfo(), targetLayer, preset);  }

	public static Info<PerspectiveFilter> getNewInfo()
	{
		return new Info<PerspectiveFilter>(R.string.t_Perspective, "Perspective", "5") {
			private static final long serialVersionUID = -2653767255317744971L;

			@Override public FilterTool createTool(Layer targetLayer, Filter.PresetBase<PerspectiveFilter> preset) { return new PerspectiveTool(targetLayer, preset); }

			@Override
			public Filter.PresetBase<PerspectiveFilter>[] getPresets()
			{
				// A new array of new presets is built on every call. Every coordinate in these
				// presets lies between 0 and 1, which falls inside every slider range offered by
				// onCreateBottomMenu.
				return new PerspectiveFilter.Preset[] {
						new PerspectiveFilter.Preset(R.string.Incline_Left, "Incline Left", 0f, 0.2f, 1f, 0f, 1f, 1f, 0f, 0.8f),
						new PerspectiveFilter.Preset(R.string.Incline_Top, "Incline Top", 0.2f, 0f, 0.8f, 0f, 1f, 1f, 0f, 1f),
						new PerspectiveFilter.Preset(R.string.Incline_Right, "Incline Right", 0f, 0f, 1f, 0.2f, 1f, 0.8f, 0f, 1f),
						new PerspectiveFilter.Preset(R.string.Incline_Bottom, "Incline Bottom", 0f, 0f, 1f, 0f, 0.8f, 1f, 0.2f, 1f),
						new PerspectiveFilter.Preset(R.string.Incline_Top_Right, "Incline Top Right", 0f, 0f, 0.8f, 0.2f, 1f, 1f, 0f, 1f),
						new PerspectiveFilter.Preset(R.string.Postcard, "Postcard", 0.3f, 0.2f, 1f, 0f, 0.8f, 1f, 0f, 0.8f),
						new PerspectiveFilter.Preset(R.string.Wall, "Wall", 0f, 0f, 1f, 0.6f, 1f, 0.8f, 0f, 1f),
				};
			}
		};
	}

	// ------------------------------------------------------

	@Override
	public MenuBuilder onCreateBottomMenu(MenuBuilder menuBuilder)
	{
		// TL
		PercentOpt _u_TL_x = new PercentOpt("TL x", getString(R.string.t_TL_x), R.drawable.baseline_north_west_24, filter.u_TL.getX(), -1, 1, new  OnChangedFloatListener() { @Override public void onChanged(float v) { filter.u_TL.setX(v); refresh(); }});
		// Both top-left sliders span -1 to 1, and their starting positions are the corner's
		// coordinates at the moment the menu is built.
		PercentOpt _u_TL_y = new PercentOpt("TL y", getString(R.string.t_TL_y), R.drawable.baseline_north_west_24, filter.u_TL.getY(), -1, 1, new  OnChangedFloatListener() { @Override public void onChanged(float v) { filter.u_TL.setY(v); refresh(); }});
		// TR
		PercentOpt _u_TR_x = new PercentOpt("TR x", getString(R.string.t_TR_x), R.drawable.baseline_north_east_24, filter.u_TR.getX(), 0, 2, new  OnChangedFloatListener() { @Override public void onChanged(float v) { filter.u_TR.setX(v); refresh(); }});
		// Top-right x spans 0 to 2 while its y spans -1 to 1; across all four corners, an axis
		// gets 0 to 2 for a right or bottom corner and -1 to 1 otherwise, each range two units
		// wide.
		PercentOpt _u_TR_y = new PercentOpt("TR y", getString(R.string.t_TR_y), R.drawable.baseline_north_east_24, filter.u_TR.getY(), -1, 1, new  OnChangedFloatListener() { @Override public void onChanged(float v) { filter.u_TR.setY(v); refresh(); }});
		// BL
		PercentOpt _u_BL_x = new PercentOpt("BL x", getString(R.string.t_BL_x), R.drawable.baseline_south_west_24, filter.u_BL.getX(), -1, 1, new  OnChangedFloatListener() { @Override public void onChanged(float v) { filter.u_BL.setX(v); refresh(); }});
		// BL x uses -1..1 and BL y uses 0..2, so these sliders cannot move this corner below 0 on
		// the y axis.
		PercentOpt _u_BL_y = new PercentOpt("BL y", getString(R.string.t_BL_y), R.drawable.baseline_south_west_24, filter.u_BL.getY(), 0, 2, new  OnChangedFloatListener() { @Override public void onChanged(float v) { filter.u_BL.setY(v); refresh(); }});
		// BR
		PercentOpt _u_BR_x = new PercentOpt("BR x", getString(R.string.t_BR_x), R.drawable.baseline_south_east_24, filter.u_BR.getX(), 0, 2, new  OnChangedFloatListener() { @Override public void onChanged(float v) { filter.u_BR.setX(v); refresh(); }});
		PercentOpt _u_BR_y = new PercentOpt("BR y", getString(R.string.t_BR_y), R.drawable.baseline_south_east_24, filter.u_BR.getY(), 0, 2, new  OnChangedFloatListener() { @Override public void onChanged(float v) { filter.u_BR.setY(v); refresh(); }});

		// The add order fixes the menu order: top-left, top-right, bottom-left, bottom-right, each
		// with x before y.
		return menuBuilder
				.add(_u_TL_x).add(_u_TL_y)
				.add(_u_TR_x).add(_u_TR_y)
				.add(_u_BL_x).add(_u_BL_y)
				.add(_u_BR_x).add(_u_BR_y);
	}
}
