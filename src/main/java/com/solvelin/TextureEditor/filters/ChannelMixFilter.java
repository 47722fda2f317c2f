/*
 * Mixes colour channels on the GPU: each output channel blends its own value with a weighted mix
 * of the other two, using six float uniforms as the weights. The private constructor hands the
 * shader sources to FilterProgram, the public one then fills the uniforms, and Preset keeps the
 * six values so it can rebuild the filter on demand.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;

public class ChannelMixFilter extends FilterProgram {

    private static final long serialVersionUID = 3241116291092871184L;

    /**
     * Each channel computes into*(w*first + (1-w)*second) + (1-into)*own, and alpha is copied from
     * the texel. For example, u_intoR 0.5 and u_blueGreen 1 with r 0.2 and g 0.8 give red 0.5*0.8
     * + 0.5*0.2 = 0.5, while an into value of 0 leaves that channel unchanged.
     */
    private static final String FRAGMENT_SHADER_MOLD =
            "varying vec2 v_coord_uu;\n" +
                    "\n" +
                    "void main() {\n" +
                    "    vec2 coordXC_uu = " + CODE_coordXC_uu("v_coord_uu") + ";\n" +
                    "    vec4 tc = texture2D(u_texture, coordXC_uu);\n" +
                    "    \n" +
                    "    gl_FragColor = tc;\n" +
                    "    gl_FragColor.r = (u_intoR * (u_blueGreen * tc.g + (1.0 - u_blueGreen) * tc.b)  + (1.0 - u_intoR) * tc.r);\n" +
                    "    gl_FragColor.g = (u_intoG * (u_redBlue * tc.b + (1.0 - u_redBlue) * tc.r) + (1.0 - u_intoG) * tc.g);\n" +
                    "    gl_FragColor.b = (u_intoB * (u_greenRed * tc.r + (1.0 - u_greenRed) * tc.g) + (1.0 - u_intoB) * tc.b);\n" +
                    "}\n";

    public TUniformFloat
            u_intoR = new TUniformFloat(),
            u_intoG = new TUniformFloat(),
            u_intoB = new TUniformFloat(),
            u_greenRed = new TUniformFloat(),
            u_redBlue = new TUniformFloat(),
            u_blueGreen = new TUniformFloat();

    /**
     * The vertex stage only transforms the position and forwards a_coord_uu, so v_coord_uu reaches
     * the fragment stage unchanged.
     */
    private ChannelMixFilter() {
        super(
                "varying vec2 v_coord_uu;\n" +
                        "\n" +
                        "void main() {\n" +
                        "    gl_Position = (u_vertexTransform * a_vertexPosition);\n" +
                        "    v_coord_uu = a_coord_uu;\n" +
                        "}",
                FRAGMENT_SHADER_MOLD
        );
    }

    /**
     * The first three arguments go to u_blueGreen, u_redBlue and u_greenRed in that order,
     * weighting the two channels that feed red, green and blue. r, g and b set how much of each
     * mix replaces the channel.
     */
    public ChannelMixFilter(float blue, float green, float red, float r, float g, float b) {
        this();

        u_blueGreen.set(blue);
        u_redBlue.set(green);
        u_greenRed.set(red);
        u_intoR.set(r);
        u_intoG.set(g);
        u_intoB.set(b);
    }

    /**
     * Stores the six values in a serializable generator whose generate ignores the frame and
     * builds a new filter on every call.
     */
    public static class Preset extends Filter.PresetBase<ChannelMixFilter> {
        private static final long serialVersionUID = 3574385103023301209L;
        public Preset(int id, String name, final float blue, final float green, final float red, final float r, final float g, final float b) {
            super(id, name, new FilterGenerator<ChannelMixFilter>() {
                private static final long serialVersionUID = -5867529040872936054L;
                @Override public ChannelMixFilter generate(Rect frame) {
                    return new ChannelMixFilter(blue, green, red, r, g, b);
                }
            });
        }
    }

}
