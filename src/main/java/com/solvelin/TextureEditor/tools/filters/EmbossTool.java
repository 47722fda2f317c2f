/*
 * Defines the emboss filter tool: eight presets, each with three numbers and a boolean, and a menu
 * of four controls. The controls cover azimuth, elevation, bump height and the emboss flag.
 * Azimuth and elevation are given DegreesOpt.Unit.DEGREES, so those fields hold degrees. Every
 * control binds straight to a filter field and reports changes to the tool itself.
 */
package com.solvelin.TextureEditor.tools.filters;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.EmbossFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.CheckOpt;
import com.solvelin.TextureEditor.tools.opts.DegreesOpt;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

@SuppressWarnings("WeakerAccess")
public class EmbossTool extends FilterTool<EmbossFilter> {

	public static final long serialVersionUID = -2454688141094513820L;

	private EmbossTool(Layer layer, Filter.PresetBase<EmbossFilter> preset) {
		super(getNewInfo(), layer, preset);
	}

	/**
	 * Returns a new Info per call; createTool in it is the only caller of the private constructor.
	 */
	public static Info<EmbossFilter> getNewInfo() {
		return new Info<EmbossFilter>(R.string.t_Emboss, "Emboss", "3") {
			private static final long serialVersionUID = -2833384580933915805L;

			@Override
			public FilterTool createTool(Layer layer, Filter.PresetBase<EmbossFilter> preset) {
				return new EmbossTool(layer, preset);
			}

			@Override
			public Filter.PresetBase<EmbossFilter>[] getPresets() {
				// The third preset argument takes fractional values, as 7.5f in Dark Drawing
				// shows. The other presets pass whole numbers there.
				return new EmbossFilter.Preset[] {
						new EmbossFilter.Preset(R.string.Hard_Overdraw, "Hard Overdraw", 135, 45, 10, true),
						new EmbossFilter.Preset(R.string.Overdraw, "Overdraw", 135, 45, 5, true),
						new EmbossFilter.Preset(R.string.Max_Overdraw, "Max Overdraw", 135, 45, 20, true),
						new EmbossFilter.Preset(R.string.Colored_Emboss, "Colored Emboss", 135, 35, 5, true),
						new EmbossFilter.Preset(R.string.t_Stamp, "Stamp", 135, 45, 5, false),
						new EmbossFilter.Preset(R.string.t_Drawing, "Drawing", 135, 90, 5, false),
						new EmbossFilter.Preset(R.string.Inset, "Inset", 135, 135, 5, false),
						new EmbossFilter.Preset(R.string.Dark_Drawing, "Dark Drawing", 135, 0, 7.5f, false),
				};
			}
		};
	}

	@Override
	public MenuBuilder onCreateBottomMenu(MenuBuilder menuBuilder) {
		// Controls appear in the order of these add calls. Height uses a 0 to 100 span rather than
		// the 0 to 1 used by most percent options in these tools.
		return menuBuilder
				.add(new DegreesOpt("Azimuth", getString(R.string.t_Azimuth), R.drawable.baseline_rotate_left_24,
						filter.u_azimuthDeg, DegreesOpt.Unit.DEGREES, this))
				.add(new DegreesOpt("Elevation", getString(R.string.t_Elevation), R.drawable.baseline_brightness_4_24,
						filter.u_elevationDeg, DegreesOpt.Unit.DEGREES, this))
				.add(new PercentOpt("Height", getString(R.string.t_Height), R.drawable.baseline_size_24,
						0, 100, filter.u_bumpHeight, this))
				.add(new CheckOpt("Emboss", getString(R.string.t_Emboss), R.drawable.baseline_palette_24,
						filter.u_emboss, this));
	}
}
