/*
 * Shader filter that maps each pixel to one of two colours depending on whether its average
 * brightness reaches a cutoff. The constructor sets the cutoff and both colours as uniforms, and
 * Preset captures them so its generator can build a new filter on each request.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec4;

public class ThresholdFilter extends FilterProgram {
    // <editor-fold defaultstate="collapsed" desc="IMPLEMENTATION">
    public static final long serialVersionUID = -3879392514913021337L;
    public TUniformFloat u_threshold = new TUniformFloat();
    /**
     * Only the rgb of the two colours is used; the output alpha stays the source pixel's.
     */
    public TUniformVec4 u_thresholdWhite = new TUniformVec4();
    public TUniformVec4 u_thresholdBlack = new TUniformVec4();

    /**
     * Example: a pixel unpremultiplied to (0.2, 0.4, 0.6) averages 0.4, so threshold 0.5 picks the
     * dark colour, whose rgb is then multiplied by the source alpha to restore premultiplied form;
     * an average exactly equal to the threshold picks the light colour.
     */
    private static final String FRAGMENT_SHADER_MOLD = ""
            + "varying vec2 v_coord_uu;"
            + "\nvec4 unpremultiply(vec4 c) {"
            + "\n    return vec4(c.rgb / (c.a + 0.0000001), c.a);"
            + "\n}"
            + "\n"
            + "\nvoid main() {"
            + "\n    vec2 coordXC_uu = " + CODE_coordXC_uu("v_coord_uu") + ";"
            + "\n    "
            + "\n    vec4 tc = texture2D(u_texture, coordXC_uu);"
            + "\n    tc = unpremultiply(tc);"
            + "\n    "
            + "\n    gl_FragColor = tc;"
            + "\n    float b = (tc.r+tc.g+tc.b)/3.0;"
            + "\n    float step = b < u_threshold ? 0.0 : 1.0;"
            + "\n    gl_FragColor.rgb = mix(u_thresholdBlack.rgb, u_thresholdWhite.rgb, step);"
            + "\ngl_FragColor.rgb *= gl_FragColor.a;"
            + "\n}"
            + "\n";

    private ThresholdFilter() {
        super("varying vec2 v_coord_uu;\n\nvoid main() {\n    gl_Position = (u_vertexTransform * a_vertexPosition);\n    v_coord_uu = a_coord_uu;\n}",
                FRAGMENT_SHADER_MOLD);
    }

    public ThresholdFilter(float threshold, int hiColor, int lowColor) {
        this();
        u_threshold.set(threshold);
        u_thresholdWhite.set(hiColor);
        u_thresholdBlack.set(lowColor);
    }

    public static class Preset extends Filter.PresetBase<ThresholdFilter> {
        public static final long serialVersionUID = 2466657185738579617L;

        public Preset(int id, String title,
                      final float threshold, final int hiColor, final int lowColor) {
            // generate ignores the canvas rectangle and returns a new filter on each call.
            super(id, title, new FilterGenerator<ThresholdFilter>() {
                private static final long serialVersionUID = 4640787638205691668L;

                @Override
                public ThresholdFilter generate(Rect canvasRect) {
                    return new ThresholdFilter(threshold, hiColor, lowColor);
                }
            });
        }
    }
    // </editor-fold>
}
