/*
 * Dithers in one pass. Each fragment reads a neighbour colour: east, or west on alternate rows
 * when serpentine is on. It quantises that colour to u_levels steps and adds the quantisation
 * difference scaled per channel by m. m is a 7/3/5/1-over-16 weighting of the surrounding colours.
 * With colour dithering off, the output is the grey mean of the result. Alpha is copied from the
 * chosen neighbour.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.tengine.programs.vars.uniforms.TUniformBool;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;

public class DiffusionFilter extends FilterProgram
{
    public static final long serialVersionUID = -5920156655089891065L;

    /**
     * Quantisation is floor(x*levels)/(levels-1); with levels 4, a channel of 0.6 gives
     * floor(2.4)/3 ≈ 0.667. On rows where mod(y, 2) exceeds 1 in pixel units, serpentine mirrors
     * the pattern. The kept colour then comes from the west, the 7 weight goes to the east, and
     * the 3 and 1 weights on the lower diagonals swap.
     */
    private static final String FRAGMENT_SHADER_MOLD = "" +
            "varying vec2 v_coord_uu;\n" +
            "float brightness(vec4 c) {\n" +
            "    return (c.r + c.g + c.b) * 0.333333;\n" +
            "}\n" +
            "float brightness(vec3 c) {\n" +
            "    return (c.r + c.g + c.b) * 0.333333;\n" +
            "}\n" +
            "\n" +
            "void main() {\n" +
            "    vec2 coordXC_cu = " + CODE_coordXC_cu("v_coord_uu") + ";\n" +
            "    vec2 coordXC_uu = " + CODE_coordFromC_u("coordXC_cu") + ";\n" +
            "    \n" +
            "    vec2 offset_u = " + CODE_coordFromC_u("1.") + ";\n" +
            "    vec4 cS  = texture2D(u_texture, coordXC_uu + vec2(         0., +offset_u.y));\n" +
            "    vec4 cW  = texture2D(u_texture, coordXC_uu + vec2(-offset_u.x,          0.));\n" +
            "    vec4 cE  = texture2D(u_texture, coordXC_uu + vec2(+offset_u.x,          0.));\n" +
            "    vec4 cSW = texture2D(u_texture, coordXC_uu + vec2(-offset_u.x, +offset_u.y));\n" +
            "    vec4 cSE = texture2D(u_texture, coordXC_uu + vec2(+offset_u.x, +offset_u.y));\n" +
            "    \n" +
            "    bool r = (u_serpentine && mod(coordXC_cu.y, 2.) > 1.);\n" +
            "    vec4 kc = (r ? cW : cE);\n" +
            "    vec3 rgb1 = kc.rgb;\n" +
            "    vec3 rgb2 = floor(rgb1 * u_levels) / (u_levels - 1.);\n" +
            "    \n" +
            "    vec3 m = (7.*(r?cE:cW) + (r?3.:1.)*cSW + 5.*cS + (r?1.:3.)*cSE).rgb / 16.;\n" +
            "    vec3 rgb3 = kc.rgb + (rgb1 - rgb2) * m;\n" +
            "    gl_FragColor = vec4(u_colorDither ? rgb3 : vec3(brightness(rgb3)), kc.a);\n" +
            "}\n";

    public TUniformBool u_serpentine = new TUniformBool();
    /**
     * When false, the shader replaces rgb3 with its channel mean in all three channels, giving
     * grey output.
     */
    public TUniformBool u_colorDither = new TUniformBool();
    public TUniformFloat u_levels = new TUniformFloat();

    /**
     * Builds only the program; the public constructor chains here before setting the three
     * uniforms.
     */
    private DiffusionFilter()
    {
        super("" +
                "varying vec2 v_coord_uu;\n" +
                "\n" +
                "void main() {\n" +
                "    gl_Position = (u_vertexTransform * a_vertexPosition);\n" +
                "    v_coord_uu = a_coord_uu;\n" +
                "}", FRAGMENT_SHADER_MOLD);
    }

    public DiffusionFilter(boolean serpentine, boolean colorDither, float levels)
    {
        this();
        u_serpentine.set(serpentine);
        u_colorDither.set(colorDither);
        u_levels.set(levels);
    }

    public static class Preset extends Filter.PresetBase<DiffusionFilter>
    {
        public static final long serialVersionUID = -1655465680933926703L;
        /**
         * The generator ignores frameRect and passes the captured settings straight through.
         */
        public Preset(int ID, String nameKey, final boolean serpentine, final boolean colorDither, final float levels)
        {
            super(ID, nameKey, new FilterGenerator<DiffusionFilter>()
            {
                public static final long serialVersionUID = 3335457013889391807L;

                @Override
                public DiffusionFilter generate(Rect frameRect)
                {
                    return new DiffusionFilter(serpentine, colorDither, levels);
                }
            });
        }
    }
}
