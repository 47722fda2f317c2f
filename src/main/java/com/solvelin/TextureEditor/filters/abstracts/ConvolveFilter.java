/*
 * Builds a 2D convolution fragment shader from a kernel grid that subclasses supply by overriding
 * _getKernel. The default kernel is a 3x3 identity that only copies the centre texel. Each
 * non-zero cell becomes one texture2D tap added to sum, and the code is inserted at the
 * {CONVOLUTION} marker of the mold before the base class finishes the source.
 */
package com.solvelin.TextureEditor.filters.abstracts;

import com.solvelin.TextureEditor.filters.FilterProgram;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;
import com.zalvotec.helpers.Str;

public abstract class ConvolveFilter extends FilterProgram {

    private static final long serialVersionUID = 4439929277554116897L;


    /* Fields access for subclasses */
    public TUniformFloat u_amount = new TUniformFloat();


    public ConvolveFilter() {
        super("" +
                "varying vec2 v_coord_uu;\n" +
                "\n" +
                "void main() {\n" +
                "    gl_Position = (u_vertexTransform * a_vertexPosition);\n" +
                "    v_coord_uu = a_coord_uu;\n" +
                "}", FRAGMENT_SHADER_MOLD);
    }


    protected Object[][] _getKernel() {
        Object[][] kernel = {
                {0, 0, 0},
                {0, 1, 0},
                {0, 0, 0}};
        return kernel;
    }


    @Override
    protected String _getFragmentShaderSource(String sourceMold) {

        Object[][] kernel = _getKernel();

        StringBuilder sb = new StringBuilder();
        sb.append("    vec4 sum = vec4(0.0);\n");
        // Offsets are taken from the centre cell as x - xC/2. A 3-wide row gives -1, 0 and +1,
        // while a 4-wide row gives -2 to +1. Row length is read per row, so rows may differ.
        for (int y = 0, yC = kernel.length; y < yC; y++) {
            for (int x = 0, xC = kernel[y].length; x < xC; x++) {
                Object co = kernel[y][x];
                float cf = _getFloat(co);
                // A cell that is not a Number is pasted into the shader through its string form,
                // so it must be a valid GLSL float expression.
                boolean conv = !Float.isNaN(cf);
                // numeric zero cells are skipped; non-numeric cells are inserted as shader expressions
                if (!conv || cf != 0)
                    sb.append(Str.format("    sum += texture2D(u_texture, coordXC_uu + " + CODE_coordFromC_u("vec2(%+.1f, %+.1f)") + ") * " + (conv ? "%+.3f" : "%s") + ";\n",
                            (x - xC / 2) * 1f,
                            (y - yC / 2) * 1f,
                            conv ? cf : co));
            }
        }

        sourceMold = sourceMold.replace(MARKER_CONVOLUTION, sb);

        return super._getFragmentShaderSource(sourceMold);
    }


    /**
     * A Number whose float value is NaN takes the same path as a non-number and is printed through
     * its toString.
     */
    private float _getFloat(Object number) {
        return number instanceof Number ? ((Number) number).floatValue() : Float.NaN;
    }


    private static final String MARKER_CONVOLUTION = "{CONVOLUTION}";
    private static final String FRAGMENT_SHADER_MOLD = "" +
            "varying vec2 v_coord_uu;\n" +
            "\n" +
            "void main() {\n" +
            "    vec2 coordXC_uu = " + CODE_coordXC_uu("v_coord_uu") + ";\n" +
            "    \n" +
            "{CONVOLUTION}" +
            "    gl_FragColor = sum;\n" +
            "}\n";

}
