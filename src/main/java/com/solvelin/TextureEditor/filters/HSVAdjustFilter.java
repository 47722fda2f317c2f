/*
 * Builds a one-pass colour shift: the public constructor passes the shaders through the private
 * one and loads the three offsets. The shader unpremultiplies, converts to HSV, shifts, converts
 * back and premultiplies again. Preset has one constructor taking a resource title and two taking
 * a String title; each builds a generator that ignores the area and returns a filter with the same
 * offsets.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.filters.helpers.FilterFunctions;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;

/**
 * Shifts each pixel's hue, saturation and value. The hue shift wraps around the colour circle
 * (0.25 turns red into chartreuse, -0.25 into violet); saturation and value shifts are clamped to
 * 0..1. Alpha is kept.
 */
public class HSVAdjustFilter extends FilterProgram {
    public static final long serialVersionUID = 6236871402367845512L;

    /**
     * fract wraps hue both ways: 0.9 + 0.25 becomes 0.15, and 0.1 - 0.25 = -0.15 becomes 0.85.
     * Saturation and value clamp instead, so +0.5 on a value of 0.8 gives 1.0, and a later -0.5
     * yields 0.5, not 0.8. The alpha floor of 0.0001 keeps transparent pixels from dividing by
     * zero.
     */
    private static final String FRAGMENT_SHADER_MOLD = "" +
            "varying vec2 v_coord_uu;\n" +
            FilterFunctions.FUNC_hsv +
            "\n" +
            "void main() {\n" +
            "    vec2 coordXC_uu = " + CODE_coordXC_uu("v_coord_uu") + ";\n" +
            "    \n" +
            "    vec4 tc = texture2D(u_texture, coordXC_uu);\n" +
            "    vec3 hsv = rgb2hsv(tc.rgb / max(tc.a, 0.0001));\n" +
            "    hsv.x = fract(hsv.x + u_hFactor);\n" +
            "    hsv.y = clamp(hsv.y + u_sFactor, 0.0, 1.0);\n" +
            "    hsv.z = clamp(hsv.z + u_vFactor, 0.0, 1.0);\n" +
            "    \n" +
            "    gl_FragColor = vec4(hsv2rgb(hsv) * tc.a, tc.a);\n" +
            "}\n";

    /**
     * All three at 0 return each pixel to its own colour through the HSV round trip.
     */
    public TUniformFloat
            u_hFactor = new TUniformFloat(),
            u_sFactor = new TUniformFloat(),
            u_vFactor = new TUniformFloat();

    private HSVAdjustFilter() {
        super("varying vec2 v_coord_uu;\n\nvoid main() {\n    gl_Position = (u_vertexTransform * a_vertexPosition);\n    v_coord_uu = a_coord_uu;\n}",
                FRAGMENT_SHADER_MOLD);
    }

    /**
     * Each factor is added to its component: hue in turns (1 = the whole circle), saturation and
     * value in 0..1 units.
     */
    public HSVAdjustFilter(float hFactor, float sFactor, float vFactor) {
        this();
        u_hFactor.set(hFactor);
        u_sFactor.set(sFactor);
        u_vFactor.set(vFactor);
    }

    public static class Preset extends Filter.PresetBase<HSVAdjustFilter> {
        public static final long serialVersionUID = -4360985474425135316L;

        public Preset(int titleRes, String label, final float hFactor, final float sFactor, final float vFactor) {
            super(titleRes, label, new FilterGenerator<HSVAdjustFilter>() {
                private static final long serialVersionUID = 1652740215896730431L;

                @Override
                public HSVAdjustFilter generate(Rect rect) {
                    return new HSVAdjustFilter(hFactor, sFactor, vFactor);
                }
            });
        }

        /**
         * The title also serves as the label.
         */
        public Preset(String title, float hFactor, float sFactor, float vFactor) {
            this(title, title, hFactor, sFactor, vFactor);
        }

        /**
         * Builds the same generator as the resource-title constructor; only the title passed to
         * PresetBase is a String.
         */
        public Preset(String title, String label, final float hFactor, final float sFactor, final float vFactor) {
            super(title, label, new FilterGenerator<HSVAdjustFilter>() {
                private static final long serialVersionUID = 1652740215896730431L;

                @Override
                public HSVAdjustFilter generate(Rect rect) {
                    return new HSVAdjustFilter(hFactor, sFactor, vFactor);
                }
            });
        }
    }
}
