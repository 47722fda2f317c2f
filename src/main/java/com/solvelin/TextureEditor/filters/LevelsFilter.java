/*
 * Applies a levels adjustment in one shader pass. The shader un-premultiplies the texel and maps
 * each colour channel linearly from [u_low, u_high] to [u_lowOut, u_highOut]. It then keeps the
 * source alpha and premultiplies again. The constructor sets all four uniforms, and Preset creates
 * a new filter with fixed values.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;

public class LevelsFilter extends FilterProgram {
	public static final long serialVersionUID = 7524589411612660179L;

	private static final String VERTEX_SHADER_MOLD =
		"varying vec2 v_coord_uu;\n\n" +

		"void main() {\n" +
		"    gl_Position = (u_vertexTransform * a_vertexPosition);\n" +
		"    v_coord_uu = a_coord_uu;\n" +
		"}";
	/**
	 * The tiny term added to alpha keeps fully transparent texels from dividing by zero. When
	 * u_low equals u_high, the shader widens the range by 0.0039 so the division stays finite.
	 * Example: low 0.2, high 0.8, lowOut 0, highOut 1 maps 0.5 to 0.3 / 0.6 = 0.5 and 0.8 to 1.
	 * The code does not clamp inputs outside [low, high]; they extrapolate past the output range.
	 */
	private static final String FRAGMENT_SHADER_MOLD =
		"varying vec2 v_coord_uu;\n" +
		"vec4 unpremultiply(vec4 c) {\n" +
		"    return vec4(c.rgb / (c.a + 0.0000001), c.a);\n" +
		"}\n" +

		"\nvoid main() {\n" +
		"    vec2 coordXC_uu = " + CODE_coordXC_uu("v_coord_uu") + ";\n" +
		"    \n" +
		"    vec4 tc = texture2D(u_texture, coordXC_uu);\n" +
		"    tc = unpremultiply(tc);\n" +
		"    \n" +
		"    float high = (u_low == u_high) ? u_high + 0.0039 : u_high;\n" +
		"    gl_FragColor.rgb = u_lowOut + (u_highOut - u_lowOut) * (tc.rgb - u_low) / (high - u_low);\n" +
		"    gl_FragColor.a = tc.a;\n" +
		"gl_FragColor.rgb *= gl_FragColor.a;\n" +
		"}\n";

	private LevelsFilter() {
		super(VERTEX_SHADER_MOLD, FRAGMENT_SHADER_MOLD);
	}

	public TUniformFloat u_low = new TUniformFloat();
	public TUniformFloat u_high = new TUniformFloat();
	public TUniformFloat u_lowOut = new TUniformFloat();
	public TUniformFloat u_highOut = new TUniformFloat();

	/**
	 * Arguments are in the same 0..1 channel scale the shader uses, since they are compared
	 * directly with sampled texels.
	 */
	public LevelsFilter(float low, float high, float lowOut, float highOut) {
		this();
		u_low.set(low);
		u_high.set(high);
		u_lowOut.set(lowOut);
		u_highOut.set(highOut);
	}

	public static class Preset extends Filter.PresetBase<LevelsFilter> {
		public static final long serialVersionUID = -2602390394633919444L;

		/**
		 * Each generate call ignores borders and returns a new filter with the four captured
		 * levels.
		 */
		public Preset(int id, String name, final float lowLevel, final float highLevel, final float lowOutputLevel, final float highOutputLevel) {
			super(id, name, new FilterProgram.FilterGenerator<LevelsFilter>() {
				private static final long serialVersionUID = 7441818355198619628L;

				@Override
				public LevelsFilter generate(Rect borders) {
					return new LevelsFilter(lowLevel, highLevel, lowOutputLevel, highOutputLevel);
				}
			});
		}
	}
}
