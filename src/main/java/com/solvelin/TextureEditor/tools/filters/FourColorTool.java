/*
 * Provides the filter tool for FourColorFilter. getNewInfo builds a descriptor with ten presets,
 * each made of four colors and a blend operation. The private constructor is called only from that
 * descriptor's createTool. The bottom menu has one color option for each corner, seeded from the
 * filter's NW, NE, SW and SE color fields when the menu is built. After these comes a blend
 * operation option that is bound to the filter's operation field.
 */
package com.solvelin.TextureEditor.tools.filters;

import static android.graphics.Color.BLACK;
import static android.graphics.Color.BLUE;
import static android.graphics.Color.GREEN;
import static android.graphics.Color.MAGENTA;
import static android.graphics.Color.RED;
import static android.graphics.Color.WHITE;
import static android.graphics.Color.YELLOW;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.FourColorFilter;
import com.solvelin.TextureEditor.filters.abstracts.BlendFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.BlendOperationOpt;
import com.solvelin.TextureEditor.tools.opts.ColorOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class FourColorTool extends FilterTool<FourColorFilter> {
	public static final long serialVersionUID = 7811584933759930475L;

	private FourColorTool(Layer layer, Filter.PresetBase<FourColorFilter> preset) { super(getNewInfo(), layer, preset); }

	public static Info<FourColorFilter> getNewInfo() {
		// The display string resource and the name string differ here, and both are passed as
		// given.
		return new Info<FourColorFilter>(R.string.t_Stained, "FourColor", "0") {
			private static final long serialVersionUID = -1555347466942268511L;

			@Override
			public FilterTool createTool(Layer layer, Filter.PresetBase<FourColorFilter> preset) { return new FourColorTool(layer, preset); }

			@Override
			public Filter.PresetBase<FourColorFilter>[] getPresets() {
				// Most entries use android.graphics.Color constants. The hex literals are ARGB
				// ints with full alpha. A new array is built on each call.
				return new FourColorFilter.Preset[]{
						new FourColorFilter.Preset(R.string.Blue_Sunset, "Blue Sunset", BLUE, RED, RED, BLUE, BlendFilter.BlendOperation.VALUE),
						new FourColorFilter.Preset(R.string.Crown, "Crown", RED, YELLOW, MAGENTA, GREEN, BlendFilter.BlendOperation.VALUE),
						new FourColorFilter.Preset(R.string.Classic_Red, "Classic Red", WHITE, WHITE, RED, 0xfffff800, BlendFilter.BlendOperation.VALUE),
						new FourColorFilter.Preset(R.string.Green_Soda, "Green Soda", WHITE, GREEN, GREEN, BLACK, BlendFilter.BlendOperation.VALUE),
						new FourColorFilter.Preset(R.string.Disco, "Disco", WHITE, RED, YELLOW, WHITE, BlendFilter.BlendOperation.VALUE),
						new FourColorFilter.Preset(R.string.Ruby, "Ruby", RED, MAGENTA, YELLOW, RED, BlendFilter.BlendOperation.SATURATION),
						new FourColorFilter.Preset(R.string.Blue_Sky, "Blue Sky", BLUE, WHITE, WHITE, BLUE, BlendFilter.BlendOperation.SCREEN),
						new FourColorFilter.Preset(R.string.Colorful_Paint, "Colorful Paint", GREEN, YELLOW, RED, MAGENTA, BlendFilter.BlendOperation.ADD),
						new FourColorFilter.Preset(R.string.Sunrise, "Sunrise", 0xffffb200, 0xfffff059, RED, 0xff770000, BlendFilter.BlendOperation.SCREEN),
						new FourColorFilter.Preset(R.string.Pinky, "Pinky", WHITE, MAGENTA, MAGENTA, WHITE, BlendFilter.BlendOperation.ADD),
				};
			}
		};
	}

	@Override
	public MenuBuilder onCreateBottomMenu(MenuBuilder builder) {
		// Each corner option is seeded with the value from get() when the menu is built. The four
		// options differ only in label, icon and which filter field they read.
		ColorOpt cNWo = new ColorOpt(
				"Color NW", getString(R.string.t_Color_NW),
				R.drawable.baseline_north_west_24, filter.u_colorNW.get(),
				this);

		ColorOpt cNEo = new ColorOpt(
				"Color NE", getString(R.string.t_Color_NE),
				R.drawable.baseline_north_east_24, filter.u_colorNE.get(),
				this);

		ColorOpt cSWo = new ColorOpt(
				"Color SW", getString(R.string.t_Color_SW),
				R.drawable.baseline_south_west_24, filter.u_colorSW.get(),
				this);

		ColorOpt cSEo = new ColorOpt(
				"Color SE", getString(R.string.t_Color_SE),
				R.drawable.baseline_south_east_24, filter.u_colorSE.get(),
				this);

		// Unlike the color options, the blend option takes no localized label string and receives
		// the u_operation field itself.
		BlendOperationOpt blendO = new BlendOperationOpt(
				"Blend", R.drawable.baseline_invert_colors_24,
				filter.u_operation,
				this);


		// The corner colors are added first, in the order NW, NE, SW, SE, and the blend option is
		// added last.
		return builder
				.add(cNWo).add(cNEo).add(cSWo).add(cSEo)
				.add(blendO)
				;
	}

}
