/*
 * Draws a glass-sphere lens over the image. Pixels inside a circle are resampled from points
 * shifted by refraction through a hemisphere, and pixels outside it pass through unchanged. A
 * Preset keeps the parameters relative to an effect area, and its generator turns them into a
 * SphereFilter through the four-argument constructor, which fills the three uniforms. The fragment
 * shader reads those uniforms for every pixel, and queuePasses adds the filter to the queue as one
 * pass.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.filters.helpers.FilterPass;
import com.solvelin.TextureEditor.filters.helpers.FilterPassQueue;
import com.solvelin.appsupport.helper.MH;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec2;

public class SphereFilter extends FilterProgram {
    public static final long serialVersionUID = 3988413716537239964L;

    /**
     * The precisionSafe helpers divide by 64 before squaring and multiply back afterwards, which
     * keeps squared distances small in low-precision shader floats. asinSafe computes asin as pi/2
     * - acos. texture2DCropped returns transparent black for any sample outside 0..1 in place of
     * the looked-up texel, so pixels bent past the image border come out empty.
     */
    public static final String FRAGMENT_SHADER_MOLD =
            "varying vec2 v_coord_uu;\n" +

            "#define M_TAU 6.2831853071795864769252867665590\n" +
            "#define M_PI 3.1415926535897932384626433832795\n" +
            "#define M_HALF_PI 1.57079632679489661923132169163975\n" +

            "float precisionSafeLength_c(vec2 p_c) {\n" +
            "    return length(p_c / 64.) * 64.;\n" +
            "}\n" +
            "float precisionSafeCathetiLength_c(float hypotenuse_c, float catheti_c) {\n" +
            "    hypotenuse_c /= 64.;\n" +
            "    catheti_c /= 64.;\n" +
            "    return sqrt(hypotenuse_c * hypotenuse_c - catheti_c * catheti_c) * 64.;\n" +
            "}\n" +
            "vec4 texture2DCropped(sampler2D texture, vec2 coord) {\n" +
            "    vec4 tc = texture2D(texture, coord);\n" +
            "    if (coord.x < 0.0 || coord.x > 1.0 || coord.y < 0.0 || coord.y > 1.0)\n" +
            "        return vec4(0.0);\n" +
            "    return tc;\n" +
            "}\n" +

            "float asinSafe(float angle) {\n" +
            "    return M_PI * .5 - acos(angle);\n" +
            "}\n" +

            "\n" +
            "void main() {\n" +
            "    vec2 coordXC_cc = " + CODE_coordXC_cc("v_coord_uu") + ";\n" +
            "    \n" +
            "    vec2 d_c = coordXC_cc - u_center_cc;\n" +
            "    vec2 out_cc;\n" +
            "    if (precisionSafeLength_c(d_c) > u_radius_c) {\n" +
            "        out_cc = coordXC_cc;\n" +
            "        \n" +
            "    } else {\n" +
            "        float z_c = precisionSafeCathetiLength_c(u_radius_c, precisionSafeLength_c(d_c));\n" +
            "        float angle1, angle2;\n" +
            "        \n" +
            "        float xAngle = acos(d_c.x / precisionSafeLength_c(vec2(d_c.x, z_c)));\n" +
            "        angle1 = M_HALF_PI - xAngle;\n" +
            "        angle2 = asinSafe(sin(angle1) / u_refractionIndex);\n" +
            "        angle2 = M_HALF_PI - xAngle - angle2;\n" +
            "        out_cc.x = coordXC_cc.x - tan(angle2) * z_c;\n" +
            "        \n" +
            "        float yAngle = acos(d_c.y / precisionSafeLength_c(vec2(d_c.y, z_c)));\n" +
            "        angle1 = M_HALF_PI - yAngle;\n" +
            "        angle2 = asinSafe(sin(angle1) / u_refractionIndex);\n" +
            "        angle2 = M_HALF_PI - yAngle - angle2;\n" +
            "        out_cc.y = coordXC_cc.y - tan(angle2) * z_c;\n" +
            "    }\n" +
            "    \n" +
            "    gl_FragColor = texture2DCropped(u_texture, " + CODE_coordFromCc_uu("out_cc") + ");\n" +
            "}\n";

    /**
     * Divides the sine of the incidence angle (Snell's law). Inside the radius, z = sqrt(r² -
     * |d|²) is the hemisphere height, and each axis is shifted back by tan(deviation) × z. Worked:
     * r = 10, n = 1.5, d = (6, 0) gives z = 8, incidence ≈ 0.644 rad, refracted ≈ 0.412 rad and
     * deviation ≈ 0.232 rad, so x samples at center + 4.11 instead of center + 6 and y is
     * unchanged. With n = 1 there is no shift.
     */
    public TUniformFloat u_refractionIndex = new TUniformFloat();
    /**
     * Pixels farther than this from u_center_cc, measured with precisionSafeLength_c, are left
     * unchanged.
     */
    public TUniformFloat u_radius_c = new TUniformFloat();
    /**
     * Subtracted from each pixel coordinate in the coordXC_cc space to get the offset d_c.
     */
    public TUniformVec2 u_center_cc = new TUniformVec2();

    public static class Preset extends Filter.PresetBase<SphereFilter> {
        public static final long serialVersionUID = -1979024454221674722L;

        public Preset(int srcImgId, String filterId, float refractionIndex, float radius, float centerX, float centerY) {
            super(srcImgId,
                    filterId,
                    new FilterGenerator<SphereFilter>() {
                        public static final long serialVersionUID = -5547529748152934759L;

                        @Override
                        public SphereFilter generate(Rect effectArea) {
                            // The radius is a fraction of the shorter side of the effect area, so
                            // 0.25 on a 400 × 300 area gives 75.
                            float editorRefSize = Math.min((float) effectArea.width(), (float) effectArea.height());

                            float centerX_c = MH.mix(centerX, effectArea.left, effectArea.right);
                            float centerY_c = MH.mix(centerY, effectArea.top, effectArea.bottom);

                            return new SphereFilter(
                                    refractionIndex,
                                    radius * editorRefSize,
                                    centerX_c, centerY_c
                            );
                        }
                    }
            );
        }
    }

    /**
     * The vertex stage transforms each vertex and forwards a_coord_uu unchanged as v_coord_uu for
     * the fragment stage.
     */
    public SphereFilter() {
        super("varying vec2 v_coord_uu;\n" +
                "\n" +
                "void main() {\n" +
                "    gl_Position = (u_vertexTransform * a_vertexPosition);\n" +
                "    v_coord_uu = a_coord_uu;\n" +
                "}", FRAGMENT_SHADER_MOLD);
    }

    /**
     * this() builds the program from the shader sources first, then the uniforms receive their
     * values.
     */
    public SphereFilter(float refractionIndex, float radius, float centerX, float centerY) {
        this();

        u_refractionIndex.set(refractionIndex);
        u_radius_c.set(radius);
        u_center_cc.set(centerX, centerY);
    }

    @Override
    public void queuePasses(FilterPassQueue passQueue) {
        FilterPass pass = passQueue.add(this);
        // The only change made to the queued pass is its distortion level, set to SOFT.
        pass.distortionLevel = FilterPass.DistortionLevel.SOFT;
    }
}
