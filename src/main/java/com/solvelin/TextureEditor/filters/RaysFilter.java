/*
 * Adds light rays to an image as a SplitMotionBlurFilter subclass with one extra secondary pass.
 * ThresholdPass turns the input into a grayscale mask that keeps only pixels whose brightness
 * reaches u_threshold, and it is queued before the base class's own secondary passes. The main
 * fragment shader reads the original image from u_sourceTexture and this pass's input from
 * u_texture. It scales that input's color by u_strength and its alpha by u_opacity, then adds it
 * on top of the source. draw copies the outer u_threshold into the pass every time.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.filters.abstracts.SplitMotionBlurFilter;
import com.solvelin.TextureEditor.filters.helpers.FilterPassQueue;
import com.solvelin.appsupport.helper.OH;
import com.solvelin.tengine.programs.vars.uniforms.TUniformBool;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;

/**
 * Color is additive and not clamped in the shader. With u_raysOnly the source color is dropped,
 * but its alpha still counts. Alpha combines as 1 - (1 - a1)(1 - a2): source 0.5 and rays 0.5 give
 * 0.75, and either input at 1 gives 1.
 */
public class RaysFilter extends SplitMotionBlurFilter {
    public static final long serialVersionUID = 8093051395842440625L;

    // =================== shader ======================
    private static final String FRAGMENT_SHADER_MOLD =
            "" +
                    (""
                            // varyings
                            + "varying vec2 v_coord_uu;\n"

                            // start main
                            + "\n"
                            + "void main() {\n"
                            + "    vec2 coordXC_uu = " + CODE_coordXC_uu("v_coord_uu") + ";\n"
                            + "    \n"
                            + "    vec4 sc = texture2D(u_sourceTexture, " + CODE_coordFromUu_ss("coordXC_uu") + ");"
                            + "\n"
                            + "    vec4 rc = texture2D(u_texture, coordXC_uu);\n"
                            + "    \n"
                            + "    rc.rgb *= u_strength;\n"
                            + "    rc.a *= u_opacity;\n"
                            + "    gl_FragColor.rgb = (u_raysOnly ? vec3(0.) : sc.rgb) + rc.rgb;\n"
                            + "    gl_FragColor.a = 1. - (1. - sc.a) * (1. - rc.a);\n"
                            + "}\n"
                            + "");

    /**
     * Brightness is the plain average of r, g and b, with alpha ignored. Below the threshold the
     * pixel becomes opaque black; otherwise it becomes an opaque gray of that brightness. With
     * threshold 0.6, (0.9, 0.9, 0.3) averages about 0.7 and stays, while (0.3, 0.3, 0.3) turns
     * black.
     */
    private static class ThresholdPass extends FilterProgram {
        public static final long serialVersionUID = -6877015304329082297L;

        // =================== shader ======================
        private static final String FRAGMENT_SHADER_MOLD =
                "" +
                        (""
                                // varyings
                                + "varying vec2 v_coord_uu;\n"

                                + "float brightness(vec4 c) {\n"
                                + "    return (c.r + c.g + c.b) * 0.333333;\n"
                                + "}\n"
                                + "float brightness(vec3 c) {\n"
                                + "    return (c.r + c.g + c.b) * 0.333333;\n"
                                + "}\n"


                                // start main
                                + "\n"
                                + "void main() {\n"
                                + "    vec2 coordXC_uu = " + CODE_coordXC_uu("v_coord_uu") + ";\n"
                                + "    \n"
                                + "    float b = brightness(texture2D(u_texture, coordXC_uu));\n"
                                + "    gl_FragColor = vec4(vec3(b < u_threshold ? 0. : b), 1.);\n"
                                + "}\n"
                                + "");

        // =================== uniforms ======================
        public TUniformFloat
                u_threshold = new TUniformFloat();


        // =================== lifecycle ======================

        // prevent self init
        private ThresholdPass() {
            super("" +
                            // vertex shader
                            "varying vec2 v_coord_uu;\n"
                            + "\n"
                            + "void main() {\n"
                            + "    gl_Position = (u_vertexTransform * a_vertexPosition);\n"
                            + "    v_coord_uu = a_coord_uu;\n"
                            + "}"
                    ,

                    // fragment shader
                    FRAGMENT_SHADER_MOLD);
        }
    }

    // =================== uniforms ======================
    public TUniformFloat
            u_opacity = new TUniformFloat(),
            u_threshold = new TUniformFloat(),
            u_strength = new TUniformFloat();
    public TUniformBool
            u_raysOnly = new TUniformBool();

    // =================== secondary filters ======================
    public ThresholdPass
            thresholdPass = new ThresholdPass();


    // =================== lifecycle ======================

    // prevent self init
    private RaysFilter() {
        super(FRAGMENT_SHADER_MOLD);

    }

    public RaysFilter(float opacity, float threshold, float strength, boolean raysOnly) {
        super(FRAGMENT_SHADER_MOLD);

        // The threshold goes into the pass here as well as into u_threshold, so the pass holds it
        // before the first draw.
        thresholdPass = new ThresholdPass();
        thresholdPass.u_threshold.set(threshold);

        this.u_opacity.set(opacity);
        this.u_threshold.set(threshold);
        this.u_strength.set(strength);
        this.u_raysOnly.set(raysOnly);
    }


    // =================== methods ======================

    protected int _getSecondaryFiltersHash() {
        // Folds the threshold pass's hash into the parent's, so the secondary pass counts toward
        // the combined hash.
        return OH.hash(super._getSecondaryFiltersHash(), thresholdPass.hashCode());
    }

    protected void _queueSecondaryPasses(FilterPassQueue pq) {

        // Order matters: the threshold pass is added to the queue ahead of the passes the base
        // class adds.
        thresholdPass.queuePasses(pq);

        super._queueSecondaryPasses(pq);
    }

    @Override
    public void draw() {
        // Copied on every draw, so a change made to u_threshold after construction is picked up by
        // the pass.
        thresholdPass.u_threshold.set(u_threshold.get());
        super.draw();
    }


    // =================== preset ====================

    public static class Preset extends Filter.PresetBase<RaysFilter> {
        public static final long serialVersionUID = -4840020608111233112L;


        // =================== lifecycle ====================
        public Preset(int nameId, String key,
                      final float opacity, final float threshold, final float strength, final boolean raysOnly) {
            // Each generate call builds a new filter from the captured values; the rect is
            // ignored.
            super(nameId, key, new FilterGenerator<RaysFilter>() {

                public static final long serialVersionUID = -6501738139921157453L;

                @Override
                public RaysFilter generate(Rect rect) {
                    return new RaysFilter(opacity, threshold, strength, raysOnly);
                }
            });
        }
    }

}
