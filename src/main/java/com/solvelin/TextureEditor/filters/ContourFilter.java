/*
 * Draws contour lines where image brightness crosses quantized levels. The fragment shader samples
 * four diagonal neighbours, buckets their mean RGB into u_levels bands shifted by u_offset, and
 * where bands differ it blends the contour colour in with a strength set by local contrast times
 * u_scale. Constructors fill the uniforms, and Preset keeps the four values so it can rebuild the
 * filter per frame.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import com.solvelin.TextureEditor.filters.abstracts.BlendFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.filters.helpers.FilterFunctions;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec4;

public class ContourFilter extends FilterProgram {

    public static final long serialVersionUID = 1505274841055250351L;

    /**
     * table maps brightness to a band value. With u_levels 4 and u_offset 0, x 0.3 gives
     * floor(4*76.8/256) = 1, which becomes 85/255 = 0.333, and x 0.6 gives band 2, or 0.667. A
     * pixel is a contour pixel if nw differs from ne or sw, or ne differs from se. Its alpha is
     * then scaled by u_scale times the summed brightness differences, clamped to 0..1, and tc and
     * u_contourColor go through the generated NORMAL blend into gl_FragColor. Any other texel
     * passes through.
     */
    private static final String FRAGMENT_SHADER_MOLD =
            "varying vec2 v_coord_uu;\n" +
                    "float brightness(vec4 c) {\n" +
                    "    return (c.r + c.g + c.b) * 0.333333;\n" +
                    "}\n" +
                    "float brightness(vec3 c) {\n" +
                    "    return (c.r + c.g + c.b) * 0.333333;\n" +
                    "}\n" +
                    "\n" +
                    "float table(float x) {\n" +
                    "    float offsetl = floor(u_offset * 256. / u_levels);\n" +
                    "    float v = 255. * floor(u_levels * (x * 256. + offsetl) / 256.) / (u_levels - 1.) - offsetl;" +
                    "    v = floor(v) / 255.;" +
                    "    return clamp(v, 0., 1.);\n" +
                    "}\n" +
                    "\n" +
                    "void main() {\n" +
                    "    vec2 coordXC_uu = " + CODE_coordXC_uu("v_coord_uu") + ";\n" +
                    "    \n" +
                    "    vec2 offset_u = " + CODE_coordFromC_u("1.") + ";\n" +
                    "    vec4 tc = texture2D(u_texture, coordXC_uu);\n" +
                    "    float bNW = brightness(texture2D(u_texture, coordXC_uu + vec2(-offset_u.x, -offset_u.y)));\n" +
                    "    float bNE = brightness(texture2D(u_texture, coordXC_uu + vec2(+offset_u.x, -offset_u.y)));\n" +
                    "    float bSW = brightness(texture2D(u_texture, coordXC_uu + vec2(-offset_u.x, +offset_u.y)));\n" +
                    "    float bSE = brightness(texture2D(u_texture, coordXC_uu + vec2(+offset_u.x, +offset_u.y)));\n" +
                    "    \n" +
                    "    float nw = table(bNW);\n" +
                    "    float ne = table(bNE);\n" +
                    "    float sw = table(bSW);\n" +
                    "    float se = table(bSE);\n" +
                    "    \n" +
                    "    if (nw != ne || nw != sw || ne != se) {\n" +
                    "        float v = clamp(u_scale * (abs(bNW - bNE) + abs(bNW - bSW) + abs(bNE - bSE) + abs(bSW - bSE)), 0., 1.);\n" +
                    "        tc.a *= v;\n" +
                    FilterFunctions.indent("        ", FilterFunctions.CODE_blendOperation(BlendFilter.BlendOperation.NORMAL, "tc", "u_contourColor", "-", "gl_FragColor")) + "        \n" +
                    "    } else {\n" +
                    "        gl_FragColor = tc;\n" +
                    "    }\n" +
                    "}\n";

    /**
     * table divides by u_levels and by u_levels - 1, so useful levels are 2 or more. u_offset
     * shifts the band edges by floor(u_offset*256/u_levels) steps out of 256.
     */
    public TUniformFloat
            u_levels = new TUniformFloat(),
            u_scale = new TUniformFloat(),
            u_offset = new TUniformFloat();
    public TUniformVec4 u_contourColor = new TUniformVec4();

    /**
     * The vertex stage forwards a_coord_uu unchanged, and the fragment stage derives its sample
     * coordinate from it with inserted coordinate code.
     */
    private ContourFilter() {
        super(
                "varying vec2 v_coord_uu;\n" +
                        "\n" +
                        "void main() {\n" +
                        "    gl_Position = (u_vertexTransform * a_vertexPosition);\n" +
                        "    v_coord_uu = a_coord_uu;\n" +
                        "}",
                FRAGMENT_SHADER_MOLD);
    }

    /**
     * contourColor is a packed int handed to the vec4 uniform's set and is the colour blended over
     * contour pixels.
     */
    public ContourFilter(float levels, float scale, float offset, int contourColor) {
        this();

        u_levels.set(levels);
        u_scale.set(scale);
        u_offset.set(offset);
        u_contourColor.set(contourColor);
    }

    /**
     * Keeps the four values in a serializable generator whose generate ignores the frame and
     * returns a new filter on each call.
     */
    public static class Preset extends Filter.PresetBase<ContourFilter> {
        public static final long serialVersionUID = 7368165144930513329L;
        public Preset(int id, String name, final float levels, final float scale, final float offset, final int contourColor) {
            super(id, name, new FilterGenerator<ContourFilter>() {
                public static final long serialVersionUID = 6593931343369647886L;
                @Override public ContourFilter generate(Rect frame) {
                    return new ContourFilter(levels, scale, offset, contourColor);
                }
            });
        }
    }
}
