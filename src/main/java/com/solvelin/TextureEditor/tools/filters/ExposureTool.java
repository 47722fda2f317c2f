/*
 * Wires the exposure filter into the filter-tool framework. The Info returned by getNewInfo
 * creates the tool and lists seven presets. The base class turns the chosen preset into a filter,
 * and the bottom menu binds one percentage slider to that filter's exposure value. isAdvanced is
 * not overridden, so the base default of false applies.
 */
package com.solvelin.TextureEditor.tools.filters;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.ExposureFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class ExposureTool extends FilterTool<ExposureFilter> {
    public static final long serialVersionUID = -3615154151254800464L;

    private ExposureTool(Layer targetLayer, Filter.PresetBase<ExposureFilter> preset) {
        super(getNewInfo(), targetLayer, preset);
    }

    /**
     * Returns a fresh anonymous Info on every call, and the constructor calls it too, so each tool
     * holds its own descriptor. getHue still gives every such instance the same hue, because the
     * hue is seeded from the class hash.
     */
    public static FilterTool.Info<ExposureFilter> getNewInfo() {
        return new Info<ExposureFilter>(R.string.t_Exposure, "Exposure", "1") {
            private static final long serialVersionUID = -5379917268393848193L;

            @Override
            public FilterTool createTool(Layer targetLayer, Filter.PresetBase<ExposureFilter> preset) {
                return new ExposureTool(targetLayer, preset);
            }

            @Override
            public Filter.PresetBase<ExposureFilter>[] getPresets() {
                // The first entry, Light with 3, is what a preset-less createTool ends up using.
                // The values are unsorted, so list position says nothing about strength.
                return new ExposureFilter.Preset[]{
                        new ExposureFilter.Preset(R.string.t_Light, "Light", 3),
                        new ExposureFilter.Preset(R.string.t_Low, "Low", 1.5f),
                        new ExposureFilter.Preset(R.string.t_Bright, "Bright", 2.5f),
                        new ExposureFilter.Preset(R.string.Medium, "Medium", 4),
                        new ExposureFilter.Preset(R.string.t_Min, "Min", 2),
                        new ExposureFilter.Preset(R.string.Extreme, "Extreme", 10),
                        new ExposureFilter.Preset(R.string.t_High, "High", 7)
                };
            }
        };
    }

    @Override
    public MenuBuilder onCreateBottomMenu(MenuBuilder menu) {
        // The range 0 to 10 spans every preset value, from 1.5 up to 10. The slider edits
        // u_exposure of the filter current at menu creation.
        return menu
                .add(new PercentOpt("Exposure", getString(R.string.t_Exposure), R.drawable.baseline_brightness_medium_24, 0, 10, filter.u_exposure, this));
    }
}
