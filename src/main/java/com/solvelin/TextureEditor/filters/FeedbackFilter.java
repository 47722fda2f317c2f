/*
 * Builds the transform for merging an image with a moved copy of itself. _updateMatrix turns the
 * distance, angle, rotation, zoom and centre settings into an Android Matrix and hands it to the
 * base class through _setMatrix. The alpha range and quality go straight to the base constructor.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Matrix;
import android.graphics.Rect;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.filters.abstracts.TransformedMergeFilter;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec2;

public class FeedbackFilter extends TransformedMergeFilter {
    public static final long serialVersionUID = 1769704135148436847L;

    public TUniformFloat u_distance_u = new TUniformFloat();
    public TUniformFloat u_angleDeg = new TUniformFloat();
    public TUniformFloat u_rotationDeg = new TUniformFloat();
    public TUniformFloat u_zoom = new TUniformFloat();
    public TUniformVec2 u_center_uu = new TUniformVec2();

    FeedbackFilter() {
    }

    public FeedbackFilter(float distance_u, float angleDeg, float rotationDeg, float zoom, float alphaStart, float alphaEnd, float centerX, float centerY, int quality) {
        super(null, false, alphaStart, alphaEnd, quality);
        u_distance_u.set(distance_u);
        u_angleDeg.set(angleDeg);
        u_rotationDeg.set(rotationDeg);
        u_zoom.set(zoom);
        u_center_uu.set(centerX, centerY);
    }

    @Override
    protected void _updateMatrix() {
        // Zoom is logarithmic: 0 keeps scale 1, ln 2 ≈ 0.693 doubles it, and negative values
        // shrink the copy.
        float zoom = (float) Math.exp(u_zoom.get());

        Matrix m = new Matrix();
        // The steps run about the centre: move the centre to the origin, scale and rotate there,
        // then move back at the end.
        m.postTranslate(-u_center_uu.getX(), -u_center_uu.getY());
        m.postScale(zoom, zoom);
        m.postRotate(u_rotationDeg.get());
        // Rotating by angleDeg, shifting along x and rotating back leaves the net rotation at
        // rotationDeg and adds an offset of (shift, 0) rotated by -angleDeg. The shift is the
        // signed square of the distance, so -0.5 gives -0.25 and small distances move the copy
        // very little.
        m.postRotate(u_angleDeg.get());
        m.postTranslate(+Math.signum(u_distance_u.get()) * (float) Math.pow(u_distance_u.get(), 2), 0);
        m.postRotate(-u_angleDeg.get());
        m.postTranslate(u_center_uu.getX(), u_center_uu.getY());
        _setMatrix(m);
    }

    // ========================================================================

    public static class Preset extends Filter.PresetBase<FeedbackFilter> {
        public static final long serialVersionUID = -8381895069290521696L;

        public Preset(int id, String name, final float distance_u, final float angleDeg, final float rotationDeg, final float zoom, final float alphaStart, final float alphaEnd, final float centerX, final float centerY, final int quality) {
            super(id, name, new FilterGenerator<FeedbackFilter>() {
                public static final long serialVersionUID = 8383162605511650339L;

                @Override public FeedbackFilter generate(Rect srcRect) {
                    return new FeedbackFilter(distance_u, angleDeg, rotationDeg, zoom, alphaStart, alphaEnd, centerX, centerY, quality);
                }
            });
        }
    }
}
