/*
 * Shader filter that repeats the texture across the output a set number of times, optionally
 * flipping every other tile so neighbouring copies meet edge to edge. The constructor stores the
 * repeat count and mirror flag as uniforms, and Preset captures them for later generation.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.tengine.programs.vars.uniforms.TUniformBool;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;

public class TileFilter extends FilterProgram {
    // <editor-fold defaultstate="collapsed" desc="IMPLEMENTATION">
    public static final long serialVersionUID = -7110870709727336576L;

    public TUniformFloat u_count = new TUniformFloat();
    /**
     * Chosen inside the shader for each fragment, switching between reflected and plain wrapping.
     */
    public TUniformBool u_mirror = new TUniformBool();

    /**
     * The coordinate is first multiplied by u_count, so 0.8 with a count of 3 becomes 2.4. Plain
     * wrapping keeps the fractional part, giving 0.4. Mirroring wraps into 0 to 2 and reflects the
     * upper half, so 1.4 becomes 0.6 and 2.4 becomes 0.4, making odd tiles run backwards.
     */
    private static final String FRAGMENT_SHADER_MOLD = ""
            + "varying vec2 v_coord_uu;"
            + "\n"
            + "\nvoid main() {"
            + "\n    vec2 coord_tt = v_coord_uu * u_count;"
            + "\n    if (u_mirror) {"
            + "\n        coord_tt = mod(coord_tt, 2.);"
            + "\n        if (coord_tt.x > 1.) coord_tt.x = (2. - coord_tt.x);"
            + "\n        if (coord_tt.y > 1.) coord_tt.y = (2. - coord_tt.y);"
            + "\n    } else {"
            + "\n        coord_tt = mod(coord_tt, 1.);"
            + "\n    }"
            + "\n    gl_FragColor = texture2D(u_texture, coord_tt);"
            + "\n}"
            + "\n";

    private TileFilter() {
        super("varying vec2 v_coord_uu;\n\nvoid main() {\n    gl_Position = (u_vertexTransform * a_vertexPosition);\n    v_coord_uu = a_coord_uu;\n}",
                FRAGMENT_SHADER_MOLD);
    }

    public TileFilter(float count, boolean mirror) {
        this();
        u_count.set(count);
        u_mirror.set(mirror);
    }

    @Override
    public void draw() {
        super.draw();
    }

    public static class Preset extends Filter.PresetBase<TileFilter> {
        public static final long serialVersionUID = 8521084466270606892L;

        public Preset(int id, String title, final float count, final boolean mirror) {
            // The canvas rectangle is not used; count and mirror come only from the preset.
            super(id, title, new FilterGenerator<TileFilter>() {
                public static final long serialVersionUID = -5665443315874393058L;

                @Override
                public TileFilter generate(Rect canvasRect) {
                    return new TileFilter(count, mirror);
                }
            });
        }
    }
    // </editor-fold>
}
