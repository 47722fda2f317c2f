/*
 * Shader filter that converts premultiplied-alpha pixels back to straight colour by dividing rgb
 * by alpha, leaving alpha itself unchanged; the Preset's generator simply creates a new instance.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import com.solvelin.TextureEditor.filters.abstracts.Filter;

public class UnpremultiplyFilter extends FilterProgram {
    // <editor-fold defaultstate="collapsed" desc="IMPLEMENTATION">
    public static final long serialVersionUID = 1400502073614544672L;

    /**
     * Unlike the other colour filters here, the result is not multiplied by alpha again. Example:
     * (0.25, 0.25, 0.25, 0.5) becomes about (0.5, 0.5, 0.5, 0.5), and the tiny epsilon keeps a
     * zero-alpha pixel from dividing by zero.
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
            + "\n    gl_FragColor = unpremultiply(tc);"
            + "\n}"
            + "\n";

    /**
     * Declares no uniforms of its own, so nothing needs setting after construction.
     */
    public UnpremultiplyFilter() {
        super("varying vec2 v_coord_uu;\n\nvoid main() {\n    gl_Position = (u_vertexTransform * a_vertexPosition);\n    v_coord_uu = a_coord_uu;\n}",
                FRAGMENT_SHADER_MOLD);
    }

    public static class Preset extends Filter.PresetBase<UnpremultiplyFilter> {
        public static final long serialVersionUID = -8905261232208408383L;

        public Preset(int id, String title) {
            super(id, title, new FilterGenerator<UnpremultiplyFilter>() {
                public static final long serialVersionUID = -301950515801833623L;

                @Override
                public UnpremultiplyFilter generate(Rect canvasRect) {
                    return new UnpremultiplyFilter();
                }
            });
        }
    }
    // </editor-fold>
}
