/*
 * Shader filter that swirls the image around a centre point, rotating pixels inside a circle by an
 * angle that is greatest at the centre and fades to zero at the rim. The Preset's generator turns
 * canvas-relative centre and radius values into canvas units, and the constructor loads them into
 * uniforms. queuePasses enqueues this program as a single pass flagged with strong distortion.
 * Pixels outside the circle are sampled unchanged.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.filters.helpers.FilterPass;
import com.solvelin.TextureEditor.filters.helpers.FilterPassQueue;
import com.solvelin.appsupport.helper.MH;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec2;

public class TwirlFilter extends FilterProgram {
    // <editor-fold defaultstate="collapsed" desc="IMPLEMENTATION">
    public static final long serialVersionUID = 1575042769294358219L;

    public TUniformVec2 u_center_cc = new TUniformVec2();
    public TUniformFloat u_radius_c = new TUniformFloat();
    public TUniformFloat u_angle = new TUniformFloat();

    /**
     * Leaves the centre, radius and angle uniforms unset; the four-argument constructor fills
     * them.
     */
    public TwirlFilter() {
        super("varying vec2 v_coord_uu;\n\nvoid main() {\n    gl_Position = (u_vertexTransform * a_vertexPosition);\n    v_coord_uu = a_coord_uu;\n}",
                FRAGMENT_SHADER_MOLD);
    }

    public TwirlFilter(float centerX_c, float centerY_c, float radius_c, float angleDeg) {
        this();
        u_center_cc.set(centerX_c, centerY_c);
        u_radius_c.set(radius_c);
        u_angle.set(MH.radFromDeg(angleDeg));
    }

    @Override
    public void queuePasses(FilterPassQueue passQueue) {
        passQueue.add(this).distortionLevel = FilterPass.DistortionLevel.STRONG;
    }

    public static class Preset extends Filter.PresetBase<TwirlFilter> {
        public static final long serialVersionUID = 1239255305473305734L;

        public Preset(int id, String title, final float centerX, final float centerY, final float radius, final float angle) {
            super(id, title, new FilterGenerator<TwirlFilter>() {
                private static final long serialVersionUID = -1907976280703164840L;
                // <editor-fold defaultstate="collapsed" desc="IMPLEMENTATION">

                @Override
                public TwirlFilter generate(Rect canvasRect) {
                    // The radius scales with the shorter canvas side, so a preset radius of 0.25
                    // on an 800 by 600 canvas gives 150.
                    final float sizeMin = Math.min(canvasRect.width(), canvasRect.height());
                    final float centerXF = MH.mix(centerX, canvasRect.left, canvasRect.right);
                    final float centerYF = MH.mix(centerY, canvasRect.top, canvasRect.bottom);
                    return new TwirlFilter(centerXF, centerYF, sizeMin * radius, angle);
                }
                // </editor-fold>
            });
        }
    }

    /**
     * precisionSafeLength_c shrinks the vector by 64 before taking its length and then scales
     * back, which keeps the squared terms small in low-precision floats while returning the same
     * length. Inside the radius, percent runs from 1 at the centre to 0 at the rim, and theta is
     * percent squared times the angle, so with radius 100 and distance 50 theta is a quarter of
     * the angle. The position is rotated by theta about the centre, and the texture is sampled
     * there.
     */
    public final static String FRAGMENT_SHADER_MOLD = "" +
            "varying vec2 v_coord_uu;"
            + "\nfloat precisionSafeLength_c(vec2 p_c) {"
            + "\n    return length(p_c / 64.) * 64.;"
            + "\n}"
            + "\n"
            + "\nvoid main() {"
            + "\n    vec2 coordXA_ac = " + CODE_coordXA_ac("v_coord_uu") + ";"
            + "\n    vec2 u_center_ac = u_center_cc * u_resACR.xy;"
            + "\n    float u_radius_a = u_radius_c * u_resACR.z;"
            + "\n    "
            + "\n    vec2 pos_ac = coordXA_ac;"
            + "\n    float dist_a = precisionSafeLength_c(u_center_ac - pos_ac);"
            + "\n    if (dist_a < u_radius_a) {"
            + "\n        pos_ac -= u_center_ac;"
            + "\n        float percent = (u_radius_a - dist_a) / u_radius_a;"
            + "\n        float theta = percent * percent * u_angle;"
            + "\n        float s = sin(theta);"
            + "\n        float c = cos(theta);"
            + "\n        pos_ac = vec2(dot(pos_ac, vec2(c, -s)), dot(pos_ac, vec2(s, c)));"
            + "\n        pos_ac += u_center_ac;"
            + "\n    }"
            + "\n    "
            + "\n    gl_FragColor = texture2D(u_texture, " + CODE_coordFromAc_uu("pos_ac") + ");"
            + "\n}"
            + "\n";
    // </editor-fold>
}
