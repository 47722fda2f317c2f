/*
 * Fades an image along a direction, in radial rings or in repeating bands. The shader rotates each
 * pixel's coordinate by the angle and folds the resulting distance according to u_sides. It then
 * multiplies the whole sample by a smoothstep of that distance between the fade start and start
 * plus width. Preset's generator scales the start and width by the shorter side of the source
 * rectangle, so preset values are fractions of that side.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.appsupport.helper.MH;
import com.solvelin.tengine.programs.vars.uniforms.TUniformBool;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;
import com.solvelin.tengine.programs.vars.uniforms.TUniformInt;

public class FadeFilter extends FilterProgram {
    public static final long serialVersionUID = -3843590281317581750L;
    public static final float DIAGONAL_WIDTH = (float) Math.sqrt(2);

    /**
     * nx is the coordinate's component along the rotated x axis. Mode 2 replaces it with the
     * distance from the origin. Mode 3 wraps it every 16 units; since GLSL mod floors, -4 becomes
     * 12. Mode 4 folds it into a triangle wave from 0 to 16 with period 32, so 20 becomes 12.
     * Every channel, not only alpha, is scaled by alphaMult.
     */
    private static final String FRAGMENT_SHADER_MOLD =
            "varying vec2 v_coord_uu;\n" +
                    "\n" +
                    "void main() {\n" +
                    "    vec2 coordXC_cu = " + CODE_coordXC_cu("v_coord_uu") + ";\n" +
                    "    vec2 coordXC_uu = " + CODE_coordFromC_u("coordXC_cu") + ";\n" +
                    "    \n" +
                    "    float c = cos(u_angleRad);\n" +
                    "    float s = sin(u_angleRad);\n" +
                    "    float nx = (+c * coordXC_cu.x + +s * coordXC_cu.y);\n" +
                    "    float ny = (-s * coordXC_cu.x + +c * coordXC_cu.y);\n" +
                    "    \n" +
                    "    if (u_sides == 2) {\n" +
                    "        nx = sqrt(nx * nx + ny * ny);\n" +
                    "    } else if (u_sides == 3) {\n" +
                    "        nx = mod(nx, 16.0);\n" +
                    "    } else if (u_sides == 4) {\n" +
                    "        nx = mod(nx, 32.0);\n" +
                    "        if (nx > 16.0) nx = 32.0 - nx;\n" +
                    "    }\n" +
                    "    float alphaMult = smoothstep(u_fadeStart_c, u_fadeStart_c + u_fadeWidth_c, nx);\n" +
                    "    \n" +
                    "    vec4 tc = texture2D(u_texture, coordXC_uu);\n" +
                    "    if (u_invert) alphaMult = 1.0 - alphaMult;\n" +
                    "    gl_FragColor = tc * alphaMult;\n" +
                    "}\n";

    public TUniformFloat u_angleRad = new TUniformFloat();
    /**
     * Selects the folding mode: 2, 3 and 4 as in the shader, while any other value leaves the
     * plain linear distance.
     */
    public TUniformInt u_sides = new TUniformInt();
    public TUniformFloat u_fadeStart_c = new TUniformFloat();
    public TUniformFloat u_fadeWidth_c = new TUniformFloat();
    public TUniformBool u_invert = new TUniformBool();

    private FadeFilter() {
        super("varying vec2 v_coord_uu;\n" +
                        "\n" +
                        "void main() {\n" +
                        "    gl_Position = (u_vertexTransform * a_vertexPosition);\n" +
                        "    v_coord_uu = a_coord_uu;\n" +
                        "}",
                FRAGMENT_SHADER_MOLD);
    }

    /**
     * @param sides 2-radial, 3-repeating, 4-mirrored repeating, anything else linear
     */
    public FadeFilter(float angleDeg, int sides, float fadeStart, float fadeWidth, boolean invert) {
        this();
        // The angle is stored in radians because the shader passes it straight to cos and sin.
        u_angleRad.set(MH.radFromDeg(angleDeg));
        u_sides.set(sides);
        u_fadeStart_c.set(fadeStart);
        u_fadeWidth_c.set(fadeWidth);
        u_invert.set(invert);
    }

    // ========================================================================

    public static class Preset extends Filter.PresetBase<FadeFilter> {
        public static final long serialVersionUID = 3640184608777149165L;

        public Preset(int id, String name, final float angleDeg, final int sides, final float fadeStart, final float fadeWidth, final boolean invert) {
            super(id, name, getNewFilterGenerator(angleDeg, sides, fadeStart, fadeWidth, invert));
        }

        public Preset(String nameTitle, float angleDeg, final int sides, final float fadeStart, final float fadeWidth, final boolean invert) {
            // Uses the same string as both name and title.
            this(nameTitle, nameTitle, angleDeg, sides, fadeStart, fadeWidth, invert);
        }

        public Preset(String name, String title, float angleDeg, int sides, float fadeStart, float fadeWidth, boolean invert) {
            super(name, title, getNewFilterGenerator(angleDeg, sides, fadeStart, fadeWidth, invert));
        }

        private static FilterGenerator<FadeFilter> getNewFilterGenerator(final float angleDeg, final int sides, final float fadeStart, final float fadeWidth, final boolean invert) {
            return new FilterGenerator<FadeFilter>() {
                private static final long serialVersionUID = 8204262369335336288L;

                @Override public FadeFilter generate(Rect srcRect) {
                    // Example: a 200x100 rectangle with fadeStart 0.25 and fadeWidth 0.5 gives a
                    // base of 100. The filter then fades from 25 to 75 units along the direction.
                    float baseUnit = Math.min((float) srcRect.width(), (float) srcRect.height());
                    return new FadeFilter(angleDeg, sides, baseUnit * fadeStart, baseUnit * fadeWidth, invert);
                }
            };
        }
    }
}
