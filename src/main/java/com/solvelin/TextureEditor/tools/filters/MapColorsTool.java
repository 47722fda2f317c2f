/*
 * Registers the advanced Map Colors filter with one preset and a menu of two color pickers,
 * labelled old and new color. Each picker is seeded from the filter's matching uniform when the
 * menu is built and reports changes through this tool.
 */
package com.solvelin.TextureEditor.tools.filters;

import android.graphics.Color;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.MapColorsFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.ColorOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class MapColorsTool extends FilterTool<MapColorsFilter> {
    public static final long serialVersionUID = -3283137603582461383L;

    private MapColorsTool (final Layer layer, final Filter.PresetBase<MapColorsFilter> preset) {
        super(getNewInfo(), layer, preset);
    }

    public static Info<MapColorsFilter> getNewInfo () {
        return new Info<MapColorsFilter>(R.string.t_Map_Colors, "MapColors", "7") {
            private static final long serialVersionUID = 4366952066335619734L;

            @Override
            public FilterTool createTool (Layer layer, Filter.PresetBase<MapColorsFilter> preset) {
                return new MapColorsTool(layer, preset);
            }

            @Override
            public boolean isAdvanced () {
                return true;
            }

            @Override
            public Filter.PresetBase<MapColorsFilter>[] getPresets () {
                // The only preset passes Color.BLACK and Color.GREEN as its two colors.
                return new MapColorsFilter.Preset[] { new MapColorsFilter.Preset(R.string.t_Map_Colors, "Map colors", Color.BLACK, Color.GREEN) };
            }
        };
    }

    @Override
    public MenuBuilder onCreateBottomMenu (MenuBuilder menu) {

        // The initial colors are read once here with get(), so a picker shows the uniform's value
        // at the time the menu was built.
        return menu
                .add(new ColorOpt("Old color", getString(R.string.t_Old_color), R.drawable.baseline_format_color_fill_nobar_24, this.filter.u_oldColor.get(),
                                  this))
                .add(new ColorOpt("New color", getString(R.string.t_New_color), R.drawable.baseline_format_color_fill_nobar_24, this.filter.u_newColor.get(),
                                  this));
    }

}
