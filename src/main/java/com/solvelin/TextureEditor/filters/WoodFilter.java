package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import com.solvelin.TextureEditor.filters.abstracts.BlendFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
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

    private static final String FRAGMENT_SHADER_MOLD =
            "varying vec2 v_coord_uu;\n" +
                    "vec2 mod289(vec2 x) {\n" +
                    "    return x - floor(x * (1.0 / 289.0)) * 289.0;\n" +
                    "}\n" +
                    "vec3 mod289(vec3 x) {\n" +
                    "    return x - floor(x * (1.0 / 289.0)) * 289.0;\n" +
                    "}\n" +
                    "vec4 mod289(vec4 x) {\n" +
                    "    return x - floor(x * (1.0 / 289.0)) * 289.0;\n" +
                    "}\n" +
                    "vec3 permute(vec3 x) {\n" +
                    "    return mod289(((x*34.0)+1.0)*x);\n" +
                    "}\n" +
                    "vec4 permute(vec4 x) {\n" +
                    "    return mod289(((x*34.0)+1.0)*x);\n" +
                    "}\n" +
                    "vec4 taylorInvSqrt(vec4 r) {\n" +
                    "    return 1.79284291400159 - 0.85373472095314 * r;\n" +
                    "}\n" +
                    "vec2 fade(vec2 t) {\n" +
                    "    return t*t*t*(t*(t*6.0-15.0)+10.0);\n" +
                    "}\n" +
                    "float perlinNoise2D(vec2 P) {\n" +
                    "    vec4 Pi = floor(P.xyxy) + vec4(0.0, 0.0, 1.0, 1.0);\n" +
                    "    vec4 Pf = fract(P.xyxy) - vec4(0.0, 0.0, 1.0, 1.0);\n" +
                    "    Pi = mod289(Pi); // To avoid truncation effects in permutation\n" +
                    "    vec4 ix = Pi.xzxz;\n" +
                    "    vec4 iy = Pi.yyww;\n" +
                    "    vec4 fx = Pf.xzxz;\n" +
                    "    vec4 fy = Pf.yyww;\n" +
                    "    \n" +
                    "    vec4 i = permute(permute(ix) + iy);\n" +
                    "    \n" +
                    "    vec4 gx = fract(i * (1.0 / 41.0)) * 2.0 - 1.0 ;\n" +
                    "    vec4 gy = abs(gx) - 0.5 ;\n" +
                    "    vec4 tx = floor(gx + 0.5);\n" +
                    "    gx = gx - tx;\n" +
                    "    \n" +
                    "    vec2 g00 = vec2(gx.x,gy.x);\n" +
                    "    vec2 g10 = vec2(gx.y,gy.y);\n" +
                    "    vec2 g01 = vec2(gx.z,gy.z);\n" +
                    "    vec2 g11 = vec2(gx.w,gy.w);\n" +
                    "    \n" +
                    "    vec4 norm = taylorInvSqrt(vec4(dot(g00, g00), dot(g01, g01), dot(g10, g10), dot(g11, g11)));\n" +
                    "    g00 *= norm.x;\n" +
                    "    g01 *= norm.y;\n" +
                    "    g10 *= norm.z;\n" +
                    "    g11 *= norm.w;\n" +
                    "    \n" +
                    "    float n00 = dot(g00, vec2(fx.x, fy.x));\n" +
                    "    float n10 = dot(g10, vec2(fx.y, fy.y));\n" +
                    "    float n01 = dot(g01, vec2(fx.z, fy.z));\n" +
                    "    float n11 = dot(g11, vec2(fx.w, fy.w));\n" +
                    "    \n" +
                    "    vec2 fade_xy = fade(Pf.xy);\n" +
                    "    vec2 n_x = mix(vec2(n00, n01), vec2(n10, n11), fade_xy.x);\n" +
                    "    float n_xy = mix(n_x.x, n_x.y, fade_xy.y);\n" +
                    "    return 2.3 * n_xy;\n" +
                    "}\n" +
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

    public TUniformFloat u_rings = new TUniformFloat();
    public TUniformFloat u_scale_c = new TUniformFloat();
    public TUniformFloat u_stretch = new TUniformFloat();
    /** Radians */
    public TUniformFloat u_angle = new TUniformFloat();
    public TUniformFloat u_turbulence = new TUniformFloat();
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
