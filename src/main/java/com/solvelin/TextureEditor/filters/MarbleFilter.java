/*
 * Builds a one-pass noise warp: the public constructor passes the shaders through the private one
 * and sets scale, amount and turbulence, queuePasses enqueues it marked as a soft distortion, and
 * Preset converts scale fractions to pixels for each area. The noise is read at the position
 * relative to u_origin_cc, while the sample is taken relative to u_loc_cc. texture2DFadeCropped
 * divides by u_storeRes_c to reach texture coordinates.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.filters.helpers.FilterFunctions;
import com.solvelin.TextureEditor.filters.helpers.FilterPass;
import com.solvelin.TextureEditor.filters.helpers.FilterPassQueue;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec2;

/**
 * Marbles the image: Perlin noise sampled at the position divided by u_scale_c picks an angle
 * (0..u_turbulence full turns), and each pixel shows the one u_amount * u_scale_c away in that
 * direction. Samples beyond the edges fade to transparent.
 */
public class MarbleFilter extends FilterProgram {
    public static final long serialVersionUID = 4633794617226010251L;

    /**
     * Each edge weight in texture2DFadeCropped runs from 1 half a pixel inside the edge to 0 half
     * a pixel outside, and the smallest weight scales the sample. With width 100, x = 100.2 gives
     * wX1 = 0.3 and x = -0.7 gives wX0 = 0. Noise is mapped from -1..1 to 0..1 and clamped.
     * scale_c is floored at 0.001 so the noise division stays finite.
     */
    private static final String FRAGMENT_SHADER_MOLD =
            "#define M_TAU 6.2831853071795864769252867665590\n" +
            "varying vec2 v_coord_uu;\n" +
                    FilterFunctions.FUNC_perlinNoise2D +
                    "vec4 texture2DFadeCropped(sampler2D texture, vec2 coord, vec2 size) {\n" +
                    "    float wX0 = clamp(coord.x + 0.5, 0.0, 1.0);\n" +
                    "    float wY0 = clamp(coord.y + 0.5, 0.0, 1.0);\n" +
                    "    float wX1 = clamp(size.x - coord.x + 0.5, 0.0, 1.0);\n" +
                    "    float wY1 = clamp(size.y - coord.y + 0.5, 0.0, 1.0);\n" +
                    "    return texture2D(texture, coord / size) * min(min(wX0, wX1), min(wY0, wY1));\n" +
                    "}\n" +
                    "\n" +
                    "void main() {\n" +
                    "    vec2 coordXC_cc = " + CODE_coordXC_cc("v_coord_uu") + ";\n" +
                    "    vec2 coordXC_cu = coordXC_cc - u_loc_cc;\n" +
                    "    vec2 coordXC_co = coordXC_cc - u_origin_cc;\n" +
                    "    vec2 scale_c = max(u_scale_c, vec2(0.001));\n" +
                    "    \n" +
                    "    float d = clamp(0.5 * (1.0 + perlinNoise2D(coordXC_co / scale_c)), 0.0, 1.0);\n" +
                    "    float angle = M_TAU * d * u_turbulence;\n" +
                    "    vec2 out_cu = coordXC_cu + u_amount * vec2(-sin(angle) * scale_c.x, cos(angle) * scale_c.y);\n" +
                    "    \n" +
                    "    gl_FragColor = texture2DFadeCropped(u_texture, out_cu, u_storeRes_c);\n" +
                    "}\n";

    /**
     * Noise cell size and largest displacement, in canvas pixels.
     */
    public TUniformVec2 u_scale_c = new TUniformVec2();
    /**
     * Displacement in multiples of scale_c: amount 0.5 with an 18 px scale on both axes moves each
     * pixel 9 px, and 0 leaves the image in place.
     */
    public TUniformFloat u_amount = new TUniformFloat();
    /**
     * Turns covered by the noise range: turbulence 2 with d = 0.25 gives angle pi, a shift of (0,
     * -amount * scale_c.y).
     */
    public TUniformFloat u_turbulence = new TUniformFloat();

    private MarbleFilter() {
        super("varying vec2 v_coord_uu;\n\nvoid main() {\n    gl_Position = (u_vertexTransform * a_vertexPosition);\n    v_coord_uu = a_coord_uu;\n}",
                FRAGMENT_SHADER_MOLD);
    }

    public MarbleFilter(float xScale_c, float yScale_c, float amount, float turbulence) {
        this();
        u_scale_c.set(xScale_c, yScale_c);
        u_amount.set(amount);
        u_turbulence.set(turbulence);
    }

    @Override
    public void queuePasses(FilterPassQueue pq) {
        pq.add(this).distortionLevel = FilterPass.DistortionLevel.SOFT;
    }

    public static class Preset extends Filter.PresetBase<MarbleFilter> {
        public static final long serialVersionUID = -2466862916931281650L;

        /**
         * Scales are fractions of the shorter side of the area: 0.03 on a 1000x600 area gives
         * 18 px.
         */
        public Preset(int titleRes, String label, final float xScale, final float yScale, final float amount, final float turbulence) {
            super(titleRes, label, new FilterGenerator<MarbleFilter>() {
                private static final long serialVersionUID = 6542474131212497424L;

                @Override
                public MarbleFilter generate(Rect rect) {
                    float size = Math.min(rect.width(), rect.height());
                    // Both scales use the shorter side, so equal fractions give square noise cells
                    // on any area shape.
                    return new MarbleFilter(xScale * size, yScale * size, amount, turbulence);
                }
            });
        }
    }
}
