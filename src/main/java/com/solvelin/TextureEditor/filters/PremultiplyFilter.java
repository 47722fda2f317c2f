/*
 * Single-pass conversion to premultiplied color with no uniforms of its own. For example (1, 0.5,
 * 0, 0.5) becomes (0.5, 0.25, 0, 0.5), and a pixel with alpha 0 becomes all zero. Each pixel is
 * sampled at its own position, so nothing is moved or blended with neighbours.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import com.solvelin.TextureEditor.filters.abstracts.Filter;

/**
 * Multiplies the color channels by alpha.
 */
public class PremultiplyFilter extends FilterProgram {
    public static final long serialVersionUID = 4771072637748443892L;

    // =================== shader ======================
    private static final String FRAGMENT_SHADER_MOLD = "" +
            (        ""
    // varyings
            + "varying vec2 v_coord_uu;\n"

            + ""
                    + "vec4 premultiply(vec4 c) {\n"
                    + "    return vec4(c.rgb * c.a, c.a);\n"
                    + "}\n"

    // start main

            + "\n"
            + "void main() {\n"
            + "    vec2 coordXC_uu = " + CODE_coordXC_uu("v_coord_uu") + ";\n"
            + "    \n"
            + "    vec4 tc = texture2D(u_texture, coordXC_uu);\n"
            + "    gl_FragColor = premultiply(tc);\n"

            + "}\n"
            + ""
    );


    // =================== lifecycle ======================

    public PremultiplyFilter() {
        // The vertex shader only transforms the position and forwards a_coord_uu as v_coord_uu for
        // the fragment shader.
        super(""
                +        // vertex shader
                "varying vec2 v_coord_uu;\n"
                + "\n"
                + "void main() {\n"
                + "    gl_Position = (u_vertexTransform * a_vertexPosition);\n"
                + "    v_coord_uu = a_coord_uu;\n"
                + "}",

                // fragment shader
                FRAGMENT_SHADER_MOLD);
    }


    // =================== preset ====================

    public static class Preset extends Filter.PresetBase<PremultiplyFilter> {
        public static final long serialVersionUID = 4308262388112853605L;


        // =================== lifecycle ====================

        public Preset(int nameId, String key) {
            // The generator has no parameters to capture, so every preset builds an identical new
            // filter whatever the rect.
            super(nameId, key, new FilterGenerator<PremultiplyFilter>() {
                public static final long serialVersionUID = -5329026104189095052L;

                @Override
                public PremultiplyFilter generate(Rect rect) {
                    return new PremultiplyFilter();
                }
            });


        }
    }

}
