/*
 * Wires the feedback filter into the filter-tool framework with six presets. The bottom menu binds
 * eight filter fields directly, each option getting the tool as its change listener. The options
 * cover distance, two degree angles, zoom, start and end alpha, a two-axis center and an integer
 * iteration count. isAdvanced keeps the base default of false.
 */
package com.solvelin.TextureEditor.tools.filters;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.FeedbackFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.DegreesOpt;
import com.solvelin.TextureEditor.tools.opts.IntOpt;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.TextureEditor.tools.opts.PercentXYOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class FeedbackTool extends FilterTool<FeedbackFilter> {
    public static final long serialVersionUID = -334370710531838493L;

    private FeedbackTool(Layer targetLayer, Filter.PresetBase<FeedbackFilter> preset) {
        super(getNewInfo(), targetLayer, preset);
    }

    public static FilterTool.Info<FeedbackFilter> getNewInfo() {
        return new Info<FeedbackFilter>(R.string.t_Feedback, "Feedback", "2") {
            public static final long serialVersionUID = 6254395304451566331L;

            @Override
            public FilterTool createTool(Layer targetLayer, Filter.PresetBase<FeedbackFilter> preset) {
                return new FeedbackTool(targetLayer, preset);
            }

            @Override
            public Filter.PresetBase<FeedbackFilter>[] getPresets() {
                // Tipsy is the default because it is the first entry. Each preset passes ten
                // numbers, with a string resource and label in front.
                return new FeedbackFilter.Preset[]{
                        new FeedbackFilter.Preset(R.string.Tipsy, "Tipsy", 0, 0, 0, 0.04f, 1, 0, 0.5f, 0.5f, 3),
                        new FeedbackFilter.Preset(R.string.Drunk, "Drunk", 0, 179, 179, 0.04f, 1, 0, 1, 1, 3),
                        new FeedbackFilter.Preset(R.string.Front_Motion, "Front Motion", 0, 0, 0, 0.01f, 1, 0, 0.5f, 0.5f, 10),
                        new FeedbackFilter.Preset(R.string.Fast_Zoom, "Fast Zoom", 0, 0, 0, 0.02f, 1, 0, 0.5f, 0.5f, 6),
                        new FeedbackFilter.Preset(R.string.Side_Zoom, "Side Zoom", 0, 10, 1, 0.02f, 1, 0, 0.5f, 0.5f, 10),
                        new FeedbackFilter.Preset(R.string.Side_Motion, "Side Motion", 0.1f, 0, 0, 0.01f, 1, 0, 0.5f, 0.5f, 10)
                };
            }

        };
    }

    @Override
    public MenuBuilder onCreateBottomMenu(MenuBuilder menu) {
        // Distance runs from -0.5 to 0.5, so it can go negative, and it has a null icon. Zoom tops
        // out at 0.5, the alphas run 0 to 1, and iterations is an integer from 0 to 10. The
        // options read the filter that is current when the menu is built, so after a preset change
        // they need rebuilding to follow the new filter.
        return menu
                .add(new PercentOpt("Distance", getString(R.string.t_Distance), null, -0.5f, 0.5f, filter.u_distance_u, this))
                .add(new DegreesOpt("Angle", getString(R.string.t_Angle), R.drawable.baseline_replay_24, filter.u_angleDeg, DegreesOpt.Unit.DEGREES, this))
                .add(new DegreesOpt("Rotation", getString(R.string.t_Rotation), R.drawable.baseline_replay_24, filter.u_rotationDeg, DegreesOpt.Unit.DEGREES, this))
                .add(new PercentOpt("Zoom", getString(R.string.t_Zoom), R.drawable.baseline_size_24, 0, 0.5f, filter.u_zoom, this))
                .add(new PercentOpt("Start alpha", getString(R.string.t_Start_alpha), R.drawable.baseline_visibility_24, 0, 1, filter.u_startAlpha, this))
                .add(new PercentOpt("End alpha", getString(R.string.t_End_alpha), R.drawable.baseline_visibility_24, 0, 1, filter.u_endAlpha, this))
                .add(new PercentXYOpt("Center", getString(R.string.t_Center), R.drawable.baseline_photo_size_select_large_24, -1, 1, -1, 1, filter.u_center_uu, this))
                .add(new IntOpt("Iterations", getString(R.string.t_Iterations), R.drawable.baseline_blur_on_24, 0, 10, filter.u_iterations, this))
        ;
    }
}
