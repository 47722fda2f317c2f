/*
 * Renders a page curl: the image folds back along a line that moves across the frame with the
 * transition value, at a given angle. The fragment shader rotates each pixel position into a frame
 * aligned with the fold and mirrors points that fall in the fold band. It shades the curled part
 * and merges it over the flat image through FilterFunctions.CODE_mergeColors. Pixels before the
 * fold line become transparent. The constructor converts degrees to radians, and the preset scales
 * the radius by the frame's shorter side.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.filters.helpers.FilterFunctions;
import com.solvelin.appsupport.helper.MH;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;

public class CurlFilter extends FilterProgram
{
    public static final long serialVersionUID = 8250820860560742911L;

    /**
     * tx is the fold position along the rotated x axis: transition times the frame diagonal.
     * precisionSafeLength_c divides by 64 before length and multiplies back, keeping the squared
     * sum small. Points with q.x below tx are outside, points above 2*tx are flat, and points in
     * between are mirrored to 2*tx-q.x. Example: a 300x400 frame at transition 0.2 gives tx 100,
     * so q.x 150 samples at 50. At q.x = tx, shade is 1.9*(1-cos 1) ≈ 0.87, darkening the colour
     * to about 13%.
     */
    public static final String FRAGMENT_SHADER_MOLD = "" +
            "varying vec2 v_coord_uu;\n" +
            "#define M_TAU 6.2831853071795864769252867665590\n" +
            "#define M_PI 3.1415926535897932384626433832795\n" +
            "#define M_HALF_PI 1.57079632679489661923132169163975\n" +
            "float precisionSafeLength_c(vec2 p_c) {\n" +
            "    return length(p_c / 64.) * 64.;\n" +
            "}\n" +
            "\n" +
            "void main() {\n" +
            "    vec2 coordXC_cu = " + CODE_coordXC_cu("v_coord_uu") + ";\n" +
            "    vec2 coordXC_uu = " + CODE_coordFromC_u("coordXC_cu") + ";\n" +
            "    \n" +
            "    vec2 p_cu = coordXC_cu;\n" +
            "    float s = sin(u_angleRad);\n" +
            "    float c = cos(u_angleRad);\n" +
            "    \n" +
            "    float tx = u_transition * precisionSafeLength_c(u_res_c);\n" +
            "    \n" +
            "    // Start from the correct corner according to the angle\n" +
            "    vec2 offset_c = vec2(c < 0.0 ? u_res_c.x : 0.0, s < 0.0 ? u_res_c.y : 0.0);\n" +
            "    \n" +
            "    // Transform into un-rotated coordinates\n" +
            "    p_cu -= offset_c;\n" +
            "    \n" +
            "    vec2 q_c = vec2(p_cu.x * c + p_cu.y * s, p_cu.x * -s + p_cu.y * c);\n" +
            "    \n" +
            "    bool outside = (q_c.x < tx);\n" +
            "    bool unfolded = (q_c.x > tx * 2.0);\n" +
            "    bool onCurl = !(outside || unfolded);\n" +
            "    \n" +
            "    q_c.x = (q_c.x > tx * 2.0 ? q_c.x : 2.0 * tx - q_c.x);\n" +
            "    \n" +
            "    // Transform back into rotated coordinates\n" +
            "    p_cu = vec2(q_c.x * c + q_c.y * -s, q_c.x * s + q_c.y * c);\n" +
            "    p_cu += offset_c;\n" +
            "    \n" +
            "    // See if we're off the edge of the page\n" +
            "    bool offPage = p_cu.x < 0.0 || p_cu.y < 0.0 || p_cu.x >= u_res_c.x || p_cu.y >= u_res_c.y;\n" +
            "    \n" +
            "    // If we're off the edge, but in the curl...\n" +
            "    if (offPage && onCurl) {\n" +
            "        p_cu = coordXC_cu;\n" +
            "    }\n" +
            "    \n" +
            "    if (outside) {\n" +
            "        gl_FragColor = vec4(0.0);\n" +
            "        \n" +
            "    } else {\n" +
            "        vec4 ctc = texture2D(u_texture, " + CODE_coordFromC_u("p_cu") + ");\n" +
            "        // Shade the curl\n" +
            "        float shade = (!offPage && onCurl) ? 1.9 * (1.0 - cos(exp((q_c.x - tx) / u_radius_c))) : 0.0;\n" +
            "        ctc.rgb *= (1.0 - shade);\n" +
            "        \n" +
            "        if (!offPage && onCurl) {\n" +
            "            vec4 tc = texture2D(u_texture, coordXC_uu);\n" +
            FilterFunctions.indent("            ", FilterFunctions.CODE_mergeColors("ctc", "tc", "ctc")) +
            "        }\n" +
            "        gl_FragColor = ctc;\n" +
            "    }\n" +
            "}\n";

    /**
     * A fraction of the frame diagonal; at 0 the fold sits at the starting corner chosen by
     * offset_c.
     */
    public TUniformFloat u_transition = new TUniformFloat();
    public TUniformFloat u_angleRad = new TUniformFloat();
    /**
     * Measured in pixels; it divides q.x-tx inside exp, so a larger radius spreads the curl
     * shading over a wider band.
     */
    public TUniformFloat u_radius_c = new TUniformFloat();

    public CurlFilter()
    {
        super("" +
                "varying vec2 v_coord_uu;\n" +
                "\n" +
                "void main() {\n" +
                "    gl_Position = (u_vertexTransform * a_vertexPosition);\n" +
                "    v_coord_uu = a_coord_uu;\n" +
                "}", FRAGMENT_SHADER_MOLD);
    }

    public CurlFilter(float transition, float angleDeg, float radius_c)
    {
        this();
        u_transition.set(transition);
        // The conversion to radians happens once here, so the shader only takes sin and cos.
        u_angleRad.set(MH.radFromDeg(angleDeg));
        u_radius_c.set(radius_c);
    }

    public static class Preset extends Filter.PresetBase<CurlFilter>
    {
        public static final long serialVersionUID = -5952850021484298343L;
        public Preset(int ID, String nameKey, final float transition, final float angleDeg, final float radius)
        {
            super(ID, nameKey, new FilterGenerator<CurlFilter>()
            {
                public static final long serialVersionUID = 2766390054239162015L;

                @Override
                public CurlFilter generate(Rect frameRect)
                {
                    // The preset radius is a fraction of the shorter frame side; e.g. 0.1 on an
                    // 800x600 frame gives 60 pixels.
                    float res_c = Math.min((float)frameRect.width(), (float)frameRect.height());
                    float radius_c = radius * res_c;
                    return new CurlFilter(transition, angleDeg, radius_c);
                }
            });
        }
    }
}
