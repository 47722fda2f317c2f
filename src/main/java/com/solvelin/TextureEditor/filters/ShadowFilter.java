package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;
import android.graphics.RectF;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.filters.abstracts.SplitGaussianFilter;
import com.solvelin.TextureEditor.filters.helpers.FilterFunctions;
import com.solvelin.TextureEditor.filters.helpers.FilterPass;
import com.solvelin.TextureEditor.filters.helpers.FilterPassQueue;
import com.solvelin.tengine.programs.vars.uniforms.TUniformBool;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec2;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec4;

/**
 * Drop shadow
 */
public class ShadowFilter extends SplitGaussianFilter {
	public static final long serialVersionUID = -2601320780029037759L;

	/**
	 * The source is sampled at the pixel and the blurred texture at the pixel minus u_offset_c, so
	 * the shadow appears shifted by +offset. Only the blurred alpha is kept. Color comes from
	 * u_shadowColor, and alpha is u_shadowColor.a * blur alpha * u_opacity. Coordinates outside
	 * 0..1 read as fully transparent.
	 */
	private static final String FRAGMENT_SHADER_MOLD =
		"vec4 texture2DCropped(sampler2D texture, vec2 coord) {\n" +
		"    vec4 tc = texture2D(texture, coord);\n" +
		"    if (coord.x < 0.0 || coord.x > 1.0 || coord.y < 0.0 || coord.y > 1.0)\n" +
		"        return vec4(0.0);\n" +
		"    return tc;\n" +
		"}\n" +
		"varying vec2 v_coord_uu;\n" +
		"\n" +
		"void main() {\n" +
		"    vec2 coordXC_cc = " + CODE_coordXC_cc("v_coord_uu") + ";\n" +
		"    vec2 coordXC_uu = " + CODE_coordFromCc_uu("coordXC_cc") + ";\n" +
		"    \n" +
		"    vec4 oc = texture2DCropped(u_sourceTexture, " + CODE_coordFromUu_ss("coordXC_uu") + ");\n" +
		"    vec4 bc = texture2DCropped(u_texture, " + CODE_coordFromCc_uu("coordXC_cc - u_offset_c") + ");\n" +
		"    \n" +
		"    bc = vec4(u_shadowColor.rgb, u_shadowColor.a * bc.a * u_opacity);\n" +
		"    if (u_shadowOnly) {\n" +
		"        gl_FragColor = bc;\n" +
		"    } else {\n" +
			 FilterFunctions.indent("        ",
				 FilterFunctions.CODE_mergeColors("oc", "bc", "gl_FragColor")
			 ) +
		"    }\n" +
		"}\n";

	// uniforms
	public TUniformVec2 u_offset_c = new TUniformVec2();
	public TUniformFloat u_opacity = new TUniformFloat();
	public TUniformVec4 u_shadowColor = new TUniformVec4();
	public TUniformBool u_shadowOnly = new TUniformBool();
	public TUniformBool u_addMargins = new TUniformBool();

	private ShadowFilter() {
		super(FRAGMENT_SHADER_MOLD);
	}

	/**
	 * @param sigma_c  gaussian blur standard deviation
	 * @param dx_c  x axis shadow offset
	 * @param dy_c  y axis shadow offset
	 * @param opacity  shadow opacity
	 * @param argb  shadow color
	 * @param shadowOnly  does not draw content on top of shadow
	 * @param addMargins  extends the output bounds by the blur radius and the offset
	 */
	public ShadowFilter(float sigma_c, float dx_c, float dy_c,
	                    float opacity, int argb, boolean shadowOnly, boolean addMargins) {
		super(FRAGMENT_SHADER_MOLD, 0f, 2f);
		gaussian.setSigma(sigma_c);
		u_offset_c.set(dx_c, dy_c);
		u_opacity.set(opacity);
		u_shadowColor.set(argb);
		u_shadowOnly.set(shadowOnly);
		u_addMargins.set(addMargins);
	}

	// Split blur >>

	@Override
	protected FilterPass _addSelfPass(FilterPassQueue queue) {
		// When u_addMargins is set, this grows the bounds so the blurred, offset shadow fits. Each
		// side grows by the radius adjusted by the offset, but never shrinks.
		RectF outRes_cc = queue.getLastOutBounds_cc();
		if (u_addMargins.get()) {
			// Uses the larger sigma so the margin covers both axes.
			float radius = GaussianFilter.getMaxBlurRadius(Math.max(gaussian.getSigmaX_c(), gaussian.getSigmaY_c()));
			// Copies the bounds so the queue's last bounds are not changed in place.
			outRes_cc = new RectF(outRes_cc);
			// For example, with radius 10 and offset x 4, left grows by 6 and right by 14. With
			// offset 15, left stays put and right grows by 25.
			outRes_cc.left -= Math.max(radius - u_offset_c.getX(), 0);
			outRes_cc.top -= Math.max(radius - u_offset_c.getY(), 0);
			outRes_cc.right += Math.max(u_offset_c.getX() + radius, 0);
			outRes_cc.bottom += Math.max(radius + u_offset_c.getY(), 0);
		}
		FilterPass pass = new FilterPass(this, outRes_cc);
		queue.add(pass);
		return pass;
	}

	// << Split blur

	/**
	 * Represents a built-in filter preset
	 */
	public static class Preset extends Filter.PresetBase<ShadowFilter> {
		public static final long serialVersionUID = 3677237798182976804L;

		/**
		 * @param id  built-in preset id
		 * @param nameId  preset name
		 * @param sigma  gaussian blur standard deviation
		 * @param xOffset_c  x axis shadow offset
		 * @param yOffset_c  y axis shadow offset
		 * @param opacity  shadow opacity
		 * @param shadowColor  shadow color
		 * @param shadowOnly  does not draw content on top of shadow
		 * @param addMargins  extends the output bounds by the blur radius and the offset
		 */
		public Preset(int id, String nameId,
		              final float sigma,
		              final float xOffset_c, final float yOffset_c,
		              final float opacity, final int shadowColor,
	                  final boolean shadowOnly, final boolean addMargins) {
			super(id, nameId, new FilterProgram.FilterGenerator<ShadowFilter>() {
				@Override
				public ShadowFilter generate(Rect storeRes_c) {
					return new ShadowFilter(sigma,
						xOffset_c, yOffset_c,
						opacity, shadowColor, shadowOnly, addMargins);
				}
			});
		}
	}

}
