package com.solvelin.TextureEditor.filters;

import android.graphics.Color;
import android.graphics.Rect;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.appsupport.helper.MH;
import com.solvelin.tengine.programs.TProgram;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;
import com.solvelin.tengine.programs.vars.uniforms.TUniformInt;
import com.solvelin.tengine.programs.vars.uniforms.TUniformSampler2D;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec2;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec4;
import com.solvelin.tengine.textures.TTexture;

import java.util.Random;

/**
 * Sparkles
 */
public class SparkleFilter extends FilterProgram {
	public static final long serialVersionUID = -3334027409889085475L;

	/**
	 * The angle around u_center_cc maps to a in 0..1, and fract(a * rays) places the pixel within
	 * one ray. f = 1 - (fract - 0.5)^2 runs from 0.75 at ray edges to 1 at ray centres. g = length
	 * / distance is raised to (1 - amount) / 0.5: amount 1 gives exponent 0 (g = 1 everywhere),
	 * 0.5 gives 1, and 0 gives 2. randXEdge makes a = 0 and a = 1 hit the centres of the first and
	 * last of the rays + 1 texels. (rand - 0.5) * 4 undoes the encoding done in draw().
	 */
	private static final String FRAGMENT_SHADER_MOLD =
		"#define M_TAU 6.2831853071795864769252867665590\n" +
		"#define M_PI 3.1415926535897932384626433832795\n" +
		"#define M_HALF_PI 1.57079632679489661923132169163975\n" +
		"varying vec2 v_coord_uu;\n" +
		"vec4 unpremultiply(vec4 c) {\n" +
		"    return vec4(c.rgb / (c.a + 0.0000001), c.a);\n" +
		"}\n" +
		// length computed on a scaled-down vector to avoid precision overflow
		"float precisionSafeLength_c(vec2 p_c) {\n" +
		"    return length(p_c / 64.) * 64.;\n" +
		"}\n" +
		"\n" +
		"void main() {\n" +
		"    vec2 coordXC_cc = " + CODE_coordXC_cc("v_coord_uu") + ";\n" +
		"    vec2 coordXC_uu = " + CODE_coordFromCc_uu("coordXC_cc") + ";\n" +
		"    \n" +
		"    vec2 d_cc = coordXC_cc - u_center_cc;\n" +
		"    float distance_c = precisionSafeLength_c(d_cc);\n" +
		"    float rays = float(u_rays);\n" +
		"    \n" +
		"    float angle = atan(d_cc.y, d_cc.x);\n" +
		"    float a = (angle + M_PI) / M_TAU;\n" +
		"    float randXEdge = .5 / (rays + 1.);\n" +
		"    float randX = mix(randXEdge, 1. - randXEdge, a);\n" +
		"    float rand = texture2D(u_rands, vec2(randX, 0.)).a;\n" +
		"    rand = (rand - .5) * 4.;\n" +
		"    float length_c = u_radius_c * (1. + u_randomnessRatio * rand);\n" +
		"    float g = length_c / (distance_c + 0.0001);\n" +
		"    g = pow(g, (1.0 - u_amount) / 0.5);\n" +
		"    \n" +
		"    float d = a * rays;\n" +
		"    float f = fract(d);\n" +
		"    f -= 0.5;\n" +
		"    f = 1.0 - f * f;\n" +
		"    f = clamp(f * g, 0.0, 1.0);\n" +
		"    \n" +
		"    vec4 tc = texture2D(u_texture, coordXC_uu);\n" +
		"    tc = unpremultiply(tc);\n" +
		"    gl_FragColor = mix(tc, u_color, f);\n" +
		"gl_FragColor.rgb *= gl_FragColor.a;\n" +
		"}\n";

	// uniforms
	public TUniformVec4 u_color = new TUniformVec4();
	public TUniformFloat u_randomnessRatio = new TUniformFloat();
	public TUniformFloat u_amount = new TUniformFloat();
	public TUniformInt u_rays = new TUniformInt();
	public TUniformVec2 u_center_cc = new TUniformVec2();
	/**
	 * Base ray length, in the same units as distance from the centre; each ray's length is scaled
	 * by 1 + randomness * its random value.
	 */
	public TUniformFloat u_radius_c = new TUniformFloat();

