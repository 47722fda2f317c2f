/*
 * Adds a glint to the source image where a brightness mask is lit. Pixels whose mask red passes
 * the threshold get a star of nine mask samples added to their color. The filter queues its own
 * ThresholdPass ahead of the secondary passes of SplitGaussianFilter. Its final shader then reads
 * the source from u_sourceTexture and the mask from u_texture. The same threshold value goes into
 * both the threshold pass and the final shader, so changing only one of them changes which pixels
 * glint.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.filters.abstracts.SplitGaussianFilter;
import com.solvelin.TextureEditor.filters.helpers.FilterPassQueue;
import com.solvelin.appsupport.helper.OH;
import com.solvelin.tengine.programs.vars.uniforms.TUniformBool;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;

public class GlintFilter extends SplitGaussianFilter {

	/// INS

	public static final long serialVersionUID = -2674603567920962703L;

	/**
	 * Starts from the source color, or from black with the source alpha when u_glintOnly is set.
	 * Where the mask red exceeds u_threshold, it adds 0.5 * u_amount times the mask at the center
	 * and at eight neighbours u_length_c away. A fully lit area therefore adds 9 * 0.5 = 4.5 times
	 * u_amount to each channel, for example 0.9 with amount 0.2. Alpha is never changed.
	 */
	private static final String FRAGMENT_SHADER_MOLD = ""
		+ "varying vec2 v_coord_uu;\n"
		+ "\n"
		+ "void main() {\n"
		+ "    vec2 coordXC_uu = " + CODE_coordXC_uu("v_coord_uu") + ";\n"
		+ "    \n"
		+ "    vec4 sc = texture2D(u_sourceTexture, " + CODE_coordFromUu_ss("coordXC_uu") + ");\n"
		+ "    vec4 mc = texture2D(u_texture, coordXC_uu);\n"
		+ "    \n"
		+ "    vec4 c = (u_glintOnly ? vec4(0., 0., 0., sc.a) : sc);\n"
		+ "    if (mc.r > u_threshold) {\n"
		+ "        vec2 offset_u = " + CODE_coordFromC_u("u_length_c") + ";\n"
		+ "        vec4 mcN  = texture2D(u_texture, coordXC_uu + vec2(         0., -offset_u.y));\n"
		+ "        vec4 mcS  = texture2D(u_texture, coordXC_uu + vec2(         0., +offset_u.y));\n"
		+ "        vec4 mcW  = texture2D(u_texture, coordXC_uu + vec2(-offset_u.x,          0.));\n"
		+ "        vec4 mcE  = texture2D(u_texture, coordXC_uu + vec2(+offset_u.x,          0.));\n"
		+ "        vec4 mcNW = texture2D(u_texture, coordXC_uu + vec2(-offset_u.x, -offset_u.y));\n"
		+ "        vec4 mcNE = texture2D(u_texture, coordXC_uu + vec2(+offset_u.x, -offset_u.y));\n"
		+ "        vec4 mcSW = texture2D(u_texture, coordXC_uu + vec2(-offset_u.x, +offset_u.y));\n"
		+ "        vec4 mcSE = texture2D(u_texture, coordXC_uu + vec2(+offset_u.x, +offset_u.y));\n"
		+ "        \n"
		+ "        float a = .5 * u_amount;\n"
		+ "        c.rgb += a * mc.rgb;\n"
		+ "        c.rgb += a * mcN.rgb;\n"
		+ "        c.rgb += a * mcS.rgb;\n"
		+ "        c.rgb += a * mcW.rgb;\n"
		+ "        c.rgb += a * mcE.rgb;\n"
		+ "        c.rgb += a * mcNW.rgb;\n"
		+ "        c.rgb += a * mcNE.rgb;\n"
		+ "        c.rgb += a * mcSW.rgb;\n"
		+ "        c.rgb += a * mcSE.rgb;\n"
		+ "    }\n"
		+ "    \n"
		+ "    gl_FragColor = c;\n"
		+ "}\n";

	/// VARS

	public TUniformFloat u_threshold = new TUniformFloat();
	/**
	 * Distance of the eight neighbour samples from the center, turned into texture offsets by
	 * CODE_coordFromC_u inside the shader.
	 */
	public TUniformFloat u_length_c = new TUniformFloat();
	/**
	 * When true, only the glint is drawn, over black with the source's alpha.
	 */
	public TUniformBool u_glintOnly = new TUniformBool();

	public ThresholdPass thresholdPass = new ThresholdPass();

	/**
	 * Turns its input into a grayscale mask with alpha forced to 1. Brightness is the average of
	 * r, g and b, kept when at least u_threshold and zeroed otherwise. For example (0.9, 0.6, 0.3)
	 * has brightness 0.6, which survives a 0.5 threshold but becomes 0 at 0.7.
	 */
	private static class ThresholdPass extends FilterProgram {

		/// INS
		public static final long serialVersionUID = -2694084144737340988L;

		private static final String FRAGMENT_SHADER_MOLD = ""
			+ "varying vec2 v_coord_uu;\n"
			+ "float brightness(vec4 c) {\n"
			+ "    return (c.r + c.g + c.b) * 0.333333;\n"
			+ "}\n"
			+ "float brightness(vec3 c) {\n"
			+ "    return (c.r + c.g + c.b) * 0.333333;\n"
			+ "}\n"
			+ "\n"
			+ "void main() {\n"
			+ "    vec2 coordXC_uu = " + CODE_coordXC_uu("v_coord_uu") + ";\n"
			+ "    \n"
			+ "    float b = brightness(texture2D(u_texture, coordXC_uu));\n"
			+ "    gl_FragColor = vec4(vec3(b < u_threshold ? 0. : b), 1.0);\n"
			+ "}\n";

		/// VARS

		public TUniformFloat u_threshold = new TUniformFloat();

		/// INIT

		private ThresholdPass() {
			// Pass-through vertex shader: positions go through u_vertexTransform, and a_coord_uu
			// reaches the fragment shader unchanged as v_coord_uu.
			super(
				"varying vec2 v_coord_uu;\n\nvoid main() {\n    gl_Position = (u_vertexTransform * a_vertexPosition);\n    v_coord_uu = a_coord_uu;\n}",
				FRAGMENT_SHADER_MOLD
			);
		}
	}

	/// INIT

	private GlintFilter() { // for subclasses
		super(FRAGMENT_SHADER_MOLD);
	}
	public GlintFilter(float threshold, float amount, float length_c, float blur_c, boolean glintOnly) {
		super(FRAGMENT_SHADER_MOLD, amount, blur_c);

		gaussian.setPreserveBounds(true);

		// Replaces the pass made by the field initializer so that it carries this filter's
		// threshold; the private constructor keeps the initializer's pass without setting it.
		thresholdPass = new ThresholdPass();
		thresholdPass.u_threshold.set(threshold);

		u_threshold.set(threshold);
		u_length_c.set(length_c);
		u_glintOnly.set(glintOnly);
	}

	@Override
	protected int _getSecondaryFiltersHash() {
		// Combines the threshold pass's hash with the parent's, so a change to that pass also
		// shows in this value.
		return OH.hash(
			super._getSecondaryFiltersHash(),
			thresholdPass.hashCode()
		);
	}

	/// QUEUE

	@Override
	protected void _queueSecondaryPasses(FilterPassQueue queue) {
		// Queued ahead of the parent's secondary passes; swapping these two calls would put the
		// threshold after them in the queue.
		thresholdPass.queuePasses(queue);
		super._queueSecondaryPasses(queue);
	}

	/// PRESET
	public static class Preset extends Filter.PresetBase<GlintFilter> {

		/// INS
		public static final long serialVersionUID = 1973739005822370779L;

		/// INIT
		public Preset(final int id, String name, final float threshold, final float amount, final float length_c, final float blur_c, final boolean glintOnly) {
			// The generator ignores objectRect and builds a new filter from the captured preset
			// values on each call.
			super(id, name, new FilterProgram.FilterGenerator<GlintFilter>() {
				public static final long serialVersionUID = 4057996533497108095L;

				@Override
				public GlintFilter generate(Rect objectRect) {
					return new GlintFilter(threshold, amount, length_c, blur_c, glintOnly);
				}
			});
		}
	}
}
