/*
 * Applies a gain curve and then a bias curve to each RGB channel of the texture, and passes alpha
 * through unchanged. The constructor stores both curve parameters in uniforms, and Preset builds
 * the same filter for any crop.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;

public class GainFilter extends FilterProgram
{
	public static final long serialVersionUID = 8637461509419528768L;
	
	/**
	 * A parameter of 0.5 makes both curves the identity, since 1/b - 2 = 0. For example, bias(0.5,
	 * 0.25) = 0.5 / (1 + 0.5*2) = 0.25, which darkens mid-tones. gain with b = 0.25 maps 0.25 to
	 * 0.125 and 0.75 to 0.875, which stretches values away from 0.5.
	 */
	private static final String FRAGMENT_SHADER_MOLD = "" + //
			"varying vec2 v_coord_uu;\n" + //
			"float bias(float a, float b) {\n" + //
			"    return a / (1.0 + (1.0 - a) * (1.0 / b - 2.0));\n" + //
			"}\n" + //
			"float gain(float a, float b) {\n" + //
			"    float c = (1.0/b - 2.0) * (1.0 - 2.0*a);\n" + //
			"    return (a < 0.5) ? a/(c + 1.0) : (c-a)/(c-1.0);\n" + //
			"}\n" + //
			"\n" + //
			"void main() {\n" + //
			"    vec2 coordXC_uu = "+ CODE_coordXC_uu("v_coord_uu")+";\n" + //
			"    \n" + //
			"    vec4 tc = texture2D(u_texture, coordXC_uu);\n" + //
			"    tc.r = bias(gain(tc.r, u_gain), u_bias);\n" + //
			"    tc.g = bias(gain(tc.g, u_gain), u_bias);\n" + //
			"    tc.b = bias(gain(tc.b, u_gain), u_bias);\n" + //
			"    gl_FragColor = tc;\n" + //
			"}\n";
	
	public TUniformFloat u_gain = new TUniformFloat(), u_bias = new TUniformFloat();
	
	private GainFilter() {
		super("" + //
				"varying vec2 v_coord_uu;\n" + //
				"\n" + //
				"void main() {\n" + //
				"    gl_Position = (u_vertexTransform * a_vertexPosition);\n" + //
				"    v_coord_uu = a_coord_uu;\n" + //
				"}", FRAGMENT_SHADER_MOLD);
	}
	public GainFilter(final float gain, final float bias) {
		this();
		
		u_gain.set(gain);
		u_bias.set(bias);
	}
	
	public static class Preset extends Filter.PresetBase<GainFilter> {
		public static final long serialVersionUID = 7025012838581554538L;
		
		public Preset(final int nameStrId, final String name, final float gain, final float bias) {
			super(nameStrId, name, new FilterGenerator<GainFilter>() {
				public static final long serialVersionUID = -2410324879779835488L;
				
				@Override
				public GainFilter generate(Rect cropRect) {
					// The crop rectangle is ignored, so the result depends only on gain and bias.
					return new GainFilter(gain, bias);
				}
			});
		}
	}

}
