/*
 * Overlays a glow on the texture. The fragment shader computes a weight from three parts: a
 * centred glow, a ring at a set radius, and noisy radial rays. It then mixes each sampled pixel
 * toward u_color by that weight. The public constructor takes all geometry in canvas pixels.
 * Preset's generator derives those pixel values from fractions of a crop rectangle.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.appsupport.helper.MH;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec2;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec4;

public class FlareFilter extends FilterProgram
{
	public static final long serialVersionUID = 2370385340995941417L;
	
	/**
	 * Distances are measured in units of 64 canvas pixels, and the constants are prescaled to
	 * match. gauss = 0.006*64*64 makes exp(-d_o*gauss*d_o) equal exp(-0.006*d_c*d_c), and linear =
	 * 0.03*64 gives exp(-0.03*d_c). Past radius+ringWidth, the glow fades linearly over falloff_c
	 * = 6 pixels and can turn negative before the final clamp. The ring uses a smoothstep profile:
	 * at radius + ringWidth/2, r = 0.5 gives 1 - 0.25*2 = 0.5 times u_ringAmount. Rays come from
	 * 17 sawtooth periods per pi, jittered by noise, folded to a triangle, raised to the 5th power
	 * and divided by 1 + 0.1*d_c.
	 */
	private static final String FRAGMENT_SHADER_MOLD = "" + //
			"varying vec2 v_coord_uu;\n" + //
			"#define M_TAU 6.2831853071795864769252867665590\n" + //
			"#define M_PI 3.1415926535897932384626433832795\n" + //
			"#define M_HALF_PI 1.57079632679489661923132169163975\n" + //
			"float hash(float n) {\n" + //
			"    return fract(sin(n) * 1e4);\n" + //
			"}\n" + //
			"float precisionSafeLength_c(vec2 p_c) {\n" + //
			"    return length(p_c / 64.) * 64.;\n" + //
			"}\n" + //
			"vec2 mod289(vec2 x) {\n" + //
			"    return x - floor(x * (1.0 / 289.0)) * 289.0;\n" + //
			"}\n" + //
			"vec3 mod289(vec3 x) {\n" + //
			"    return x - floor(x * (1.0 / 289.0)) * 289.0;\n" + //
			"}\n" + //
			"vec4 mod289(vec4 x) {\n" + //
			"    return x - floor(x * (1.0 / 289.0)) * 289.0;\n" + //
			"}\n" + //
			"vec3 permute(vec3 x) {\n" + //
			"    return mod289(((x*34.0)+1.0)*x);\n" + //
			"}\n" + //
			"vec4 permute(vec4 x) {\n" + //
			"    return mod289(((x*34.0)+1.0)*x);\n" + //
			"}\n" + //
			"float precisionSafeUniformNoise2D(vec2 v) {\n" + //
			"    vec4 C = vec4(0.211324865405187, 0.366025403784439, -0.577350269189626, 0.024390243902439);\n" + //
			"    \n" + //
			"    vec2 i  = floor(v + dot(v, C.yy) );\n" + //
			"    vec2 x0 = v - i + dot(i, C.xx);\n" + //
			"    \n" + //
			"    vec2 i1;\n" + //
			"    i1 = (x0.x > x0.y) ? vec2(1.0, 0.0) : vec2(0.0, 1.0);\n" + //
			"    vec4 x12 = x0.xyxy + C.xxzz;\n" + //
			"    x12.xy -= i1;\n" + //
			"    \n" + //
			"    i = mod289(i); // Avoid truncation effects in permutation\n" + //
			"    vec3 p = permute( permute( i.y + vec3(0.0, i1.y, 1.0 )) + i.x + vec3(0.0, i1.x, 1.0 ));\n" + //
			"    \n" + //
			"    vec3 m = max(0.5 - vec3(dot(x0,x0), dot(x12.xy,x12.xy), dot(x12.zw,x12.zw)), 0.0);\n" + //
			"    m = m*m;\n" + //
			"    m = m*m;\n" + //
			"    \n" + //
			"    vec3 x = 2.0 * fract(p * C.www) - 1.0;\n" + //
			"    vec3 h = abs(x) - 0.5;\n" + //
			"    vec3 ox = floor(x + 0.5);\n" + //
			"    vec3 a0 = x - ox;\n" + //
			"    \n" + //
			"    m *= 1.79284291400159 - 0.85373472095314 * ( a0*a0 + h*h );\n" + //
			"    \n" + //
			"    vec3 g;\n" + //
			"    g.x  = a0.x  * x0.x  + h.x  * x0.y;\n" + //
			"    g.yz = a0.yz * x12.xz + h.yz * x12.yw;\n" + //
			"    return 130.0 * dot(m, g);\n" + //
			"}\n" + //
			"float quickNoise1D(float x) {\n" + //
			"  #ifdef GL_FRAGMENT_PRECISION_HIGH\n" + //
			"    float i = floor(x);\n" + //
			"    float f = fract(x);\n" + //
			"    float u = f * f * (3.0 - 2.0 * f);\n" + //
			"    return mix(hash(i), hash(i + 1.0), u);\n" + //
			"  #else\n" + //
			"    return precisionSafeUniformNoise2D(vec2(x * .3, 0.));\n" + //
			"  #endif\n" + //
			"}\n" + //
			"\n" + //
			"const float gauss = 0.006 * 64. * 64.;\n" + //
			"const float mixv = 0.50;\n" + //
			"const float linear = 0.03 * 64.;\n" + //
			"const float falloff_c = 6.0;\n" + //
			"\n" + //
			"void main() {\n" + //
			"    vec2 coordXC_cc = "+ CODE_coordXC_cc("v_coord_uu")+";\n" + //
			"    vec2 coordXC_uu = "+ CODE_coordFromCc_uu("coordXC_cc")+";\n" + //
			"    \n" + //
			"    // on large textures, canvas coordinates can exceed float-range\n" + //
			"    vec2 coordXC_oc = coordXC_cc / 64.;\n" + //
			"    vec2 u_center_oc = u_center_cc / 64.;\n" + //
			"    float u_radius_o = u_radius_c / 64.;\n" + //
			"    float u_ringWidth_o = u_ringWidth_c / 64.;\n" + //
			"    float falloff_o = falloff_c / 64.;\n" + //
			"    \n" + //
			"    vec2 d_oX = coordXC_oc - u_center_oc;\n" + //
			"    float distance_o = length(d_oX);\n" + //
			"    float a = exp(-distance_o * gauss * distance_o) * mixv + exp(-distance_o * linear) * (1.0 - mixv);\n" + //
			"    a *= u_baseAmount;\n" + //
			"    if (distance_o > u_radius_o + u_ringWidth_o)\n" + //
			"        a = mix(a, 0.0, (distance_o - (u_radius_o + u_ringWidth_o)) / falloff_o);\n" + //
			"    \n" + //
			"    float ring = 0.0;\n" + //
			"    if (distance_o >= u_radius_o - u_ringWidth_o && distance_o <= u_radius_o + u_ringWidth_o) {\n" + //
			"        ring = abs(distance_o - u_radius_o) / u_ringWidth_o;\n" + //
			"        ring = 1.0 - ring * ring * (3.0 - 2.0 * ring);\n" + //
			"        ring *= u_ringAmount;\n" + //
			"    }\n" + //
			"    a += ring;\n" + //
			"    \n" + //
			"    float angle = atan(d_oX.x, d_oX.y) + M_PI;\n" + //
			"    angle = (mod(angle / M_PI * 17.0 + 1.0 + quickNoise1D(angle * 10.0), 1.0) - 0.5) * 2.0;\n" + //
			"    angle = abs(angle);\n" + //
			"    angle = pow(angle, 5.0);\n" + //
			"    \n" + //
			"    float b = u_rayAmount * angle / (1.0 + distance_o * 64. * 0.1);\n" + //
			"    a = clamp(a + b, 0.0, 1.0);\n" + //
			"    \n" + //
			"    vec4 tc = texture2D(u_texture, coordXC_uu);\n" + //
			"    gl_FragColor = mix(tc, u_color, a);\n" + //
			"}\n";
	
	/**
	 * This is the blend target. The final weight, clamped to [0, 1], picks between the texture
	 * colour at 0 and this colour at 1.
	 */
	public TUniformVec4 u_color = new TUniformVec4();
	/**
	 * The ring spans radius ± ringWidth_c in canvas pixels, and radius + ringWidth_c is also where
	 * the glow fade starts. The three amounts scale the glow, ring and ray terms in that order.
	 */
	public TUniformFloat u_ringWidth_c = new TUniformFloat(), u_baseAmount = new TUniformFloat(), u_ringAmount = new TUniformFloat(), u_rayAmount = new TUniformFloat();
	/**
	 * The flare centre in absolute canvas pixels. As a _cc TUniformVec2, it matches the tests in
	 * offsetLocationVars.
	 */
	public TUniformVec2 u_center_cc = new TUniformVec2();
	public TUniformFloat u_radius_c = new TUniformFloat();
	
	/**
	 * It is reachable only through this(), so code outside this class creates instances through
	 * the public constructor.
	 */
	private FlareFilter() {
		super("" + //
				"varying vec2 v_coord_uu;\n" + //
				"\n" + //
				"void main() {\n" + //
				"    gl_Position = (u_vertexTransform * a_vertexPosition);\n" + //
				"    v_coord_uu = a_coord_uu;\n" + //
				"}", FRAGMENT_SHADER_MOLD);
	}
	public FlareFilter(int color, float ringWidth_c, float baseAmount, float ringAmount, float rayAmount, float x_cc, float y_cc, float radius_c) {
		this();
		
		u_color.set(color);
		u_ringWidth_c.set(ringWidth_c);
		u_baseAmount.set(baseAmount);
		u_ringAmount.set(ringAmount);
		u_rayAmount.set(rayAmount);
		u_center_cc.set(x_cc, y_cc);
		u_radius_c.set(radius_c);
	}
	
	public static class Preset extends Filter.PresetBase<FlareFilter> {
		public static final long serialVersionUID = -1507911227789997904L;
		
		/**
		 * ringWidth_r and radius_r are fractions of the crop's shorter side. x_mm and y_mm are
		 * combined with the crop edges through MH.mix to place the centre.
		 */
		public Preset(final int id, final String name, final int color, final float ringWidth_r, final float baseAmount, final float ringAmount, final float rayAmount, final float x_mm, final float y_mm, final float radius_r) {
			super(id, name, new FilterGenerator<FlareFilter>() {
				private static final long serialVersionUID = -6290020751880209145L;
				
				@Override
				public FlareFilter generate(Rect cropRect) {
					// For example, an 800x600 crop gives minSize 600, so ringWidth_r 0.05 becomes
					// a 30-pixel ring width and radius_r 0.25 becomes a 150-pixel radius.
					float minSize = Math.min(cropRect.width(), cropRect.height());
					
					float
						a = minSize * ringWidth_r,
						b = minSize * radius_r,
						x = MH.mix(x_mm, cropRect.left, cropRect.right),
						y = MH.mix(y_mm, cropRect.top, cropRect.bottom);
					
					FlareFilter res = new FlareFilter(color, a, baseAmount, ringAmount, rayAmount, x, y, b);
					return res;
				}
			});
		}
	}

}
