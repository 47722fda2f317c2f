/*
 * Builds a colour-key filter on the GPU: the public constructor runs the private one, which hands
 * a fixed vertex shader and the fragment template to FilterProgram, then loads the three
 * tolerances and the key colour that the fragment shader reads. Preset captures the same arguments
 * in a generator that ignores the area it is given, so every area gets an identical filter.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.filters.helpers.FilterFunctions;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec4;

/**
 * Erases the pixels whose colour lies near the key colour u_backColor: a pixel becomes
 * transparent when its hue, saturation and value each differ from the key's by less than the
 * tolerance. Hue distance is measured around the colour circle, so 0.95 and 0.05 are 0.1 apart.
 */
public class ChromeKeyFilter extends FilterProgram {
    public static final long serialVersionUID = -2049431337915706032L;

    /**
     * Colour is divided by alpha before the comparison, which undoes premultiplication, and alpha
     * is floored at 0.0001 so a transparent pixel does not divide by zero. Without the division, a
     * half-transparent pixel of the key colour would read darker and miss the key. Matching pixels
     * become vec4(0.0), fully transparent, and the rest pass through as read.
     */
    private static final String FRAGMENT_SHADER_MOLD = "" +
            "varying vec2 v_coord_uu;\n" +
            FilterFunctions.FUNC_hsv +
            "\n" +
            "void main() {\n" +
            "    vec2 coordXC_uu = " + CODE_coordXC_uu("v_coord_uu") + ";\n" +
            "    \n" +
            "    vec4 tc = texture2D(u_texture, coordXC_uu);\n" +
            "    vec3 hsv = rgb2hsv(tc.rgb / max(tc.a, 0.0001));\n" +
            "    vec3 keyHsv = rgb2hsv(u_backColor.rgb);\n" +
            "    vec3 d = abs(hsv - keyHsv);\n" +
            "    d.x = min(d.x, 1.0 - d.x);\n" +
            "    \n" +
            "    if (d.x < u_hTolerance && d.y < u_sTolerance && d.z < u_vTolerance) {\n" +
            "        gl_FragColor = vec4(0.0);\n" +
            "    } else {\n" +
            "        gl_FragColor = tc;\n" +
            "    }\n" +
            "}\n";

    /**
     * Each is compared with a strict <, so a tolerance of 0 erases nothing. Hue distance never
     * exceeds 0.5 after the wrap, so a hue tolerance above 0.5 ignores hue entirely.
     */
    public TUniformFloat
            u_hTolerance = new TUniformFloat(),
            u_sTolerance = new TUniformFloat(),
            u_vTolerance = new TUniformFloat();
    /**
     * Only its rgb reaches the comparison.
     */
    public TUniformVec4 u_backColor = new TUniformVec4();

    private ChromeKeyFilter() {
        super("varying vec2 v_coord_uu;\n\nvoid main() {\n    gl_Position = (u_vertexTransform * a_vertexPosition);\n    v_coord_uu = a_coord_uu;\n}",
                FRAGMENT_SHADER_MOLD);
    }

    /**
     * Tolerances are 0..1; backColor is the ARGB key colour (its alpha is not used).
     */
    public ChromeKeyFilter(float hTolerance, float sTolerance, float vTolerance, int backColor) {
        this();
        u_hTolerance.set(hTolerance);
        u_sTolerance.set(sTolerance);
        u_vTolerance.set(vTolerance);
        u_backColor.set(backColor);
    }

    public static class Preset extends Filter.PresetBase<ChromeKeyFilter> {
        public static final long serialVersionUID = 3339512883415512310L;

        public Preset(int titleRes, String label, final float hTolerance, final float sTolerance, final float vTolerance, final int backColor) {
            super(titleRes, label, new FilterGenerator<ChromeKeyFilter>() {
                private static final long serialVersionUID = -8131519062370449468L;

                @Override
                public ChromeKeyFilter generate(Rect rect) {
                    return new ChromeKeyFilter(hTolerance, sTolerance, vTolerance, backColor);
                }
            });
        }
    }
}
