/*
 * Turns an image's alpha into a blurred, thresholded white mask. queuePasses puts the embedded
 * Gaussian filter's passes into the queue ahead of this filter's own pass. That pass's shader maps
 * each sample's alpha through a smoothstep centred on the threshold and writes the result as white
 * scaled by itself. getHash mixes the blur's hashCode into the program's own hash.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.filters.helpers.FilterPassQueue;
import com.solvelin.appsupport.helper.OH;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;

public class ErodeAlphaFilter extends FilterProgram {
    public static final long serialVersionUID = 3896411551018033001L;

    /**
     * The ramp runs from threshold - softness/2 to threshold + softness/2. Example: threshold 0.5
     * and softness 0.2 give 0 for alpha up to 0.4, 0.5 at alpha 0.5, and 1 from alpha 0.6 upward.
     * Colour is set equal to the mask value, giving white scaled by its own alpha.
     */
    private static final String FRAGMENT_SHADER_MOLD =
            "varying vec2 v_coord_uu;\n" +
                    "\n" +
                    "void main() {\n" +
                    "    vec2 coordXC_uu = " + CODE_coordXC_uu("v_coord_uu") + ";\n" +
                    "    \n" +
                    "    vec4 tc = texture2D(u_texture, coordXC_uu);\n" +
                    "    \n" +
                    "    float lt = u_threshold - u_softness * 0.5;\n" +
                    "    float ut = u_threshold + u_softness * 0.5;\n" +
                    "    float a = smoothstep(lt, ut, tc.a);\n" +
                    "    \n" +
                    "    gl_FragColor = vec4(vec3(a), a);\n" +
                    "}\n";

    public TUniformFloat u_threshold = new TUniformFloat();
    public TUniformFloat u_softness = new TUniformFloat();
    public GaussianFilter gaussian = new GaussianFilter();


    private ErodeAlphaFilter() {
        super("varying vec2 v_coord_uu;\n" +
                        "\n" +
                        "void main() {\n" +
                        "    gl_Position = (u_vertexTransform * a_vertexPosition);\n" +
                        "    v_coord_uu = a_coord_uu;\n" +
                        "}",

                FRAGMENT_SHADER_MOLD);
    }

    public ErodeAlphaFilter(float radius, float threshold, float softness) {
        this();
        // The radius is used directly as the Gaussian's sigma.
        gaussian.setSigma(radius);
        u_threshold.set(threshold);
        u_softness.set(softness);
    }

    @Override
    public int getHash(boolean computed) {
        return OH.hash(super.getHash(computed), gaussian.hashCode());
    }

    @Override
    public void queuePasses(FilterPassQueue q) {
        // Order matters: the blur passes are queued first, so this filter's threshold pass follows
        // them in the queue.
        gaussian.queuePasses(q);
        super.queuePasses(q);
    }

    // ========================================================================

    public static class Preset extends Filter.PresetBase<ErodeAlphaFilter> {
        public static final long serialVersionUID = -8316681244268653695L;

        public Preset(int id, String name, final float radius_c, final float threshold, final float softness) {
            super(id, name, new FilterGenerator<ErodeAlphaFilter>() {
                public static final long serialVersionUID = 3378295227529105409L;

                @Override public ErodeAlphaFilter generate(Rect srcRect) {
                    return new ErodeAlphaFilter(radius_c, threshold, softness);
                }
            });
        }
    }
}
