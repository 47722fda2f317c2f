/*
 * Tints a texture by multiplying red, green and blue by 1 + u_rFactor, 1 + u_gFactor and 1 +
 * u_bFactor, leaving alpha as sampled. A factor of 0 leaves a channel unchanged, -1 zeroes it, and
 * 0.5 raises 0.4 to 0.6; the shader itself does no clamping. The three factors are set at
 * construction, and Preset builds filters from either a string resource id or a plain name.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;

public class RGBAdjustFilter extends FilterProgram {
    private static final long serialVersionUID = -2473661363355463688L;

    // =================== shader ======================
    private static final String FRAGMENT_SHADER_MOLD = "" +
                    (""
                    // varyings
                    + "varying vec2 v_coord_uu;\n"

                    + ""

                    // start main
                    + "\n"
                    + "void main() {\n"
                    + "    vec2 coordXC_uu = " + CODE_coordXC_uu("v_coord_uu") + ";\n"
                    + "    \n"
                    + "    vec4 tc = texture2D(u_texture, coordXC_uu);\n"
                    + "    \n"
                    + "    gl_FragColor = tc;\n"
                    + "    gl_FragColor.r *= (1.0 + u_rFactor);\n"
                    + "    gl_FragColor.g *= (1.0 + u_gFactor);\n"
                    + "    gl_FragColor.b *= (1.0 + u_bFactor);\n"
                    + "}\n"
                    + ""
            );

    // =================== uniforms ======================
    public TUniformFloat
            u_rFactor = new TUniformFloat(),
            u_gFactor = new TUniformFloat(),
            u_bFactor = new TUniformFloat();


    // =================== lifecycle ======================

    // prevent self init
    private RGBAdjustFilter() {
        // Private so every instance goes through the three-factor constructor and has all three
        // uniforms set.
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
     * Factors are offsets from 1 rather than multipliers, so (0, 0, 0) gives the unchanged image.
     */
    public RGBAdjustFilter(float rFactor, float gFactor, float bFactor) {
        this();

        this.u_rFactor.set(rFactor);
        this.u_gFactor.set(gFactor);
        this.u_bFactor.set(bFactor);
    }


    // =================== preset ====================

    public static class Preset extends Filter.PresetBase<RGBAdjustFilter> {

        public static final long serialVersionUID = -7583973375077056515L;


        // =================== lifecycle ====================

        public Preset(int nameId, String key, final float rFactor, final float gFactor, final float bFactor) {
            // The anonymous generator captures the three factors and returns a new filter on every
            // call, ignoring the rect.
            super(nameId, key, new FilterGenerator<RGBAdjustFilter>() {
                private static final long serialVersionUID = -2760609806126711132L;

                @Override
                public RGBAdjustFilter generate(Rect rect) {
                    return new RGBAdjustFilter(rFactor, gFactor, bFactor);
                }
            });
        }

        /**
         * The name is used as the key as well.
         */
        public Preset(String name, float rFactor, float gFactor, float bFactor) {
            this(name, name, rFactor, gFactor, bFactor);
        }

        /**
         * Same as the resource-id constructor but passes a literal name to the base; its generator
         * is a separate anonymous class that behaves the same way.
         */
        public Preset(String name, String key, final float rFactor, final float gFactor, final float bFactor) {
            super(name, key, new FilterGenerator<RGBAdjustFilter>() {
                private static final long serialVersionUID = -2760609806126711132L;

                @Override
                public RGBAdjustFilter generate(Rect rect) {
                    return new RGBAdjustFilter(rFactor, gFactor, bFactor);
                }
            });
        }
    }

}
