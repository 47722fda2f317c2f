/*
 * Erodes a two-colour image. The shader leaves every pixel as it is except exact opaque-black
 * ones. Each of those becomes u_newColor when the count of its non-black neighbours, plus one,
 * reaches u_threshold. The threshold therefore decides how exposed a black pixel's edge must be
 * before the pixel is replaced. Preset builds filters from a fixed threshold.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import com.solvelin.TextureEditor.filters.abstracts.BinaryFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.tengine.programs.vars.uniforms.TUniformInt;

public class ErodeFilter extends BinaryFilter {
    public static final long serialVersionUID = -991408836652920570L;

    /**
     * The count starts at 1 and adds one for each of the eight neighbours that differs from
     * ON_COLOR. Example: with threshold 3, a black pixel with two non-black neighbours reaches 1 +
     * 2 = 3 and is replaced, while one with a single such neighbour stays black. Comparisons are
     * exact, so any pixel that is not exactly (0, 0, 0, 1) counts as off.
     */
    private static final String FRAGMENT_SHADER_MOLD =
            "varying vec2 v_coord_uu;\n" +
                    "const vec4 TRANSPARENT = vec4(0.0, 0.0, 0.0, 0.0);\n" +
                    "const vec4 WHITE       = vec4(1.0, 1.0, 1.0, 1.0);\n" +
                    "const vec4 BLACK       = vec4(0.0, 0.0, 0.0, 1.0);\n" +
                    "const vec4 RED         = vec4(1.0, 0.0, 0.0, 1.0);\n" +
                    "const vec4 GREEN       = vec4(0.0, 1.0, 0.0, 1.0);\n" +
                    "const vec4 BLUE        = vec4(0.0, 0.0, 1.0, 1.0);\n" +
                    "const vec4 YELLOW      = vec4(1.0, 1.0, 0.0, 1.0);\n" +
                    "const vec4 FUCHSIA     = vec4(1.0, 0.0, 1.0, 1.0);\n" +
                    "const vec4 AQUA        = vec4(0.0, 1.0, 1.0, 1.0);\n" +
                    "const vec4 ORANGE      = vec4(1.0, .65, 0.0, 1.0);\n" +
                    "const vec4 PINK        = vec4(1.0, .75, .80, 1.0);\n" +
                    "const vec4 VIOLET      = vec4(.93, .51, .93, 1.0);\n" +
                    "\n" +
                    "const vec4 ON_COLOR = vec4(0., 0., 0., 1.);\n" +
                    "\n" +
                    "void main() {\n" +
                    "    vec2 coordXC_uu = " + CODE_coordXC_uu("v_coord_uu") + ";\n" +
                    "    \n" +
                    "    vec4 tc = texture2D(u_texture, coordXC_uu);\n" +
                    "    gl_FragColor = tc;\n" +
                    "    \n" +
                    "    if (tc == ON_COLOR) {\n" +
                    "        vec2 offset_u = " + CODE_coordFromC_u("1.") + ";\n" +
                    "        int neighboursOn = 1;\n" +
                    "        neighboursOn += texture2D(u_texture, coordXC_uu + vec2(-offset_u.x, -offset_u.y)) != ON_COLOR ? 1 : 0;\n" +
                    "        neighboursOn += texture2D(u_texture, coordXC_uu + vec2(         0., -offset_u.y)) != ON_COLOR ? 1 : 0;\n" +
                    "        neighboursOn += texture2D(u_texture, coordXC_uu + vec2(+offset_u.x, -offset_u.y)) != ON_COLOR ? 1 : 0;\n" +
                    "        neighboursOn += texture2D(u_texture, coordXC_uu + vec2(-offset_u.x,          0.)) != ON_COLOR ? 1 : 0;\n" +
                    "        neighboursOn += texture2D(u_texture, coordXC_uu + vec2(+offset_u.x,          0.)) != ON_COLOR ? 1 : 0;\n" +
                    "        neighboursOn += texture2D(u_texture, coordXC_uu + vec2(-offset_u.x, +offset_u.y)) != ON_COLOR ? 1 : 0;\n" +
                    "        neighboursOn += texture2D(u_texture, coordXC_uu + vec2(         0., +offset_u.y)) != ON_COLOR ? 1 : 0;\n" +
                    "        neighboursOn += texture2D(u_texture, coordXC_uu + vec2(+offset_u.x, +offset_u.y)) != ON_COLOR ? 1 : 0;\n" +
                    "        if (neighboursOn >= u_threshold)\n" +
                    "            gl_FragColor = u_newColor;\n" +
                    "    }\n" +
                    "}\n";

    /**
     * Defaults to 2: a black pixel with at least one non-black neighbour is replaced. A threshold
     * of 1 replaces every black pixel, and anything above 9 replaces none, since the count is at
     * most 9.
     */
    public TUniformInt u_threshold = new TUniformInt(2);

    public ErodeFilter() {
        super(FRAGMENT_SHADER_MOLD);
    }

    public ErodeFilter(int threshold) {
        this();
        // 0xffffffff has every channel at its maximum, so eroded pixels become opaque white.
        u_newColor.set(0xff_ff_ff_ff);
        u_threshold.set(threshold);
    }

    // ========================================================================

    public static class Preset extends Filter.PresetBase<ErodeFilter> {
        public static final long serialVersionUID = 4883442737729741675L;

        public Preset(int id, String name, final int threshold) {
            super(id, name, new FilterGenerator<ErodeFilter>() {
                private static final long serialVersionUID = 8695665981614500989L;

                // srcRect is ignored; the threshold is the same for every image.
                @Override public ErodeFilter generate(Rect srcRect) {
                    return new ErodeFilter(threshold);
                }
            });
        }
    }
}
