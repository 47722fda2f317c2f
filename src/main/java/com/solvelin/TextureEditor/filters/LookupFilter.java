/*
 * Recolours an image through a gradient lookup. Each pixel's grey level picks a colour from a
 * one-row map texture built from the u_type, u_noColors and u_color1..6 uniforms. draw rebuilds
 * that texture only when the combined hash of those uniforms differs from the hash it was last
 * built from, then calls super.draw(). The map is therefore refreshed before each drawing that
 * follows a change to a colour, the count or the type. Preset fills the uniforms from a Type and
 * up to six colours.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.filters.bitmap.Gradient;
import com.solvelin.appsupport.helper.OH;
import com.solvelin.tengine.programs.TProgram;
import com.solvelin.tengine.programs.vars.uniforms.TUniformInt;
import com.solvelin.tengine.programs.vars.uniforms.TUniformSampler2D;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec4;
import com.solvelin.tengine.textures.TTexture;

public class LookupFilter extends FilterProgram {
	public static final long serialVersionUID = -2497745229859086354L;

	private static final String VERTEX_SHADER_MOLD =
		"varying vec2 v_coord_uu;\n\n" +

		"void main() {\n" +
		"    gl_Position = (u_vertexTransform * a_vertexPosition);\n" +
		"    v_coord_uu = a_coord_uu;\n" +
		"}";
	/**
	 * Grey is the equal-weight mean of rgb, used as the horizontal coordinate into the map at its
	 * vertical middle. The map's alpha is dropped: the looked-up colour is multiplied by the
	 * source alpha, and the source alpha is kept.
	 */
	private static final String FRAGMENT_SHADER_MOLD =
		"varying vec2 v_coord_uu;\n" +

		"\nvoid main() {\n" +
		"    vec2 coordXC_uu = " + CODE_coordXC_uu("v_coord_uu") + ";\n" +
		"    \n" +
		"    vec4 tc = texture2D(u_texture, coordXC_uu);\n" +
		"    float gray = dot(tc.rgb, vec3(0.333));\n" +
		"    \n" +
		"    vec4 tcNew = texture2D(u_map, vec2(gray, 0.5));\n" +
		"    gl_FragColor = vec4(tcNew.rgb*tc.a, tc.a);\n" +
		"}\n";

	private LookupFilter() {
		super(VERTEX_SHADER_MOLD, FRAGMENT_SHADER_MOLD);
	}

	/**
	 * Each id equals its ordinal, and getById relies on that by indexing values() directly; an id
	 * outside 0..2 throws ArrayIndexOutOfBoundsException.
	 */
	public enum Type implements FilterProgram.LabeledIdEnum {
		RGB(0, R.string.t_RGB),
		HUE_CW(1, R.string.t_Hue_CW),
		HUE_CCW(2, R.string.t_Hue_CCW);

		private byte id;
		private int labelRes;

		private Type(int id, int labelRes) {
			this.id = (byte) id;
			this.labelRes = labelRes;
		}

		@Override
		public int getId() {
			return id;
		}

		@Override
		public int getLabelRes() {
			return labelRes;
		}

		public static Type getById(int id) {
			return Type.values()[id];
		}
	}

	/**
	 * Holds a Type id, which draw passes as the mode of every gradient stop.
	 */
	public TUniformInt u_type = new TUniformInt();
	/**
	 * Number of colour stops used; only the first six uniform colours are ever read.
	 */
	public TUniformInt u_noColors = new TUniformInt();
	public TUniformVec4 u_color1 = new TUniformVec4();
	public TUniformVec4 u_color2 = new TUniformVec4();
	public TUniformVec4 u_color3 = new TUniformVec4();
	public TUniformVec4 u_color4 = new TUniformVec4();
	public TUniformVec4 u_color5 = new TUniformVec4();
	public TUniformVec4 u_color6 = new TUniformVec4();
	@TProgram.DrawTime
	private TUniformSampler2D u_map = new TUniformSampler2D(1);

	/**
	 * Hash of the uniform values u_map was last built from; draw compares it to decide whether to
	 * rebuild.
	 */
	private int gpuMapContentHash = 0;

	@Override
	public void draw() {
		// Rebuilds the map only when the hash of all eight inputs changes, so repeated draws with
		// the same settings reuse the existing texture.
		int currHash = OH.hash(u_type.hashCode(), u_noColors.hashCode(), u_color1.hashCode(), u_color2.hashCode(), u_color3.hashCode(), u_color4.hashCode(), u_color5.hashCode(), u_color6.hashCode());
		if (currHash != gpuMapContentHash) {
			int n = u_noColors.get();
			int[] positions = new int[n];
			int[] colors = new int[n];

			// If n is above 6, slots from index 6 on stay 0 because only six colour uniforms
			// exist.
			if (n > 0) colors[0] = u_color1.getAsColor();
			if (n > 1) colors[1] = u_color2.getAsColor();
			if (n > 2) colors[2] = u_color3.getAsColor();
			if (n > 3) colors[3] = u_color4.getAsColor();
			if (n > 4) colors[4] = u_color5.getAsColor();
			if (n > 5) colors[5] = u_color6.getAsColor();

			byte[] modes = new byte[n];
			for (int i = 0; i < n; ++i) {
				// Stops are evenly spaced from 0 by integer division. Example: n = 3 gives 0, 85
				// and 170, so the last stop does not reach 255.
				positions[i] = i * 255 / n;
				modes[i] = (byte) u_type.get();
			}
			Gradient gradient = new Gradient(positions, colors, modes);
			int[] map = gradient.getMap();

			// A new texture is created on each rebuild with linear filtering, which blends between
			// neighbouring map entries.
			TTexture mapTexture = new TTexture(map, false);
			mapTexture.setName("LFm");
			mapTexture.setProperties(TTexture.Interpolation.LINEAR, TTexture.Interpolation.LINEAR, false);
			u_map.set(mapTexture);
			// Updated only after u_map holds the new texture, so the next draw skips the rebuild.
			gpuMapContentHash = currHash;
		}
		// Runs after the map update so the pass samples the current gradient.
		super.draw();
	}

	public static class Preset extends Filter.PresetBase<LookupFilter> {
		public static final long serialVersionUID = -6446337079526003807L;

		public Preset(int id, String name, final Type type, final int... colors) {
			super(id, name, new FilterProgram.FilterGenerator<LookupFilter>() {
				private static final long serialVersionUID = -3298281659498052794L;

				@Override
				public LookupFilter generate(Rect borders) {
					// The uniforms are filled in the same order draw reads them; colours past the
					// sixth are counted in u_noColors but not stored.
					LookupFilter filter = new LookupFilter();
					filter.u_type.set(type.id);
					filter.u_noColors.set(colors.length);
					if (colors.length > 0) filter.u_color1.set(colors[0]);
					if (colors.length > 1) filter.u_color2.set(colors[1]);
					if (colors.length > 2) filter.u_color3.set(colors[2]);
					if (colors.length > 3) filter.u_color4.set(colors[3]);
					if (colors.length > 4) filter.u_color5.set(colors[4]);
					if (colors.length > 5) filter.u_color6.set(colors[5]);
					return filter;
				}
			});
		}
	}
}
