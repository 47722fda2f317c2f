/*
 * Builds a two-pass edge detector that marks zero crossings of a 3x3 Laplacian. BrightnessPass
 * turns each pixel into one grey value that holds both the Laplacian sign and half the local
 * gradient. RangePass reads that red value and keeps it only where a pixel sits next to one of the
 * opposite sign, then applies contrast and optional inversion. queuePasses adds the brightness
 * pass before the range pass, and the range shader reads red values as the brightness pass encodes
 * them. offsetLocationVars and hashCode act on both passes the same way.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.filters.helpers.FilterPassQueue;
import com.solvelin.appsupport.helper.OH;
import com.solvelin.tengine.programs.vars.uniforms.TUniformBool;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;

import java.io.Serializable;

public class LaplaceFilter implements Filter, Serializable {
	public static final long serialVersionUID = -3636693822821348893L;

	private BrightnessPass brightnessPass;

	/**
	 * Leaves both passes null; reached only through this() from the public constructor, which
	 * fills them in.
	 */
	private LaplaceFilter() {
	}

	public LaplaceFilter(float contrast, boolean invert) {
		this();
		brightnessPass = new BrightnessPass();
		rangePass = new RangePass(contrast, invert);
	}

	/**
	 * Stores the given pass objects as they are, without building new ones.
	 */
	private LaplaceFilter(BrightnessPass brightnessPass, RangePass rangePass) {
		this.brightnessPass = brightnessPass;
		this.rangePass = rangePass;
	}

	@Override
	public Filter duplicate() {
		// The copy shares both pass instances, so changing rangePass uniforms through the copy
		// also changes this filter.
		return new LaplaceFilter(brightnessPass, rangePass);
	}

	@Override
	public int hashCode() {
		// Combines the two pass hashes in a fixed order, so the result changes whenever either
		// pass's hash changes.
		return OH.hash(brightnessPass.hashCode(), rangePass.hashCode());
	}

	@Override
	public void offsetLocationVars(float dX, float dY) {
		brightnessPass.offsetLocationVars(dX, dY);
		rangePass.offsetLocationVars(dX, dY);
	}

	@Override
	public void queuePasses(FilterPassQueue passesQueue) {
		brightnessPass.queuePasses(passesQueue);
		rangePass.queuePasses(passesQueue);
	}

	/**
	 * First pass; it writes one grey value per pixel and ignores the source alpha.
	 */
	private static class BrightnessPass extends FilterProgram {
		public static final long serialVersionUID = 185961566121665040L;

		private static final String VERTEX_SHADER_MOLD =
			"varying vec2 v_coord_uu;\n\n" +

			"void main() {\n" +
			"    gl_Position = (u_vertexTransform * a_vertexPosition);\n" +
			"    v_coord_uu = a_coord_uu;\n" +
			"}";
		/**
		 * brightness is the plain mean of r, g and b. gradient is half the largest gap between the
		 * centre and the max or min of its four direct neighbours, so it stays in [0, 0.5]. A
		 * positive 8-neighbour Laplacian writes gradient alone (at most 0.5); any other value
		 * writes 0.504 + gradient, which is always above 0.5. Example: centre 0.2 with all
		 * neighbours 0.6 gives gradient 0.2 and Laplacian 3.2 > 0, so r = 0.2. A flat area gives
		 * Laplacian 0, so r = 0.504.
		 */
		private static final String FRAGMENT_SHADER_MOLD =
			"varying vec2 v_coord_uu;\n" +
			"float brightness(vec4 c) {\n" +
			"    return (c.r + c.g + c.b) * 0.333333;\n" +
			"}\n" +
			"float brightness(vec3 c) {\n" +
			"    return (c.r + c.g + c.b) * 0.333333;\n" +
			"}\n" +

			"\nvoid main() {\n" +
			"    vec2 coordXC_uu = " + CODE_coordXC_uu("v_coord_uu") + ";\n" +
			"    \n" +
			"    vec2 offset_u = " + CODE_coordFromC_u("1.") + ";\n" +
			"    float b   = brightness(texture2D(u_texture, coordXC_uu + vec2(         0.,          0.)));\n" +
			"    float bN  = brightness(texture2D(u_texture, coordXC_uu + vec2(         0., -offset_u.y)));\n" +
			"    float bS  = brightness(texture2D(u_texture, coordXC_uu + vec2(         0., +offset_u.y)));\n" +
			"    float bW  = brightness(texture2D(u_texture, coordXC_uu + vec2(-offset_u.x,          0.)));\n" +
			"    float bE  = brightness(texture2D(u_texture, coordXC_uu + vec2(+offset_u.x,          0.)));\n" +
			"    float bNW = brightness(texture2D(u_texture, coordXC_uu + vec2(-offset_u.x, -offset_u.y)));\n" +
			"    float bNE = brightness(texture2D(u_texture, coordXC_uu + vec2(+offset_u.x, -offset_u.y)));\n" +
			"    float bSW = brightness(texture2D(u_texture, coordXC_uu + vec2(-offset_u.x, +offset_u.y)));\n" +
			"    float bSE = brightness(texture2D(u_texture, coordXC_uu + vec2(+offset_u.x, +offset_u.y)));\n" +
			"    \n" +
			"    float bMax = max(max(bW, bN), max(bS, bE));\n" +
			"    float bMin = min(min(bW, bN), min(bS, bE));\n" +
			"    float gradient = 0.5 * max(bMax - b, b - bMin);\n" +
			"    \n" +
			"    // on low-precision devices passing exactly 0.5 produces checkered artifacts\n" +
			"    float r = ((bNW + bN + bNE + bW - (8.0 * b) + bE + bSW + bS + bSE) > 0.) ? gradient : (0.504 + gradient);\n" +
			"    gl_FragColor = vec4(vec3(r), 1.0);\n" +
			"}\n";

		private BrightnessPass() {
			super(VERTEX_SHADER_MOLD, FRAGMENT_SHADER_MOLD);
		}

		@Override
		public void queuePasses(FilterPassQueue passesQueue) {
			passesQueue.add(this).isHighVariance = true;
		}
	}

	/**
	 * Assigned only in the constructors; it is public, unlike brightnessPass.
	 */
	public RangePass rangePass;

	/**
	 * Second pass; it turns the encoded values into an edge mask that depends on u_contrast and
	 * u_invert.
	 */
	public static class RangePass extends FilterProgram {
		public static final long serialVersionUID = 3696776207453412148L;

		private static final String VERTEX_SHADER_MOLD =
			"varying vec2 v_coord_uu;\n\n" +

			"void main() {\n" +
			"    gl_Position = (u_vertexTransform * a_vertexPosition);\n" +
			"    v_coord_uu = a_coord_uu;\n" +
			"}";
		/**
		 * A pixel is kept only if its value is at most .5 (positive Laplacian) and at least one
		 * neighbour is above .5 (non-positive side). Inside that branch b >= .5 holds only when b
		 * is exactly .5, which gives 0; in every other case r is the gradient b. Example: b = 0.2
		 * next to 0.7 with contrast 3 gives 0.6, or 0.4 when inverted. Pixels that are not kept
		 * give 0, or 1 when inverted.
		 */
		private static final String FRAGMENT_SHADER_MOLD =
			"varying vec2 v_coord_uu;\n" +
			"\n" +
			"void main() {\n" +
			"    vec2 coordXC_uu = " + CODE_coordXC_uu("v_coord_uu") + ";\n" +
			"    \n" +
			"    vec2 offset_u = " + CODE_coordFromC_u("1.") + ";\n" +
			"    float b   = texture2D(u_texture, coordXC_uu + vec2(         0.,          0.)).r;\n" +
			"    float bN  = texture2D(u_texture, coordXC_uu + vec2(         0., -offset_u.y)).r;\n" +
			"    float bS  = texture2D(u_texture, coordXC_uu + vec2(         0., +offset_u.y)).r;\n" +
			"    float bW  = texture2D(u_texture, coordXC_uu + vec2(-offset_u.x,          0.)).r;\n" +
			"    float bE  = texture2D(u_texture, coordXC_uu + vec2(+offset_u.x,          0.)).r;\n" +
			"    float bNW = texture2D(u_texture, coordXC_uu + vec2(-offset_u.x, -offset_u.y)).r;\n" +
			"    float bNE = texture2D(u_texture, coordXC_uu + vec2(+offset_u.x, -offset_u.y)).r;\n" +
			"    float bSW = texture2D(u_texture, coordXC_uu + vec2(-offset_u.x, +offset_u.y)).r;\n" +
			"    float bSE = texture2D(u_texture, coordXC_uu + vec2(+offset_u.x, +offset_u.y)).r;\n" +
			"    \n" +
			"    float r = 0.;\n" +
			"    if (b<=.5 && (bNW>.5 || bN>.5 || bNE>.5 || bW>.5 || bE>.5 || bSW>.5 || bS>.5 || bSE>.5)) {\n" +
			"        r = (b>=.5 ? b - .5 : b);\n" +
			"    }\n" +
			"    \n" +
			"    r *= u_contrast;\n" +
			"    if (u_invert) r = 1.0 - r;\n" +
			"    \n" +
			"    gl_FragColor = vec4(vec3(r), 1.0);\n" +
			"}\n";

		public TUniformFloat u_contrast = new TUniformFloat();
		public TUniformBool u_invert = new TUniformBool();

		private RangePass() {
			super(VERTEX_SHADER_MOLD, FRAGMENT_SHADER_MOLD);
		}

		/**
		 * Sets both uniforms once; the queued pass uses these values unless the public fields are
		 * changed later.
		 */
		private RangePass(float contrast, boolean invert) {
			this();
			u_contrast.set(contrast);
			u_invert.set(invert);
		}

		@Override
		public void queuePasses(FilterPassQueue passesQueue) {
			passesQueue.add(this).isHighVariance = true;
		}
	}

	/**
	 * The generator ignores borders and builds a new filter from the captured contrast and invert
	 * each time it runs.
	 */
	public static class Preset extends Filter.PresetBase<LaplaceFilter> {
		public static final long serialVersionUID = 7633002520389501308L;

		public Preset(int id, String name, final float contrast, final boolean invert) {
			super(id, name, new FilterProgram.FilterGenerator<LaplaceFilter>() {
				public static final long serialVersionUID = 2770934698034884438L;

				@Override
				public LaplaceFilter generate(Rect borders) {
					return new LaplaceFilter(contrast, invert);
				}
			});
		}
	}
}
