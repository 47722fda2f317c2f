/*
 * Advances Conway's Game of Life by one generation in a single fragment pass. A cell is live only
 * if its texel equals opaque black exactly. The shader counts live cells among the 8 neighbours. A
 * live cell stays black with 2 or 3 live neighbours and otherwise turns white. A cell that is not
 * live becomes black with exactly 3 live neighbours and otherwise keeps its colour. Preset builds
 * a new filter with no settings.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import com.solvelin.TextureEditor.filters.abstracts.BinaryFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;

/**
 * Implements Conway's Game of Life
 */
public class LifeFilter extends BinaryFilter{
	public static final long serialVersionUID = -1747978496789433910L;

	/**
	 * Passes only a fragment shader, so BinaryFilter supplies the vertex stage.
	 */
	public LifeFilter() {
		super(FRAGMENT_SHADER_MOLD);
	}

	/**
	 * The comparisons use exact vec4 equality, so a near-black or semi-transparent pixel counts as
	 * dead. Example: a live cell with one live neighbour becomes WHITE. A grey dead cell with
	 * three live neighbours becomes BLACK, and with two it stays grey.
	 */
	private static final String FRAGMENT_SHADER_MOLD =
		"varying vec2 v_coord_uu;\n" +
		"\n" +
		"const vec4 WHITE = vec4(1., 1., 1., 1.);\n" +
		"const vec4 BLACK = vec4(0., 0., 0., 1.);\n" +

		"\nvoid main() {\n" +
		"    vec2 coordXC_uu = " + CODE_coordXC_uu("v_coord_uu") + ";\n" +
		"    \n" +
		"    vec2 offset_u = " + CODE_coordFromC_u("1.") + ";\n" +
		"    int neighboursOn = 0;\n" +
		"    neighboursOn += texture2D(u_texture, coordXC_uu + vec2(-offset_u.x, -offset_u.y)) == BLACK ? 1 : 0;\n" +
		"    neighboursOn += texture2D(u_texture, coordXC_uu + vec2(         0., -offset_u.y)) == BLACK ? 1 : 0;\n" +
		"    neighboursOn += texture2D(u_texture, coordXC_uu + vec2(+offset_u.x, -offset_u.y)) == BLACK ? 1 : 0;\n" +
		"    neighboursOn += texture2D(u_texture, coordXC_uu + vec2(-offset_u.x,          0.)) == BLACK ? 1 : 0;\n" +
		"    neighboursOn += texture2D(u_texture, coordXC_uu + vec2(+offset_u.x,          0.)) == BLACK ? 1 : 0;\n" +
		"    neighboursOn += texture2D(u_texture, coordXC_uu + vec2(-offset_u.x, +offset_u.y)) == BLACK ? 1 : 0;\n" +
		"    neighboursOn += texture2D(u_texture, coordXC_uu + vec2(         0., +offset_u.y)) == BLACK ? 1 : 0;\n" +
		"    neighboursOn += texture2D(u_texture, coordXC_uu + vec2(+offset_u.x, +offset_u.y)) == BLACK ? 1 : 0;\n" +
		"    \n" +
		"    vec4 tc = texture2D(u_texture, coordXC_uu);\n" +
		"    bool on = (tc == BLACK);\n" +
		"    gl_FragColor = (on ? (neighboursOn == 2 || neighboursOn == 3 ? tc : WHITE) : (neighboursOn == 3 ? BLACK : tc));\n" +
		"}\n";

	public static class Preset extends Filter.PresetBase<LifeFilter> {
		public static final long serialVersionUID = 4900550197684367818L;

		/**
		 * The generator ignores borders and has no parameters to capture.
		 */
		public Preset(int id, String name) {
			super(id, name, new FilterProgram.FilterGenerator<LifeFilter>() {
				private static final long serialVersionUID = 8695665981614500989L;

				@Override
				public LifeFilter generate(Rect borders) {
					return new LifeFilter();
				}
			});
		}
	}
}
