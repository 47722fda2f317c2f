/*
 * Builds a procedural wood layer for BlendFilter: the template computes the wood colour fc and the
 * texture sample tc and marks with {MARKER_BLEND} where the blend code goes. _c1Var and _c2Var
 * name those two variables as its inputs, and queuePasses enqueues one pass flagged slow. Preset
 * gives every area the same settings, so scale stays in pixels rather than following the area
 * size.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import com.solvelin.TextureEditor.filters.abstracts.BlendFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.filters.helpers.FilterFunctions;
import com.solvelin.TextureEditor.filters.helpers.FilterPassQueue;
import com.solvelin.appsupport.helper.MH;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec4;

/**
 * Wood grain: Perlin noise in a frame rotated by u_angle around u_origin_cc, divided by u_scale_c
 * across the grain and by u_scale_c * u_stretch along it, folded into u_rings * 50 rings, each ring
 * darkening toward its end (gain 0.8), with fine fibres added on top. The value picks a colour
 * between u_startColor and u_endColor (fc), which is blended over the texture (tc).
 */
public class WoodFilter extends BlendFilter {
    public static final long serialVersionUID = -6906432377410565183L;

    /**
     * With u_rings 1 and no turbulence or fibres, noise 0.21 gives f = 0.605; times 50 that is
     * 30.25, whose fract is 0.25. That is below 0.8, so it stands, and fc lies a quarter of the
     * way to u_endColor. A fract of 0.9 gives smoothstep 0.5 and f = 0.45, so each ring moves
     * toward u_endColor and then falls back to u_startColor over its last fifth.
     */
    private static final String FRAGMENT_SHADER_MOLD =
            "varying vec2 v_coord_uu;\n" +
                    FilterFunctions.FUNC_perlinNoise2D +
                    "\n" +
                    "void main() {\n" +
                    "    vec2 coordXC_cc = " + CODE_coordXC_cc("v_coord_uu") + ";\n" +
                    "    vec2 coordXC_uu = " + CODE_coordFromCc_uu("coordXC_cc") + ";\n" +
                    "    vec2 coordXC_co = coordXC_cc - u_origin_cc;\n" +
                    "    \n" +
                    "    float c = cos(u_angle);\n" +
                    "    float s = sin(u_angle);\n" +
                    "    float nx = dot(coordXC_co, vec2(+c, +s)) / u_scale_c;\n" +
                    "    float ny = dot(coordXC_co, vec2(-s, +c)) / (u_scale_c * u_stretch);\n" +
                    "    \n" +
                    "    float f = perlinNoise2D(vec2(nx, ny));\n" +
                    "    f += 0.1 * u_turbulence * perlinNoise2D(vec2(nx * 0.05, ny * 20.0));\n" +
                    "    f = (f * 0.5) + 0.5;\n" +
                    "    f *= u_rings * 50.0;\n" +
                    "    f = fract(f);\n" +
                    "    f *= 1.0 - smoothstep(0.8, 1.0, f);\n" +
                    "    f += u_fibres * perlinNoise2D(vec2(nx * u_scale_c, ny * 50.0));\n" +
                    "    \n" +
                    "    vec4 fc = mix(u_startColor, u_endColor, clamp(f, 0.0, 1.0));\n" +
                    "    vec4 tc = texture2D(u_texture, coordXC_uu);\n" +
                    "{MARKER_BLEND}" +
                    "}\n";

    /**
     * Multiplied by 50 in the shader, so 1 folds the noise range into 50 rings.
     */
    public TUniformFloat u_rings = new TUniformFloat();
    public TUniformFloat u_scale_c = new TUniformFloat();
    /**
     * Divides the along-grain axis on top of the scale: stretch 4 makes features four times longer
     * along the grain than across it.
     */
    public TUniformFloat u_stretch = new TUniformFloat();
    /** Radians */
    public TUniformFloat u_angle = new TUniformFloat();
    /**
     * Weights a second noise read at 0.05 times the across-grain position and 20 times the
     * along-grain position, at 0.1 per unit, which bends the rings before they fold.
     */
    public TUniformFloat u_turbulence = new TUniformFloat();
    /**
     * The fibre noise multiplies nx back by u_scale_c, so fibre spacing across the grain does not
     * change with the scale. The clamp keeps the colour factor in 0..1 whatever the fibres add.
     */
    public TUniformFloat u_fibres = new TUniformFloat();
    public TUniformVec4 u_startColor = new TUniformVec4();
    public TUniformVec4 u_endColor = new TUniformVec4();

    private WoodFilter() {
        super(FRAGMENT_SHADER_MOLD);
    }

    /**
     * scale is in canvas pixels, angle in degrees.
     */
    public WoodFilter(float rings, float scale, float stretch, float angleDeg, float turbulence, float fibres, BlendOperation operation, int startColor, int endColor) {
        super(FRAGMENT_SHADER_MOLD, operation);
        u_rings.set(rings);
        u_scale_c.set(scale);
        u_stretch.set(stretch);
        // The shader passes u_angle straight to cos and sin, which take radians.
        u_angle.set(MH.radFromDeg(angleDeg));
        u_turbulence.set(turbulence);
        u_fibres.set(fibres);
        u_startColor.set(startColor);
        u_endColor.set(endColor);
    }

    @Override
    protected String _c1Var() {
        return "fc";
    }

    @Override
    protected String _c2Var() {
        return "tc";
    }

    /**
     * Three noise evaluations per pixel.
     */
    @Override
    public void queuePasses(FilterPassQueue pq) {
        pq.add(this).isSlow = true;
    }

    public static class Preset extends Filter.PresetBase<WoodFilter> {
        public static final long serialVersionUID = 5093866335185151330L;

        public Preset(int titleRes, String label, final float rings, final float scale, final float stretch, final float angleDeg, final float turbulence,
                      final float fibres, final BlendFilter.BlendOperation operation, final int startColor, final int endColor) {
            super(titleRes, label, new FilterGenerator<WoodFilter>() {
                private static final long serialVersionUID = -3990993658337516003L;

                @Override
                public WoodFilter generate(Rect rect) {
                    return new WoodFilter(rings, scale, stretch, angleDeg, turbulence, fibres, operation, startColor, endColor);
                }
            });
        }
    }
}
