/*
 * Produces a black-and-white mask by comparing the source with a processed copy in u_texture.
 * Where the copy is brighter on average than the source, the output is 0; otherwise it is 1,
 * scaled by the copy's alpha. The amount given to the parent is 0, and the self pass is flagged
 * isHighVariance.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.filters.abstracts.SplitGaussianFilter;
import com.solvelin.TextureEditor.filters.helpers.FilterPass;
import com.solvelin.TextureEditor.filters.helpers.FilterPassQueue;
import com.solvelin.appsupport.helper.OH;

public class HighPassFilter extends SplitGaussianFilter {

	/// INS

	public static final long serialVersionUID = -3567744064268030130L;

	/**
	 * Both inputs are unpremultiplied, with a tiny epsilon so that zero alpha never divides by
	 * zero. (c1 - c2 + 1) / 2 centers the difference at 0.5. Because the average uses 0.333, equal
	 * inputs give 0.5 * 3 * 0.333 = 0.4995, which maps to 1. With a copy at 0.6 and a source at
	 * 0.4, the value is 0.6, above 0.5, so the output is 0.
	 */
	private static final String FRAGMENT_SHADER_MOLD = ""
		+ "varying vec2 v_coord_uu;\n"
		+ "vec4 premultiply(vec4 c) {\n"
		+ "    return vec4(c.rgb * c.a, c.a);\n"
		+ "}\n"
		+ "vec4 unpremultiply(vec4 c) {\n"
		+ "    return vec4(c.rgb / (c.a + 0.0000001), c.a);\n"
		+ "}\n"
		+ "\n"
		+ "void main() {\n"
		+ "    vec2 coordXC_uu = " + CODE_coordXC_uu("v_coord_uu") + ";\n"
		+ "    \n"
		+ "    vec4 c2 = texture2D(u_sourceTexture, " + CODE_coordFromUu_ss("coordXC_uu") + ");\n"
		+ "    vec4 c1 = texture2D(u_texture, coordXC_uu);\n"
		+ "    c1 = unpremultiply(c1);\n"
		+ "    c2 = unpremultiply(c2);\n"
		+ "    \n"
		+ "    c1.rgb = (c1.rgb + 1.0 - c2.rgb) / 2.0;\n"
		+ "    float bri = (c1.r + c1.g + c1.b) * 0.333;\n"
		+ "    bri = (bri > 0.5 ? 0.0 : 1.0);\n"
		+ "    \n"
		+ "    gl_FragColor = vec4(vec3(bri * c1.a), c1.a);\n"
		+ "}\n";

	/// INIT

	private HighPassFilter() { // for subclasses
		super(FRAGMENT_SHADER_MOLD);
	}
	public HighPassFilter(float sigma_c) {
		super(FRAGMENT_SHADER_MOLD, 0, sigma_c);

		gaussian.setPreserveBounds(true);
	}

	/// QUEUE
	@Override
	protected FilterPass _addSelfPass(FilterPassQueue queue) {
		FilterPass pass = super._addSelfPass(queue);
		pass.isHighVariance = true;
		return pass;
	}

	/// PRINT
	@Override
	public String toString() {
		// Reports only the x sigma of the parent's gaussian.
		return OH.format(this, "sigma=%.2f", gaussian.getSigmaX_c());
	}

	/// PRESET
	public static class Preset extends Filter.PresetBase<HighPassFilter> {

		/// INS
		private static final long serialVersionUID = 7022943163940567252L;

		/// INIT
		public Preset(final int id, String name, final float sigma_c) {
			super(id, name, new FilterProgram.FilterGenerator<HighPassFilter>() {
				private static final long serialVersionUID = -141012477853349102L;

				@Override
				public HighPassFilter generate(Rect objectRect) {
					return new HighPassFilter(sigma_c);
				}
			});
		}
	}
}
