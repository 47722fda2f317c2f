/*
 * Wires the erode filter into the filter-tool framework. getNewInfo builds the descriptor: its
 * createTool makes the tool and its presets seed the filter. onCreateBottomMenu then exposes the
 * filter's threshold as a single integer slider.
 */
package com.solvelin.TextureEditor.tools.filters;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.ErodeFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.IntOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class ErodeTool extends FilterTool<ErodeFilter> {

    private static final long serialVersionUID = -4026269143372132181L;

    /**
     * Private, so tools come only from the Info's createTool. A null preset makes the base
     * constructor fall back to the first entry of getPresets, which here is Soft with 2.
     */
    private ErodeTool(Layer targetLayer, Filter.PresetBase<ErodeFilter> preset) {
        super(getNewInfo(), targetLayer, preset);
    }

    public static Info<ErodeFilter> getNewInfo() {
        return new Info<ErodeFilter>(R.string.t_Erode, "Erode", "7") {
            private static final long serialVersionUID = 8405974986105470411L;

            @Override
            public FilterTool createTool(Layer targetLayer, Filter.PresetBase<ErodeFilter> preset) {
                return new ErodeTool(targetLayer, preset);
            }

            @Override
            public Filter.PresetBase<ErodeFilter>[] getPresets() {
                // Order matters because index 0 is the default when createTool gets no preset. The
                // entries are not sorted by strength.
                return new ErodeFilter.Preset[]{
                        new ErodeFilter.Preset(R.string.Soft, "Soft", 2),
                        new ErodeFilter.Preset(R.string.Extreme, "Extreme", 10),
                        new ErodeFilter.Preset(R.string.Strong, "Strong", 7),
                        new ErodeFilter.Preset(R.string.Medium, "Medium", 4)
                };
            }

            @Override
            public boolean isAdvanced() {
                return true;
            }
        };
    }

    @Override
    public MenuBuilder onCreateBottomMenu(MenuBuilder menu) {
        // The range 1 to 10 covers every preset value. The slider binds u_threshold of whichever
        // filter is current when the menu is built, with the tool as its listener.
        return menu
                .add(new IntOpt("Threshold", getString(R.string.t_Threshold), R.drawable.baseline_exposure_24, 1, 10, filter.u_threshold, this));
    }
}
