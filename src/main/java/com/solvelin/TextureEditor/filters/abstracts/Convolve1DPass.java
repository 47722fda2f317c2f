/*
 * Builds a one-dimensional convolution pass, horizontal or vertical, by generating fragment shader
 * code from a kernel that subclasses describe through radius, weight, sample limit and alpha-mode
 * hooks. When the shader source is built, the generated summation replaces the {SUM} marker in the
 * mold, and the mold hash combines radius and alpha mode. queuePasses adds one pass whose bounds
 * grow by the radius along the pass axis unless preserveBounds is set. A radius of zero or less
 * queues no pass, and the shader then just copies the texel.
 */
package com.solvelin.TextureEditor.filters.abstracts;

import android.graphics.RectF;

import com.solvelin.TextureEditor.filters.FilterProgram;
import com.solvelin.TextureEditor.filters.helpers.FilterPass;
import com.solvelin.TextureEditor.filters.helpers.FilterPassQueue;
import com.solvelin.appsupport.helper.OH;
import com.zalvotec.helpers.Str;

public abstract class Convolve1DPass extends FilterProgram {

    public static final long serialVersionUID = 1326291266464385022L;


    public Convolve1DPass(boolean vertical) {
        super("" +
                "varying vec2 v_coord_uu;\n" +
                "\n" +
                "void main() {\n" +
                "    gl_Position = (u_vertexTransform * a_vertexPosition);\n" +
                "    v_coord_uu = a_coord_uu;\n" +
                "}", FRAGMENT_SHADER_MOLD);
        this.vertical = vertical;
    }


    // //////////////////////////////////// //
    // _kernel math conversion into fs code //
    // //////////////////////////////////// //

    protected abstract float _getRadius();

    /**
     * Returns the weight for an integer distance from the centre; both sides reuse the same weight
     * because the generator indexes by absolute distance.
     */
    protected abstract double _kernel(int n);

    protected abstract int _getMaxSamplings();

    protected abstract boolean _getPremultiplyAlpha();


    @Override
    protected int _getFragmentMoldContentHash() {
        return OH.hash(OH.hash(_getRadius()), OH.hash(_getPremultiplyAlpha()));
    }

    @Override
    protected String _getFragmentShaderSource(String sourceMold) {
        double radius = _getRadius();
        boolean premultiply = _getPremultiplyAlpha();
        StringBuilder sb = new StringBuilder();
        if (radius > 0) {
            // For example, radius 2.5 gives ceil 3 plus 1, so four weights for distances 0 to 3.
            int count = (int) Math.ceil(radius) + 1;
            double[] kernel = new double[count]; // kernel weights for distances 0..count-1
            for (int k = 0; k < count; k++) {
                // The 1e-6 floor keeps weight1 + weight2 above zero, so the division that computes
                // d never divides by zero.
                kernel[k] = Math.max(_kernel(k), 1e-6);
            }
            sb.append("    vec2 offset = " + CODE_coordFromC_u("1."));
            sb.append(";\n");
            sb.append("    vec4 sum = vec4(0.);\n");

            int maxSamplings = _getMaxSamplings();
            // Taps run from -(count-1) to count-1, e.g. -3 to 3 for count 4.
            int iFrom = -count + 1;
            int samplings = maxSamplings;
            double totalWeight = 0;

            // each sampling reads between two neighbouring pixels, weighted so linear interpolation merges both
            for (int i = iFrom; i < count; ) {

                double weight1 = kernel[Math.abs(i)];
                double weight2 = i + 1 < count ? kernel[Math.abs(i + 1)] : 0;
                // d is where linear interpolation between pixel i and i+1 yields the ratio
                // weight1:weight2. Equal weights give d = i + 0.5; a zero weight2 at the last tap
                // gives d = i, a plain read of pixel i.
                double d = i + 1 - weight1 / (weight1 + weight2);

                // The offset is scaled by d along x only or y only. When premultiplied alpha is
                // off, each sample is unpremultiplied before weighting, and the total is
                // premultiplied again after normalising.
                sb.append(Str.format("    sum += %s(texture2D(u_texture, coordXC_uu + offset * vec2(%+8.3f, %+8.3f))) * %.6f;\n",
                        premultiply ? "" : "unpremultiply",
                        vertical ? 0f : (float) d,
                        vertical ? (float) d : 0f,
                        weight1 + weight2));

                // The accumulated weight later divides the sum, so the result keeps unit weight
                // even when taps are skipped or the sampling limit stops the loop early.
                totalWeight += weight1 + weight2;
                // The break comes before the step computation, so a positive limit never lets the
                // division below run with zero samplings.
                if (--samplings == 0)
                    break; // reached max samplings - stop regardless of kernel length
                // The step spreads the remaining taps over the remaining samplings but is at least
                // 2. With count 4 and a limit of 10, i visits -3, -1, 1 and 3, covering the pairs
                // (-3,-2), (-1,0), (1,2) and the single tap 3. A tight limit makes the step larger
                // than 2, and some taps are then never read.
                i += Math.max((count - 1 - i) / samplings, 2);
            }

            sb.append(Str.format("    sum = %s(sum / %.6f);\n", premultiply ? "" : "premultiply", totalWeight));
        }
        else
            sb.append("    vec4 sum = texture2D(u_texture, coordXC_uu);\n");

        sourceMold = sourceMold.replace(MARKER_SUM, sb);

        return super._getFragmentShaderSource(sourceMold);
    }


