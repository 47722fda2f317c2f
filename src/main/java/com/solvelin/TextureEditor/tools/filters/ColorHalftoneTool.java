/*
 * Registers the color halftone filter as a tool and builds its option menu. The static getNewInfo
 * factory returns an anonymous Info that creates the tool through the private constructor and
 * lists five fixed presets. The constructor hands that Info, the layer and the preset to the
 * FilterTool base, which owns the filter. onCreateBottomMenu then binds one dot radius option and
 * four angle options to the filter's uniforms. Each option gets the tool itself as its listener,
 * so edits go back through the tool.
 */
package com.solvelin.TextureEditor.tools.filters;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.ColorHalftoneFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.DegreesOpt;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class ColorHalftoneTool extends FilterTool<ColorHalftoneFilter>
{
	public static final long serialVersionUID = -1488230539499237035L;

	private ColorHalftoneTool(Layer layer, Filter.PresetBase<ColorHalftoneFilter> preset)
	{
		// Calling getNewInfo here gives each tool a fresh Info object instead of a shared one.
		super(getNewInfo(), layer, preset);
	}

	public static Info<ColorHalftoneFilter> getNewInfo()
	{
		return new Info<ColorHalftoneFilter>(R.string.t_Color_halftone, "ColorHalftone", "4") {
			private static final long serialVersionUID = -6060607836005614341L;
			@Override
			public FilterTool createTool(Layer layer, Filter.PresetBase<ColorHalftoneFilter> preset)
			{
				return new ColorHalftoneTool(layer, preset);
			}

			@Override
			public Filter.PresetBase<ColorHalftoneFilter>[] getPresets()
			{
				return new ColorHalftoneFilter.Preset[]{
						new ColorHalftoneFilter.Preset(R.string.Large_Dots, "Large Dots", .3F, 77, 104, 192, 92),
						new ColorHalftoneFilter.Preset(R.string.Tiny_Dots, "Tiny Dots", .1F, 252, 133, 0, 93),
						new ColorHalftoneFilter.Preset(R.string.Huge_Dots, "Huge Dots", 1F, 91, 89, 91, 89),
						new ColorHalftoneFilter.Preset(R.string.Medium_Dots, "Medium Dots", .25F, 325, 102, 330, 89),
						new ColorHalftoneFilter.Preset(R.string.Small_Dots, "Small Dots", .2F, 180, 31, 31, 94)
				};
			}
		};
	}

	@Override
	public MenuBuilder onCreateBottomMenu(MenuBuilder menu)
	{
		return menu
				.add(new PercentOpt("Dot radius", getString(R.string.t_Dot_radius),                          R.drawable.baseline_size_24, 0.05f, 10, filter.u_pointSize, this).setGeometricSeekbar(true))
				.add(new DegreesOpt("Cyan angle", getString(R.string.t_Cyan_angle),                          R.drawable.baseline_replay_24, 0xFF00BCD4, 0, 360, filter.u_cyanAngleRad, DegreesOpt.Unit.RADIANS, this            ))
				.add(new DegreesOpt("Magenta angle", getString(R.string.t_Magenta_angle),                    R.drawable.baseline_replay_24, 0xFF9C27B0, 0, 360, filter.u_magentaAngleRad, DegreesOpt.Unit.RADIANS, this        ))
				.add(new DegreesOpt("Yellow angle", getString(R.string.t_Yellow_angle),                      R.drawable.baseline_replay_24, 0xFFFFEB3B, 0, 360, filter.u_yellowAngleRad, DegreesOpt.Unit.RADIANS, this         ))
				.add(new DegreesOpt("Key angle", getString(R.string.t_Key_angle),                            R.drawable.baseline_replay_24, 0xFF000000, 0, 360, filter.u_keyAngleRad, DegreesOpt.Unit.RADIANS, this            ));
	}

}
