/*
 * Shader filter that sharpens by comparing each pixel from u_sourceTexture with the same point in
 * u_texture and exaggerating their per-channel difference. The constructor hands the fragment
 * source, the amount and a fixed 2 to SplitGaussianFilter, sets the threshold uniform and turns on
 * preserve-bounds for the gaussian helper.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.filters.abstracts.SplitGaussianFilter;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;

public class UnsharpFilter extends SplitGaussianFilter {
    // <editor-fold defaultstate="collapsed" desc="IMPLEMENTATION">
    public static final long serialVersionUID = 5423242758063721229L;
    /**
     * Minimum per-channel difference; a channel that differs by less keeps its source value, so
     * small variations are not amplified.
     */
    public TUniformFloat u_threshold = new TUniformFloat();

    /**
     * The gain a is 4*u_amount+1, and a channel at or above the threshold becomes c2 + a*(c1-c2).
     * Example: u_amount 0.5 gives a gain of 3, so c1.r 0.6 and c2.r 0.5 with threshold 0.05 yield
     * 0.8. Alpha is taken from the source pixel, and rgb is premultiplied by it again.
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
            + "\n    vec4 c1 = texture2D(u_sourceTexture, " + CODE_coordFromUu_ss("coordXC_uu") + ");"
            + "\n    vec4 c2 = texture2D(u_texture, coordXC_uu);"
            + "\n    c1 = unpremultiply(c1);"
            + "\n    c2 = unpremultiply(c2);"
            + "\n    float a = 4.0 * u_amount + 1.0;"
            + "\n    "
            + "\n    gl_FragColor = c1;"
            + "\n    if (abs(c1.r - c2.r) >= u_threshold) gl_FragColor.r = (a * (c1.r - c2.r) + c2.r);"
            + "\n    if (abs(c1.g - c2.g) >= u_threshold) gl_FragColor.g = (a * (c1.g - c2.g) + c2.g);"
            + "\n    if (abs(c1.b - c2.b) >= u_threshold) gl_FragColor.b = (a * (c1.b - c2.b) + c2.b);"
            + "\ngl_FragColor.rgb *= gl_FragColor.a;"
            + "\n}"
            + "\n";

    private UnsharpFilter() {
        super(FRAGMENT_SHADER_MOLD);
    }

    public UnsharpFilter(float threshold, float amount) {
        super(FRAGMENT_SHADER_MOLD, amount, 2f);
        u_threshold.set(threshold);
        gaussian.setPreserveBounds(true);
    }

    public static class Preset extends Filter.PresetBase<UnsharpFilter> {
        public static final long serialVersionUID = -2171869071005082540L;

        public Preset(int id, String title, final float threshold, final float amount) {
            super(id, title, new FilterGenerator<UnsharpFilter>() {
                private static final long serialVersionUID = -5631464615071399257L;

                @Override
                public UnsharpFilter generate(Rect canvasRect) {
                    return new UnsharpFilter(threshold, amount);
                }
            });
        }
    }
    // </editor-fold>
}
