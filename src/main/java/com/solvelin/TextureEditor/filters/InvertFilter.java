/*
 * Inverts color while keeping alpha, in one fragment shader pass with no parameters.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import com.solvelin.TextureEditor.filters.abstracts.Filter;

public class InvertFilter extends FilterProgram {

	/// INS

	public static final long serialVersionUID = 3241116291092871184L;
	/**
	 * Subtracting from alpha rather than from 1 keeps each channel within 0..a for premultiplied
	 * color. For example, straight 0.2 at alpha 0.5 is stored as 0.1 and becomes 0.4, which is
	 * straight 0.8.
	 */
	private static final String FRAGMENT_SHADER_MOLD = ""
		+ "varying vec2 v_coord_uu;\n"
		+ "\n"
		+ "void main() {\n"
		+ "    vec2 coordXC_uu = " + CODE_coordXC_uu("v_coord_uu") + ";\n"
		+ "    \n"
		+ "    vec4 tc = texture2D(u_texture, coordXC_uu);\n"
		+ "    gl_FragColor = vec4(tc.a-tc.rgb, tc.a);\n"
		+ "}\n";

	/// INIT

	public InvertFilter() {
		super("varying vec2 v_coord_uu;\n\nvoid main() {\n    gl_Position = (u_vertexTransform * a_vertexPosition);\n    v_coord_uu = a_coord_uu;\n}", FRAGMENT_SHADER_MOLD);
	}

	/// PRESET

	public static class Preset extends Filter.PresetBase<InvertFilter> {

		/// INS
		public static final long serialVersionUID = 5075663177853507512L;

		/// INIT
		public Preset(int id, String name) {
			// Ignores objectRect; each generate call returns a new filter.
			super(id, name, new FilterProgram.FilterGenerator<InvertFilter>() {

				/// INIT (inner class serializable)
				private static final long serialVersionUID = -6374863585491568088L;

				@Override
				public InvertFilter generate(Rect objectRect) {
					return new InvertFilter();
				}
			});
		}
	}
}