    // // Filter # Overrides ////////////////////////////////////////////////////

    @Override
    public void queuePasses(FilterPassQueue q) {
        if (_getRadius() > 0) {

            // The bounds are copied so that growing them does not change the previous output's
            // bounds.
            RectF bounds = new RectF(q.getLastOutBounds_cc());
            float radius = _getRadius();

            if (!preserveBounds) {
                if (!vertical) {
                    bounds.left -= radius;
                    bounds.right += radius;
                }
                else {
                    bounds.top -= radius;
                    bounds.bottom += radius;
                }
            }

            FilterPass pass = new FilterPass(this, bounds);
            pass.isSlow = radius > 10;
            q.add(pass);
        }
    }


    // // Internal //////////////////////////////////////////////////////////////

    private static final String MARKER_SUM = "{SUM}";

    /**
     * unpremultiply adds a tiny epsilon to alpha so fully transparent texels do not divide by
     * zero.
     */
    private static final String FRAGMENT_SHADER_MOLD = "" +
            "vec4 texture2DCropped(sampler2D texture, vec2 coord) {\n" +
            "    vec4 tc = texture2D(texture, coord);\n" +
            "    if (coord.x < 0.0 || coord.x > 1.0 || coord.y < 0.0 || coord.y > 1.0)\n" +
            "        return vec4(0.0);\n" +
            "    return tc;\n" +
            "}\n" +
            "vec4 premultiply(vec4 c) {\n" +
            "    return vec4(c.rgb * c.a, c.a);\n" +
            "}\n" +
            "vec4 unpremultiply(vec4 c) {\n" +
            "    return vec4(c.rgb / (c.a + 0.0000001), c.a);\n" +
            "}\n" +
            "varying vec2 v_coord_uu;\n" +
            "\n" +
            "void main() {\n" +
            "    vec2 coordXC_uu = " + CODE_coordXC_uu("v_coord_uu") + ";\n" +
            "    \n" +
            "{SUM}" +
            "    \n" +
            "    gl_FragColor = sum;\n" +
            "}\n";

    /**
     * vertical is fixed at construction and picks the axis for both sample offsets and bounds
     * growth; preserveBounds starts as false.
     */
    private boolean vertical, preserveBounds = false;


    /**
     * When set, the pass keeps the previous output bounds instead of extending them by the radius.
     */
    public void setPreserveBounds(boolean preserveBounds) {
        this.preserveBounds = preserveBounds;
    }

}
