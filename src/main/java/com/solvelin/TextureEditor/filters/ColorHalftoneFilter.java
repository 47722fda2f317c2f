/*
 * Renders a texture as a four-ink colour halftone on the GPU. Each pixel is split into rough CMYK,
 * each ink becomes a dot on its own rotated grid, and the dots plus a small fractal noise are
 * recombined into RGB with the original alpha. The private constructor supplies the shader
 * sources, the public one stores point size and four screen angles in uniforms, and Preset keeps
 * those five values so it can rebuild the filter for any frame.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.appsupport.helper.MH;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;

/**
 * Per pixel, K is the minimum of 1-r, 1-g and 1-b and is subtracted from the other three, so
 * colour (0.2, 0.5, 0.8) gives CMY (0.6, 0.3, 0.0) and K 0.2. Each ink's grid cell is mapped to uv
 * in -1..1, and the pixel is inked where sqrt(ink) + n exceeds its distance from the cell centre.
 * Dot radius therefore grows with the square root of coverage, and full ink still leaves cell
 * corners, up to sqrt(2) away, uncovered. The screen colour is 1 - 0.9 per CMY dot plus n, then
 * pulled toward n + 0.1 by 0.85*k + 0.3*n.
 */
public class ColorHalftoneFilter extends FilterProgram {

    public static final long serialVersionUID = 1620057877409680036L;

    /**
     * aaStep softens the threshold by the value's screen-space gradient when
     * GL_OES_standard_derivatives is defined, and otherwise uses a hard step. angleMat(a) has
     * columns (sin a, -cos a) and (cos a, sin a), a rotation by a minus 90 degrees, so an angle of
     * 0 still turns the grid a quarter turn. randUniform uses a sine hash when high fragment
     * precision is available and otherwise goes through the noise-based
     * precisionSafeRandUniform2D. quickNoise2D smooths four corner hashes with u*u*(3-2u) and
     * squares the result, so it lies in 0..1, and n, weighted 0.1, 0.05 and 0.025, stays below
     * 0.175.
     */
    private static final String FRAGMENT_SHADER_MOLD =
            "varying vec2 v_coord_uu;\n" +
                    "##extension GL_OES_standard_derivatives : optional enable\n" +
                    // Utilities
                    "float aaStep(float threshold, float value) {\n" +
                    "  #ifdef GL_OES_standard_derivatives\n" +
                    "    float afWidth = length(vec2(dFdx(value), dFdy(value))) * 0.70710678118654757;\n" +
                    "    return smoothstep(threshold - afWidth, threshold + afWidth, value);\n" +
                    "  #else\n" +
                    "    return step(threshold, value);\n" +
                    "  #endif  \n" +
                    "}\n" +
                    "mat2 angleMat(float angleRad) {\n" +
                    "    float s = sin(angleRad);\n" +
                    "    float c = cos(angleRad);\n" +
                    "    return mat2(+s, -c, +c, +s);\n" +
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

                    // Halftone utils
                    "float quickNoise2D(vec2 p){\n" +
                    "    vec2 ip = floor(p);\n" +
                    "    vec2 u = fract(p);\n" +
                    "    u = u*u*(3.0-2.0*u);\n" +
                    "    \n" +
                    "    float rand00 = randUniform(ip);\n" +
                    "    float rand01 = randUniform(ip+vec2(1.0,0.0));\n" +
                    "    float rand10 = randUniform(ip+vec2(0.0,1.0));\n" +
                    "    float rand11 = randUniform(ip+vec2(1.0,1.0));\n" +
                    "    \n" +
                    "    float res = mix(mix(rand00, rand01, u.x), mix(rand10, rand11, u.x), u.y);\n" +
                    "    return res * res;\n" +
                    "}\n" +
                    "\n" +
                    "vec3 halftone(vec3 color, vec2 st, float frequency) {\n" +
                    "    float n = 0.1 * quickNoise2D(st*200.0); // Fractal noise\n" +
                    "    n += 0.05 * quickNoise2D(st*400.0);\n" +
                    "    n += 0.025 * quickNoise2D(st*800.0);\n" +
                    "    vec3 white = vec3(n*0.2 + 0.97);\n" +
                    "    vec3 black = vec3(n + 0.1);\n" +
                    "    \n" +
                    "    // Perform a rough RGB-to-CMYK conversion\n" +
                    "    vec4 cmyk;\n" +
                    "    cmyk.xyz = 1.0 - color;\n" +
                    "    cmyk.w = min(cmyk.x, min(cmyk.y, cmyk.z)); // Create K\n" +
                    "    cmyk.xyz -= cmyk.w; // Subtract K equivalent from CMY\n" +
                    "    \n" +
                    "    // Distance to nearest point in a grid of\n" +
                    "    // (frequency x frequency) points over the unit square\n" +
                    "    vec2 Kst = frequency*angleMat(u_keyAngleRad)*st;\n" +
                    "    vec2 Kuv = 2.0*fract(Kst)-1.0;\n" +
                    "    float k = aaStep(0.0, sqrt(cmyk.w)-length(Kuv)+n);\n" +
                    "    vec2 Cst = frequency*angleMat(u_cyanAngleRad)*st;\n" +
                    "    vec2 Cuv = 2.0*fract(Cst)-1.0;\n" +
                    "    float c = aaStep(0.0, sqrt(cmyk.x)-length(Cuv)+n);\n" +
                    "    vec2 Mst = frequency*angleMat(u_magentaAngleRad)*st;\n" +
                    "    vec2 Muv = 2.0*fract(Mst)-1.0;\n" +
                    "    float m = aaStep(0.0, sqrt(cmyk.y)-length(Muv)+n);\n" +
                    "    vec2 Yst = frequency*angleMat(u_yellowAngleRad)*st; // 0 deg\n" +
                    "    vec2 Yuv = 2.0*fract(Yst)-1.0;\n" +
                    "    float y = aaStep(0.0, sqrt(cmyk.z)-length(Yuv)+n);\n" +
                    "    \n" +
                    "    vec3 rgbScreen = 1.0 - 0.9*vec3(c,m,y) + n;\n" +
                    "    return mix(rgbScreen, black, 0.85*k + 0.3*n);\n" +
                    "}\n" +

