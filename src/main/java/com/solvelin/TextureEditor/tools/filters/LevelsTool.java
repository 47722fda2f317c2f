/*
 * Sets up the levels filter tool. getNewInfo builds the descriptor that creates tools and offers
 * six preset tone adjustments. Each created tool shows four percentage sliders bound to the
 * filter's low and high input and output values. A tool is made only through the descriptor's
 * createTool, which calls the private constructor; that constructor then asks getNewInfo for a
 * fresh descriptor to pass to the FilterTool base.
 */
package com.solvelin.TextureEditor.tools.filters;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.LevelsFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class LevelsTool extends FilterTool<LevelsFilter> {
    public static final long serialVersionUID = -2285793948294019950L;

    /**
     * Private, so tools come only from the descriptor's createTool; the chosen preset goes to the
     * base class as given.
     */
    private LevelsTool (final Layer layer, final Filter.PresetBase<LevelsFilter> preset) {
        super(getNewInfo(), layer, preset);
    }

    public static Info<LevelsFilter> getNewInfo () {
        return new Info<LevelsFilter>(R.string.t_Levels, "Levels", "1") {
            private static final long serialVersionUID = -2421722537071411881L;

            @Override
            public FilterTool createTool (Layer layer, Filter.PresetBase<LevelsFilter> preset) {
                return new LevelsTool(layer, preset);
            }

            @Override
            public Filter.PresetBase<LevelsFilter>[] getPresets () {
                // Each preset gives a display string resource, a name and four floats, and every
                // float lies in the 0 to 1 range that the sliders below also use.
                return new LevelsFilter.Preset[] { new LevelsFilter.Preset(R.string.Shade, "Shade", 0.65f, 1.0f, 0.6f, 1.0f),
                                                   new LevelsFilter.Preset(R.string.Darken, "Darken", 0.7f, 1.0f, 0.6f, 1.0f),
                                                   new LevelsFilter.Preset(R.string.Less_sun, "Less sun", 0.575f, 1.0f, 0.55f, 1.0f),
                                                   new LevelsFilter.Preset(R.string.Amplify, "Amplify", 0.2f, 0.8f, 0.0f, 1.0f),
                                                   new LevelsFilter.Preset(R.string.Intensify, "Intensify", 0.4f, 0.7f, 0.0f, 1.0f),
                                                   new LevelsFilter.Preset(R.string.White_Wash, "White Wash", 0.0f, 0.3f, 0.0f, 1.0f) };
            }
        };
    }

    @Override
    public MenuBuilder onCreateBottomMenu (MenuBuilder menu) {
        // All four sliders span 0.0 to 1.0 and are bound directly to the filter's uniforms. This
        // tool is passed as the last argument of each option, and the menu is returned so the
        // caller can keep chaining.
        return menu
                .add(new PercentOpt("Low in", getString(R.string.t_Low_in), R.drawable.baseline_brightness_7_24, 0.0f, 1.0f,
                                    this.filter.u_low, this))
                .add(new PercentOpt("High in", getString(R.string.t_High_in), R.drawable.baseline_brightness_5_24, 0.0f, 1.0f,
                                    this.filter.u_high, this))
                .add(new PercentOpt("Low out", getString(R.string.t_Low_out), R.drawable.baseline_brightness_7_24, 0.0f, 1.0f,
                                    this.filter.u_lowOut, this))
                .add(new PercentOpt("High out", getString(R.string.t_High_out), R.drawable.baseline_brightness_5_24, 0.0f, 1.0f,
                                    this.filter.u_highOut, this));
    }

}
