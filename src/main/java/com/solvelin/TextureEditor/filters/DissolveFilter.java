/*
 * Builds a one-pass random erase: the public constructor passes the shaders through the private
 * one and sets density and softness, queuePasses enqueues the filter flagged high variance, and
 * Preset gives every area the same two values. The random draw depends only on the pixel's
 * coordinate, so the same settings erase the same pixels on each run.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.filters.helpers.FilterFunctions;
import com.solvelin.TextureEditor.filters.helpers.FilterPassQueue;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;

/**
 * Erases a random share of the pixels. Density is the share that stays: 1 keeps all, 0 erases
 * all. Each pixel draws r in 0..1 and keeps smoothstep(d - softness, d, r) of its alpha, with
 * d = (1 - density) * (1 + softness); softness 0 keeps or erases whole pixels.
 */
public class DissolveFilter extends FilterProgram {
    public static final long serialVersionUID = 8526208367286370932L;

    /**
     * With density 0.5 and softness 0.2, maxDensity = 0.5 * 1.2 = 0.6 and minDensity = 0.4, so r
     * below 0.4 erases, above 0.6 keeps, and between fades. The (1 + softness) factor makes
     * density 1 give maxDensity 0 and density 0 give minDensity 1, so the two ends still keep or
     * erase every pixel. Equal bounds switch to step, since smoothstep needs distinct edges.
     * Multiplying the premultiplied colour by f fades rgb together with alpha.
     */
    private static final String FRAGMENT_SHADER_MOLD =
            "varying vec2 v_coord_uu;\n" +
                    FilterFunctions.FUNC_randUniform +
                    "\n" +
                    "void main() {\n" +
                    "    vec2 coordXC_uu = " + CODE_coordXC_uu("v_coord_uu") + ";\n" +
                    "    \n" +
                    "    vec4 tc = texture2D(u_texture, coordXC_uu);\n" +
                    "    float maxDensity = (1.0 - u_density) * (1.0 + u_softness);\n" +
                    "    float minDensity = maxDensity - u_softness;\n" +
                    "    float r = randUniform(coordXC_uu);\n" +
                    "    float f = (maxDensity > minDensity) ? smoothstep(minDensity, maxDensity, r) : step(maxDensity, r);\n" +
                    "    \n" +
                    "    gl_FragColor = tc * f;\n" +
                    "}\n";

    public TUniformFloat u_density = new TUniformFloat();
    public TUniformFloat u_softness = new TUniformFloat();

    private DissolveFilter() {
        super("varying vec2 v_coord_uu;\n\nvoid main() {\n    gl_Position = (u_vertexTransform * a_vertexPosition);\n    v_coord_uu = a_coord_uu;\n}",
                FRAGMENT_SHADER_MOLD);
    }

    public DissolveFilter(float density, float softness) {
        this();
        u_density.set(density);
        u_softness.set(softness);
    }

    /**
     * Neighbouring pixels differ at random.
     */
    @Override
    public void queuePasses(FilterPassQueue pq) {
        pq.add(this).isHighVariance = true;
    }

    public static class Preset extends Filter.PresetBase<DissolveFilter> {
        public static final long serialVersionUID = -4717463416738291064L;

        public Preset(int titleRes, String label, final float density, final float softness) {
            super(titleRes, label, new FilterGenerator<DissolveFilter>() {
                private static final long serialVersionUID = 4981541796227335367L;

                @Override
                public DissolveFilter generate(Rect rect) {
                    return new DissolveFilter(density, softness);
                }
            });
        }
    }
}
