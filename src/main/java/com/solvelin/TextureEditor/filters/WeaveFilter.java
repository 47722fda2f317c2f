/*
 * Builds a one-pass weave pattern: the public constructor passes the shaders through the private
 * one and loads every uniform, and Preset turns gap and width fractions into pixels for each area.
 * The shader splits the plane into cells of thread width plus gap and decides per cell which
 * thread lies on top. It then colours the pixel from the thread it falls in, shades it, and
 * outputs it premultiplied.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.tengine.programs.vars.uniforms.TUniformBool;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec2;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec4;

/**
 * A woven pattern of threads u_size_c wide with u_gap_c between them, in canvas pixels, laid over
 * and under one another in a checkerboard. Threads take the image's colour or u_xColor (threads
 * running along y) and u_yColor (threads along x). Round threads darken toward their sides; shaded
 * crossings darken where a thread dives under the other. Gaps are transparent.
 */
public class WeaveFilter extends FilterProgram {
    public static final long serialVersionUID = -3745930063226417779L;

    /**
     * GLSL mod uses floor, so m stays 0 or 1 for negative cell indices and the checkerboard
     * continues past the origin; for example, i = (-1, 0) gives m = 1. A pixel inside both threads
     * shows the top one, a pixel inside one thread shows that thread with crossing shading, and a
     * pixel inside neither is transparent.
     */
    private static final String FRAGMENT_SHADER_MOLD = "" +
            "varying vec2 v_coord_uu;\n" +
            "\n" +
            "void main() {\n" +
            "    vec2 coordXC_cc = " + CODE_coordXC_cc("v_coord_uu") + ";\n" +
            "    vec2 coordXC_uu = " + CODE_coordFromCc_uu("coordXC_cc") + ";\n" +
            "    vec2 size_c = max(u_size_c, vec2(0.001));\n" +
            "    vec2 cell_c = size_c + max(u_gap_c, vec2(0.0));\n" +
            "    vec2 p_c = coordXC_cc - u_origin_cc + size_c + u_gap_c * 0.5;\n" +
            "    \n" +
            "    vec2 n_c = mod(p_c, cell_c);\n" +
            "    vec2 i = floor(p_c / cell_c);\n" +
            "    bool inX = n_c.x < size_c.x;\n" +
            "    bool inY = n_c.y < size_c.y;\n" +
            "    // 1 where the x thread lies on top\n" +
            "    float m = mod(i.x + i.y, 2.0);\n" +
            "    \n" +
            "    vec2 d = u_roundThreads ? abs(size_c * 0.5 - n_c) / size_c / 2.0 : vec2(0.0);\n" +
            "    vec2 cr = u_shadeCrossings ? vec2(smoothstep(size_c.x * 0.5, size_c.x * 0.5 + u_gap_c.x, abs(size_c.x * 0.5 - n_c.x)),\n" +
            "                                     smoothstep(size_c.y * 0.5, size_c.y * 0.5 + u_gap_c.y, abs(size_c.y * 0.5 - n_c.y))) : vec2(0.0);\n" +
            "    \n" +
            "    vec4 tc = texture2D(u_texture, coordXC_uu);\n" +
            "    vec4 ic = vec4(tc.rgb / max(tc.a, 0.0001), tc.a);\n" +
            "    vec4 xc = u_useImageColors ? ic : u_xColor;\n" +
            "    vec4 yc = u_useImageColors ? ic : u_yColor;\n" +
            "    vec4 black = vec4(0.0, 0.0, 0.0, 1.0);\n" +
            "    vec4 c;\n" +
            "    \n" +
            "    if (inX && inY) {\n" +
            "        c = mix(m == 1.0 ? xc : yc, black, 2.0 * (m == 1.0 ? d.x : d.y));\n" +
            "    } else if (inX) {\n" +
            "        if (u_shadeCrossings) {\n" +
            "            float s = (m == 0.0 ? 1.0 - cr.y : cr.y) * 0.5;\n" +
            "            xc = mix(xc, black, s);\n" +
            "        }\n" +
            "        c = mix(xc, black, 2.0 * d.x);\n" +
            "    } else if (inY) {\n" +
            "        if (u_shadeCrossings) {\n" +
            "            float s = (m == 1.0 ? 1.0 - cr.x : cr.x) * 0.5;\n" +
            "            yc = mix(yc, black, s);\n" +
            "        }\n" +
            "        c = mix(yc, black, 2.0 * d.y);\n" +
            "    } else {\n" +
            "        c = vec4(0.0);\n" +
            "    }\n" +
            "    \n" +
            "    gl_FragColor = vec4(c.rgb * c.a, c.a);\n" +
            "}\n";

