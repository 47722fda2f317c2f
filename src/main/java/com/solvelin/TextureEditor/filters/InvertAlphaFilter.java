/*
 * Replaces each pixel's alpha with 1 - a while keeping its hue: color is unpremultiplied, then
 * multiplied by the new alpha.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import com.solvelin.TextureEditor.filters.abstracts.Filter;

public class InvertAlphaFilter extends FilterProgram {

	/// INS

	public static final long serialVersionUID = 4157793785283755035L;
	/**
	 * The alpha test avoids dividing by zero. For example, (0.2, 0.4, 0, 0.5) unpremultiplies to
	 * (0.4, 0.8, 0) and comes out unchanged. An opaque pixel becomes fully transparent, and a
	 * fully transparent one becomes opaque black.
	 */
	private static final String FRAGMENT_SHADER_MOLD = ""
		+ "varying vec2 v_coord_uu;\n"
		+ "\n"
		+ "void main() {\n"
		+ "    vec2 coordXC_uu = " + CODE_coordXC_uu("v_coord_uu") + ";\n"
		+ "    \n"
		+ "    vec4 tc = texture2D(u_texture, coordXC_uu);\n"
		+ "    gl_FragColor = vec4((tc.a > 0. ? tc.rgb/tc.a : vec3(0.))*(1.-tc.a), 1.-tc.a);\n"
		+ "}\n";

	/// INIT

	public InvertAlphaFilter() {
		super("varying vec2 v_coord_uu;\n\nvoid main() {\n    gl_Position = (u_vertexTransform * a_vertexPosition);\n    v_coord_uu = a_coord_uu;\n}", FRAGMENT_SHADER_MOLD);
	}

	/// PRESET

	public static class Preset extends Filter.PresetBase<InvertAlphaFilter> {

		/// INS
		public static final long serialVersionUID = 2177193657037282013L;

		/// INIT
		public Preset(int id, String name) {
			super(id, name, new FilterProgram.FilterGenerator<InvertAlphaFilter>() {

				/// INIT (inner class serializable)
				public static final long serialVersionUID = 3576766646261089683L;

				@Override
				public InvertAlphaFilter generate(Rect objectRect) {
					return new InvertAlphaFilter();
				}
			});
		}
	}
}
