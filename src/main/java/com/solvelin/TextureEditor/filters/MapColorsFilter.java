/*
 * Replaces one colour with another in a single shader pass. Every texel exactly equal to
 * u_oldColor, including alpha, becomes u_newColor, and all other texels pass through unchanged.
 * The two colours are set from packed ints in the constructor, and Preset creates a new filter
 * with fixed colours.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec4;

public class MapColorsFilter extends FilterProgram {
	public static final long serialVersionUID = -1734616679557426410L;

	private static final String VERTEX_SHADER_MOLD =
		"varying vec2 v_coord_uu;\n\n" +

		"void main() {\n" +
		"    gl_Position = (u_vertexTransform * a_vertexPosition);\n" +
		"    v_coord_uu = a_coord_uu;\n" +
		"}";
	/**
	 * The comparison is exact vec4 equality, so a texel that differs from u_oldColor in any
	 * channel, even slightly, is not replaced.
	 */
	private static final String FRAGMENT_SHADER_MOLD =
		"varying vec2 v_coord_uu;\n" +

		"\nvoid main() {\n" +
		"    vec2 coordXC_uu = " + CODE_coordXC_uu("v_coord_uu") + ";\n" +
		"    \n" +
		"    vec4 tc = texture2D(u_texture, coordXC_uu);\n" +
		"    gl_FragColor = (tc == u_oldColor ? u_newColor : tc);\n" +
		"}\n";

	private MapColorsFilter() {
		super(VERTEX_SHADER_MOLD, FRAGMENT_SHADER_MOLD);
	}

	public TUniformVec4 u_oldColor = new TUniformVec4();
	public TUniformVec4 u_newColor = new TUniformVec4();

	/**
	 * Both colours are packed ints handed to TUniformVec4.set, the same conversion used for the
	 * colour uniforms in the other filters.
	 */
	public MapColorsFilter(int oldColor, int newColor) {
		this();
		u_oldColor.set(oldColor);
		u_newColor.set(newColor);
	}

	public static class Preset extends Filter.PresetBase<MapColorsFilter> {
		public static final long serialVersionUID = -7844602107987117070L;

		/**
		 * The generator ignores borders and creates a new filter from the two captured colours
		 * each time.
		 */
		public Preset(int id, String name, final int oldColor, final int newColor) {
			super(id, name, new FilterProgram.FilterGenerator<MapColorsFilter>() {
				public static final long serialVersionUID = -4249855690477476420L;

				@Override
				public MapColorsFilter generate(Rect borders) {
					return new MapColorsFilter(oldColor, newColor);
				}
			});
		}
	}
}
