/*
 * Wires the fade filter into the filter-tool framework with twelve presets and a bottom menu for
 * angle, fade start, fade width and invert. Angle and invert bind straight to filter fields. Start
 * and width are kept on the filter in target units but shown as fractions of the target's shorter
 * side, so those two sliders use their own listeners to convert both ways. isAdvanced is
 * overridden to true.
 */
package com.solvelin.TextureEditor.tools.filters;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.FadeFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.CheckOpt;
import com.solvelin.TextureEditor.tools.opts.DegreesOpt;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.TextureEditor.tools.opts.listeners.OnChangedFloatListener;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class FadeTool extends FilterTool<FadeFilter> {
    public static final long serialVersionUID = 946829395261343499L;

    private FadeTool(Layer targetLayer, Filter.PresetBase<FadeFilter> preset) {
        super(getNewInfo(), targetLayer, preset);
    }

    public static Info<FadeFilter> getNewInfo() {
        return new Info<FadeFilter>(R.string.t_Fade, "Fade", "6") {
            private static final long serialVersionUID = -6600938699296322306L;

            @Override
            public FilterTool createTool(Layer targetLayer, Filter.PresetBase<FadeFilter> preset) {
                return new FadeTool(targetLayer, preset);
            }

            @Override
            public Filter.PresetBase<FadeFilter>[] getPresets() {
                // Each fade or cut direction comes as a pair whose arguments differ only in the
                // final boolean, e.g. Fade Down and Fade Up. Only the first two presets carry a
                // string resource; the rest pass just a label. Fade Right 2 is the default because
                // it is at index 0.
                return new FadeFilter.Preset[]{
                        new FadeFilter.Preset(R.string.Fade_Right, "Fade Right 2", 0, 1, 0, 1, true),
                        new FadeFilter.Preset(R.string.Fade_Left, "Fade Left", 0, 1, 0, 1, false),
                        new FadeFilter.Preset("Fade Down", 90, 1, 0, 1, true),
                        new FadeFilter.Preset("Fade Up", 90, 1, 0, 1, false),
                        new FadeFilter.Preset("Fade T-L", 45, 1, 0, FadeFilter.DIAGONAL_WIDTH, false),
                        new FadeFilter.Preset("Fade B-R", 45, 1, 0, FadeFilter.DIAGONAL_WIDTH, true),
                        new FadeFilter.Preset("Fade T-R", 135, 1, -FadeFilter.DIAGONAL_WIDTH / 2, FadeFilter.DIAGONAL_WIDTH, false),
                        new FadeFilter.Preset("Fade B-L", 135, 1, -FadeFilter.DIAGONAL_WIDTH / 2, FadeFilter.DIAGONAL_WIDTH, true),
                        new FadeFilter.Preset("Cut T-L", 45, 1, FadeFilter.DIAGONAL_WIDTH / 2, 0, false),
                        new FadeFilter.Preset("Cut B-R", 45, 1, FadeFilter.DIAGONAL_WIDTH / 2, 0, true),
                        new FadeFilter.Preset("Cut T-R", 135, 1, 0, 0, false),
                        new FadeFilter.Preset("Cut B-L", 135, 1, 0, 0, true)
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
        // s is the shorter side of the target bounds, which are the layer bounds or else the
        // canvas. For an 800x600 target, s is 600, so a stored start of 300 shows as 0.5. s is
        // captured once per menu build, so the sliders use the bounds from that moment.
        final float s = Math.min(_getTargetBounds().width(), _getTargetBounds().height());
        return menu
                .add(new DegreesOpt("Angle", getString(R.string.t_Angle), R.drawable.baseline_rotate_left_24, filter.u_angleRad, DegreesOpt.Unit.RADIANS, this))
                .add(new PercentOpt("Fade start", getString(R.string.t_Fade_start), R.drawable.baseline_keyboard_arrow_left_24, filter.u_fadeStart_c.get() / s, -FadeFilter.DIAGONAL_WIDTH / 2, FadeFilter.DIAGONAL_WIDTH, new OnChangedFloatListener() {
                    @Override
                    public void onChanged(float newV) {
                        // Converts the slider fraction back to target units; on the 600 example,
                        // moving to 0.25 stores 150.
                        filter.u_fadeStart_c.set(newV * s);
                        // Called here because this listener takes the place of the tool, which the
                        // other options are given as their change listener.
                        refresh();
                    }
                }))
                .add(new PercentOpt("Fade width", getString(R.string.t_Fade_width), R.drawable.baseline_code_24, filter.u_fadeWidth_c.get() / s, 0, FadeFilter.DIAGONAL_WIDTH, new OnChangedFloatListener() {
                    @Override
                    public void onChanged(float newV) {
                        // Same conversion as the start slider. The width range starts at 0, which
                        // matches the zero fifth argument the Cut presets pass.
                        filter.u_fadeWidth_c.set(newV * s);
                        refresh();
                    }
                }))
                .add(new CheckOpt("Invert", getString(R.string.t_Invert), R.drawable.baseline_flip_24, filter.u_invert, this));

    }
}
