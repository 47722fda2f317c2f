/*
 * Multiplies a texture's color by the single float uniform u_scale in one pass. The scale is fixed
 * at construction, and Preset rebuilds the filter from a captured value.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;

/**
 * Scales the color channels, leaving alpha unchanged.
 */
public class RescaleFilter extends FilterProgram {
    /**
     * Example with u_scale 2: (0.2, 0.3, 0.4, 0.5) becomes (0.4, 0.6, 0.8, 0.5). The shader does
     * not clamp, and a scale of 0 leaves only alpha.
     */
    public static final long serialVersionUID = 1444130905016507767L;

    // =================== shader ======================
    private static final String FRAGMENT_SHADER_MOLD = "" +
            (""
                    // varyings
                    + "varying vec2 v_coord_uu;\n"

                    // start main
                    + "\n"
                    + "void main() {\n"
                    + "    vec2 coordXC_uu = " + CODE_coordXC_uu("v_coord_uu") + ";\n"
                    + "    \n"
                    + "    vec4 tc = texture2D(u_texture, coordXC_uu);\n"
                    + "    gl_FragColor = vec4(tc.rgb * u_scale, tc.a);\n"
                    + "}\n"
                    + ""
            );

    // =================== uniforms ======================
    public TUniformFloat u_scale = new TUniformFloat();


    // =================== lifecycle ======================

    // prevent self init
    private RescaleFilter() {
        // Private so the only way in is the scale constructor, which sets u_scale.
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

    /**
     * rgb is scaled regardless of alpha, so on premultiplied input the premultiplied values
     * themselves are scaled.
     */
    public RescaleFilter(float scale) {
        this();

        u_scale.set(scale);
    }


    // =================== preset ====================

    public static class Preset extends Filter.PresetBase<RescaleFilter> {

        public static final long serialVersionUID = 889504915303200200L;


        // =================== lifecycle ====================

        public Preset(int nameId, String key, final float scale) {
            // The generator captures scale and returns a new filter per call, ignoring the rect.
            super(nameId, key, new FilterGenerator<RescaleFilter>() {
                public static final long serialVersionUID = 2914654058201908491L;

                @Override
                public RescaleFilter generate(Rect rect) {
                    return new RescaleFilter(scale);
                }
            });
        }
    }

}
