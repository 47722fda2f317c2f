/*
 * Registers the advanced mask filter tool, whose only setting is a single color. The descriptor
 * lists seven presets, each supplying that color. The bottom menu offers one picker bound to the
 * filter's mask uniform, which reports changes through this tool.
 */
package com.solvelin.TextureEditor.tools.filters;

import android.graphics.Color;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.MaskFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.ColorOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class MaskTool extends FilterTool<MaskFilter> {
    public static final long serialVersionUID = -2391722230119937310L;

    private MaskTool (final Layer layer, final Filter.PresetBase<MaskFilter> preset) {
        super(getNewInfo(), layer, preset);
    }

    public static Info<MaskFilter> getNewInfo () {

        return new Info<MaskFilter>(R.string.t_Mask, "Mask", "3") {
            private static final long serialVersionUID = -8076583235998338812L;

            @Override
            public FilterTool createTool (Layer layer, Filter.PresetBase<MaskFilter> preset) {
                return new MaskTool(layer, preset);
            }

            @Override
            public Filter.PresetBase<MaskFilter>[] getPresets () {
                // Each preset passes one color after its name; Sapphire and Gloomy both pass
                // Color.GRAY.
                return new MaskFilter.Preset[] { new MaskFilter.Preset(R.string.Midday_Sun, "Midday Sun", 0xffffff00),
                                      new MaskFilter.Preset(R.string.Tropics, "Tropics", 0xffcbf9f9),
                                      new MaskFilter.Preset(R.string.Bloody_Mary, "Bloody Mary", 0xffce5c50),
                                      new MaskFilter.Preset(R.string.Warm, "Warm", 0xffeaea9e),
                                      new MaskFilter.Preset(R.string.Vintage_Mary, "Vintage Mary", 0xfffe8e85),
                                      new MaskFilter.Preset(R.string.Sapphire, "Sapphire", Color.GRAY),
                                      new MaskFilter.Preset(R.string.Gloomy, "Gloomy", Color.GRAY) };
            }

            @Override
            public boolean isAdvanced () {
                return true;
            }
        };
    }

    @Override
    public MenuBuilder onCreateBottomMenu (MenuBuilder menu) {

        // The picker starts from u_mask's value at the time the menu is built.
        return menu
                .add(new ColorOpt("Mask", getString(R.string.t_Mask), R.drawable.baseline_format_color_fill_nobar_24, this.filter.u_mask.get(),
                                  this));
    }

}
