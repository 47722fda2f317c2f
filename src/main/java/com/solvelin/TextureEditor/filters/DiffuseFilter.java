/*
 * Builds a one-pass scatter filter: the public constructor passes the shaders through the private
 * one and sets the single distance uniform, queuePasses enqueues the filter with its distortion
 * and variance flags, and Preset turns a size fraction into pixels for each area. The random
 * values depend only on the pixel's coordinate, so a rerun with the same distance scatters the
 * same way.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.filters.helpers.FilterFunctions;
import com.solvelin.TextureEditor.filters.helpers.FilterPass;
import com.solvelin.TextureEditor.filters.helpers.FilterPassQueue;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;

/**
 * Scatters pixels: each pixel shows the one at a random angle and a random distance up to
 * u_scale_c canvas pixels away.
 */
public class DiffuseFilter extends FilterProgram {
    public static final long serialVersionUID = -1318795573306718207L;

    /**
     * Angle and distance use different seeds, the coordinate and the coordinate plus 0.5, so they
     * are drawn apart rather than rising together. dist spans 0..u_scale_c, so a scale of 0
     * samples each pixel at its own position.
     */
    private static final String FRAGMENT_SHADER_MOLD =
            "#define M_TAU 6.2831853071795864769252867665590\n" +
            "varying vec2 v_coord_uu;\n" +
                    FilterFunctions.FUNC_randUniform +
                    "\n" +
                    "void main() {\n" +
                    "    vec2 coordXC_cu = " + CODE_coordXC_cu("v_coord_uu") + ";\n" +
                    "    vec2 coordXC_uu = " + CODE_coordFromC_u("coordXC_cu") + ";\n" +
                    "    \n" +
                    "    float angle = randUniform(coordXC_uu) * M_TAU;\n" +
                    "    float dist = randUniform(coordXC_uu + 0.5) * u_scale_c;\n" +
                    "    vec2 p_cu = coordXC_cu + dist * vec2(cos(angle), sin(angle));\n" +
                    "    \n" +
                    "    gl_FragColor = texture2D(u_texture, " + CODE_coordFromC_u("p_cu") + ");\n" +
                    "}\n";

    /**
     * Largest distance, in canvas pixels.
     */
    public TUniformFloat u_scale_c = new TUniformFloat();

    private DiffuseFilter() {
        super("varying vec2 v_coord_uu;\n\nvoid main() {\n    gl_Position = (u_vertexTransform * a_vertexPosition);\n    v_coord_uu = a_coord_uu;\n}",
                FRAGMENT_SHADER_MOLD);
    }

    public DiffuseFilter(float scale_c) {
        this();
        u_scale_c.set(scale_c);
    }

    @Override
    public void queuePasses(FilterPassQueue pq) {
        // Both flags record that this pass moves pixels and leaves neighbours differing at random.
        FilterPass pass = pq.add(this);
        pass.distortionLevel = FilterPass.DistortionLevel.SOFT;
        pass.isHighVariance = true;
    }

    public static class Preset extends Filter.PresetBase<DiffuseFilter> {
        public static final long serialVersionUID = 2460693565569451866L;

        /**
         * scale is a fraction of the shorter side of the area: 0.004 on a 1000x600 area gives
         * 2.4 px.
         */
        public Preset(int titleRes, String label, final float scale) {
            super(titleRes, label, new FilterGenerator<DiffuseFilter>() {
                private static final long serialVersionUID = -6005536932180829385L;

                @Override
                public DiffuseFilter generate(Rect rect) {
                    // The shorter side is used, so a long, narrow area gets a spread sized by its
                    // narrow side.
                    return new DiffuseFilter(scale * Math.min(rect.width(), rect.height()));
                }
            });
        }
    }
}