	@TProgram.DrawTime
	private TUniformSampler2D u_rands = new TUniformSampler2D(1);

	private SparkleFilter() {
		super("varying vec2 v_coord_uu;\n" +
			"\n" +
			"void main() {\n" +
			"    gl_Position = (u_vertexTransform * a_vertexPosition);\n" +
			"    v_coord_uu = a_coord_uu;\n" +
			"}",
			FRAGMENT_SHADER_MOLD);
	}

	/**
	 * @param argb             sparkle color
	 * @param randomness 0 .. 1 - ray length randomness
	 * @param amount     0 .. 1 - beam strength
	 * @param rays       rays count
	 * @param center_cc_x  sparkle center
	 * @param center_cc_y  sparkle center
	 * @param radius_c   sparkle size
	 */
	public SparkleFilter(int argb, float randomness, float amount, int rays, float center_cc_x, float center_cc_y, float radius_c) {
		this();
		u_color.set(argb);
		u_randomnessRatio.set(randomness);
		u_amount.set(amount);
		u_rays.set(rays);
		u_center_cc.set(center_cc_x, center_cc_y);
		u_radius_c.set(radius_c);
	}

	// randomness >>

	private static final int SEED = 371;
	private int compiledRay;

	/**
	 * Rebuilds the per-ray random texture only when the ray count changes. The fixed SEED gives
	 * the same ray lengths for the same count on every rebuild.
	 */
	@Override
	public void draw() {
		int compileRay = u_rays.get();
		if (compiledRay != compileRay) {
			// Create random data image for each beam
			Random rand = new Random(SEED);
			int[] rands = new int[compileRay + 1];
			for (int i = 0; i < compileRay; i++) {
				float d = (float) rand.nextGaussian();
				// Encodes a Gaussian value into alpha as (d / 4 + 0.5) * 255. d = 0 gives 127 and
				// d = 1 gives 191. The shader reverses this with (a - 0.5) * 4.
				rands[i] = Color.argb(Math.max(0, Math.min(255, (int) Math.floor((d / 4f + .5f) * 255f))), 0, 0, 0);
			}
			// Angle wraps from +pi to -pi, so the extra last texel repeats the first to avoid a
			// seam where a = 1 meets a = 0.
			rands[compileRay] = rands[0]; // make circle gradient rand
			// Generate texture to be used by shader
			TTexture t = new TTexture(rands, false);
				t.setName("SFrl");
				// Linear filtering blends neighbouring rays' values across the angle.
				t.setProperties(TTexture.Interpolation.LINEAR, TTexture.Interpolation.LINEAR, false);
			u_rands.set(t);
			compiledRay = compileRay;
		}
		super.draw();
	}

	// << randomness

	// Preset ==============================================================================================

	/**
	 * Represents a built-in filter preset
	 */
	public static class Preset extends Filter.PresetBase<SparkleFilter> {
		public static final long serialVersionUID = 4077934158169749509L;

		/**
		 * @param id          built-in preset id
		 * @param nameId      preset name
		 * @param argb             sparkle color
		 * @param randomness 0 .. 1 - ray length randomness
		 * @param amount     0 .. 1 - beam strength
		 * @param rays       rays count
		 * @param center_cc_x  sparkle center x = position / width
		 * @param center_cc_y  sparkle center y = position / height
		 * @param radius_c   sparkle size relative to min(width, height)
		 */
		public Preset(int id, String nameId,
		              final int argb, final float randomness,
		              final float amount, final int rays,
		              final float center_cc_x, final float center_cc_y, final float radius_c) {
			super(id, nameId, new FilterGenerator<SparkleFilter>() {
				private static final long serialVersionUID = 6608737859085499068L;

				@Override
				public SparkleFilter generate(Rect storeRes_c) {
					// The radius is relative to the shorter store side. For example, an 800x600
					// store with radius_c 0.1 gives 60.
					float radius_c2 = Math.min(storeRes_c.width(), storeRes_c.height());
					float mix_cc_x = MH.mix(center_cc_x, storeRes_c.left, storeRes_c.right);
					float mix_cc_y = MH.mix(center_cc_y, storeRes_c.top, storeRes_c.bottom);
					return new SparkleFilter(argb, randomness, amount, rays, mix_cc_x, mix_cc_y, radius_c2 * radius_c);
				}
			});
		}
	}

}
