/*
 * Blurs the texture with a separable Gaussian built from two Convolve1DPass instances, one
 * horizontal and one vertical. Each pass samples a 1D kernel whose reach comes from its own sigma.
 * The filter holds no shader of its own. queuePasses hands the horizontal pass and then the
 * vertical pass to the queue, and the setters forward sigma and bound settings to both passes.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import com.solvelin.TextureEditor.filters.abstracts.Convolve1DPass;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.filters.helpers.FilterPassQueue;
import com.solvelin.appsupport.helper.OH;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;

import java.io.Serializable;

public class GaussianFilter implements Filter, Serializable
{
	/**
	 * INFLUENCE_WEIGHT_THRESHOLD equals 1/32 = 0.03125.
	 */
	private static final double
		SQRT_TAU = Math.sqrt(2 * Math.PI),
		INFLUENCE_WEIGHT_THRESHOLD = 0.5 * 0.5 * 0.5 * 0.5 * 0.5;
	private static final long serialVersionUID = 1161020402544395816L;
	
	private Pass
		passX = new Pass(false),
		passY = new Pass(true);
	
	GaussianFilter() {
	}
	public GaussianFilter(float sigma) {
		this(sigma, sigma);
	}
	public GaussianFilter(float sigmaX, float sigmaY) {
		setSigma(sigmaX, sigmaY);
	}
	
	/* radius beyond which kernel weights drop below INFLUENCE_WEIGHT_THRESHOLD */
	private static float _getInfluenceRadius(double sigma) {
		// Solves exp(-d*d/2)/SQRT_TAU = threshold for d. sqrt(-2*ln(2.5066*0.03125)) is about
		// 2.257, so sigma 4 gives a radius near 9.03 pixels.
		return (float) (sigma * Math.sqrt(Math.log(SQRT_TAU * INFLUENCE_WEIGHT_THRESHOLD) * -2.0));
	}
	/**
	 * Applies the same formula with srcSize taken as sigma. For example, 100 gives about 225.7.
	 */
	public static float getMaxBlurRadius(float srcSize) {
		return _getInfluenceRadius(srcSize);
	}
	
	@Override
	public Filter duplicate() {
		// Recreates the filter from the two current sigma values.
		return new GaussianFilter(passX.u_sigma_c.get(), passY.u_sigma_c.get());
	}
	public float getSigmaX_c() {
		return passX.u_sigma_c.get();
	}
	public float getSigmaY_c() {
		return passY.u_sigma_c.get();
	}
	@Override
	public int hashCode() {
		return OH.hash(super.hashCode(), passX.hashCode(), passY.hashCode());
	}
	/**
	 * The filter has no canvas-position parameters, so a translation has nothing to move.
	 */
	@Override
	public void offsetLocationVars(float dx, float dy) {
	}
	@Override
	public void queuePasses(FilterPassQueue fpq) {
		passX.queuePasses(fpq);
		passY.queuePasses(fpq);
	}
	public void setPreserveBounds(boolean preserveBounds) {
		passX.setPreserveBounds(preserveBounds);
		passY.setPreserveBounds(preserveBounds);
	}
	public void setSigma(float sigma) {
		setSigma(sigma, sigma);
	}
	public void setSigma(float sigmaX, float sigmaY) {
		passX.u_sigma_c.set(sigmaX);
		passY.u_sigma_c.set(sigmaY);
	}
	
	private static class Pass extends Convolve1DPass
	{
		public static final long serialVersionUID = 5729368649171823340L;
		
		TUniformFloat u_sigma_c = new TUniformFloat();
		
		Pass(boolean verticalPass) {
			super(verticalPass);
		}
		
		@Override
		protected int _getMaxSamplings() {
			return 20;
		}
		@Override
		protected boolean _getPremultiplyAlpha() {
			return true;
		}
		@Override
		protected float _getRadius() {
			return GaussianFilter._getInfluenceRadius(u_sigma_c.get());
		}
		
		@Override
		protected double _kernel(int p) {
			// Converts the pixel offset p into a distance in sigmas. Weights are not divided by
			// sigma, so the peak at p = 0 stays 1/SQRT_TAU, about 0.399, for any sigma.
			double d = p / u_sigma_c.get();
			return Math.exp(-d * d / 2.0) / SQRT_TAU;
		}
	}
	
	public static class Preset extends Filter.PresetBase<GaussianFilter> {
		public static final long serialVersionUID = -5583335953746941389L;
		
		public Preset(final int id, final String name, final float sigma) {
			super(id, name, new FilterProgram.FilterGenerator<GaussianFilter>() {
				private static final long serialVersionUID = 7491717039573807863L;
				
				@Override
				public GaussianFilter generate(Rect cropRect) {
					return new GaussianFilter(sigma);
				}
			});
		}
	}

}