                    "\n" +
                    "void main() {\n" +
                    "    vec2 coordAR_uu = v_coord_uu;\n" +
                    "    coordAR_uu.x *= u_storeRes_c.x / u_storeRes_c.y;\n" +
                    "    \n" +
                    "    vec4 tc = texture2D(u_texture, v_coord_uu);\n" +
                    "    vec3 hc = halftone(tc.rgb, coordAR_uu, 10.0 / u_pointSize);\n" +
                    "    gl_FragColor = vec4(hc, tc.a);\n" +
                    "}\n";

    /**
     * The shader scales x by u_storeRes_c.x / u_storeRes_c.y so grid cells stay square on a
     * non-square store, and uses 10 / u_pointSize as the grid frequency. A point size of 2 gives 5
     * cells per unit of that coordinate; larger sizes give fewer, bigger dots. The four angle
     * uniforms feed angleMat, whose sin and cos read them as radians.
     */
    public TUniformFloat
            u_pointSize = new TUniformFloat(),
            u_cyanAngleRad = new TUniformFloat(),
            u_magentaAngleRad = new TUniformFloat(),
            u_yellowAngleRad = new TUniformFloat(),
            u_keyAngleRad = new TUniformFloat();

    /**
     * The vertex stage only transforms a_vertexPosition and forwards a_coord_uu, and the fragment
     * stage samples the texture at v_coord_uu itself with no extra coordinate code.
     */
    private ColorHalftoneFilter() {
        super(
                "varying vec2 v_coord_uu;\n" +
                        "\n" +
                        "void main() {\n" +
                        "    gl_Position = (u_vertexTransform * a_vertexPosition);\n" +
                        "    v_coord_uu = a_coord_uu;\n" +
                        "}",
                FRAGMENT_SHADER_MOLD);
    }

    /**
     * The angles arrive in degrees and pass through MH.radFromDeg before being stored in the *Rad
     * uniforms; the point size is stored as given.
     */
    public ColorHalftoneFilter(float pointSize, float cyanAngleDeg, float magentaAngleDeg, float yellowAngleDeg, float keyAngleDeg) {
        this();

        u_pointSize.set(pointSize);
        u_cyanAngleRad.set(MH.radFromDeg(cyanAngleDeg));
        u_magentaAngleRad.set(MH.radFromDeg(magentaAngleDeg));
        u_yellowAngleRad.set(MH.radFromDeg(yellowAngleDeg));
        u_keyAngleRad.set(MH.radFromDeg(keyAngleDeg));
    }

    /**
     * Holds the five values in a serializable generator whose generate ignores the frame and
     * builds a fresh filter on every call.
     */
    public static class Preset extends Filter.PresetBase<ColorHalftoneFilter> {
        public static final long serialVersionUID = 255553668682534152L;
        public Preset(int id, String name, final float pointSize, final float cyanAngleDeg, final float magentaAngleDeg, final float yellowAngleDeg, final float keyAngleDeg) {
            super(id, name, new FilterGenerator<ColorHalftoneFilter>() {
                public static final long serialVersionUID = 2251007217502692292L;
                @Override public ColorHalftoneFilter generate(Rect frame) {
                    return new ColorHalftoneFilter(pointSize, cyanAngleDeg, magentaAngleDeg, yellowAngleDeg, keyAngleDeg);
                }
            });
        }
    }
}
