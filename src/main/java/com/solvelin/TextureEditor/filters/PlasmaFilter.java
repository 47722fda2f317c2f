/*
 * Generates a ridged fractal value-noise pattern in the fragment shader and combines it with the
 * input texture through BlendFilter's operation. Each pixel's coordinate is mapped to -1..1,
 * divided by u_scaling, stretched horizontally by the storage aspect ratio and offset by the seed.
 * It is then summed over up to 16 noise octaves, once for a grey result or three times at
 * different offsets for separate channels. _c1Var and _c2Var name the noise colour pc and the
 * texture sample tc as the two colours to blend, and draw() sets the octave count from the
 * resolution before the base class draws.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import com.solvelin.TextureEditor.filters.abstracts.BlendFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.filters.helpers.FilterPassQueue;
import com.solvelin.tengine.programs.TProgram;
import com.solvelin.tengine.programs.vars.uniforms.TUniformBool;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;
import com.solvelin.tengine.programs.vars.uniforms.TUniformInt;

public class PlasmaFilter extends BlendFilter {


    public static final long serialVersionUID = -1695909446498569435L;

    // *INDENT-OFF*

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
                    "vec4 noiseValue2D_FAST32_hash_2D(vec2 gridcell) {\n" +
                    "    // gridcell is assumed to be an integer coordinate\n" +
                    "    vec2 OFFSET = vec2(26.0, 161.0);\n" +
                    "    float DOMAIN = 71.0;\n" +
                    "    float SOMELARGEFLOAT = 951.135664;\n" +
                    "    vec4 P = vec4( gridcell.xy, gridcell.xy + 1.0 );\n" +
                    "    P = P - floor(P * (1.0 / DOMAIN)) * DOMAIN; // truncate the domain\n" +
                    "    P += OFFSET.xyxy;    // offset to interesting part of the noise\n" +
                    "    P *= P;              // calculate and return the hash\n" +
                    "    return fract(P.xzxz * P.yyww * (1.0 / SOMELARGEFLOAT));\n" +
                    "}\n" +
                    "vec2 noiseValue2D_interpolation_C2(vec2 x) {\n" +
                    "    return x * x * x * (x * (x * 6.0 - 15.0) + 10.0);\n" +
                    "}\n" +
                    "float noiseValue2D(vec2 P) {\n" +
                    "    // establish our grid cell and unit position\n" +
                    "    vec2 Pi = floor(P);\n" +
                    "    vec2 Pf = P - Pi;\n" +
                    "    \n" +
                    "    // calculate the hash.\n" +
                    "    vec4 hash = noiseValue2D_FAST32_hash_2D(Pi);\n" +
                    "    \n" +
                    "    // blend the results and return\n" +
                    "    vec2 blend = noiseValue2D_interpolation_C2(Pf);\n" +
                    "    vec2 res0 = mix(hash.xy, hash.zw, blend.y);\n" +
                    "    return mix(res0.x, res0.y, blend.x);\n" +
                    "}\n" +
                    "float ridgedNoise(vec2 p, int octaves, float frequency, float amplitude, float lacunarity, float persistence, float ridgeOffset) {\n" +
                    "    float sum = 0.0;\n" +
                    "    for (int i = 0; i < 8; i++) {\n" +
                    "        if (i >= octaves) break;\n" +
                    "        float h = 0.5 * (ridgeOffset - abs(4.0 * noiseValue2D(p * frequency)));\n" +
                    "        sum += h*amplitude;\n" +
                    "        frequency *= lacunarity;\n" +
                    "        amplitude *= persistence;\n" +
                    "    }\n" +
                    "    for (int i = 8; i < 16; i++) {\n" +
                    "        if (i >= octaves) break;\n" +
                    "        float h = 0.5 * (ridgeOffset - abs(4.0 * noiseValue2D(p * frequency)));\n" +
                    "        sum += h*amplitude;\n" +
                    "        frequency *= lacunarity;\n" +
                    "        amplitude *= persistence;\n" +
                    "    }\n" +
                    "    return sum;\n" +
                    "}\n" +


                    "\n" +
                    "void main() {\n" +

                    // A COORDINATES
                    // =============
                    "    vec2 coordXC_uu = " + CODE_coordXC_uu("v_coord_uu") + ";\n" +
                    "    " + "\n" +

                    "    vec4 tc = texture2D(u_texture, coordXC_uu);\n" +
                    "    vec4 pc = vec4(0.0, 0.0, 0.0, 1.0);\n" +
                    "    " + "\n" +
                    "    vec2 c = (coordXC_uu * 2.0) - 1.0;\n" +


                    "    c /= u_scaling;\n" +
                    "    c.x *= u_storeRes_c.x / u_storeRes_c.y;\n" +
                    "    " + "\n" +

                    "    if (u_useColorMap) {\n" +
                    "        pc.rgb = vec3(ridgedNoise(c + vec2(0.0, 0.0 + float(u_seed)), u_octaves, u_frequency, u_amplitude, u_lacunarity, u_persistence, u_ridgeOffset));\n" +
                    "    } else {\n" +
                    "        pc.r = ridgedNoise(c + vec2( 0.0,  0.0 + float(u_seed)), u_octaves, u_frequency, u_amplitude, u_lacunarity, u_persistence, u_ridgeOffset);\n" +
                    "        pc.g = ridgedNoise(c + vec2(53.2, 29.2 + float(u_seed)), u_octaves, u_frequency, u_amplitude, u_lacunarity, u_persistence, u_ridgeOffset);\n" +
                    "        pc.b = ridgedNoise(c + vec2(91.3, 37.5 + float(u_seed)), u_octaves, u_frequency, u_amplitude, u_lacunarity, u_persistence, u_ridgeOffset);\n" +
                    "    }\n" +


                    "    " + "\n" +

                    "{MARKER_BLEND}" +
                    "" +


                    // END
                    // ===
                    "}\n" +
                    "";
    // *INDENT-ON*


    //
    // FILTER PROPERTIES
    //

    public TUniformFloat u_frequency  = new TUniformFloat(1.f);
    /**
     * Each octave adds 0.5 * (u_ridgeOffset - |4 * noise|) times the current amplitude, then
     * multiplies frequency by u_lacunarity and amplitude by u_persistence. With the defaults the
     * weights run 0.5, 0.4, 0.32 and so on. Since the value noise lies in 0..1, each ridge term
     * lies between -0.5 and 1.5.
     */
    public TUniformFloat u_amplitude  = new TUniformFloat(0.5f);
    /**
     * The value noise hashes the four corners of the integer cell and blends them with 6t^5 -
     * 15t^4 + 10t^3. This keeps first and second derivatives continuous across cell edges.
     */
    public TUniformFloat u_lacunarity = new TUniformFloat(1.92f);
    public TUniformFloat u_persistence = new TUniformFloat(0.8f);
    public TUniformFloat u_ridgeOffset = new TUniformFloat(3.f);
    /**
     * The coordinate goes from 0..1 to -1..1 and is divided by this value, so larger values
     * enlarge the pattern. x is then multiplied by storage width over height to keep cells square,
     * e.g. 1024 by 512 at scaling 1 spans x from -2 to 2.
     */
    public TUniformFloat u_scaling = new TUniformFloat();
    /**
     * True evaluates one ridged sum and copies it to red, green and blue, giving grey. False
     * evaluates three sums at offsets (0, 0), (53.2, 29.2) and (91.3, 37.5) so that the channels
     * differ.
     */
    public TUniformBool u_useColorMap = new TUniformBool();
    /**
     * Added to the y of every sample position. The same seed with the same other values reproduces
     * the same pattern, and a different seed shifts it.
     */
    public TUniformInt u_seed = new TUniformInt();


    /**
     * Derived in draw(), not a user property. The shader's loops use constant bounds 0..8 and
     * 8..16, as GLSL ES requires, and break once i reaches u_octaves. So at most 16 octaves are
     * summed, and a count of zero or less sums nothing.
     */
    @TProgram.DrawTime
    private TUniformInt u_octaves = new TUniformInt(7);

    /**
     * Names the shader variable holding the noise colour as the first colour for BlendFilter; its
     * alpha is fixed at 1.
     */
    @Override
    protected String _c1Var() {
        return "pc";
    }

    /**
     * tc is the texture sample at the same coordinate, so the noise is blended onto the unwarped
     * image.
     */
    @Override
    protected String _c2Var() {
        return "tc";
    }


    /**
     * Builds the filter without a blend operation, so every uniform keeps its initial value.
     */
    private PlasmaFilter() {
        super(FRAGMENT_SHADER_MOLD);
    }


    public PlasmaFilter(float frequency, float amplitude, float lacunarity, float presistence, float ridgeOffset, float scaling, boolean useColorMap, int seed, BlendOperation operation) {

        // Passes the blend operation to BlendFilter; the arguments then go into their uniforms,
        // with presistence going into u_persistence.
        super(FRAGMENT_SHADER_MOLD, operation);

        u_frequency.set(frequency);
        u_amplitude.set(amplitude);
        u_lacunarity.set(lacunarity);
        u_persistence.set(presistence);
        u_ridgeOffset.set(ridgeOffset);
        u_scaling.set(scaling);
        u_useColorMap.set(useColorMap);
        u_seed.set(seed);

    }

    @Override
    public void draw() {
        float size = u_res_c.getMax();
        float noise = u_lacunarity.get();

        // Octaves = log(size) / log(lacunarity), truncated: the number of times the lacunarity can
        // multiply before exceeding size. Example: size 1024 with lacunarity 1.92 gives 6.93 /
        // 0.652 ≈ 10.6, so 10 octaves. Lacunarity must exceed 1 for a positive count. At exactly
        // 1, with size above 1, the quotient is infinite and the cast gives Integer.MAX_VALUE,
        // which the shader caps at 16.
        int octaves = (int) (Math.log(size) / Math.log(noise));

        u_octaves.set(octaves);

        super.draw();

    }


    /**
     * Queues a single pass marked slow, since per-pixel work grows with the octave count and
     * triples when useColorMap is false.
     */
    @Override
    public void queuePasses(FilterPassQueue pq) {
        //noinspection ConstantConditions
        pq.add(this).isSlow = true;
    }




    /**
     * The generator ignores areaRect and builds a new filter from the same values on each call.
     */
    public static class Preset extends Filter.PresetBase<PlasmaFilter> {

        public static final long serialVersionUID = -6183854331661754712L;

        public Preset(final int id, final String name, final float frequency, final float amplitude, final float lacunarity, final float presistence,
                      final float ridgeOffset, final float scaling, final boolean useColorMap, final int seed, final BlendFilter.BlendOperation operation) {

            super(id, name, new FilterGenerator<PlasmaFilter>() {

                public static final long serialVersionUID = 6891628482070754869L;


                @Override
                public PlasmaFilter generate(Rect areaRect) {

                    return new PlasmaFilter(frequency, amplitude, lacunarity, presistence, ridgeOffset, scaling, useColorMap, seed, operation);
                }
            });
        }
    }
}
