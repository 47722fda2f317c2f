/*
 * Turns the image into a two-colour stamp. A Gaussian blur is queued first, then each pixel's
 * summed RGB is thresholded, softly or hard, into a mix of a dark and a light colour, keeping the
 * pixel's alpha. The constructor builds the blur from sigma and stores threshold, softness and
 * colours. queuePasses derives the two shader thresholds from these values, queues the blur's
 * passes and then this filter's own pass.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.filters.helpers.FilterPassQueue;
import com.solvelin.appsupport.helper.OH;
import com.solvelin.tengine.programs.TProgram;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec4;

public class StampFilter extends FilterProgram {

    private static final long serialVersionUID = -2473661363355463688L;

    /**
     * The sum r + g + b runs from 0 to 3, so the thresholds use that scale. When the thresholds
     * differ, smoothstep gives a soft ramp. When softness is 0 they are equal, smoothstep is
     * undefined for equal edges, and step is used instead, which picks the light colour once the
     * sum reaches the threshold. The final rgb is multiplied by the sampled alpha.
     */
    private static final String FRAGMENT_SHADER_MOLD =
            "varying vec2 v_coord_uu;\n" +
                    "\n" +
                    "void main() {\n" +
                    "    vec2 coordXC_uu = " + CODE_coordXC_uu("v_coord_uu") + ";\n" +
                    "    \n" +
                    "    vec4 tc = texture2D(u_texture, coordXC_uu);\n" +
                    "    \n" +
                    "    float l = tc.r + tc.g + tc.b;\n" +
                    "    float f = u_lowerThreshold3 != u_upperThreshold3 ? smoothstep(u_lowerThreshold3, u_upperThreshold3, l) : step(u_lowerThreshold3, l);\n" +
                    "    gl_FragColor = vec4(mix(u_darkColor.rgb, u_lightColor.rgb, f), tc.a);\n" +
                    "gl_FragColor.rgb *= gl_FragColor.a;\n" +
                    "}\n";

    /**
     * Stored on a per-channel scale; queuePasses multiplies it by 3 to match the summed-RGB value
     * in the shader.
     */
    public TUniformFloat u_threshold = new TUniformFloat();
    public TUniformFloat u_softness = new TUniformFloat();
    public TUniformVec4 u_lightColor = new TUniformVec4();
    public TUniformVec4 u_darkColor = new TUniformVec4();

    /**
     * Its passes are queued ahead of this filter's pass, and its hashCode is folded into getHash.
     */
    public GaussianFilter gaussian;

    // Thresholds scaled to the r + g + b luminance sum, computed before drawing
    @TProgram.DrawTime
    private TUniformFloat u_lowerThreshold3 = new TUniformFloat();
    @TProgram.DrawTime
    private TUniformFloat u_upperThreshold3 = new TUniformFloat();

    public static class Preset extends Filter.PresetBase<StampFilter> {

        public static final long serialVersionUID = -7583973375077056515L;

        public Preset(int srcImgId, String filterId, float threshold, float sigma, float softness,
                      int lightColor, int darkColor) {
            super(srcImgId,
                    filterId,
                    new FilterGenerator<StampFilter>() {
                        private static final long serialVersionUID = 5997643918660337630L;

                        @Override
                        public StampFilter generate(Rect effectArea) {
                            // The effect area is ignored here, so every parameter, sigma included,
                            // is used as given.
                            return new StampFilter(threshold, sigma, softness, lightColor, darkColor);
                        }
                    }
            );
        }
    }

    private StampFilter() {
        super("varying vec2 v_coord_uu;\n" +
                "\n" +
                "void main() {\n" +
                "    gl_Position = (u_vertexTransform * a_vertexPosition);\n" +
                "    v_coord_uu = a_coord_uu;\n" +
                "}", FRAGMENT_SHADER_MOLD);
    }

    public StampFilter(float threshold, float sigma, float softness, int lightColor, int darkColor) {
        this();

        u_threshold.set(threshold);
        gaussian = new GaussianFilter(sigma);
        u_softness.set(softness);
        u_lightColor.set(lightColor);
        u_darkColor.set(darkColor);
    }

    @Override
    public int getHash(boolean bothSides) {
        // Adding the blur's hashCode makes the result cover the blur as well as this program's own
        // state.
        return OH.hash(super.getHash(bothSides), gaussian.hashCode());
    }

    @Override
    public void queuePasses(FilterPassQueue passQueue) {

        // Worked: threshold 0.5 and softness 0.2 give 1.2 and 1.8, so a mid-grey pixel (sum 1.5)
        // lands halfway between the two colours. They are recomputed here on each call, so changes
        // to u_threshold or u_softness take effect the next time passes are queued.
        u_lowerThreshold3.set((u_threshold.get() - u_softness.get() * 0.5f) * 3.f);
        u_upperThreshold3.set((u_threshold.get() + u_softness.get() * 0.5f) * 3.f);

        gaussian.queuePasses(passQueue);
        super.queuePasses(passQueue);
    }
}
