/*
 * Posterizes a texture by snapping each color channel down to one of u_noLevels evenly spaced
 * steps. It works on premultiplied input: the shader divides out alpha, quantizes the straight
 * color, then multiplies alpha back in.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.tengine.programs.vars.uniforms.TUniformInt;

/**
 * Quantizing is floor(c * .999 * n) / n. With n = 4, a channel of 1.0 gives floor(3.996)/4 = 0.75,
 * and 0.5 gives floor(1.998)/4 = 0.25. The .999 keeps full intensity from reaching n, so outputs
 * run 0, 1/n … (n-1)/n. unpremultiply adds 1e-7 to alpha, so a transparent pixel divides by a tiny
 * number, not zero.
 */
public class PosterizeFilter extends FilterProgram {
    public static final long serialVersionUID = -4486745066560011769L;

    // NOTE: this only works in premultiplied mode
    // =================== shader ======================
    private static final String FRAGMENT_SHADER_MOLD = "" +
            (""
                    // varyings
                    + "varying vec2 v_coord_uu;\n"

                    + ""

                    + "vec4 unpremultiply(vec4 c) {\n"
                    + "    return vec4(c.rgb / (c.a + 0.0000001), c.a);\n"
                    + "}\n"

                    // start main
                    + "\n"
                    + "void main() {\n"
                    + "    vec2 coordXC_uu = " + CODE_coordXC_uu("v_coord_uu") + ";\n"
                    + "    \n"
                    + "    vec4 tc = texture2D(u_texture, coordXC_uu);\n"
                    + "    tc = unpremultiply(tc);\n"
                    + "    tc.rgb = floor(tc.rgb * .999 * float(u_noLevels)) / float(u_noLevels);\n"
                    + "    \n"
                    + "    gl_FragColor = tc;\n"
                    + "gl_FragColor.rgb *= gl_FragColor.a;\n"
                    + "}\n"
                    + ""
            );

    // =================== uniforms ======================
    public TUniformInt u_noLevels = new TUniformInt();


    // =================== lifecycle ======================

    // prevent self init
    private PosterizeFilter() {
        // Only reachable through the int constructor, so u_noLevels is set on every instance.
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

    public PosterizeFilter(int noLevels) {
        this();

        u_noLevels.set(noLevels);
    }


    // =================== preset ====================

    public static class Preset extends Filter.PresetBase<PosterizeFilter> {

        public static final long serialVersionUID = -8017455887316733722L;


        // =================== lifecycle ====================

        public Preset(int nameId, String key, final int noLevels) {
            // Each generate call returns a new filter with the captured level count; the rect is
            // ignored.
            super(nameId, key, new FilterGenerator<PosterizeFilter>() {
                private static final long serialVersionUID = 1233876371661786998L;

                @Override
                public PosterizeFilter generate(Rect rect) {
                    return new PosterizeFilter(noLevels);
                }
            });
        }
    }

}
