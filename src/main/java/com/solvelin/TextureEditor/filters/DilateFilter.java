/*
 * Grows regions of a target colour. A fragment that does not match the target within a per-channel
 * tolerance is replaced by u_newColor when enough of its neighbours match. The class extends
 * BinaryFilter, which receives only the fragment shader. Only the threshold is exposed as a
 * parameter; target colour and tolerance are fixed by field initialisers. Presets capture a
 * threshold.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import com.solvelin.TextureEditor.filters.abstracts.BinaryFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;
import com.solvelin.tengine.programs.vars.uniforms.TUniformInt;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec3;

public class DilateFilter extends BinaryFilter
{
    public static final long serialVersionUID = -536216696493814470L;

    /**
     * neighboursOn starts at 1, so the count includes the pixel itself. Threshold 2 needs one
     * matching neighbour, threshold 1 recolours every non-matching pixel, and anything above 9
     * recolours none. matchColor ignores alpha and checks each RGB channel separately. Example:
     * with tolerance 0.3, a texel matches only if each channel is within 0.3 of the target. A
     * single channel off by 0.31 fails the match.
     */
    private static final String FRAGMENT_SHADER_MOLD = ""
            + "varying vec2 v_coord_uu;\n"
            + "\n"
            + "bool matchColor(vec4 c) {\n"
            + "    return abs(u_targetColor.r - c.r) <= u_toleration\n"
            + "        && abs(u_targetColor.g - c.g) <= u_toleration\n"
            + "        && abs(u_targetColor.b - c.b) <= u_toleration;\n"
            + "}\n"
            + "\n"
            + "void main() {\n"
            + "    vec2 coordXC_uu = " + CODE_coordXC_uu("v_coord_uu") + ";\n"
            + "    \n"
            + "    vec4 tc = texture2D(u_texture, coordXC_uu);\n"
            + "    gl_FragColor = tc;\n"
            + "    \n"
            + "    if (!matchColor(tc)) {\n"
            + "        vec2 offset_u = " + CODE_coordFromC_u("1.") + ";\n"
            + "        int neighboursOn = 1;\n"
            + "        neighboursOn += matchColor(texture2D(u_texture, coordXC_uu + vec2(-offset_u.x, -offset_u.y))) ? 1 : 0;\n"
            + "        neighboursOn += matchColor(texture2D(u_texture, coordXC_uu + vec2(         0., -offset_u.y))) ? 1 : 0;\n"
            + "        neighboursOn += matchColor(texture2D(u_texture, coordXC_uu + vec2(+offset_u.x, -offset_u.y))) ? 1 : 0;\n"
            + "        neighboursOn += matchColor(texture2D(u_texture, coordXC_uu + vec2(-offset_u.x,          0.))) ? 1 : 0;\n"
            + "        neighboursOn += matchColor(texture2D(u_texture, coordXC_uu + vec2(+offset_u.x,          0.))) ? 1 : 0;\n"
            + "        neighboursOn += matchColor(texture2D(u_texture, coordXC_uu + vec2(-offset_u.x, +offset_u.y))) ? 1 : 0;\n"
            + "        neighboursOn += matchColor(texture2D(u_texture, coordXC_uu + vec2(         0., +offset_u.y))) ? 1 : 0;\n"
            + "        neighboursOn += matchColor(texture2D(u_texture, coordXC_uu + vec2(+offset_u.x, +offset_u.y))) ? 1 : 0;\n"
            + "        if (neighboursOn >= u_threshold)\n"
            + "            gl_FragColor = u_newColor;\n"
            + "    }\n"
            + "}\n";

    /** filterParam, default = 2 */
    public TUniformInt u_threshold = new TUniformInt(2);

    /**
     * Private and assigned only here, so every instance matches against the same colour with
     * tolerance 0.3.
     */
    private TUniformVec3 u_targetColor = new TUniformVec3(0xff000000);
    private TUniformFloat u_toleration = new TUniformFloat(0.3f);

    public DilateFilter()
    {
        super(FRAGMENT_SHADER_MOLD);
    }

    /**
     * Sets the only adjustable parameter after this() has built the program.
     */
    public DilateFilter(int threshold)
    {
        this();
        u_threshold.set(threshold);
    }

    public static class Preset extends Filter.PresetBase<DilateFilter>
    {
        public static final long serialVersionUID = -1455425402788318187L;

        /**
         * The generator ignores frameRect and builds a filter with the captured threshold each
         * time.
         */
        public Preset(int ID, String nameKey, final int threshold)
        {
            super(ID, nameKey, new FilterGenerator<DilateFilter>()
            {
                private static final long serialVersionUID = 8695665981614500989L;

                @Override
                public DilateFilter generate(Rect frameRect)
                {
                    return new DilateFilter(threshold);
                }
            });
        }
    }

}
