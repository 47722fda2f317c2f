/*
 * Generates a noise texture coloured between a start and an end colour and blends it with the
 * source image using a chosen blend operation. For each pixel the fragment shader measures the
 * offset from an origin, then rotates, scales and stretches it. It evaluates Perlin noise or a sum
 * of Perlin octaves and turns the value into a mix factor for the two colours. The mold ends in a
 * {MARKER_BLEND} placeholder, and _c1Var and _c2Var name its two colour variables. Preset passes
 * its parameters unchanged to the constructor, which hands the mold and the operation to
 * BlendFilter and fills the uniforms.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import com.solvelin.TextureEditor.filters.abstracts.BlendFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.appsupport.helper.MH;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec4;

public class TextureFilter extends BlendFilter {
    public static final long serialVersionUID = -7491644453294657114L;

    /**
     * gain and bias are shaping curves driven by the term 1/b - 2. At b = 0.5 that term is 0, so
     * gain(a, 0.5) and bias(a, 0.5) both return a, and 0.3 stays 0.3. mod289 wraps lattice
     * coordinates into 0..289 before they reach permute's polynomial, so the hash works on small
     * values. perlinNoise2D mixes four normalised corner gradients with a quintic fade and scales
     * the result by 2.3.
     */
    private static final String FRAGMENT_SHADER_MOLD =
                    "varying vec2 v_coord_uu;\n" +

                    "float gain(float a, float b) {\n" +
                    "    float c = (1.0 / b - 2.0) * (1.0 - 2.0 * a);\n" +
                    "    if (a < 0.5) return a / (c + 1.0);\n" +
                    "    return (c - a) / (c - 1.0);\n" +
                    "}\n" +
                    "float bias(float a, float b) {\n" +
                    "    return a / (1.0 + (1.0 - a) * (1.0 / b - 2.0));\n" +
                    "}\n" +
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
                    "float precisionSafeUniformNoise2D(vec2 v) {\n" +
                    "    vec4 C = vec4(0.211324865405187, 0.366025403784439, -0.577350269189626, 0.024390243902439);\n" +
                    "    \n" +
                    "    vec2 i  = floor(v + dot(v, C.yy) );\n" +
                    "    vec2 x0 = v - i + dot(i, C.xx);\n" +
                    "    \n" +
                    "    vec2 i1;\n" +
                    "    i1 = (x0.x > x0.y) ? vec2(1.0, 0.0) : vec2(0.0, 1.0);\n" +
                    "    vec4 x12 = x0.xyxy + C.xxzz;\n" +
                    "    x12.xy -= i1;\n" +
                    "    \n" +
                    "    i = mod289(i); // Avoid truncation effects in permutation\n" +
                    "    vec3 p = permute( permute( i.y + vec3(0.0, i1.y, 1.0 )) + i.x + vec3(0.0, i1.x, 1.0 ));\n" +
                    "    \n" +
                    "    vec3 m = max(0.5 - vec3(dot(x0,x0), dot(x12.xy,x12.xy), dot(x12.zw,x12.zw)), 0.0);\n" +
                    "    m = m*m;\n" +
                    "    m = m*m;\n" +
                    "    \n" +
                    "    vec3 x = 2.0 * fract(p * C.www) - 1.0;\n" +
                    "    vec3 h = abs(x) - 0.5;\n" +
                    "    vec3 ox = floor(x + 0.5);\n" +
                    "    vec3 a0 = x - ox;\n" +
                    "    \n" +
                    "    m *= 1.79284291400159 - 0.85373472095314 * ( a0*a0 + h*h );\n" +
                    "    \n" +
                    "    vec3 g;\n" +
                    "    g.x  = a0.x  * x0.x  + h.x  * x0.y;\n" +
                    "    g.yz = a0.yz * x12.xz + h.yz * x12.yw;\n" +
                    "    return 130.0 * dot(m, g);\n" +
                    "}\n" +
                    "float precisionSafeRandUniform2D(vec2 v) {\n" +
                    "    float r = precisionSafeUniformNoise2D(v * 10.);\n" +
                    "    r = .5 + .5*r;\n" +
                    "    return fract(sin(mod(r*18.902, 3.14)+1.) * 40.5453);\n" +
                    "}\n" +
                    "float randUniform(vec2 v) {\n" +
                    "  #ifdef GL_FRAGMENT_PRECISION_HIGH\n" +
                    "    return fract(sin(mod(dot(v, vec2(12.9898, 78.233)), 3.14)) * 43758.5453);\n" +
                    "  #else\n" +
                    "    return precisionSafeRandUniform2D(v);\n" +
                    "  #endif\n" +
                    "}\n" +

                    // Perlin noise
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

                    "float turbulence2D(vec2 p, float octaves) {\n" +
                    "    float t = 0.;\n" +
                    "    float f = 1.;\n" +
                    "    for (float i = 0.; i <= 5.; i++) {\n" +
                    "        f *= 2.;\n" +
                    "        if (f > octaves) break;\n" +
                    "        t += abs(perlinNoise2D(f * p)) / f;\n" +
                    "    }\n" +
                    "    return t;\n" +
                    "}\n" +

                    "\n" +
                    "void main() {\n" +
                    "    vec2 coordXC_cc = " + CODE_coordXC_cc("v_coord_uu") + ";\n" +
                    "    vec2 coordXC_uu = " + CODE_coordFromCc_uu("coordXC_cc") + ";\n" +
                    "    vec2 coordXC_co = coordXC_cc - u_origin_cc;\n" +
                    "    \n" +
                    "    float c = cos(u_angleRad);\n" +
                    "    float s = sin(u_angleRad);\n" +
                    "    float nx = dot(coordXC_co, vec2(+c, +s));\n" +
                    "    float ny = dot(coordXC_co, vec2(-s, +c));\n" +
                    "    \n" +
                    "    nx /= u_scale;\n" +
                    "    ny /= (u_scale * u_stretch);\n" +
                    "    vec2 pos = vec2(nx, ny);\n" +
                    "    \n" +
                    "    float f = (u_turbulence == 1.0 ? perlinNoise2D(pos) : turbulence2D(pos, u_turbulence));\n" +
                    "    f = (f * 0.5) + 0.5;\n" + // rescale 0 - 1...
                    "    f = gain(f, 0.5);\n" +
                    "    f = bias(f, 0.5);\n" +
                    "    f *= u_amount;\n" +
                    "    \n" +
                    "    vec4 tc = texture2D(u_texture, coordXC_uu);\n" +
                    "    vec4 fc = mix(u_startColor, u_endColor, f);\n" +
                    "{MARKER_BLEND}" +
                    "}\n";

    /**
     * Multiplies the noise factor before it mixes u_startColor toward u_endColor, so 0 gives the
     * start colour everywhere. After the rescale f * 0.5 + 0.5, single Perlin output around -1..1
     * maps to about 0..1, while non-negative turbulence maps to 0.5 and above.
     */
    public TUniformFloat u_amount = new TUniformFloat();
    /**
     * Divides the rotated offset from the origin, so larger values give larger noise features.
     * u_stretch further divides the rotated y coordinate.
     */
    public TUniformFloat u_scale = new TUniformFloat();
    public TUniformFloat u_stretch = new TUniformFloat();
    /**
     * The offset from u_origin_cc is rotated by this angle before scaling: nx takes the (cos, sin)
     * component and ny the (-sin, cos) component.
     */
    public TUniformFloat u_angleRad = new TUniformFloat();
    /**
     * Exactly 1.0 selects a single signed Perlin sample. Any other value uses turbulence2D, which
     * sums |perlin(f·p)|/f for f = 2, 4, 8 and so on while f ≤ this value, with at most six terms
     * (f up to 64). For example, 8 uses f = 2, 4 and 8. A value below 2 other than 1.0 adds
     * nothing, leaving the factor at 0.5 × u_amount.
     */
    public TUniformFloat u_turbulence = new TUniformFloat();
    public TUniformVec4 u_startColor = new TUniformVec4();
    public TUniformVec4 u_endColor = new TUniformVec4();

    public static class Preset extends Filter.PresetBase<TextureFilter> {
        public static final long serialVersionUID = -797607821015161297L;

        public Preset(int srcImgId, String filterId, float amount, BlendOperation operation, float scale, float stretchX, float angleDeg, float turbulence, int startColor, int endColor) {
            super(srcImgId,
                    filterId,
                    new FilterGenerator<TextureFilter>() {
                        public static final long serialVersionUID = -2389127180569973436L;

                        @Override
                        public TextureFilter generate(Rect effectArea) {
                            // The effect area is ignored and no parameter is scaled by it, so
                            // scale acts directly in the shader's coordinate units.
                            return new TextureFilter(
                                    amount, operation,
                                    scale, stretchX, angleDeg, turbulence,
                                    startColor, endColor
                            );
                        }
                    }
            );
        }
    }

    @Override
    protected String _c1Var() {
        // Names the image colour sampled at coordXC_uu in main, so it must match that declaration
        // in the mold.
        return "tc";
    }

    @Override
    protected String _c2Var() {
        // Names the generated colour mix(u_startColor, u_endColor, f). It is declared just before
        // {MARKER_BLEND}, so the name must stay in step with the mold.
        return "fc";
    }

    private TextureFilter() {
        super(FRAGMENT_SHADER_MOLD);
    }

    public TextureFilter(float amount, BlendOperation operation, float scale, float stretchX, float angleDeg, float turbulence, int startColor, int endColor) {
        super(FRAGMENT_SHADER_MOLD, operation);

        u_amount.set(amount);
        u_scale.set(scale);
        u_stretch.set(stretchX);
        u_angleRad.set(MH.radFromDeg(angleDeg));
        u_turbulence.set(turbulence);
        u_startColor.set(startColor);
        u_endColor.set(endColor);
    }
}
