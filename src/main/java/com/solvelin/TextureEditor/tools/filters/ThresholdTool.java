/*
 * Defines the threshold filter tool. An anonymous Info names it, constructs ThresholdTool through
 * createTool and lists eleven fixed ThresholdFilter presets. The private constructor pairs each
 * new tool with its own fresh Info from getNewInfo. onCreateBottomMenu then exposes the filter's
 * threshold value and its two colors as three menu options, passing the tool to each.
 */
package com.solvelin.TextureEditor.tools.filters;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.ThresholdFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.ColorOpt;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class ThresholdTool extends FilterTool<ThresholdFilter>
{

    /**
     * Fixed Java serialization version; altering it breaks deserialization of ThresholdTool
     * instances saved earlier.
     */
    public static final long serialVersionUID = -4677763998608838602L;

    /**
     * Reachable only through the Info's createTool, which supplies the layer and chosen preset.
     */
    private ThresholdTool(Layer layer, Filter.PresetBase<ThresholdFilter> preset)
    {
        super(getNewInfo(), layer, preset);
    }

    public static FilterTool.Info<ThresholdFilter> getNewInfo()
    {
        return new Info<ThresholdFilter>(R.string.t_Threshold, "Threshold", "3")
        {

            private static final long serialVersionUID = 2156417864562925243L;

            @Override
            public FilterTool createTool(Layer layer, Filter.PresetBase<ThresholdFilter> preset)
            {
                return new ThresholdTool(layer, preset);
            }

            @Override
            public Filter.PresetBase<ThresholdFilter>[] getPresets()
            {
                // Returns a new array per call. Each preset takes a string id, a plain name, a
                // threshold value and then two colors. Across these entries the threshold value
                // runs from 0.25 (Light, Dark Rouge) to 0.75 (Heavy), and 0.5 is shared by
                // Postmodernism, Medium and Ether.
                return new ThresholdFilter.Preset[]{
                        new ThresholdFilter.Preset(R.string.Noir_Rouge, "Noir Rouge", 0.4f, 0xffff0000, 0xff000000),
                        new ThresholdFilter.Preset(R.string.t_Light, "Light", 0.25f, 0xffffffff, 0xff000000),
                        new ThresholdFilter.Preset(R.string.Light_Rouge, "Light Rouge", 0.65f, 0xffff0000, 0xff000000),
                        new ThresholdFilter.Preset(R.string.Dark_Rouge, "Dark Rouge", 0.25f, 0xffff0000, 0xff000000),
                        new ThresholdFilter.Preset(R.string.Postmodernism, "Postmodernism", 0.5f, 0xffffff00, 0xffd421da),
                        new ThresholdFilter.Preset(R.string.Medium, "Medium", 0.5f, 0xffffffff, 0xff000000),
                        new ThresholdFilter.Preset(R.string.Heavy, "Heavy", 0.75f, 0xffffffff, 0xff000000),
                        new ThresholdFilter.Preset(R.string.Noir_Sunset, "Noir Sunset", 0.4f, 0xffff1100, 0xff000000),
                        new ThresholdFilter.Preset(R.string.Ether, "Ether", 0.5f, 0xff333333, 0xffe9f4ff),
                        new ThresholdFilter.Preset(R.string.Old, "Old", 0.6f, 0xfffff9e3, 0xff5e2b12),
                        new ThresholdFilter.Preset(R.string.Impressionism, "Impressionism", 0.4f, 0xffffffff, 0xffe98080)
                };
            }
        };
    }

    @Override
    public MenuBuilder onCreateBottomMenu(MenuBuilder menu)
    {
        // The threshold option is given 0 and 1, a span that contains every preset value above.
        // Light color is seeded from u_thresholdWhite and Dark color from u_thresholdBlack, each
        // read once through get() when the menu is built.
        return menu
                .add(new PercentOpt("Threshold", getString(R.string.t_Threshold), R.drawable.baseline_brightness_medium_24, 0, 1, filter.u_threshold, this))
                .add(new ColorOpt("Light color", getString(R.string.t_Light_color), R.drawable.baseline_counter_1_24, filter.u_thresholdWhite.get(), this))
                .add(new ColorOpt("Dark color", getString(R.string.t_Dark_color), R.drawable.baseline_counter_2_24, filter.u_thresholdBlack.get(), this));
    }

}
