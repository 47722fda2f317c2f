/*
 * Shader filter that ripples the image with a circular wave spreading from a centre point, moving
 * each pixel's sample position along the line through the centre. The Preset's generator scales
 * the wavelength, phase and radius by the shorter canvas side and places the centre within the
 * canvas. The constructor loads those values into uniforms, and queuePasses enqueues this program
 * as one pass flagged with strong distortion. Beyond the radius the image is sampled unchanged.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.filters.helpers.FilterPass;
import com.solvelin.TextureEditor.filters.helpers.FilterPassQueue;
import com.solvelin.appsupport.helper.MH;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec2;

public class WaterFilter extends FilterProgram {
    // <editor-fold defaultstate="collapsed" desc="IMPLEMENTATION">
    public static final long serialVersionUID = 7933458126953326151L;

    /**
     * These uniforms are created in the no-argument constructor, so every WaterFilter, including
     * one made by the six-argument constructor, has them before any set call.
     */
    public TUniformFloat u_wavelength_c;
    public TUniformFloat u_amplitude;
    public TUniformFloat u_phase_c;
    public TUniformVec2 u_center_cc;
    public TUniformFloat u_radius_c;

    public WaterFilter() {
        super("varying vec2 v_coord_uu;\n\nvoid main() {\n    gl_Position = (u_vertexTransform * a_vertexPosition);\n    v_coord_uu = a_coord_uu;\n}",
                FRAGMENT_SHADER_MOLD);
        u_wavelength_c = new TUniformFloat();
        u_amplitude = new TUniformFloat();
        u_phase_c = new TUniformFloat();
        u_center_cc = new TUniformVec2();
        u_radius_c = new TUniformFloat();
    }

    /**
     * Centre, radius, wavelength and phase are compared directly against coordXC_cc distances in
     * the shader, so they must be in the same canvas units the Preset's generator produces.
     */
    public WaterFilter(float wavelength, float amplitude, float phase,
                       float centerX, float centerY, float radius) {
        this();
        u_wavelength_c.set(wavelength);
        u_amplitude.set(amplitude);
        u_phase_c.set(phase);
        u_center_cc.set(centerX, centerY);
        u_radius_c.set(radius);
    }

    @Override
    public void queuePasses(FilterPassQueue passQueue) {
        passQueue.add(this).distortionLevel = FilterPass.DistortionLevel.STRONG;
    }

    public static class Preset extends Filter.PresetBase<WaterFilter> {
        public static final long serialVersionUID = 1259680206673634041L;

        public Preset(int id, String title, final float wavelength, final float amplitude,
                      final float phase, final float centerX, final float centerY,
                      final float radius) {
            super(id, title, new FilterGenerator<WaterFilter>() {
                public static final long serialVersionUID = 8051545745758229560L;
                // <editor-fold defaultstate="collapsed" desc="IMPLEMENTATION">

                @Override
                public WaterFilter generate(Rect canvasRect) {
                    // Only the amplitude is left unscaled; on an 800 by 600 canvas, a preset
                    // wavelength of 0.05 becomes 30 and a radius of 0.5 becomes 300.
                    final float sizeMin = Math.min(canvasRect.width(), canvasRect.height());
                    final float centerXF = MH.mix(centerX, canvasRect.left, canvasRect.right);
                    final float centerYF = MH.mix(centerY, canvasRect.top, canvasRect.bottom);
                    return new WaterFilter(sizeMin * wavelength, amplitude, sizeMin * phase, centerXF, centerYF, sizeMin * radius);
                }
                // </editor-fold>
            });
        }
    }

    /**
     * Inside the radius the offset is amplitude times sin(distance/wavelength*TAU - phase),
     * tapered linearly to zero at the rim, then multiplied by wavelength/distance, so adding
     * d_c*amount moves the sample by amplitude*wavelength*sine*taper whatever the distance. The
     * distance check skips that division at the exact centre, where d_c is zero anyway. Example:
     * wavelength 20, amplitude 0.5, phase 0, radius 100 and distance 5 give a sine of 1, a taper
     * of 0.95 and an amount of 1.9, so the sample moves 9.5 units outward.
     */
    public static final String FRAGMENT_SHADER_MOLD = ""
            + "varying vec2 v_coord_uu;"
            + "\n#define M_TAU 6.2831853071795864769252867665590"
            + "\n#define M_PI 3.1415926535897932384626433832795"
            + "\n#define M_HALF_PI 1.57079632679489661923132169163975"
            + "\nconst vec4 TRANSPARENT = vec4(0.0, 0.0, 0.0, 0.0);"
            + "\nconst vec4 WHITE       = vec4(1.0, 1.0, 1.0, 1.0);"
            + "\nconst vec4 BLACK       = vec4(0.0, 0.0, 0.0, 1.0);"
            + "\nconst vec4 RED         = vec4(1.0, 0.0, 0.0, 1.0);"
            + "\nconst vec4 GREEN       = vec4(0.0, 1.0, 0.0, 1.0);"
            + "\nconst vec4 BLUE        = vec4(0.0, 0.0, 1.0, 1.0);"
            + "\nconst vec4 YELLOW      = vec4(1.0, 1.0, 0.0, 1.0);"
            + "\nconst vec4 FUCHSIA     = vec4(1.0, 0.0, 1.0, 1.0);"
            + "\nconst vec4 AQUA        = vec4(0.0, 1.0, 1.0, 1.0);"
            + "\nconst vec4 ORANGE      = vec4(1.0, .65, 0.0, 1.0);"
            + "\nconst vec4 PINK        = vec4(1.0, .75, .80, 1.0);"
            + "\nconst vec4 VIOLET      = vec4(.93, .51, .93, 1.0);"
            + "\n"
            + "\nvoid main() {"
            + "\n    vec2 coordXC_cc = " + CODE_coordXC_cc("v_coord_uu") + ";"
            + "\n    "
            + "\n    vec2 d_c = coordXC_cc - u_center_cc;"
            + "\n    float distance_c = length(d_c);"
            + "\n    "
            + "\n    vec2 out_cc;"
            + "\n    if (distance_c > u_radius_c) {"
            + "\n        out_cc = coordXC_cc;"
            + "\n        "
            + "\n    } else {"
            + "\n        float amount = u_amplitude * sin(distance_c / u_wavelength_c * M_TAU - u_phase_c);"
            + "\n        amount *= (1.0 - distance_c / u_radius_c);"
            + "\n        if (distance_c != 0.0)"
            + "\n            amount *= u_wavelength_c / distance_c;"
            + "\n        out_cc = coordXC_cc + d_c * amount;"
            + "\n    }"
            + "\n    "
            + "\n    gl_FragColor = texture2D(u_texture, " + CODE_coordFromCc_uu("out_cc") + ");"
            + "\n}"
            + "\n";
    // </editor-fold>
}
