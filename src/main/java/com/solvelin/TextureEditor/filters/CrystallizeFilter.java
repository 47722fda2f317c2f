/*
 * Draws a hexagonal crystallize effect. Each fragment takes the colour sampled at the centre of
 * its hexagon cell and blends toward an edge colour near the cell border. The fragment shader
 * works in the pixel-sized units that the preset radius and frame sizes use elsewhere in these
 * filters. It finds the cell centre with nearestHex, measures a hexagonal distance to it with
 * hexDist, and mixes in premultiplied space before unpremultiplying. queuePasses adds the single
 * pass, and presets build a filter from fixed settings.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.filters.helpers.FilterPassQueue;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec4;

public class CrystallizeFilter extends FilterProgram
{
    public static final long serialVersionUID = 5085775834141894751L;

    /**
     * hexDist takes the larger of the horizontal offset and the offset projected onto a 30-degree
     * diagonal, then divides by cos 30, so its level sets are hexagons. Example: an offset of (0,
     * 10) gives 10, while (10, 0) gives about 11.55. nearestHex splits the plane into rectangles
     * 2r wide and h+s tall, uses slope h/r line tests to move a point into the neighbouring cell,
     * and shifts odd rows by r. For s = 10, h = 5 and r ≈ 8.66.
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
            "const float PI = 3.14159265359;\n" +
            "const float TAU = 2.0*PI;\n" +
            "const float deg30 = TAU/12.0;\n" +
            "\n" +
            "float hexDist(vec2 a, vec2 b) {\n" +
            "    vec2 p_c = abs(b-a);\n" +
            "    float s2 = sin(deg30);\n" +
            "    float c = cos(deg30);\n" +
            "    \n" +
            "    float diagDist = s2*p_c.x + c*p_c.y;\n" +
            "    return max(diagDist, p_c.x)/c;\n" +
            "}\n" +
            "\n" +
            "vec2 nearestHex(float s, vec2 st) {\n" +
            "    float h = sin(deg30)*s;\n" +
            "    float r = cos(deg30)*s;\n" +
            "    float b = s + 2.0*h;\n" +
            "    float a = 2.0*r;\n" +
            "    float m = h/r;\n" +
            "    \n" +
            "    vec2 sect = st/vec2(2.0*r, h+s);\n" +
            "    vec2 sectPxl = mod(st, vec2(2.0*r, h+s));\n" +
            "    \n" +
            "    float aSection = mod(floor(sect.y), 2.0);\n" +
            "    \n" +
            "    vec2 coord = floor(sect);\n" +
            "    if (aSection > 0.0) {\n" +
            "        if (sectPxl.y < (h-sectPxl.x*m)) {\n" +
            "            coord -= 1.0;\n" +
            "        } else if(sectPxl.y < (-h + sectPxl.x*m)) {\n" +
            "            coord.y -= 1.0;\n" +
            "        }\n" +
            "    \n" +
            "    } else {\n" +
            "        if (sectPxl.x > r) {\n" +
            "            if(sectPxl.y < (2.0*h - sectPxl.x * m)) {\n" +
            "                coord.y -= 1.0;\n" +
            "            }\n" +
            "        } else  {\n" +
            "            if(sectPxl.y < (sectPxl.x*m)) {\n" +
            "                coord.y -= 1.0;\n" +
            "            } else {\n" +
            "                coord.x -= 1.0;\n" +
            "            }\n" +
            "        }\n" +
            "    }\n" +
            "    \n" +
            "    float xoff = mod(coord.y, 2.0)*r;\n" +
            "    return vec2(coord.x*2.0*r-xoff, coord.y*(h+s))+vec2(r*2.0, s);\n" +
            "}\n" +
            "\n" +
            "void main() {\n" +
            "    vec2 coordXC_cu = " + CODE_coordXC_cu("v_coord_uu") + ";\n" +
            "    \n" +
            "    vec2 nearest_cc = nearestHex(u_pointRadius_c, coordXC_cu);\n" +
            "    vec4 tc = premultiply(texture2D(u_texture, " + CODE_coordFromC_u("nearest_cc") + "));\n" +
            "    float dist_c = hexDist(coordXC_cu, nearest_cc);\n" +
            "    \n" +
            "    float ir_c = u_pointRadius_c * (1. - u_edgeThickness);\n" +
            "    float fr_c = max(ir_c * u_edgeFade, .000001);\n" +
            "    float v = clamp((dist_c - (ir_c - fr_c)) / fr_c, 0., 1.);\n" +
            "    gl_FragColor = unpremultiply(mix(tc, u_edgeColor, v));\n" +
            "}\n";

    /**
     * Cell size in the shader's pixel-scale units; it is passed to nearestHex as s and is also the
     * base for the edge band.
     */
    public TUniformFloat u_pointRadius_c = new TUniformFloat();
    /**
     * Inner radius ir = radius*(1-thickness), band width fr = ir*fade, and the mix ramps from
     * texture to edge colour as the distance goes from ir-fr to ir. Example: radius 10, thickness
     * 0.2 and fade 0.5 give ir 8 and fr 4. The cell colour is pure up to distance 4, half-mixed at
     * 6, and pure edge colour from 8 on.
     */
    public TUniformFloat u_edgeThickness = new TUniformFloat();
    /**
     * When this is 0, the shader floors fr at 0.000001, so the division stays finite and the ramp
     * becomes a hard step at ir.
     */
    public TUniformFloat u_edgeFade = new TUniformFloat();
    public TUniformVec4 u_edgeColor = new TUniformVec4();

    /**
     * Builds only the program; the public constructor chains here and then fills the four
     * uniforms.
     */
    private CrystallizeFilter()
    {
        super("" +
                "varying vec2 v_coord_uu;\n" +
                "\n" +
                "void main() {\n" +
                "    gl_Position = (u_vertexTransform * a_vertexPosition);\n" +
                "    v_coord_uu = a_coord_uu;\n" +
                "}", FRAGMENT_SHADER_MOLD);
    }

    public CrystallizeFilter(float pointRadius, float edgeThickness, float edgeFade, int edgeColor)
    {
        this();
        u_pointRadius_c.set(pointRadius);
        u_edgeThickness.set(edgeThickness);
        u_edgeFade.set(edgeFade);
        u_edgeColor.set(edgeColor);
    }

    @Override
    public void queuePasses(FilterPassQueue queue)
    {
        // The pass is flagged high variance whenever fade is zero. Then the
        // edge band collapses to a hard step and fr sits at its floor.
        queue.add(this).isHighVariance = u_edgeFade.get() == 0f;
    }

    public static class Preset extends Filter.PresetBase<CrystallizeFilter>
    {
        public static final long serialVersionUID = -3187063132070201737L;
        /**
         * The generator ignores frameRect, so the radius is used as given rather than scaled to
         * the frame.
         */
        public Preset(int ID, String nameKey, final float pointRadius_c, final float edgeThickness, final float edgeFade, final int edgeColor)
        {
            super(ID, nameKey, new FilterGenerator<CrystallizeFilter>()
            {
                public static final long serialVersionUID = -1138845000768409501L;

                @Override
                public CrystallizeFilter generate(Rect frameRect)
                {
                    return new CrystallizeFilter(pointRadius_c, edgeThickness, edgeFade, edgeColor);
                }
            });
        }
    }
}
