/*
 * Builds a fragment shader that overlays each pixel with copies of the texture sampled at
 * repeatedly inverse-transformed coordinates. Each copy is scaled by an alpha interpolated from
 * start to end and merged onto the running colour. The iteration count is written into the source
 * as a literal loop bound and also serves as the mold hash. The matrix and its inverse are
 * draw-time uniforms, and _updateMatrix refreshes them just before each draw.
 */
package com.solvelin.TextureEditor.filters.abstracts;

import android.graphics.Matrix;

import com.solvelin.TextureEditor.filters.FilterProgram;
import com.solvelin.TextureEditor.filters.helpers.FilterFunctions;
import com.solvelin.tengine.programs.TProgram;
import com.solvelin.tengine.programs.vars.uniforms.TUniformBool;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;
import com.solvelin.tengine.programs.vars.uniforms.TUniformInt;
import com.solvelin.tengine.programs.vars.uniforms.TUniformMat3;
import com.solvelin.tengine.textures.TTexture;

/**
 * Merges the texture with repeatedly transformed copies of itself, fading from start alpha to end alpha.
 */
public class TransformedMergeFilter extends FilterProgram {

    public static final long serialVersionUID = 4402988433798263578L;


    /* Fields access for subclasses */
    public TUniformBool u_startAtMiddle = new TUniformBool();
    public TUniformFloat u_startAlpha = new TUniformFloat();
    public TUniformFloat u_endAlpha = new TUniformFloat();
    /**
     * The count is used twice: written into the source as the loop bound, and read as a uniform in
     * the alpha fraction.
     */
    public TUniformInt u_iterations = new TUniformInt();

    /* Fields access for subclasses */
    @TProgram.DrawTime
    public TUniformMat3 u_matrix = new TUniformMat3();

    /* Fields access for subclasses */
    @TProgram.DrawTime
    public TUniformMat3 u_inverseMatrix = new TUniformMat3();


    /**
     * This leaves both matrix uniforms unset; a subclass using it supplies them through _setMatrix
     * or _updateMatrix.
     */
    protected TransformedMergeFilter() {
        super("" +
                "varying vec2 v_coord_uu;\n" +
                "\n" +
                "void main() {\n" +
                "    gl_Position = (u_vertexTransform * a_vertexPosition);\n" +
                "    v_coord_uu = a_coord_uu;\n" +
                "}", FRAGMENT_SHADER_MOLD);
    }


    public TransformedMergeFilter(Matrix matrix, boolean startAtMiddle, float startAlpha, float endAlpha, int iterations) {
        this();
        // A null matrix skips _setMatrix, leaving both matrix uniforms as constructed.
        if (matrix != null)
            _setMatrix(matrix);
        u_startAtMiddle.set(startAtMiddle);
        u_startAlpha.set(startAlpha);
        u_endAlpha.set(endAlpha);
        u_iterations.set(iterations);
    }


    @Override
    protected int _getFragmentMoldContentHash() {
        // The iteration count is the only value substituted into the mold, so it alone tells one
        // generated source from another.
        return u_iterations.get();
    }

    @Override
    protected String _getFragmentShaderSource(String sourceMold) {
        // Every {iterations} occurrence is replaced because shader loop bounds must be constant
        // expressions, so the count cannot come from the uniform there.
        sourceMold = sourceMold.replace("{iterations}", "" + u_iterations.get());
        return super._getFragmentShaderSource(sourceMold);
    }


    /**
     * This hook is empty by default and runs before every draw, so a subclass can recompute the
     * matrices from current values.
     */
    protected void _updateMatrix() { }

    protected void _setMatrix(Matrix matrix) {
        Matrix inverseMatrix = new Matrix();
        // Android's Matrix.invert leaves its argument untouched when the matrix is singular, so
        // the inverse stays identity in that case.
        matrix.invert(inverseMatrix);
        u_matrix.set(matrix);
        u_inverseMatrix.set(inverseMatrix);
    }


    @Override
    public void draw() {
        TTexture tx = u_texture.get();
        // Linear filtering is needed because the transformed coordinates land between texels.
        if (tx != null)
            tx.setProperties(TTexture.Interpolation.LINEAR, TTexture.Interpolation.LINEAR, true);
        _updateMatrix();
        super.draw();
    }


    /**
     * With startAtMiddle and 6 iterations, the coordinate first moves 3 steps forward, then 6
     * inverse steps sample the offsets +2 to -3 around the pixel. The alpha for step i is
     * mix(start, end, (i+1)/iterations), so the last copy uses endAlpha exactly. texture2DCropped
     * returns transparent black outside 0..1, so copies shifted past an edge add nothing.
     */
    private static final String FRAGMENT_SHADER_MOLD = "" +
            "varying vec2 v_coord_uu;\n" +
            "vec4 texture2DCropped(sampler2D texture, vec2 coord) {\n" +
            "    vec4 tc = texture2D(texture, coord);\n" +
            "    if (coord.x < 0.0 || coord.x > 1.0 || coord.y < 0.0 || coord.y > 1.0)\n" +
            "        return vec4(0.0);\n" +
            "    return tc;\n" +
            "}\n" +
            "\n" +
            "void main() {\n" +
            "    vec2 coordXC_uu = " + CODE_coordXC_uu("v_coord_uu") + ";\n" +
            "    \n" +
            "    vec4 mc = texture2D(u_texture, coordXC_uu);\n" +
            "    vec3 tc_uu = vec3(coordXC_uu, 1.0);\n" +
            "    \n" +
            "    // start at half-way back step, so the steps fall around the untransformed position\n" +
            "    if (u_startAtMiddle) {\n" +
            "        for (int i=0; i<{iterations} / 2; i++) {\n" +
            "            tc_uu = u_matrix * tc_uu;\n" +
            "        }\n" +
            "    }\n" +
            "    \n" +
            "    // add overlays\n" +
            "    for (int i=0; i<{iterations}; i++) {\n" +
            "        tc_uu = u_inverseMatrix * tc_uu;\n" +
            "        vec4 oc = texture2DCropped(u_texture, tc_uu.xy);\n" +
            "        float a = mix(u_startAlpha, u_endAlpha, float(i + 1) / float(u_iterations));\n" +
            "        oc.a *= a;\n" +
            "        oc.rgb *= a;\n" +
            "        \n" +
            FilterFunctions.indent("        ", FilterFunctions.CODE_mergeColors("oc", "mc", "mc")) +
            "    }\n" +
            "    \n" +
            "    gl_FragColor = mc;\n" +
            "}\n";

}
