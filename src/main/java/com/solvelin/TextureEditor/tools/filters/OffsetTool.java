/*
 * Adds the offset filter to the editor as a tool with five presets and three bottom-menu options.
 * As in the other filter tools, createTool is the only caller of the private constructor, which
 * passes a fresh Info, the layer and the preset to FilterTool. X and Y share one two-component
 * uniform, so each needs its own listener that updates one component and then refreshes the tool.
 */
package com.solvelin.TextureEditor.tools.filters;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.OffsetFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.CheckOpt;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.TextureEditor.tools.opts.listeners.OnChangedFloatListener;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class OffsetTool extends FilterTool<OffsetFilter>
{

	public static final long serialVersionUID = -4013815690054056090L;

	private OffsetTool(Layer layer, Filter.PresetBase<OffsetFilter> preset)
	{
		super(getNewInfo(), layer, preset);
	}

	public static final Info<OffsetFilter> getNewInfo()
	{
		return new Info<OffsetFilter>(R.string.t_Offset, "Offset", "5") {

			private static final long serialVersionUID = 4021106497601342531L;

			@Override
			public FilterTool createTool(Layer layer, Filter.PresetBase<OffsetFilter> presetBase)
			{
				return new OffsetTool(layer, presetBase);
			}

			@Override
			public Filter.PresetBase<OffsetFilter>[] getPresets()
			{
				// Every preset passes true as its last argument and two fractions between 0 and 1.
				// For example, Swap Corners passes 0.5 for both.
				return new OffsetFilter.Preset[] {
					new OffsetFilter.Preset(R.string.Swap_Corners, "Swap Corners", 0.5f, 0.5f, true),
					new OffsetFilter.Preset(R.string.Swap_X_1_2, "Swap X 1/2", 0.5f, 0, true),
					new OffsetFilter.Preset(R.string.Swap_X_3_4, "Swap X 3/4", 0.75f, 0, true),
					new OffsetFilter.Preset(R.string.Swap_Y_3_4, "Swap Y 3/4", 0, 0.75f, true),
					new OffsetFilter.Preset(R.string.Swap_Y_1_2, "Swap Y 1/2", 0, 0.5f, true),
				};
			}
		};
	}

	@Override
	public MenuBuilder onCreateBottomMenu(MenuBuilder menuBuilder)
	{
		// Because u_offset_uu holds both axes, these percent options cannot be bound to a uniform
		// directly. Each one takes its starting value from one component at menu-build time and
		// gets a listener that writes only that component.
		return menuBuilder
			.add(new PercentOpt("X offset",
					getString(R.string.t_X_offset), R.drawable.baseline_swap_horiz_24,
					filter.u_offset_uu.getX(), 0, 1,
					new OnChangedFloatListener() {

						@Override
						public void onChanged(float value) {
							// The component is written before refresh is called, so the refresh
							// works with the new value.
							filter.u_offset_uu.setX(value);
							OffsetTool.this.refresh();
						}

					}))
			.add(new PercentOpt("Y offset",
					getString(R.string.t_Y_offset), R.drawable.baseline_swap_vert_24,
					filter.u_offset_uu.getY(), 0, 1,
					new OnChangedFloatListener() {

						@Override
						public void onChanged(float value) {
							filter.u_offset_uu.setY(value);
							OffsetTool.this.refresh();
						}

					}))
			.add(new CheckOpt("Wrap",
					getString(R.string.t_Wrap), R.drawable.baseline_repeat_24,
					filter.u_wrap, this))
			;
	}

}
