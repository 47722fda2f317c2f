/*
 * Renders a two-colour gradient in a fragment shader and passes it, together with the layer's
 * texture colour, to the blending that BlendFilter provides. The constructor turns its arguments
 * into uniforms, and the shader derives a value v for each pixel from the gradient type, reshapes
 * it with the interpolation, and mixes the two colours by it. Enum ids are concatenated into the
 * shader text as literals, so the shader's branches compare against the same ids the uniforms
 * receive. Presets store the start point as a fraction of the area and build a filter sized to
 * that area when generated.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.filters.abstracts.BlendFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.appsupport.helper.MH;
import com.solvelin.tengine.programs.vars.uniforms.TUniformBool;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;
import com.solvelin.tengine.programs.vars.uniforms.TUniformInt;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec2;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec4;

/**
 * Fills the layer with a gradient between two colors, blended with the existing texture.
 */
public class GradientFilter extends BlendFilter
{
	/**
	 * Ids run 0 to 5 in declaration order; getById and the shader literals both depend on this
	 * matching.
	 */
	public enum Type implements FilterProgram.LabeledIdEnum
	{
		/**
		 * Linear gradient from the start point along the angle direction.
		 */
		LINEAR(0, R.string.t_Linear),
		/**
		 * Linear gradient mirrored with a triangle function.
		 */
		BILINEAR(1, R.string.t_Bilinear),
		/**
		 * Radial gradient by distance from the start point.
		 */
		RADIAL(2, R.string.t_Radial),
		/**
		 * Conical gradient by angle around the start point.
		 */
		CONICAL(3, R.string.t_Conical),
		/**
		 * Conical gradient mirrored with a triangle function.
		 */
		BICONICAL(4, R.string.t_Biconical),
		/**
		 * Square gradient by the larger axis distance from the start point.
		 */
		SQUARE(5, R.string.t_Square);

		private int id;
		private int labelRes;

		Type(int id, int labelRes) {this.id = id; this.labelRes = labelRes;}

		public int getId() {return id;}

		@Override
		public int getLabelRes()
		{
			return labelRes;
		}

		public static Type getById(int id)
		{
			// Indexes by ordinal, so an id outside 0..5 throws ArrayIndexOutOfBoundsException.
			return values()[id];
		}
	}

	/**
	 * Ids 0 to 3 equal the ordinals, which getById relies on; LINEAR has no shader branch and
	 * leaves v unchanged.
	 */
	public enum Interpolation implements FilterProgram.LabeledIdEnum
	{
		/**
		 * Linear from 0 to 1:
		 * f(x) = x
		 */
		LINEAR(0, R.string.t_Linear),
		/**
		 * Upper Circle from 0 to 1:
		 * f(x) = sqrt(1-(1-x)*(1-x))
		 */
		CIRCLE_UP(1, R.string.t_Circle_up),
		/**
		 * Lower Circle from 0 to 1:
		 * f(x) = 1-sqrt(1-x*x)
		 */
		CIRCLE_DOWN(2, R.string.t_Circle_down),
		/**
		 * Smooth interpolation from 0 to 1:
		 * GLSL smoothstep(0.0,1.0,x)
		 */
		SMOOTH(3, R.string.Smooth);

		private int id;
		private int labelRes;

		Interpolation(int id, int labelRes) {this.id = id; this.labelRes = labelRes;}

		public int getId() {return id;}

		@Override
		public int getLabelRes()
		{
			return labelRes;
		}

		public static Interpolation getById(int id)
		{
			return values()[id];
		}
	}

	public static class Preset extends Filter.PresetBase<GradientFilter>
	{
		public static final long serialVersionUID = 1383485655357642621L;

		public Preset(int labelRes, String filterName, final int color1, final int color2, final Type type, final float angleDeg, final boolean repeat,
					  final Interpolation interpolation, final float startX_uu, final float startY_uu, final BlendFilter.BlendOperation paintMode)
		{
			// The anonymous generator captures the preset's final arguments and carries its own
			// serialVersionUID so it can be serialized with the preset.
			super(labelRes, filterName, new FilterProgram.FilterGenerator<GradientFilter>()
			{
				public static final long serialVersionUID = 710438748054938244L;

				@Override
				public GradientFilter generate(Rect maxAreaRect)
				{
					float w = maxAreaRect.width();
					float h = maxAreaRect.height();
					// Start fractions scale to the area, e.g. startX_uu 0.5 with a 512-wide
					// rectangle gives 256.
					return new GradientFilter(color1, color2, type, angleDeg, repeat, interpolation, w * startX_uu, h * startY_uu, paintMode);
				}
			});
		}
	}


