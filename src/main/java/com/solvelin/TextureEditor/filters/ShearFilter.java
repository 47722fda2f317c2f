package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;
import android.graphics.RectF;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.filters.helpers.FilterPass;
import com.solvelin.TextureEditor.filters.helpers.FilterPassQueue;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec2;

/**
 * Applies shearX and shearY
 */
public class ShearFilter extends FilterProgram {
	public static final long serialVersionUID = -172934446379584037L;

	/**
	 * x is shifted by width * shearX * (y_uu - 0.5), and y by height * shearY * (x_uu - 0.5). The
	 * middle row and column stay in place, and opposite edges move by ±res * shear / 2. Samples
	 * past the store fade to transparent.
	 */
	private static final String FRAGMENT_SHADER_MOLD =
		"varying vec2 v_coord_uu;\n" +
		"vec4 texture2DFadeCropped(sampler2D texture, vec2 coord, vec2 size) {\n" +
		"    float wX0 = clamp(coord.x + 0.5, 0.0, 1.0);\n" +
		"    float wY0 = clamp(coord.y + 0.5, 0.0, 1.0);\n" +
		"    float wX1 = clamp(size.x - coord.x + 0.5, 0.0, 1.0);\n" +
		"    float wY1 = clamp(size.y - coord.y + 0.5, 0.0, 1.0);\n" +
		"    vec4 c = texture2D(texture, coord / size);\n" +
		"    c.a *= min(min(wX0, wX1), min(wY0, wY1));\n" +
		"    return c;\n" +
		"}\n" +
		"\n" +
		"void main() {\n" +
		"    vec2 coordXC_cc = " + CODE_coordXC_cc("v_coord_uu") + ";\n" +
		"    \n" +
		"    vec2 out_cc = coordXC_cc + u_res_c * u_shear * (v_coord_uu.yx - 0.5);\n" +
		"    gl_FragColor = texture2DFadeCropped(u_texture, out_cc, u_storeRes_c);\n" +
		"gl_FragColor.rgb *= gl_FragColor.a;\n" +
		"}\n";

	// uniforms
	public TUniformVec2 u_shear = new TUniformVec2();

	private ShearFilter() {
		super("varying vec2 v_coord_uu;\n" +
			"\n" +
			"void main() {\n" +
			"    gl_Position = (u_vertexTransform * a_vertexPosition);\n" +
			"    v_coord_uu = a_coord_uu;\n" +
			"}",
			FRAGMENT_SHADER_MOLD);
	}

	public ShearFilter(float shearX, float shearY) {
		this();
		u_shear.set(shearX, shearY);
	}

	// API

	@Override
	public void queuePasses(FilterPassQueue queue) {
		RectF inBounds_cc = queue.getLastOutBounds_cc();
		// Each side grows by the resolution times half the absolute shear, so a negative shear widens the bounds too.
		// For example, shear 0.4 adds 0.2 of the width on each side.
		float xA = Math.abs(inBounds_cc.width() * u_shear.getX() * .5f), yA = Math.abs(inBounds_cc.height() * u_shear.getY() * .5f);
		RectF outBounds_cc = new RectF(
			inBounds_cc.left - xA, inBounds_cc.top - yA,
			inBounds_cc.right + xA, inBounds_cc.bottom + yA);
		// A new RectF is built, so the queue's last bounds are left unchanged.
		FilterPass pass = new FilterPass(this, outBounds_cc);
		pass.distortionLevel = FilterPass.DistortionLevel.SOFT;
		queue.add(pass);
	}


	// Preset ==============================================================================================

	/**
	 * Represents a built-in filter preset
	 */
	public static class Preset extends Filter.PresetBase<ShearFilter> {
		public static final long serialVersionUID = 3319049360808977495L;

		/**
		 * @param id      built-in preset id
		 * @param nameId  preset name
		 * @param shearX  x axis shear
		 * @param shearY  y axis shear
		 */
		public Preset(int id, String nameId, final float shearX, final float shearY) {
			super(id, nameId, new FilterProgram.FilterGenerator<ShearFilter>() {
				public static final long serialVersionUID = 5740171414673122405L;

				@Override
				public ShearFilter generate(Rect storeRes_c) {
					return new ShearFilter(shearX, shearY);
				}
			});
		}
	}

}
