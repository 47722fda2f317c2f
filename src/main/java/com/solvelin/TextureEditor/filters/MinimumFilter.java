/*
 * Replaces each pixel with the per-channel minimum of its 3x3 neighbourhood, which spreads dark
 * areas by one step in every direction. The shader folds the nine samples into an accumulator with
 * min. The constructor pairs a pass-through vertex shader with that fragment shader, and Preset
 * builds a new instance on each generate call.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import com.solvelin.TextureEditor.filters.abstracts.Filter;

public class MinimumFilter extends FilterProgram
{

	public static final long serialVersionUID = -5851867678964617928L;

	/**
	 * The accumulator starts at opaque white, so for samples in 0..1 the result equals the minimum
	 * of the nine samples, including alpha. offset_u is 1 converted from c units to u coordinates
	 * and sets the grid spacing.
	 */
	private static final String FRAGMENT_SHADER_MOLD =
			"varying vec2 v_coord_uu;\n" +
					"\n" +
					"void main() {\n" +
					"    vec2 coordXC_uu = " + CODE_coordXC_uu("v_coord_uu") + ";\n" +
					"    \n" +
					"    vec2 offset_u = " + CODE_coordFromC_u("1.") + ";\n" +
					"    vec4 v = vec4(vec3(1.), 1.);\n" +
					"    v = min(v, texture2D(u_texture, coordXC_uu + vec2(-offset_u.x, -offset_u.y)));\n" +
					"    v = min(v, texture2D(u_texture, coordXC_uu + vec2(         0., -offset_u.y)));\n" +
					"    v = min(v, texture2D(u_texture, coordXC_uu + vec2(+offset_u.x, -offset_u.y)));\n" +
					"    v = min(v, texture2D(u_texture, coordXC_uu + vec2(-offset_u.x,          0.)));\n" +
					"    v = min(v, texture2D(u_texture, coordXC_uu + vec2(         0.,          0.)));\n" +
					"    v = min(v, texture2D(u_texture, coordXC_uu + vec2(+offset_u.x,          0.)));\n" +
					"    v = min(v, texture2D(u_texture, coordXC_uu + vec2(-offset_u.x, +offset_u.y)));\n" +
					"    v = min(v, texture2D(u_texture, coordXC_uu + vec2(         0., +offset_u.y)));\n" +
					"    v = min(v, texture2D(u_texture, coordXC_uu + vec2(+offset_u.x, +offset_u.y)));\n" +
					"    \n" +
					"    gl_FragColor = v;\n" +
					"}\n";


	public MinimumFilter()
	{

		super("varying vec2 v_coord_uu;\n" +
				"\n" +
				"void main() {\n" +
				"    gl_Position = (u_vertexTransform * a_vertexPosition);\n" +
				"    v_coord_uu = a_coord_uu;\n" +
				"}", FRAGMENT_SHADER_MOLD);
	}

	/**
	 * Carries no filter parameters; the generator ignores destRect_u.
	 */
	public static class Preset extends Filter.PresetBase<MinimumFilter>
	{
		public static final long serialVersionUID = 5127238686026175826L;

		public Preset(int childIfVisible, String name)
		{

			super(childIfVisible, name, new FilterProgram.FilterGenerator<MinimumFilter>()
			{

				public static final long serialVersionUID = 3968633398753614927L;

				@Override
				public MinimumFilter generate(Rect destRect_u)
				{

					return new MinimumFilter();
				}
			});


		}
	}

}
