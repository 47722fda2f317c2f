/*
 * A SplitFilter whose secondary step is a motion blur, so the subclass shader gets the blurred
 * image as input and the original through u_sourceTexture. The draw-time blur object provides both
 * the queued passes and the secondary hash.
 */
package com.solvelin.TextureEditor.filters.abstracts;

import com.solvelin.TextureEditor.filters.MotionBlurFilter;
import com.solvelin.TextureEditor.filters.helpers.FilterPassQueue;
import com.solvelin.tengine.programs.TProgram;

public abstract class SplitMotionBlurFilter extends SplitFilter {

    public static final long serialVersionUID = -7737869334966322416L;


    /* Fields access for subclasses */
    @TProgram.DrawTime
    public MotionBlurFilter motionBlur = new MotionBlurFilter(50f, -45f, 0f, 0f);


    protected SplitMotionBlurFilter(String fs) {
        super(fs);
    }


    public SplitMotionBlurFilter(String fs, float amount) {
        this(fs);
        // This replaces the default blur with a new one that takes amount as its first argument
        // and keeps the other three at -45, 0 and 0.
        motionBlur = new MotionBlurFilter(amount, -45f, 0f, 0f);
    }


    @Override
    protected int _getSecondaryFiltersHash() {
        return motionBlur.hashCode();
    }

    @Override
    protected void _queueSecondaryPasses(FilterPassQueue q) {
        motionBlur.queuePasses(q);
    }

}
