/*
 * Shader filter that recolours an image by its brightness, blending from a shadow colour through a
 * mid colour to a highlight colour. The constructor loads the three colours into uniforms, and
 * Preset stores them so its generator can build a fresh filter later.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec4;

public class TritoneFilter extends FilterProgram {
    // <editor-fold defaultstate="collapsed" desc="IMPLEMENTATION">
    public static final long serialVersionUID = -4896755737409605995L;

    /**
     * All four components of each colour are blended, so the output alpha comes from these colours
     * rather than from the source pixel, and the final rgb is multiplied by that blended alpha.
     */
    public TUniformVec4 u_shadowColor = new TUniformVec4();
    public TUniformVec4 u_midColor = new TUniformVec4();
    public TUniformVec4 u_highColor = new TUniformVec4();

    /**
     * Brightness is the average of the unpremultiplied rgb. Below 0.5 it is doubled to blend
     * shadow into mid; from 0.5 up, b*2-1 blends mid into high. Example: b 0.25 lands halfway
     * between shadow and mid, b 0.5 gives exactly mid, and b 0.75 lands halfway between mid and
     * high.
     */
    private static final String FRAGMENT_SHADER_MOLD = ""
            + "varying vec2 v_coord_uu;"
            + "\nvec4 unpremultiply(vec4 c) {"
            + "\n    return vec4(c.rgb / (c.a + 0.0000001), c.a);"
            + "\n}"
            + "\n"
            + "\nvoid main() {"
            + "\n    vec2 coordXC_uu = " + CODE_coordXC_uu("v_coord_uu") + ";"
            + "\n    "
            + "\n    vec4 tc = texture2D(u_texture, coordXC_uu);"
            + "\n    tc = unpremultiply(tc);"
            + "\n    "
            + "\n    float b = (tc.r+tc.g+tc.b)/3.0;"
            + "\n    if (b < 0.5) {"
            + "\n        gl_FragColor = mix(u_shadowColor, u_midColor, b*2.0);"
            + "\n    } else {"
            + "\n        gl_FragColor = mix(u_midColor, u_highColor, b*2.0-1.0);"
            + "\n    }"
            + "\ngl_FragColor.rgb *= gl_FragColor.a;"
            + "\n}"
            + "\n";

    private TritoneFilter() {
        super("varying vec2 v_coord_uu;\n\nvoid main() {\n    gl_Position = (u_vertexTransform * a_vertexPosition);\n    v_coord_uu = a_coord_uu;\n}",
                FRAGMENT_SHADER_MOLD);
    }

    public TritoneFilter(int shadowColor, int midColor, int highColor) {
        this();
        u_shadowColor.set(shadowColor);
        u_midColor.set(midColor);
        u_highColor.set(highColor);
    }

    public static class Preset extends Filter.PresetBase<TritoneFilter> {
        private static final long serialVersionUID = -7274741566148294974L;

        public Preset(int id, String title, final int shadowColor, final int midColor, final int highColor) {
            super(id, title, new FilterGenerator<TritoneFilter>() {
                private static final long serialVersionUID = 5211925393886762762L;

                @Override
                public TritoneFilter generate(Rect canvasRect) {
                    return new TritoneFilter(shadowColor, midColor, highColor);
                }
            });
        }
    }
    // </editor-fold>
}