    /**
     * With size 10 and gap 4 the cell is 14. A pixel at u_origin_cc gets p = 0 + 10 + 2 = 12, the
     * middle of a gap, because p adds the size and half the gap.
     */
    public TUniformVec2 u_gap_c = new TUniformVec2();
    /**
     * Raised to 0.001 in the shader so the cell size and the roundness division never reach zero.
     */
    public TUniformVec2 u_size_c = new TUniformVec2();
    /**
     * When true, both directions take the pixel's unpremultiplied colour and u_xColor and u_yColor
     * go unread.
     */
    public TUniformBool u_useImageColors = new TUniformBool();
    /**
     * d is the distance from the thread centre as a share of width, halved: 0 at the centre and
     * 0.25 at an edge, so 2 * d mixes in up to half black at the sides.
     */
    public TUniformBool u_roundThreads = new TUniformBool();
    /**
     * cr ramps across a gap from 0 beside this cell's crossing to 1 beside the next cell's. s
     * picks the end where the thread lies underneath and darkens it by up to half there.
     */
    public TUniformBool u_shadeCrossings = new TUniformBool();
    /**
     * Kept unpremultiplied through the mixing; premultiplication happens once, in gl_FragColor.
     */
    public TUniformVec4 u_xColor = new TUniformVec4();
    public TUniformVec4 u_yColor = new TUniformVec4();

    private WeaveFilter() {
        super("varying vec2 v_coord_uu;\n\nvoid main() {\n    gl_Position = (u_vertexTransform * a_vertexPosition);\n    v_coord_uu = a_coord_uu;\n}",
                FRAGMENT_SHADER_MOLD);
    }

    /**
     * Gaps and widths are in canvas pixels; colours are ARGB.
     */
    public WeaveFilter(float xGap, float yGap, float xWidth, float yWidth, boolean useImageColors, boolean roundThreads, boolean shadeCrossings, int xColor, int yColor) {
        this();
        u_gap_c.set(xGap, yGap);
        u_size_c.set(xWidth, yWidth);
        u_useImageColors.set(useImageColors);
        u_roundThreads.set(roundThreads);
        u_shadeCrossings.set(shadeCrossings);
        u_xColor.set(xColor);
        u_yColor.set(yColor);
    }

    public static class Preset extends Filter.PresetBase<WeaveFilter> {
        public static final long serialVersionUID = 1853384519357957468L;

        /**
         * Gaps and widths are fractions of the shorter side of the area: 0.064 on a 750x1000 area
         * gives 48 px.
         */
        public Preset(int titleRes, String label, final float xGap, final float yGap, final float xWidth, final float yWidth,
                      final boolean useImageColors, final boolean roundThreads, final boolean shadeCrossings, final int xColor, final int yColor) {
            super(titleRes, label, new FilterGenerator<WeaveFilter>() {
                private static final long serialVersionUID = -1245716404233101587L;

                @Override
                public WeaveFilter generate(Rect rect) {
                    // One size drives both axes, so equal x and y fractions give square cells
                    // whatever the area's shape.
                    float size = Math.min(rect.width(), rect.height());
                    return new WeaveFilter(xGap * size, yGap * size, xWidth * size, yWidth * size, useImageColors, roundThreads, shadeCrossings, xColor, yColor);
                }
            });
        }
    }
}
