/*
 * Pinches and twists the image inside a circle. Each pixel within u_radius_c of u_center_cc
 * samples the texture at its offset from the center, scaled and rotated; pixels outside the
 * circle, or exactly at the center, keep their own position. The Java side only holds the uniforms
 * and, through Preset, turns fractions of an area into positions. The fragment shader does the
 * geometry, subtracts u_loc_cc from the sample position, fades alpha across the pixel that
 * straddles the texture edge and premultiplies the colour.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.filters.helpers.FilterPass;
import com.solvelin.TextureEditor.filters.helpers.FilterPassQueue;
import com.solvelin.appsupport.helper.MH;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec2;

public class PinchFilter extends FilterProgram {


    public static final long serialVersionUID = -3375926405089331891L;

    // *INDENT-OFF*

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
                    "float precisionSafeLength_c(vec2 p_c) {\n" +
                    "    return length(p_c / 64.) * 64.;\n" +
                    "}\n" +


                    "\n" +
                    "void main() {\n" +

                    // A COORDINATES
                    // =============
                    "    vec2 coordXC_cc = " + CODE_coordXC_cc("v_coord_uu") + ";\n" +
                    "    " + "\n" +

                    // B COORDINATES
                    // =============
                    "    vec2 d_cX = coordXC_cc - u_center_cc;\n" +
                    "    float distance_c = precisionSafeLength_c(d_cX);\n" +
                    "    " + "\n" +

                    // C COORDINATES
                    // =============
                    "    vec2 out_cc;\n" +
                    "    if (distance_c > u_radius_c || distance_c == 0.0) {\n" +
                    "        out_cc = coordXC_cc;\n" + // out of circle
                    "        " + "\n" +
                    "    } else {\n" +
                    "        float d = distance_c / u_radius_c;\n" +
                    "        float t = pow(sin(M_PI * 0.5 * d), -u_amount);\n" +
                    "        " + "\n" +
                    "        d_cX *= t;\n" +
                    "        " + "\n" +
                    "        float e = 1.0 - d;\n" +
                    "        float a = u_angleRad * e * e;\n" +
                    "        " + "\n" +
                    "        float s = sin(a);\n" +
                    "        float c = cos(a);\n" +
                    "        " + "\n" +
                    "        out_cc = u_center_cc + vec2(c * d_cX.x - s * d_cX.y, s * d_cX.x + c * d_cX.y);\n" +
                    "    }\n" +
                    "    " + "\n" +


                    // END
                    // ===
                    "    gl_FragColor = texture2DFadeCropped(u_texture, out_cc - u_loc_cc, u_storeRes_c);\n" +


                    "gl_FragColor.rgb *= gl_FragColor.a;\n" +
                    "}\n" +
                    "";
    // *INDENT-ON*


    //
    // FILTER PROPERTIES
    //

    public TUniformFloat u_angleRad = new TUniformFloat();
    /**
     * The twist angle is scaled by (1 - d)^2, where d is distance over radius. It is full at the
     * center, zero at the rim, and a quarter of u_angleRad at d = 0.5.
     */
    public TUniformVec2 u_center_cc = new TUniformVec2();
    /**
     * Distance is computed as length(p / 64) * 64 so that the squared components stay inside
     * low-precision float range. The exact center is skipped because in GLSL pow(0, y) is
     * undefined for y ≤ 0.
     */
    public TUniformFloat u_radius_c = new TUniformFloat();
    /**
     * Exponent of the radial scale t = sin(pi/2 * d)^(-u_amount). t is 1 at the rim, so the edge
     * is seamless, and for positive amounts it grows toward the center. Example: d = 0.5 with
     * amount 1 gives t ≈ 1.41, so that pixel samples at about 0.71 of the radius.
     */
    public TUniformFloat u_amount = new TUniformFloat();


    public PinchFilter() {
        super(
                "varying vec2 v_coord_uu;\n" +
                        "" + "\n" +
                        "void main() {\n" +
                        "    gl_Position = (u_vertexTransform * a_vertexPosition);\n" +
                        "    v_coord_uu = a_coord_uu;" + "\n" +
                        "}" +
                        "",
                FRAGMENT_SHADER_MOLD);
    }


    public PinchFilter(float angleDegrees, float centerX, float centerY, float radius, float amount) {

        // Sets up the shaders before the uniforms are filled.
        this();

        u_angleRad.set(MH.radFromDeg(angleDegrees));
        u_center_cc.set(centerX, centerY);
        u_radius_c.set(radius);
        u_amount.set(amount);
    }


    @Override
    public void queuePasses(FilterPassQueue pq) {
        pq.add(this).distortionLevel = FilterPass.DistortionLevel.SOFT;
    }


    /**
     * Keeps the arguments and turns them into a filter sized for each area passed to generate.
     */
    public static class Preset extends Filter.PresetBase<PinchFilter> {

        public static final long serialVersionUID = -1465780166385192282L;

        public Preset(final int id, final String name, final float angleDegrees, final float centerX, final float centerY, final float radius, final float amount) {

            super(id, name, new FilterGenerator<PinchFilter>() {

                public static final long serialVersionUID = 1285786474894456311L;


                @Override
                public PinchFilter generate(Rect areaRect) {

                    // The radius is a fraction of the area's shorter side, e.g. 0.5 on an 800 by
                    // 600 area gives 300. The center values are combined with the area's
                    // left/right and top/bottom edges through MH.mix.
                    float side = Math.min(areaRect.width(), areaRect.height());
                    float x = MH.mix(centerX, areaRect.left, areaRect.right);
                    float y = MH.mix(centerY, areaRect.top, areaRect.bottom);

                    return new PinchFilter(angleDegrees, x, y, side * radius, amount);
                }
            });
        }
    }
}
