/*
 * Base for filters that run a caller-supplied fragment shader behind a fixed vertex shader, which
 * only passes texture coordinates through, and that queue this same program as one or more passes.
 * u_newColor starts as opaque black and u_iterations starts at one, so by default a single pass is
 * queued.
 */
package com.solvelin.TextureEditor.filters.abstracts;

import android.graphics.Color;

import com.solvelin.TextureEditor.filters.FilterProgram;
import com.solvelin.TextureEditor.filters.helpers.FilterPassQueue;
import com.solvelin.tengine.programs.vars.uniforms.TUniformInt;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec4;

public abstract class BinaryFilter extends FilterProgram {

    public static final long serialVersionUID = -2998042469369356260L;


    protected TUniformVec4 u_newColor = new TUniformVec4(Color.BLACK);

    private TUniformInt u_iterations = new TUniformInt(1);


    public BinaryFilter(String fs) {
        super("" +
                "varying vec2 v_coord_uu;\n" +
                "\n" +
                "void main() {\n" +
                "    gl_Position = (u_vertexTransform * a_vertexPosition);\n" +
                "    v_coord_uu = a_coord_uu;\n" +
                "}", fs);
    }


    @Override
    public void queuePasses(FilterPassQueue queue) {
        // The loop adds this program once per iteration, so an iteration count of zero or below
        // queues no pass at all.
        for (int k = 0; k < u_iterations.get(); k++) {
            queue.add(this);
        }
    }

}
