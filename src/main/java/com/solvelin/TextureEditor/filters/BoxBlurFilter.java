/*
 * Box blur made from two one-dimensional convolution passes, one horizontal and one vertical. Each
 * pass is an inner Pass that reads its radius from its own uniform and the premultiply flag from
 * the enclosing filter. queuePasses queues the pair once per iteration and skips any direction
 * whose radius is not positive. duplicate builds a new filter from the current radii, iteration
 * count and premultiply flag. Preset ignores the requested bounds and builds a filter with
 * premultiplication off.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import com.solvelin.TextureEditor.filters.abstracts.Convolve1DPass;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.filters.helpers.FilterPassQueue;
import com.solvelin.appsupport.helper.OH;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;

import java.io.Serializable;

public class BoxBlurFilter implements Filter, Serializable {
    public static final long serialVersionUID = 5248636796058874153L;

    /**
     * passX is built with vertical false, so it blurs along x; passY blurs along y.
     */
    private Pass passX;
    private Pass passY;
    private int iterations;
    private boolean premultiplyAlpha;

    public BoxBlurFilter(float hRadius_c, float vRadius_c, int iterations, boolean premultiplyAlpha) {
        this.passX = new Pass(false);
        this.passY = new Pass(true);
        this.iterations = iterations;
        this.premultiplyAlpha = premultiplyAlpha;
        // The radii are stored in the passes, not in this object, so the getters and duplicate
        // read them back from there.
        setRadius(hRadius_c, vRadius_c);
    }

    public BoxBlurFilter(float radius_c, int iterations, boolean premultiplyAlpha) {
        this(radius_c, radius_c, iterations, premultiplyAlpha);
    }

    // overrides

    @Override
    public Filter duplicate() {
        return new BoxBlurFilter(passX.u_radius_c.get(), passY.u_radius_c.get(), iterations, premultiplyAlpha);
    }

    @Override
    public void offsetLocationVars(float alignX_c, float alignY_c) {
    }

    @Override
    public void queuePasses(FilterPassQueue queue) {
        // With zero or negative iterations nothing is queued. For example, 3 iterations with radii
        // (4, 0) queue three horizontal passes and no vertical ones.
        for (int i = 0; i < iterations; i++) {
            if (passX.u_radius_c.get() > 0)
                passX.queuePasses(queue);
            if (passY.u_radius_c.get() > 0)
                passY.queuePasses(queue);
        }
    }

    // getters & setters

    public int getIterations() {
        return iterations;
    }

    public boolean getPremultiplyAlpha() {
        return premultiplyAlpha;
    }

    public float getRadiusX_c() {
        return passX.u_radius_c.get();
    }

    public float getRadiusY_c() {
        return passY.u_radius_c.get();
    }

    @Override
    public int hashCode() {
        // super.hashCode() is Object's identity hash, so two filters with the same settings
        // generally get different hashes.
        return OH.hash(super.hashCode(), passX.hashCode(), passY.hashCode(), iterations, OH.hash(premultiplyAlpha));
    }

    public void setIterations(int iterations) {
        this.iterations = iterations;
    }

    public void setPremultiplyAlpha(boolean premultiplyAlpha) {
        this.premultiplyAlpha = premultiplyAlpha;
    }

    /**
     * Forwarded to both passes so that the two axes treat their bounds the same way.
     */
    public void setPreserveBounds(boolean preserveBounds) {
        passX.setPreserveBounds(preserveBounds);
        passY.setPreserveBounds(preserveBounds);
    }

    public void setRadius(float hRadius_c, float vRadius_c) {
        passX.u_radius_c.set(hRadius_c);
        passY.u_radius_c.set(vRadius_c);
    }

    /**
     * This is an inner (non-static) class so that _getPremultiplyAlpha reads the enclosing
     * filter's current flag. A later setPremultiplyAlpha therefore also affects passes that
     * already exist.
     */
    private class Pass extends Convolve1DPass {
        public static final long serialVersionUID = -6123059230365427370L;

        public TUniformFloat u_radius_c = new TUniformFloat();

        Pass(boolean vertical) {
            super(vertical);
        }

        @Override
        protected int _getMaxSamplings() {
            // Fixed sampling cap of 10, handed to Convolve1DPass.
            return 10;
        }

        @Override
        protected float _getRadius() {
            return u_radius_c.get();
        }

        @Override
        protected boolean _getPremultiplyAlpha() {
            return BoxBlurFilter.this.premultiplyAlpha;
        }

        @Override
        protected double _kernel(int index) {
            // Every tap index gets the same weight, 0.5, which makes the kernel flat: a box.
            return 0.5;
        }
    }

    public static class Preset extends Filter.PresetBase<BoxBlurFilter> {
        private static final long serialVersionUID = -5185314834780548132L;

        public Preset(int id, String name, final float hRadius_c, final float vRadius_c, final int iterations) {
            super(id, name, new FilterProgram.FilterGenerator<BoxBlurFilter>() {
                private static final long serialVersionUID = -774030507109599130L;

                @Override
                public BoxBlurFilter generate(Rect reqBounds) {
                    // The bounds are ignored, because the radii are used as given.
                    return new BoxBlurFilter(hRadius_c, vRadius_c, iterations, false);
                }
            });
        }
    }
}
