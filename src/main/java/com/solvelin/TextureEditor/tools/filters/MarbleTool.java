/*
 * Sets up the marble filter tool. Its descriptor offers six presets. The tool's menu holds an X/Y
 * scale option and two percentage options. The scale limits are derived from the size of the
 * current target, so the menu must be built while a target exists.
 */
package com.solvelin.TextureEditor.tools.filters;

import android.graphics.Rect;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.MarbleFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.TextureEditor.tools.opts.PixelsXYOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class MarbleTool extends FilterTool<MarbleFilter> {
    public static final long serialVersionUID = 3806791948674976084L;

    private MarbleTool (final Layer layer, final Filter.PresetBase<MarbleFilter> preset) {
        super(getNewInfo(), layer, preset);
    }

    public static Info<MarbleFilter> getNewInfo () {

        return new Info<MarbleFilter>(R.string.t_Marble, "Marble", "4") {
            private static final long serialVersionUID = 4389084897692773877L;

            @Override
            public FilterTool createTool (Layer layer, Filter.PresetBase<MarbleFilter> preset) {
                return new MarbleTool(layer, preset);
            }

            @Override
            public Filter.PresetBase<MarbleFilter>[] getPresets () {
                return new MarbleFilter.Preset[] { new MarbleFilter.Preset(R.string.Larger, "Larger", 0.030f, 0.030f, 1, 1),
                                      new MarbleFilter.Preset(R.string.Ruffled, "Ruffled", 0.010f, 0.010f, 1, 1),
                                      new MarbleFilter.Preset(R.string.Rippled, "Rippled", 0.050f, 0.050f, 1, 10),
                                      new MarbleFilter.Preset(R.string.Huge, "Huge", 0.050f, 0.030f, 1, 1),
                                      new MarbleFilter.Preset(R.string.Small, "Small", 0.005f, 0.030f, 1, 1),
                                      new MarbleFilter.Preset(R.string.Medium, "Medium", 0.018f, 0.030f, 1, 1) };
            }
        };
    }

    @Override
    public MenuBuilder onCreateBottomMenu (MenuBuilder menu) {
        // The bounds are read each time the menu is built, so the scale limits match the target's
        // size at that moment and are not recomputed afterwards.
        final Rect bounds = _getTargetBounds();

        // For example, a 512 by 300 target gives an X limit of 51.2 and a Y limit of 30.0 below.
        final float w = bounds.width(), h = bounds.height();

        // The scale option's X and Y each run from 0 up to a tenth of the bounds and are stored
        // together in u_scale_c. Amount and turbulence both span 0 to 10, and all three options
        // are given this tool.
        return menu
                .add(new PixelsXYOpt("Scale", getString(R.string.t_Scale), R.drawable.baseline_photo_size_select_large_24,
                                     null, 0, w * 0.1f, null, 0, h * 0.1f, this.filter.u_scale_c, this))
                .add(new PercentOpt("Amount", getString(R.string.t_Amount), R.drawable.baseline_exposure_24, 0, 10, this.filter.u_amount,
                                    this))
                .add(new PercentOpt("Turbulence", getString(R.string.t_Turbulence), R.drawable.baseline_data_usage_24, 0, 10,
                                    this.filter.u_turbulence, this));
    }

}