	/* Parameters */
	public TUniformVec4 u_color1 = new TUniformVec4();
	public TUniformVec4 u_color2 = new TUniformVec4();
	public TUniformInt u_type = new TUniformInt();
	public TUniformFloat u_angleRad = new TUniformFloat();
	public TUniformBool u_repeat = new TUniformBool();
	public TUniformInt u_interpolation = new TUniformInt();
	public TUniformVec2 u_start_cc = new TUniformVec2();


	/* Shaders and rendering */
	public static final long serialVersionUID = 3414358714620849558L;

	/**
	 * Builds with no blend operation and every uniform left at its default.
	 */
	private GradientFilter() {super(FRAGMENT_SHADER_MOLD);}

	public GradientFilter(int color1, int color2, Type type, float angleDeg, boolean repeat, Interpolation interpolation, float startX_uu,
						  float startY_uu, BlendFilter.BlendOperation operation)
	{
		super(FRAGMENT_SHADER_MOLD, operation);

		u_color1.set(color1);
		u_color2.set(color2);
		// Linear projects the pixel onto the segment, dividing its direction by the length twice
		// so the result is 0 at one end and 1 at the other (length 200, pixel 50 along gives
		// 0.25); bilinear folds that with triangle; radial divides distance by segment length;
		// conical wraps the angle from the segment direction into [0,1); square divides the larger
		// axis distance by the larger axis extent.
		u_type.set(type.getId());
		// The shader puts the second point at start plus u_res_c times (cos, sin) of this angle;
		// for the linear types the endpoint with the smaller x becomes the 0 end, so color1 lies
		// on the left.
		u_angleRad.set(MH.radFromDeg(angleDeg));
		// Linear wraps with fract; radial and square take the ratio mod 2, and map folds values
		// above 1 back, so 1.5 becomes 0.5; without repeat those ratios stop at 1.
		u_repeat.set(repeat);
		// map reshapes v after the repeat fold; the circle curves clamp their input first, and the
		// result is clamped to [0,1] before mixing, so linear values beyond the ends saturate.
		u_interpolation.set(interpolation.getId());
		// The shader subtracts u_loc_cc from this point, so it must be in the same units.
		u_start_cc.set(startX_uu, startY_uu);
		u_operation.set(operation.getId());
	}

