/*
 * Applies an exponential exposure curve to colour while keeping alpha: each channel becomes 1 -
 * exp(-value * exposure). The exposure is a uniform set at construction, and Preset makes filters
 * with a fixed exposure.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;

public class ExposureFilter extends FilterProgram {
    public static final long serialVersionUID = -5604120257478457037L;

    /**
     * For inputs in 0..1 and positive exposure, the output stays below 1 and rises fastest near 0.
     * Example: value 1 with exposure 1 gives 1 - e^-1 ≈ 0.632, and with exposure 3 about 0.950.
     * Exposure 0 gives black.
     */
    private static final String FRAGMENT_SHADER_MOLD =
            "varying vec2 v_coord_uu;\n" +
                    "\n" +
                    "void main() {\n" +
                    "    vec2 coordXC_uu = " + CODE_coordXC_uu("v_coord_uu") + ";\n" +
                    "    \n" +
                    "    vec4 tc = texture2D(u_texture, coordXC_uu);\n" +
                    "    \n" +
                    "    gl_FragColor.rgb = 1.0 - exp(-tc.rgb * u_exposure);\n" +
                    "    gl_FragColor.a = tc.a;\n" +
                    "}\n";

    public TUniformFloat u_exposure = new TUniformFloat();

    private ExposureFilter() {
        super("varying vec2 v_coord_uu;\n" +
                        "\n" +
                        "void main() {\n" +
                        "    gl_Position = (u_vertexTransform * a_vertexPosition);\n" +
                        "    v_coord_uu = a_coord_uu;\n" +
                        "}",
                FRAGMENT_SHADER_MOLD);
    }

    public ExposureFilter(float exposure) {
        this();
        u_exposure.set(exposure);
    }

    // ========================================================================

    public static class Preset extends Filter.PresetBase<ExposureFilter> {
        public static final long serialVersionUID = 8332691093516301126L;

        public Preset(int id, String name, final float exposure) {
            super(id, name, new FilterGenerator<ExposureFilter>() {
                private static final long serialVersionUID = 5056784183667104776L;

                // srcRect is not used, so the result does not depend on the image size.
                @Override public ExposureFilter generate(Rect srcRect) {
                    return new ExposureFilter(exposure);
                }
            });
        }
    }
}
