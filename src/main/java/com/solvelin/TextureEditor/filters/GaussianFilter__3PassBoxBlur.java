package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.filters.helpers.FilterPassQueue;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec2;

/** Using optimized box blurs to approximate gaussian blur. */
@Deprecated
public class GaussianFilter__3PassBoxBlur extends BoxBlurFilter__OLD {

	/**
	 * Number of box passes; _getBoxRadius divides sigma by it, and getMaxBlurRadius multiplies the
	 * rounded-up radius by it.
	 */
	private static final int BOX_BLUR_ITERATIONS = 3;

	/**
	 * Box radius per pass for the given sigma. For example, sigma 2 gives 12*4/3 + 1 = 17, sqrt about
	 * 4.12, so (4.12 - 1) / 2 is about 1.56. Sigma 0 gives 0, and a negative sigma acts like its absolute value.
	 */
	private static float _getBoxRadius(float sigma_c /* Standard deviation of gaussian blur to approximate */) {
		return (
			(float) Math.sqrt(12F * sigma_c*sigma_c/BOX_BLUR_ITERATIONS + 1F)
			- 1F
		) / 2F;
	}
	/**
	 * Reach of all passes together, with the radius rounded up. For example, sigma 2 gives ceil(1.56)
	 * * 3 = 6.
	 */
	public static float getMaxBlurRadius(float sigma_c) {
		return (float) Math.ceil(_getBoxRadius(sigma_c)) * BOX_BLUR_ITERATIONS;
	}

	/// INS

	public static final long serialVersionUID = -7674126048904574601L;

	/// VARS

	/* Standard deviation of gaussian blur to approximate.
	Max approximation distance ~ * 3. */
	public TUniformVec2 u_sigma_c = new TUniformVec2();

	/// INIT

	GaussianFilter__3PassBoxBlur() { // for subclasses
		/// Cache
		u_iterations.set(BOX_BLUR_ITERATIONS);
	}
	public GaussianFilter__3PassBoxBlur(float sigma_c) {
		this();

		// The same sigma is used on both axes.
		u_sigma_c.set(sigma_c, sigma_c);
	}

	/// QUEUE
	@Override
	public void queuePasses(FilterPassQueue queue) {
		/// Cache
		u_boxRadius_c.set(
			_getBoxRadius(u_sigma_c.getX()),
			_getBoxRadius(u_sigma_c.getY())
		);

		// Radii are recomputed from sigma on every queue, so setSigma never has to update them.
		super.queuePasses(queue);
	}

	/// SIG

	public void setSigma(float sigma_c) {
		setSigma(sigma_c, sigma_c);
	}
	public void setSigma(float sigmaX_c, float sigmaY_c) {
		// Only stores sigma; the box radii follow at the next queuePasses.
		u_sigma_c.set(sigmaX_c, sigmaY_c);
	}

	/// PRESET
	public static class Preset extends Filter.PresetBase<GaussianFilter> {

		/// INS
		public static final long serialVersionUID = -5583335953746941389L;

		/// INIT
		public Preset(int id, String name, float sigma_c) {
			super(id, name, new FilterProgram.FilterGenerator<GaussianFilter>() {
				private static final long serialVersionUID = 7491717039573807863L;

				@Override
				public GaussianFilter generate(Rect objectRect) {
					return new GaussianFilter(sigma_c);
				}
			});
		}
	}
}
