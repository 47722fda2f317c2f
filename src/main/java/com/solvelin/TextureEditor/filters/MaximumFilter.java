/*
 * Replaces each pixel with the per-channel maximum of its 3x3 neighbourhood, which spreads bright
 * areas by one step in every direction. The shader compares the nine samples in turn against an
 * accumulator. The constructor pairs a pass-through vertex shader with that fragment shader, and
 * Preset builds a new instance on each generate call.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import com.solvelin.TextureEditor.filters.abstracts.Filter;

public class MaximumFilter extends FilterProgram
{

	public static final long serialVersionUID = 5899669721582667606L;

	/**
	 * offset_u is the value 1 converted from c units to u coordinates and is the spacing of the
	 * sampling grid. The accumulator starts at opaque black, so for samples in 0..1 the output
	 * alpha is always 1 whatever the neighbours' alpha.
	 */
	private static final String FRAGMENT_SHADER_MOLD =
			"varying vec2 v_coord_uu;\n" +
					"\n" +
					"void main() {\n" +
					"    vec2 coordXC_uu = " + CODE_coordXC_uu("v_coord_uu") + ";\n" +
					"    \n" +
					"    vec2 offset_u = " + CODE_coordFromC_u("1.") + ";\n" +
					"    vec4 v = vec4(vec3(0.), 1.);\n" +
					"    v = max(v, texture2D(u_texture, coordXC_uu + vec2(-offset_u.x, -offset_u.y)));\n" +
					"    v = max(v, texture2D(u_texture, coordXC_uu + vec2(         0., -offset_u.y)));\n" +
					"    v = max(v, texture2D(u_texture, coordXC_uu + vec2(+offset_u.x, -offset_u.y)));\n" +
					"    v = max(v, texture2D(u_texture, coordXC_uu + vec2(-offset_u.x,          0.)));\n" +
					"    v = max(v, texture2D(u_texture, coordXC_uu + vec2(         0.,          0.)));\n" +
					"    v = max(v, texture2D(u_texture, coordXC_uu + vec2(+offset_u.x,          0.)));\n" +
					"    v = max(v, texture2D(u_texture, coordXC_uu + vec2(-offset_u.x, +offset_u.y)));\n" +
					"    v = max(v, texture2D(u_texture, coordXC_uu + vec2(         0., +offset_u.y)));\n" +
					"    v = max(v, texture2D(u_texture, coordXC_uu + vec2(+offset_u.x, +offset_u.y)));\n" +
					"    \n" +
					"    gl_FragColor = v;\n" +
					"}\n";


	public MaximumFilter()
	{

		super("varying vec2 v_coord_uu;\n" +
				"\n" +
				"void main() {\n" +
				"    gl_Position = (u_vertexTransform * a_vertexPosition);\n" +
				"    v_coord_uu = a_coord_uu;\n" +
				"}", FRAGMENT_SHADER_MOLD);
	}

	/**
	 * Takes no filter parameters; the generator ignores destRect_u.
	 */
	public static class Preset extends Filter.PresetBase<MaximumFilter>
	{
		public static final long serialVersionUID = -6799604874381852890L;

		public Preset(int childIfVisible, String name)
		{

			super(childIfVisible, name, new FilterProgram.FilterGenerator<MaximumFilter>()
			{

				public static final long serialVersionUID = -5020349287319650032L;

				@Override
				public MaximumFilter generate(Rect destRect_u)
				{

					return new MaximumFilter();
				}
			});


		}
	}

}
