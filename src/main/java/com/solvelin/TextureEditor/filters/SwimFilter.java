/*
 * Warps the image with ridged fractal noise. Each pixel samples from a point moved on x and y by
 * two noise fields, read in a rotated, scaled and stretched frame, with a time offset that slides
 * the pattern. Preset scales amount and scale by the shorter side of the effect area and builds
 * the filter through the six-argument constructor, which fills the uniforms. draw sets the octave
 * count from the output resolution before the shader runs. Samples that land past the image border
 * fade to transparent across about one unit.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.appsupport.helper.MH;
import com.solvelin.tengine.programs.TProgram;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;
import com.solvelin.tengine.programs.vars.uniforms.TUniformInt;

public class SwimFilter extends FilterProgram {
    public static final long serialVersionUID = 5470399704353184407L;

    /**
     * texture2DFadeCropped takes coord in the same units as size. It multiplies alpha by a weight
     * that ramps from 0 at half a unit outside each edge to 1 at half a unit inside, so coord.x =
     * 0 gives 0.5, and rgb stays as sampled. noiseValue2D blends four hashed corner values in 0..1
     * with a quintic curve, so its result also stays in 0..1.
     */
    public static final String FRAGMENT_SHADER_MOLD =
            "varying vec2 v_coord_uu;\n" +

                    "#define M_TAU 6.2831853071795864769252867665590\n" +
                    "#define M_PI 3.1415926535897932384626433832795\n" +
                    "#define M_HALF_PI 1.57079632679489661923132169163975\n" +

                    "vec4 texture2DFadeCropped(sampler2D texture, vec2 coord, vec2 size) {\n" +
                    "    float wX0 = clamp(coord.x + 0.5, 0.0, 1.0);\n" +
                    "    float wY0 = clamp(coord.y + 0.5, 0.0, 1.0);\n" +
                    "    float wX1 = clamp(size.x - coord.x + 0.5, 0.0, 1.0);\n" +
                    "    float wY1 = clamp(size.y - coord.y + 0.5, 0.0, 1.0);\n" +
                    "    vec4 c = texture2D(texture, coord / size);\n" +
                    "    c.a *= min(min(wX0, wX1), min(wY0, wY1));\n" +
                    "    return c;\n" +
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
                    "    vec2 coordXC_cu = " + CODE_coordXC_cu("v_coord_uu") + ";\n" +
                    "    \n" +
                    "    float c = cos(u_angleRad);\n" +
                    "    float s = sin(u_angleRad);\n" +
                    "    float nx = (+c * coordXC_cu.x + +s * coordXC_cu.y);\n" +
                    "    float ny = (-s * coordXC_cu.x + +c * coordXC_cu.y);\n" +
                    "    \n" +
                    "    nx /= u_scale_c;\n" +
                    "    ny /= (u_scale_c * u_stretch);\n" +
                    "    \n" +
                    "    vec2 out_cu;\n" +
                    "    out_cu.x = coordXC_cu.x + u_amount_c * ridgedNoise(vec2(nx + 0.5, ny + u_time), u_octaves, u_turbulence, 0.5, u_lacunarity, 0.8, 2.0);\n" +
                    "    out_cu.y = coordXC_cu.y + u_amount_c * ridgedNoise(vec2(nx, ny + 0.5 + u_time), u_octaves, u_turbulence, 0.5, u_lacunarity, 0.8, 2.0);\n" +
                    "    \n" +
                    "    gl_FragColor = texture2DFadeCropped(u_texture, out_cu, u_storeRes_c);\n" +
                    "}\n";

    /**
     * Multiplies the summed ridged noise to give the offset added to each coordinate.
     */
    public TUniformFloat u_amount_c = new TUniformFloat();
    public TUniformFloat u_scale_c = new TUniformFloat();
    public TUniformFloat u_stretch = new TUniformFloat();
    /**
     * Coordinates are rotated by this angle, then x is divided by u_scale_c and y by u_scale_c *
     * u_stretch. A stretch above 1 therefore elongates features along the rotated y axis.
     */
    public TUniformFloat u_angleRad = new TUniformFloat();
    /**
     * Used as the frequency of the first octave. Each later octave multiplies it by u_lacunarity.
     */
    public TUniformFloat u_turbulence = new TUniformFloat();
    /**
     * Added to the noise y input of both fields, so changing it slides the pattern along the
     * rotated y axis. The x field samples at nx + 0.5 and the y field at ny + 0.5, so the two
     * offsets are not identical.
     */
    public TUniformFloat u_time = new TUniformFloat();
    /**
     * Frequency factor between octaves. It is also the log base in draw's octave formula, so it
     * must stay above 1 or that division breaks down.
     */
    @TProgram.DrawTime
    private TUniformFloat u_lacunarity = new TUniformFloat(1.2f);
    /**
     * ridgedNoise spreads its octaves over two loops with constant bounds, so at most 16 run
     * whatever this holds. With ridge offset 2, each octave adds 0.5 × (2 - 4n) = 1 - 2n for noise
     * n in 0..1, weighted by amplitudes 0.5, 0.4, 0.32 and so on. Seven octaves' weights sum to
     * about 1.98, keeping the offset within about ±2 × u_amount_c.
     */
    @TProgram.DrawTime
    private TUniformInt u_octaves = new TUniformInt(7);

    public static class Preset extends Filter.PresetBase<SwimFilter> {
        public static final long serialVersionUID = 7355120457183872611L;

        public Preset(int srcImgId, String filterId, float amount, float scale, float stretch, float angleDeg, float turbulence, float time) {
            super(srcImgId,
                    filterId,
                    new FilterGenerator<SwimFilter>() {
                        public static final long serialVersionUID = -7829008589369560703L;

                        @Override
                        public SwimFilter generate(Rect effectArea) {
                            // Amount and scale are fractions of the shorter side of the effect
                            // area; the other parameters pass through unchanged. For example,
                            // amount 0.01 and scale 0.2 on an 800 × 600 area give 6 and 120.
                            float editorRefSize = Math.min((float) effectArea.width(), (float) effectArea.height());

                            return new SwimFilter(
                                    amount * editorRefSize,
                                    scale * editorRefSize,
                                    stretch,
                                    angleDeg,
                                    turbulence,
                                    time
                            );
                        }
                    }
            );
        }
    }

    public SwimFilter() {
        super("varying vec2 v_coord_uu;\n" +
                "\n" +
                "void main() {\n" +
                "    gl_Position = (u_vertexTransform * a_vertexPosition);\n" +
                "    v_coord_uu = a_coord_uu;\n" +
                "}", FRAGMENT_SHADER_MOLD);
    }

    /**
     * Only the angle is converted; amount and scale are stored as given, and when they come from
     * Preset they are already scaled by the effect area.
     */
    public SwimFilter(float amount, float scale, float stretch, float angleDeg, float turbulence, float time) {
        this();

        u_amount_c.set(amount);
        u_scale_c.set(scale);
        u_stretch.set(stretch);
        u_angleRad.set(MH.radFromDeg(angleDeg));
        u_turbulence.set(turbulence);
        u_time.set(time);
    }

    @Override
    public void draw() {
        // octaves = log(max(width,height)) * 0.2 / log(lacunarity);
        u_octaves.set((int) (Math.log(u_res_c.getMax()) * 0.2 / Math.log(u_lacunarity.get())));

        super.draw();
    }
}
