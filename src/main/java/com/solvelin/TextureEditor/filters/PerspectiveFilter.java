/*
 * Warps the input texture so that its whole rectangle lands inside a quadrilateral given by four
 * corners. Each draw builds the projective matrix that carries the unit square onto that
 * quadrilateral and takes its adjugate as the inverse. It then passes the three rows to the
 * fragment shader as draw-time uniforms. The shader applies them to each pixel position, divides
 * by the third component and samples there, fading alpha across the pixel that straddles the
 * texture edge and premultiplying the colour.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.filters.helpers.FilterPass;
import com.solvelin.TextureEditor.filters.helpers.FilterPassQueue;
import com.solvelin.tengine.programs.TProgram;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec2;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec3;
import com.solvelin.tengine.textures.TTexture;

public class PerspectiveFilter extends FilterProgram {


    public static final long serialVersionUID = -9039156564796896671L;

    // *INDENT-OFF*

    public static final String FRAGMENT_SHADER_MOLD =


            "varying vec2 v_coord_uu;\n" +

                    "#define M_TAU 6.2831853071795864769252867665590\n" +
                    "#define M_PI 3.1415926535897932384626433832795\n" +
                    "#define M_HALF_PI 1.57079632679489661923132169163975\n" +
                    "vec4 texture2DCropped(sampler2D texture, vec2 coord) {\n" +
                    "    vec4 tc = texture2D(texture, coord);\n" +
                    "    if (coord.x < 0.0 || coord.x > 1.0 || coord.y < 0.0 || coord.y > 1.0)\n" +
                    "        return vec4(0.0);\n" +
                    "    return tc;\n" +
                    "}\n" +
                    "vec4 texture2DFadeCropped(sampler2D texture, vec2 coord, vec2 size) {\n" +
                    "    float wX0 = clamp(coord.x + 0.5, 0.0, 1.0);\n" +
                    "    float wY0 = clamp(coord.y + 0.5, 0.0, 1.0);\n" +
                    "    float wX1 = clamp(size.x - coord.x + 0.5, 0.0, 1.0);\n" +
                    "    float wY1 = clamp(size.y - coord.y + 0.5, 0.0, 1.0);\n" +
                    "    vec4 c = texture2D(texture, coord / size);\n" +
                    "    c.a *= min(min(wX0, wX1), min(wY0, wY1));\n" +
                    "    return c;\n" +
                    "}\n" +


                    "\n" +
                    "void main() {\n" +

                    // A COORDINATES
                    // =============
                    "    vec2 coordXC_cu = " + CODE_coordXC_cu("v_coord_uu") + ";\n" +
                    "    " + "\n" +


                    "    vec3 c_cc = vec3(coordXC_cu, 1.0);\n" +
                    "    " + "\n" +
                    "    float x = dot(u_X, c_cc);\n" +
                    "    float y = dot(u_Y, c_cc);\n" +
                    "    float d = dot(u_W, c_cc);\n" +
                    "    vec2 out_cc = u_res_c * vec2(x, y) / d;\n" +


                    // END
                    // ===
                    "    gl_FragColor = texture2DFadeCropped(u_texture, out_cc, u_storeRes_c);\n" +


                    "gl_FragColor.rgb *= gl_FragColor.a;\n" +
                    "}\n" +
                    "";
    // *INDENT-ON*


    //
    // FILTER PROPERTIES
    //

    public TUniformVec2 u_TL = new TUniformVec2(), u_TR = new TUniformVec2();
    /**
     * Corners are fractions of u_res_c, with u running from TL to TR and v from TL to BL. So TL
     * (0,0), TR (1,0), BR (1,1) and BL (0,1) leave the image unchanged.
     */
    public TUniformVec2 u_BL = new TUniformVec2(), u_BR = new TUniformVec2();


    //
    // DRAW TIME VARS
    //

    @TProgram.DrawTime
    private TUniformVec3 u_X = new TUniformVec3(), u_Y = new TUniformVec3(), u_W = new TUniformVec3();


    public PerspectiveFilter() {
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


    // 0,0|     1,0
    // TL       TR           u
    // |
    // |    0.5, 0.5
    // |         mid
    // x       x
    // |
    // |
    // BL       BR           v
    // 0,1      1,1


    public PerspectiveFilter(float tlX, float tlY, float trX, float trY, float brX, float brY, float blX, float blY) {

        // Runs the constructor that sets up the shaders before the corners are stored.
        this();

        u_TL.set(tlX, tlY);
        u_TR.set(trX, trY);
        u_BL.set(blX, blY);
        u_BR.set(brX, brY);
    }


    /**
     * Rebuilds the matrix from the corners on every draw, so corner edits need no other call.
     */
    @Override
    public void draw() {

        float x0 = u_TL.getX();
        float y0 = u_TL.getY();
        float x1 = u_TR.getX();
        float y1 = u_TR.getY();
        float x2 = u_BR.getX();
        float y2 = u_BR.getY();
        float x3 = u_BL.getX();
        float y3 = u_BL.getY();

        // a..d are the edges from BR to TR and from BR to BL. sx and sy are both zero exactly when
        // TL + BR = TR + BL, that is, for a parallelogram.
        float a = x1 - x2;
        float b = y1 - y2;
        float c = x3 - x2;
        float d = y3 - y2;
        float sx = x0 - x1 + x2 - x3;
        float sy = y0 - y1 + y2 - y3;

        // projective mapping of the unit square onto the quad
        float a13, a23 = 0, a11, a12, a21, a22;
        // In the affine case a13 and a23 stay 0, so the adjugate's third row is (0, 0, det) and
        // the shader's divisor is constant. Example: the unit-square corners give a11 = a22 = 1
        // and everything else 0, and the adjugate is the identity.
        if (sx == 0 && sy == 0) {
            // parallelogram: affine mapping
            a11 = x1 - x0;
            a21 = x2 - x1;
            a12 = y1 - y0;
            a22 = y2 - y1;
            a13 = 0;
        } else {
            // k is the cross product of the two BR edges, and a13 and a23 are solved by Cramer's
            // rule with k as the determinant. So the corners must keep those two edges
            // non-parallel.
            float k = (d * a - c * b);
            a13 = (sx * d - c * sy) / k;
            a23 = (a * sy - b * sx) / k;
            // These columns make the map hit the corners: at u = 1, v = 0 it gives x = (a11 + x0)
            // / (a13 + 1) = x1, and at u = 0, v = 1 it gives x3.
            a11 = x1 * a13 + (x1 - x0);
            a12 = y1 * a13 + (y1 - y0);
            a21 = x3 - x0 + x3 * a23;
            a22 = y3 - y0 + y3 * a23;
        }

        // adjugate of that mapping: quad back onto the unit square
        float[] m = new float[]{
                a22 - y0 * a23,
                x0 * a23 - a21,
                a21 * y0 - x0 * a22,

                y0 * a13 - a12,
                a11 - x0 * a13,
                x0 * a12 - y0 * a11,

                a12 * a23 - a22 * a13,
                a13 * a21 - a23 * a11,
                a11 * a22 - a21 * a12
        };

        // Scaling the first two columns by 1 / resolution makes the matrix act on the shader
        // coordinate divided by u_res_c, matching the corners' fractions; the shader multiplies
        // its result by u_res_c again. The determinant that the adjugate leaves out cancels in the
        // shader's x / d and y / d.
        float xM = u_res_c.getX();
        float yM = u_res_c.getY();
        u_X.set(m[0] / xM, m[1] / yM, m[2]);
        u_Y.set(m[3] / xM, m[4] / yM, m[5]);
        u_W.set(m[6] / xM, m[7] / yM, m[8]);

        // Warped positions fall between texels, so linear filtering is set on the input; this is
        // skipped when no texture is bound.
        TTexture texture = u_texture.get();
        if (texture != null)
            texture.setProperties(TTexture.Interpolation.LINEAR, TTexture.Interpolation.LINEAR, true);

        super.draw();
    }


    @Override
    public void queuePasses(FilterPassQueue pq) {
        pq.add(this).distortionLevel = FilterPass.DistortionLevel.SOFT;
    }


    /**
     * Corners arrive in TL, TR, BR, BL order. The generator ignores areaRect, so the corners stay
     * fractions of the resolution.
     */
    public static class Preset extends Filter.PresetBase<PerspectiveFilter> {

        public static final long serialVersionUID = 1040167319415748332L;

        public Preset(final int id, final String name,
                      final float TLx, final float TLy,
                      final float TRx, final float TRy,
                      final float BRx, final float BRy,
                      final float BLx, final float BLy) {

            super(id, name, new FilterGenerator<PerspectiveFilter>() {

                public static final long serialVersionUID = 616981044990899103L;


                @Override
                public PerspectiveFilter generate(Rect areaRect) {
                    return new PerspectiveFilter(TLx, TLy, TRx, TRy, BRx, BRy, BLx, BLy);
                }
            });
        }
    }
}
