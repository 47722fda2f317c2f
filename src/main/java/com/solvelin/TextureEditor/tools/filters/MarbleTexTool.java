/*
 * Sets up the marble texture filter tool. Its descriptor offers five presets, each with five
 * numeric settings. The tool's menu binds five options directly to the filter's uniforms: scale,
 * stretch, an angle, turbulence and a turbulence factor. Tools come only from the descriptor's
 * createTool, and each construction builds a fresh descriptor through getNewInfo.
 */
package com.solvelin.TextureEditor.tools.filters;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.MarbleTexFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.DegreesOpt;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class MarbleTexTool extends FilterTool<MarbleTexFilter> {
    public static final long serialVersionUID = 2563589854488442101L;

    private MarbleTexTool (final Layer layer, final Filter.PresetBase<MarbleTexFilter> preset) {
        super(getNewInfo(), layer, preset);
    }

    public static Info<MarbleTexFilter> getNewInfo () {
        return new Info<MarbleTexFilter>(R.string.t_Marble_Texture, "MarbleTex", "4") {
            private static final long serialVersionUID = -1970680237127814933L;

            @Override
            public FilterTool createTool (Layer layer, Filter.PresetBase<MarbleTexFilter> preset) {
                return new MarbleTexTool(layer, preset);
            }

            @Override
            public Filter.PresetBase<MarbleTexFilter>[] getPresets () {
                // Every preset gives a string resource and a name followed by three integers and
                // two floats.
                return new MarbleTexFilter.Preset[] { new MarbleTexFilter.Preset(R.string.Turbulent, "Turbulent", 80, 1, 0, 5, 0.3f),
                                      new MarbleTexFilter.Preset(R.string.Large_Turbulent, "Large Turbulent", 128, 1, 90, 5, 1f),
                                      new MarbleTexFilter.Preset(R.string.Mozaic, "Mozaic", 25, 1, 0, 5, 0.3f),
                                      new MarbleTexFilter.Preset(R.string.Wall, "Wall", 128, 1, 0, 5, 0.3f),
                                      new MarbleTexFilter.Preset(R.string.Bumpy, "Bumpy", 32, 1, 0, 1, 0.5f) };
            }
        };
    }

    @Override
    public MenuBuilder onCreateBottomMenu (MenuBuilder menu) {

        // Scale spans 0.1 to 128 and stretch 0.1 to 10, and only stretch is switched to a
        // geometric seekbar. The angle option works on u_angleRad with DegreesOpt.Unit.RADIANS, so
        // the stored value stays in radians. Turbulence spans 0 to 5 and the turbulence factor 0
        // to 1. Every option is given this tool.
        return menu
                .add(new PercentOpt("Scale", getString(R.string.t_Scale), R.drawable.baseline_size_24, 0.1f, 128, this.filter.u_scale,
                                    this))
                .add(new PercentOpt("Stretch", getString(R.string.t_Stretch), R.drawable.baseline_format_line_spacing_24, 0.1f, 10, this.filter.u_stretch,
                                    this).setGeometricSeekbar(true))
                .add(new DegreesOpt("Angle", getString(R.string.t_Angle), R.drawable.baseline_rotate_left_24, this.filter.u_angleRad, DegreesOpt.Unit.RADIANS,
                                    this))
                .add(new PercentOpt("Turbulence", getString(R.string.t_Turbulence), R.drawable.baseline_data_usage_24, 0, 5, this.filter.u_turbulence,
                                    this))
                .add(new PercentOpt("Turbulence factor", getString(R.string.t_Turbulence_factor), R.drawable.baseline_looks_24, 0, 1,
                                    this.filter.u_turbulenceFactor, this));
    }

}
