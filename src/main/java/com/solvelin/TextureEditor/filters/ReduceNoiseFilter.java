/*
 * Suppresses isolated outlier pixels by comparing each pixel with its eight neighbours one pixel
 * away, all in premultiplied form. Per channel, the shader takes the minimum and maximum over the
 * neighbours. A centre value inside that range is kept; one outside it is replaced by the
 * neighbour maximum. Alpha comes from the centre pixel, and the result is unpremultiplied before
 * output.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import com.solvelin.TextureEditor.filters.abstracts.Filter;

/**
 * offset_u is one pixel in normalized texture units, from CODE_coordFromC_u("1."). Example:
 * neighbour reds span 0.2 to 0.4. A centre red of 0.3 stays, 0.9 becomes 0.4, and 0.1 also becomes
 * 0.4, because sc uses the same max expression as scMax. Each channel is decided on its own, so a
 * pixel can keep one channel and lose another. unpremultiply adds 1e-7 so alpha 0 does not divide
 * by zero.
 */
public class ReduceNoiseFilter extends FilterProgram {
    public static final long serialVersionUID = -1387778237192339041L;


    // =================== shader ======================
    private static final String FRAGMENT_SHADER_MOLD = "" +
            (""
                    // varyings
                    + "varying vec2 v_coord_uu;\n"

                    + "vec4 premultiply(vec4 c) {\n"
                    + "    return vec4(c.rgb * c.a, c.a);\n"
                    + "}\n"
                    + "vec4 unpremultiply(vec4 c) {\n"
                    + "    return vec4(c.rgb / (c.a + 0.0000001), c.a);\n"
                    + "}\n"

                    // start main

                    + "\n"
                    + "void main() {\n"
                    + "    vec2 coordXC_uu = " + CODE_coordXC_uu("v_coord_uu") + ";\n"
                    + "    \n"
                    + "    vec2 offset_u = " + CODE_coordFromC_u("1.") + ";\n"
                    + "    vec4 scBB = premultiply(texture2D(u_texture, coordXC_uu + vec2(-offset_u.x, -offset_u.y)));\n"
                    + "    vec4 sc0B = premultiply(texture2D(u_texture, coordXC_uu + vec2(         0., -offset_u.y)));\n"
                    + "    vec4 scAB = premultiply(texture2D(u_texture, coordXC_uu + vec2(+offset_u.x, -offset_u.y)));\n"
                    + "    vec4 scB0 = premultiply(texture2D(u_texture, coordXC_uu + vec2(-offset_u.x,          0.)));\n"
                    + "    vec4 scA0 = premultiply(texture2D(u_texture, coordXC_uu + vec2(+offset_u.x,          0.)));\n"
                    + "    vec4 scBA = premultiply(texture2D(u_texture, coordXC_uu + vec2(-offset_u.x, +offset_u.y)));\n"
                    + "    vec4 sc0A = premultiply(texture2D(u_texture, coordXC_uu + vec2(         0., +offset_u.y)));\n"
                    + "    vec4 scAA = premultiply(texture2D(u_texture, coordXC_uu + vec2(+offset_u.x, +offset_u.y)));\n"
                    + "    \n"
                    + "    vec4 scMin = min("
                    + "        min(min(scBB, sc0B), min(scAB, scB0)),"
                    + "        min(min(scA0, scBA), min(sc0A, scAA))"
                    + "    );\n"
                    + "    vec4 scMax = max("
                    + "        max(max(scBB, sc0B), max(scAB, scB0)),"
                    + "        max(max(scA0, scBA), max(sc0A, scAA))"
                    + "    );\n"
                    + "    vec4 sc = max("
                    + "        max(max(scBB, sc0B), max(scAB, scB0)),"
                    + "        max(max(scA0, scBA), max(sc0A, scAA))"
                    + "    );\n"
                    + "    \n"
                    + "    vec4 cc = premultiply(texture2D(u_texture, coordXC_uu));\n"
                    + "    \n"
                    + "    float r = (scMin.r <= cc.r && cc.r <= scMax.r ? cc.r : sc.r);\n"
                    + "    float g = (scMin.g <= cc.g && cc.g <= scMax.g ? cc.g : sc.g);\n"
                    + "    float b = (scMin.b <= cc.b && cc.b <= scMax.b ? cc.b : sc.b);\n"
                    + "    gl_FragColor = unpremultiply(vec4(r, g, b, cc.a));\n"

                    + "}\n"
                    + ""
            );


    // =================== lifecycle ======================

    public ReduceNoiseFilter() {
        // Takes no parameters: the neighbourhood is fixed at one pixel in the shader, so every
        // instance behaves the same.
        super(""
                        // vertex shader
                        + "varying vec2 v_coord_uu;\n"
                        + "\n"
                        + "void main() {\n"
                        + "    gl_Position = (u_vertexTransform * a_vertexPosition);\n"
                        + "    v_coord_uu = a_coord_uu;\n"
                        + "}",

                // fragment shader
                FRAGMENT_SHADER_MOLD);
    }


    // =================== preset ====================

    public static class Preset extends Filter.PresetBase<ReduceNoiseFilter> {
        public static final long serialVersionUID = -6227234043296729913L;


        // =================== lifecycle ====================

        public Preset(int nameId, String key) {
            // The generator ignores the rect and returns a new filter each time.
            super(nameId, key, new FilterGenerator<ReduceNoiseFilter>() {
                private static final long serialVersionUID = 8695665981614500989L;

                @Override
                public ReduceNoiseFilter generate(Rect rect) {
                    return new ReduceNoiseFilter();
                }
            });
        }
    }

}
