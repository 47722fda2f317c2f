package com.solvelin.system;

import android.graphics.Point;
import android.graphics.PointF;

public enum ScaleMode {
    FIT,        // scale up/down to fit inside (if scale up/down required)
    FIT_IF_LARGER,  // scale down to fit, if larger than target
    FILL,        // scale up/down to fill (if scale up/down required)
    FILL_IF_SMALLER,  // scale up to fill, if smaller than target
    FORCED,        // stretched to fill on both axes
    UNSCALED;        // never scale

    /**
     * Reached only for FIT, FIT_IF_LARGER, FILL and FILL_IF_SMALLER, because callers handle
     * UNSCALED and FORCED first. Example, 200x100 into 100x100: the ratios are 0.5 and 1, so FIT
     * gives 0.5 and FILL gives 1.
     */
    private float _getRatio(float xRatio, float yRatio) {
        if (this == FIT)
            return Math.min(xRatio, yRatio);
        if (this == FILL)
            return Math.max(xRatio, yRatio);
        // Capped at 1. A 50x50 image into 100x100 has ratios 2 and 2: FIT gives 2, but this gives
        // 1.
        if (this == FIT_IF_LARGER)
            return Math.min(Math.min(xRatio, yRatio), 1f);
        if (this == FILL_IF_SMALLER)
            return Math.max(Math.max(xRatio, yRatio), 1f);

        throw new IllegalStateException("Unexpected scale mode: " + this);
    }

    /**
     * Get single-dimensions scale ratio for original dimensions to target dimensions in this ScaleMode. Illegal for FORCED mode.
     * @param origWidth
     * @param origHeight
     * @param targetWidth
     * @param targetHeight
     */
    public float getRatio(float origWidth, float origHeight, float targetWidth, float targetHeight) {
        if (this == UNSCALED)
            return 1f;
        if (this == FORCED)
            throw new IllegalStateException("Forced scale mode does not have a single-dimensional scale value");
        // Float division, so a zero original size yields Infinity or NaN instead of throwing.
        float xRatio = targetWidth / origWidth, yRatio = targetHeight / origHeight;
        return _getRatio(xRatio, yRatio);
    }

    /**
     * Get x-y scale ratios for going from original dimensions to target dimensions in this ScaleMode. Forced scale modes are only allowed here.
     * @param origWidth
     * @param origHeight
     * @param targetWidth
     * @param targetHeight
     * @return X ratio in x and Y ratio in y
     */
    public PointF getRatioXY(float origWidth, float origHeight, float targetWidth, float targetHeight) {
        if (this == UNSCALED)
            return new PointF(1f,1f);
        // FORCED keeps the two ratios apart, so the aspect ratio is not preserved.
        float xRatio = targetWidth / origWidth, yRatio = targetHeight / origHeight;
        if (this == FORCED)
            return new PointF(xRatio, yRatio);
        float ratio =_getRatio(xRatio, yRatio);
        return new PointF(ratio, ratio);
    }

    /**
     * Get scaled dimensions of original dimensions within target dimensions, based on this ScaleMode. Illegal for FORCED mode.
     * @param origWidth
     * @param origHeight
     * @param targetWidth
     * @param targetHeight
     */
    public PointF getScaled(float origWidth, float origHeight, float targetWidth, float targetHeight) {
        float ratio = getRatio(origWidth, origHeight, targetWidth, targetHeight);
        return new PointF(origWidth * ratio, origHeight * ratio);
    }

    /**
     * Get scaled and rounded dimensions of original dimensions within target dimensions, based on this ScaleMode. Illegal for FORCED mode.
     * @param origWidth
     * @param origHeight
     * @param targetWidth
     * @param targetHeight
     */
    public Point getScaledRounded(float origWidth, float origHeight, float targetWidth, float targetHeight) {
        float ratio = getRatio(origWidth, origHeight, targetWidth, targetHeight);
        // Math.round rounds halves up, e.g. 67 * 0.5 = 33.5 becomes 34.
        return new Point(Math.round(origWidth * ratio), Math.round(origHeight * ratio));
    }
}
