/*
 * Provides the shear filter tool. The Info from getNewInfo creates tools and lists five presets of
 * two numbers each. onCreateBottomMenu builds two sliders that edit the X and Y components of the
 * filter's shared u_shear vector. Each slider gets its own listener that writes only its component
 * and then calls refresh, so the two axes change independently.
 */
package com.solvelin.TextureEditor.tools.filters;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.ShearFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.TextureEditor.tools.opts.listeners.OnChangedFloatListener;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class ShearTool extends FilterTool<ShearFilter> {

	public static final long serialVersionUID = 237363710119000935L;

	public static Info<ShearFilter> getNewInfo() {
		return new Info<ShearFilter>(R.string.t_Shear, "Shear", "5") {

			private static final long serialVersionUID = -2955592525694992004L;

			@Override
			public FilterTool<ShearFilter> createTool(Layer contentLayer, Filter.PresetBase<ShearFilter> preset) {
				return new ShearTool(contentLayer, preset);
			}

			@Override
			public Filter.PresetBase<ShearFilter>[] getPresets() {
				// Every number in these presets lies inside the -4 to 4 range that both sliders
				// allow.
				ShearFilter.Preset[] presets = new ShearFilter.Preset[]{
						new ShearFilter.Preset(R.string.t_Bottom, "Bottom", 0, 2),
						new ShearFilter.Preset(R.string.t_Left, "Left", -1, 0),
						new ShearFilter.Preset(R.string.t_Right, "Right", 1, 0),
						new ShearFilter.Preset(R.string.Shrink, "Shrink", -3, 4),
						new ShearFilter.Preset(R.string.t_Top, "Top", 0, -4),
				};
				return presets;
			}
		};
	}

	private ShearTool(Layer contentLayer, Filter.PresetBase<ShearFilter> preset) {
		super(getNewInfo(), contentLayer, preset);

	}





    @Override
	public MenuBuilder onCreateBottomMenu(MenuBuilder menuBuilder) {
		// Both sliders are seeded from the vector's current components, so opening the menu after
		// applying a preset shows that preset's values.
		return menuBuilder
				// shear
				.add(new PercentOpt("Shear X", getString(R.string.t_Shear_X),
						R.drawable.baseline_swap_horiz_24,
						filter.u_shear.getX(), -4, 4,
						new OnChangedFloatListener() {
							@Override
							public void onChanged(float percent) {
								// Only X is written and Y keeps its value. refresh comes after the
								// write so it sees the new component.
								filter.u_shear.setX(percent);
								refresh();
							}
						}))
				.add(new PercentOpt("Shear Y", getString(R.string.t_Shear_Y),
						R.drawable.baseline_swap_vert_24,
						filter.u_shear.getY(), -4, 4,
						new OnChangedFloatListener() {
							@Override
							public void onChanged(float percent) {
								// Mirrors the X listener: only Y changes before refresh runs.
								filter.u_shear.setY(percent);
								refresh();
							}
						}))
				;
	}




}
