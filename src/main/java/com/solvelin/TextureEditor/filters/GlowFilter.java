/*
 * Brightens the source with a processed copy of itself. The fragment shader adds u_amount * 4
 * times the rgb of u_texture to the source color from u_sourceTexture and keeps the source alpha.
 * For example, amount 0.5 and a u_texture value of 0.25 add 0.5 to each channel.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.filters.abstracts.SplitGaussianFilter;

public class GlowFilter extends SplitGaussianFilter {

	private static final String FRAGMENT_SHADER_MOLD = ""
		+ "varying vec2 v_coord_uu;\n"
		+ "\n"
		+ "void main() {\n"
		+ "    vec2 coordXC_uu = " + CODE_coordXC_uu("v_coord_uu") + ";\n"
		+ "    \n"
		+ "    vec4 c1 = texture2D(u_sourceTexture, " + CODE_coordFromUu_ss("coordXC_uu") + ");\n"
		+ "    vec4 c2 = texture2D(u_texture, coordXC_uu);\n"
		+ "    \n"
		+ "    gl_FragColor = vec4(c1.rgb + u_amount * 4.0 * c2.rgb, c1.a);\n"
		+ "}\n";

	/// INS

	private static final long serialVersionUID = 6470180506296763238L;

	/// INIT

	private GlowFilter() { // for subclasses
		super(FRAGMENT_SHADER_MOLD);
	}
	public GlowFilter(float amount) {
		// Passes 2 where GlintFilter passes its blur_c, so every glow shares that value and only
		// amount varies.
		super(FRAGMENT_SHADER_MOLD, amount, 2);
	}

	/// PRESET
	public static class Preset extends Filter.PresetBase<GlowFilter> {

		/// INS
		private static final long serialVersionUID = -7586104423763065998L;

		/// INIT
		public Preset(final int id, String name, final float amount) {
			// Ignores objectRect; each call returns a new filter built from the captured amount.
			super(id, name, new FilterProgram.FilterGenerator<GlowFilter>() {
				private static final long serialVersionUID = -3675764113620347740L;

				@Override
				public GlowFilter generate(Rect objectRect) {
					return new GlowFilter(amount);
				}
			});
		}
	}
}