	/**
	 * {MARKER_BLEND} marks where blending code goes, after gc and tc are set.
	 * precisionSafeLength_c shrinks vectors by 64 before squaring, so a length of 1000 squares to
	 * about 244 instead of a million on low-precision devices. triangle maps 0.25 to 0.5, 0.5 to 1
	 * and 0.75 to 0.5. For the conical types, fract(1.0 + angle) turns a relative angle of -0.25
	 * turns into 0.75.
	 */
	private static final String FRAGMENT_SHADER_MOLD = "#define M_TAU 6.2831853071795864769252867665590\n" +
			"#define M_PI 3.1415926535897932384626433832795\n" +
			"#define M_HALF_PI 1.57079632679489661923132169163975\n" +
			"varying vec2 v_coord_uu;\n" +
			"float triangle(float x) {\n" +
			"    float r = fract(x);\n" +
			"    return 2.0 * (r < 0.5 ? r : 1.0 - r);\n" +
			"}\n" +
			"float circleUp(float x) {\n" +
			"    x = 1.0 - x;\n" +
			"    return sqrt(1.0 - x * x);\n" +
			"}\n" +
			"float circleDown(float x) {\n" +
			"    return 1.0 - sqrt(1.0 - x * x);\n" +
			"}\n" +
			"float precisionSafeLength_c(vec2 p_c) {\n" +
			"    return length(p_c / 64.) * 64.;\n" +
			"}\n" +
			"vec2 mod289(vec2 x) {\n" +
			"    return x - floor(x * (1.0 / 289.0)) * 289.0;\n" +
			"}\n" +
			"vec3 mod289(vec3 x) {\n" +
			"    return x - floor(x * (1.0 / 289.0)) * 289.0;\n" +
			"}\n" +
			"vec4 mod289(vec4 x) {\n" +
			"    return x - floor(x * (1.0 / 289.0)) * 289.0;\n" +
			"}\n" +
			"vec3 permute(vec3 x) {\n" +
			"    return mod289(((x*34.0)+1.0)*x);\n" +
			"}\n" +
			"vec4 permute(vec4 x) {\n" +
			"    return mod289(((x*34.0)+1.0)*x);\n" +
			"}\n" +
			"float precisionSafeUniformNoise2D(vec2 v) {\n" +
			"    vec4 C = vec4(0.211324865405187, 0.366025403784439, -0.577350269189626, 0.024390243902439);\n" +
			"    \n" +
			"    vec2 i  = floor(v + dot(v, C.yy) );\n" +
			"    vec2 x0 = v - i + dot(i, C.xx);\n" +
			"    \n" +
			"    vec2 i1;\n" +
			"    i1 = (x0.x > x0.y) ? vec2(1.0, 0.0) : vec2(0.0, 1.0);\n" +
			"    vec4 x12 = x0.xyxy + C.xxzz;\n" +
			"    x12.xy -= i1;\n" +
			"    \n" +
			"    i = mod289(i); // Avoid truncation effects in permutation\n" +
			"    vec3 p = permute( permute( i.y + vec3(0.0, i1.y, 1.0 )) + i.x + vec3(0.0, i1.x, 1.0 ));\n" +
			"    \n" +
			"    vec3 m = max(0.5 - vec3(dot(x0,x0), dot(x12.xy,x12.xy), dot(x12.zw,x12.zw)), 0.0);\n" +
			"    m = m*m;\n" +
			"    m = m*m;\n" +
			"    \n" +
			"    vec3 x = 2.0 * fract(p * C.www) - 1.0;\n" +
			"    vec3 h = abs(x) - 0.5;\n" +
			"    vec3 ox = floor(x + 0.5);\n" +
			"    vec3 a0 = x - ox;\n" +
			"    \n" +
			"    m *= 1.79284291400159 - 0.85373472095314 * ( a0*a0 + h*h );\n" +
			"    \n" +
			"    vec3 g;\n" +
			"    g.x  = a0.x  * x0.x  + h.x  * x0.y;\n" +
			"    g.yz = a0.yz * x12.xz + h.yz * x12.yw;\n" +
			"    return 130.0 * dot(m, g);\n" +
			"}\n" +
			"float precisionSafeRandUniform2D(vec2 v) {\n" +
			"    float r = precisionSafeUniformNoise2D(v * 10.);\n" +
			"    r = .5 + .5*r;\n" +
			"    return fract(sin(mod(r*18.902, 3.14)+1.) * 40.5453);\n" +
			"}\n" +
			"float randUniform(vec2 v) {\n" +
			"  #ifdef GL_FRAGMENT_PRECISION_HIGH\n" +
			"    return fract(sin(mod(dot(v, vec2(12.9898, 78.233)), 3.14)) * 43758.5453);\n" +
			"  #else\n" +
			"    return precisionSafeRandUniform2D(v);\n" +
			"  #endif\n" +
			"}\n" +
			"\n" +
			"float map(float v) {\n" +
			"    if (u_repeat) v = (v > 1.0 ? 2.0 - v : v);\n" +
			"    if (u_interpolation == " + Interpolation.CIRCLE_UP.getId() + ") {\n" +
			"        v = circleUp(clamp(v, 0.0, 1.0));\n" +
			"    } else if (u_interpolation == " + Interpolation.CIRCLE_DOWN.getId() + ") {\n" +
			"        v = circleDown(clamp(v, 0.0, 1.0));\n" +
			"    } else if (u_interpolation == " + Interpolation.SMOOTH.getId() + ") {\n" +
			"        v = smoothstep(0.0, 1.0, v);\n" +
			"    }\n" +
			"    \n" +
			"    return v;\n" +
			"}\n" +
			"\n" +
			"void main() {\n" +
			"    vec2 coordXC_cu = " + CODE_coordXC_cu("v_coord_uu") + ";\n" +
			"    vec2 coordXC_uu = " + CODE_coordFromC_u("coordXC_cu") + ";\n" +
			"    \n" +
			"    vec2 p1_cu = u_start_cc - u_loc_cc;\n" +
			"    vec2 p2_cu = p1_cu + u_res_c * vec2(cos(u_angleRad), sin(u_angleRad));\n" +
			"    vec2 t1_cu, t2_cu;\n" +
			"    \n" +
			"    if (p1_cu.x > p2_cu.x && u_type != " + Type.RADIAL.getId() + ") {\n" +
			"        t1_cu = p2_cu;\n" +
			"        t2_cu = p1_cu;\n" +
			"    } else {\n" +
			"        t1_cu = p1_cu;\n" +
			"        t2_cu = p2_cu;\n" +
			"    }\n" +
			"    \n" +
			"    float v;\n" +
			"    if (u_type == " + Type.LINEAR.getId() + " || u_type == " + Type.BILINEAR.getId() + ") {\n" +
			"        vec2 d_c = t2_cu - t1_cu;\n" +
			"        float len = precisionSafeLength_c(d_c);\n" +
			"        if (len > 0.0) {\n" +
			"            d_c /= len;\n" +
			"            d_c /= len;\n" +
			"        }\n" +
			"        \n" +
			"        float rel = dot(coordXC_cu - t1_cu, d_c);\n" +
			"        if (u_repeat) {\n" +
			"            v = (u_type == " + Type.BILINEAR.getId() + " ? triangle(rel) : fract(rel));\n" +
			"        } else {\n" +
			"            v = (u_type == " + Type.BILINEAR.getId() + " ? triangle(rel) : rel);\n" +
			"        }\n" +
			"        \n" +
			"    } else if (u_type == " + Type.RADIAL.getId() + ") {\n" +
			"        float radius_c = precisionSafeLength_c(p2_cu - p1_cu);\n" +
			"        float distance_c = precisionSafeLength_c(coordXC_cu - p1_cu);\n" +
			"        float ratio = distance_c / radius_c;\n" +
			"        if (u_repeat) {\n" +
			"            ratio = mod(ratio, 2.0);\n" +
			"        } else if (ratio > 1.0) {\n" +
			"            ratio = 1.0;\n" +
			"        }\n" +
			"        v = ratio;\n" +
			"        \n" +
			"    } else if (u_type == " + Type.CONICAL.getId() + " || u_type == " + Type.BICONICAL.getId() + ") {\n" +
			"        float angle0 = atan(p2_cu.y - p1_cu.y, p2_cu.x - p1_cu.x);\n" +
			"        float angle = (atan(coordXC_cu.y - p1_cu.y, coordXC_cu.x - p1_cu.x) - angle0) / M_TAU;\n" +
			"        angle = fract(1.0 + angle);\n" +
			"        if (u_type == " + Type.BICONICAL.getId() + ") angle = triangle(angle);\n" +
			"        v = angle;\n" +
			"        \n" +
			"    } else if (u_type == " + Type.SQUARE.getId() + ") {\n" +
			"        vec2 d_c = abs(p2_cu - p1_cu);\n" +
			"        float radius_c = max(d_c.x, d_c.y);\n" +
			"        d_c = abs(coordXC_cu - p1_cu);\n" +
			"        float distance = max(d_c.x, d_c.y);\n" +
			"        float ratio = distance / radius_c;\n" +
			"        if (u_repeat) {\n" +
			"            ratio = mod(ratio, 2.0);\n" +
			"        } else if (ratio > 1.0) {\n" +
			"            ratio = 1.0;\n" +
			"        }\n" +
			"        v = ratio;\n" +
			"        \n" +
			"    }\n" +
			"    \n" +
			"    vec4 gc = mix(u_color1, u_color2, clamp(map(v), 0.0, 1.0));\n" +
			"    vec4 tc = texture2D(u_texture, coordXC_uu);\n" +
			"{MARKER_BLEND}" +
			"}\n";

	/* BlendFilter */
	@Override
	protected String _c1Var()
	{
		// Names the shader variable holding the gradient colour; it must match the gc declared in
		// main before the marker.
		return "gc";
	}

	/**
	 * Names the texture colour tc, sampled at the pixel's own coordinate, as the second blend
	 * input.
	 */
	@Override
	protected String _c2Var()
	{
		return "tc";
	}
}
