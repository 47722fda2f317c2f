/*
 * Raises each RGB channel of the snapped texture sample to the power 1/gamma, using a separate
 * gamma per channel, and copies alpha unchanged. The constructor stores the three gammas, and
 * Preset builds the filter regardless of crop.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;

public class GammaFilter extends FilterProgram
{
	public static final long serialVersionUID = 8043802050122376453L;
	
	/**
	 * The exponent is the reciprocal, so a gamma above 1 brightens. For example, 0.25 with gamma 2
	 * becomes sqrt(0.25) = 0.5, and gamma 1 leaves a channel as it was.
	 */
	private static final String FRAGMENT_SHADER_MOLD = "" + //
			"varying vec2 v_coord_uu;\n" + //
			"\n" + //
			"void main() {\n" + //
			"    vec2 coordXC_uu = "+ CODE_coordXC_uu("v_coord_uu")+";\n" + //
			"    \n" + //
			"    vec4 tc = texture2D(u_texture, coordXC_uu);\n" + //
			"    \n" + //
			"    vec3 gamma = vec3(u_rGamma, u_gGamma, u_bGamma);\n" + //
			"    gl_FragColor.rgb = pow(tc.rgb, 1.0 / gamma);\n" + //
			"    gl_FragColor.a = tc.a;\n" + //
			"}\n";
	
	public TUniformFloat u_rGamma = new TUniformFloat(), u_gGamma = new TUniformFloat(), u_bGamma = new TUniformFloat();
	
	private GammaFilter() {
		super("" + //
				"varying vec2 v_coord_uu;\n" + //
				"\n" + //
				"void main() {\n" + //
				"    gl_Position = (u_vertexTransform * a_vertexPosition);\n" + //
				"    v_coord_uu = a_coord_uu;\n" + //
				"}", FRAGMENT_SHADER_MOLD);
	}
	public GammaFilter(final float rGamma, final float gGamma, final float bGamma) {
		this();
		
		u_rGamma.set(rGamma);
		u_gGamma.set(gGamma);
		u_bGamma.set(bGamma);
	}
	
	public static class Preset extends Filter.PresetBase<GammaFilter> {
		private static final long serialVersionUID = 2487723519723320931L;
		
		public Preset(int id, final String name, final float rGamma, final float gGamma, final float bGamma) {
			super(id, name, new FilterGenerator<GammaFilter>() {
				private static final long serialVersionUID = 2764632549789459073L;
				
				@Override
				public GammaFilter generate(Rect cropRect) {
					// The crop rectangle plays no part in the result.
					return new GammaFilter(rGamma, gGamma, bGamma);
				}
			});
		}
	}

}
