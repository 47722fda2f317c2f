/*
 * A SplitFilter whose secondary step is a Gaussian blur, so the subclass shader gets the blurred
 * image as input and the unblurred one through u_sourceTexture. The blur is marked as a draw-time
 * value. Its hashCode provides the secondary hash, so changing the blur alters this filter's hash.
 */
package com.solvelin.TextureEditor.filters.abstracts;

import com.solvelin.TextureEditor.filters.GaussianFilter;
import com.solvelin.TextureEditor.filters.helpers.FilterPassQueue;
import com.solvelin.tengine.programs.TProgram;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;

public abstract class SplitGaussianFilter extends SplitFilter {

    public static final long serialVersionUID = -7737869334966322416L;


    /* Fields access for subclasses */
    public TUniformFloat u_amount = new TUniformFloat();

    /* Fields access for subclasses */
    @TProgram.DrawTime
    public GaussianFilter gaussian = new GaussianFilter(2f);


    protected SplitGaussianFilter(String fs) {
        super(fs);
    }


    /**
     * This sets sigma on the existing blur object rather than replacing it, and stores amount in
     * u_amount for the subclass shader.
     */
    public SplitGaussianFilter(String fs, float amount, float sigma) {
        this(fs);
        u_amount.set(amount);
        gaussian.setSigma(sigma);
    }


    @Override
    protected int _getSecondaryFiltersHash() {
        return gaussian.hashCode();
    }

    @Override
    protected void _queueSecondaryPasses(FilterPassQueue q) {
        gaussian.queuePasses(q);
    }

}
