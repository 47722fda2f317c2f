/*
 * Removes isolated speckles in one 3x3 pass. Each fragment compares the mean of its eight
 * neighbours with its own colour. It takes that mean when the two brightnesses differ by more than
 * 0.75, and otherwise keeps its own colour. Sampling and averaging use premultiplied colours, so
 * transparent neighbours contribute no colour, and the result is unpremultiplied for output.
 * Presets take no settings.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import com.solvelin.TextureEditor.filters.abstracts.Filter;

public class DespeckleFilter extends FilterProgram
{
    public static final long serialVersionUID = -1387778237192339041L;

    /**
     * offset_u converts a one-pixel step into texture units, so the eight taps are the immediate
     * neighbours. Brightness is the channel sum times 0.333. Example: a white dot (about 1.0)
     * among black neighbours (0) differs by about 1 > 0.75 and becomes the black mean. A 0.5 grey
     * among black differs by only 0.5 and is kept.
     */
    private static final String FRAGMENT_SHADER_MOLD = "" +
            "varying vec2 v_coord_uu;\n" +
            "vec4 premultiply(vec4 c) {\n" +
            "    return vec4(c.rgb * c.a, c.a);\n" +
            "}\n" +
            "vec4 unpremultiply(vec4 c) {\n" +
            "    return vec4(c.rgb / (c.a + 0.0000001), c.a);\n" +
            "}\n" +
            "\n" +
            "void main() {\n" +
            "    vec2 coordXC_uu = " + CODE_coordXC_uu("v_coord_uu") + ";\n" +
            "    \n" +
            "    vec2 offset_u = " + CODE_coordFromC_u("1.") + ";\n" +
            "    vec4 sc = (\n" +
            "            premultiply(texture2D(u_texture, coordXC_uu + vec2(-offset_u.x, -offset_u.y))) +\n" +
            "            premultiply(texture2D(u_texture, coordXC_uu + vec2(         0., -offset_u.y))) +\n" +
            "            premultiply(texture2D(u_texture, coordXC_uu + vec2(+offset_u.x, -offset_u.y))) +\n" +
            "            premultiply(texture2D(u_texture, coordXC_uu + vec2(-offset_u.x,          0.))) +\n" +
            "            premultiply(texture2D(u_texture, coordXC_uu + vec2(+offset_u.x,          0.))) +\n" +
            "            premultiply(texture2D(u_texture, coordXC_uu + vec2(-offset_u.x, +offset_u.y))) +\n" +
            "            premultiply(texture2D(u_texture, coordXC_uu + vec2(         0., +offset_u.y))) +\n" +
            "            premultiply(texture2D(u_texture, coordXC_uu + vec2(+offset_u.x, +offset_u.y)))\n" +
            "    ) / 8.0;\n" +
            "    vec4 cc = premultiply(texture2D(u_texture, coordXC_uu));\n" +
            "    \n" +
            "    float bsc = (sc.r + sc.g + sc.b) * 0.333;\n" +
            "    float bcc = (cc.r + cc.g + cc.b) * 0.333;\n" +
            "    gl_FragColor = unpremultiply(abs(bsc - bcc) > 0.75 ? sc : cc);\n" +
            "}\n";

    /**
     * Sets no uniforms; the shader uses only the texture and the fixed 0.75 threshold.
     */
    public DespeckleFilter()
    {
        super("" +
                "varying vec2 v_coord_uu;\n" +
                "\n" +
                "void main() {\n" +
                "    gl_Position = (u_vertexTransform * a_vertexPosition);\n" +
                "    v_coord_uu = a_coord_uu;\n" +
                "}", FRAGMENT_SHADER_MOLD);
    }

    public static class Preset extends Filter.PresetBase<DespeckleFilter>
    {
        public static final long serialVersionUID = 7654168386690396068L;
        /**
         * The generator ignores frameRect and returns a new filter with no parameters.
         */
        public Preset(int ID, String nameKey)
        {
            super(ID, nameKey, new FilterGenerator<DespeckleFilter>()
            {
                private static final long serialVersionUID = -2591405751871359753L;

                @Override
                public DespeckleFilter generate(Rect frameRect)
                {
                    return new DespeckleFilter();
                }
            });
        }
    }
}
