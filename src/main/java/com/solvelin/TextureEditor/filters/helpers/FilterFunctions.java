package com.solvelin.TextureEditor.filters.helpers;

import com.solvelin.TextureEditor.filters.abstracts.BlendFilter;

import java.util.regex.Pattern;

/**
 * Builders of GLSL text that filters paste into their shader molds. Each CODE_ method returns
 * statements ending in a newline; callers indent them with {@link #indent(String, String)}.
 */
public class FilterFunctions
{
	/**
	 * Plain names (with member or swizzle access, as in tc.rgb) and unsigned number literals are
	 * safe to paste anywhere; everything else gets parentheses.
	 */
	private static final Pattern REG_ATOM = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)*|([0-9]+\\.?[0-9]*|\\.[0-9]+)([eE][-+]?[0-9]+)?");

	/** GLSL: float perlinNoise2D(vec2), classic 2D Perlin noise, about -1..1 (what CODE_turbulence2D sums) */
	public static final String FUNC_perlinNoise2D = "" +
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
			"vec4 taylorInvSqrt(vec4 r) {\n" +
			"    return 1.79284291400159 - 0.85373472095314 * r;\n" +
			"}\n" +
			"vec2 fade(vec2 t) {\n" +
			"    return t*t*t*(t*(t*6.0-15.0)+10.0);\n" +
			"}\n" +
			"float perlinNoise2D(vec2 P) {\n" +
			"    vec4 Pi = floor(P.xyxy) + vec4(0.0, 0.0, 1.0, 1.0);\n" +
			"    vec4 Pf = fract(P.xyxy) - vec4(0.0, 0.0, 1.0, 1.0);\n" +
			"    Pi = mod289(Pi); // To avoid truncation effects in permutation\n" +
			"    vec4 ix = Pi.xzxz;\n" +
			"    vec4 iy = Pi.yyww;\n" +
			"    vec4 fx = Pf.xzxz;\n" +
			"    vec4 fy = Pf.yyww;\n" +
			"    \n" +
			"    vec4 i = permute(permute(ix) + iy);\n" +
			"    \n" +
			"    vec4 gx = fract(i * (1.0 / 41.0)) * 2.0 - 1.0 ;\n" +
			"    vec4 gy = abs(gx) - 0.5 ;\n" +
			"    vec4 tx = floor(gx + 0.5);\n" +
			"    gx = gx - tx;\n" +
			"    \n" +
			"    vec2 g00 = vec2(gx.x,gy.x);\n" +
			"    vec2 g10 = vec2(gx.y,gy.y);\n" +
			"    vec2 g01 = vec2(gx.z,gy.z);\n" +
			"    vec2 g11 = vec2(gx.w,gy.w);\n" +
			"    \n" +
			"    vec4 norm = taylorInvSqrt(vec4(dot(g00, g00), dot(g01, g01), dot(g10, g10), dot(g11, g11)));\n" +
			"    g00 *= norm.x;\n" +
			"    g01 *= norm.y;\n" +
			"    g10 *= norm.z;\n" +
			"    g11 *= norm.w;\n" +
			"    \n" +
			"    float n00 = dot(g00, vec2(fx.x, fy.x));\n" +
			"    float n10 = dot(g10, vec2(fx.y, fy.y));\n" +
			"    float n01 = dot(g01, vec2(fx.z, fy.z));\n" +
			"    float n11 = dot(g11, vec2(fx.w, fy.w));\n" +
			"    \n" +
			"    vec2 fade_xy = fade(Pf.xy);\n" +
			"    vec2 n_x = mix(vec2(n00, n01), vec2(n10, n11), fade_xy.x);\n" +
			"    float n_xy = mix(n_x.x, n_x.y, fade_xy.y);\n" +
			"    return 2.3 * n_xy;\n" +
			"}\n";

	/** GLSL: float randUniform(vec2), a uniform random value in [0,1) of a position (precision safe) */
	public static final String FUNC_randUniform = "" +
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
			"}\n";

	/**
	 * Conversions between RGB and HSV, all components 0..1 (hue 0..1 as well). The 1e-4 guards
	 * against dividing by zero for grays; it is still representable in mediump.
	 */
	public static final String FUNC_hsv = "" +
			"vec3 rgb2hsv(vec3 c) {\n" +
			"    vec4 K = vec4(0.0, -1.0 / 3.0, 2.0 / 3.0, -1.0);\n" +
			"    vec4 p = mix(vec4(c.bg, K.wz), vec4(c.gb, K.xy), step(c.b, c.g));\n" +
			"    vec4 q = mix(vec4(p.xyw, c.r), vec4(c.r, p.yzx), step(p.x, c.r));\n" +
			"    float d = q.x - min(q.w, q.y);\n" +
			"    float e = 1.0e-4;\n" +
			"    return vec3(abs(q.z + (q.w - q.y) / (6.0 * d + e)), d / (q.x + e), q.x);\n" +
			"}\n" +
			"vec3 hsv2rgb(vec3 c) {\n" +
			"    vec4 K = vec4(1.0, 2.0 / 3.0, 1.0 / 3.0, 3.0);\n" +
			"    vec3 p = abs(fract(c.xxx + K.xyz) * 6.0 - K.www);\n" +
			"    return c.z * mix(K.xxx, clamp(p - K.xxx, 0.0, 1.0), c.y);\n" +
			"}\n";

	/**
	 * Most octaves CODE_turbulence2D unrolls: f runs 1, 2, 4 ... 64.
	 */
	private static final float MAX_TURBULENCE_OCTAVES = 64;

	/**
	 * Makes an expression safe to paste into a larger one: "a + b" becomes "(a + b)", while
	 * "coord_uu", "tc.rgb" and "1." stay as they are.
	 */
	public static String expr(String glslExpr)
	{
		String e = glslExpr.trim();
		if (REG_ATOM.matcher(e).matches())
			return e;
		return "(" + e + ")";
	}

	/**
	 * Puts prefix before every line of code. The result always ends in a newline, so text can be
	 * appended right after it.
	 */
	public static String indent(String prefix, String code)
	{
		if (code.endsWith("\n"))
			code = code.substring(0, code.length() - 1);
		StringBuilder res = new StringBuilder();
		for (String line : code.split("\n", -1))
			res.append(prefix).append(line).append('\n');
		return res.toString();
	}

	/**
	 * Premultiplied source-over: top drawn over bottom, the result written to out.
	 */
	public static String CODE_mergeColors(String top, String bottom, String out)
	{
		return out + " = " + expr(top) + " + " + expr(bottom) + " * (1.0 - " + expr(top) + ".a);\n";
	}

	/**
	 * Code that combines c1 (the colour applied) with c2 (the colour under it) by one fixed
	 * operation, in the manner of the pixel operations of the old editor: the operation gives a
	 * colour that is then laid over c2 with c1's alpha (times extra, a float expression, or "-" for
	 * none). c1 and c2 are read as straight (not premultiplied) colours; out gets a premultiplied
	 * colour. The HUE, SATURATION, VALUE and COLOR operations call rgb2hsv/hsv2rgb, so the shader
	 * must hold {@link #FUNC_hsv}.
	 */
	public static String CODE_blendOperation(BlendFilter.BlendOperation op, String c1, String c2, String extra, String out)
	{
		String a1 = "bo_c1.a" + ("-".equals(extra) ? "" : " * " + expr(extra));
		StringBuilder res = new StringBuilder();
		res.append("{\n");
		if (op == BlendFilter.BlendOperation.EXCHANGE) {
			// the two colours trade places, then c2 is laid over c1
			res.append("    vec4 bo_c1 = ").append(c2).append(";\n");
			res.append("    vec4 bo_c2 = ").append(c1).append(";\n");
		} else {
			res.append("    vec4 bo_c1 = ").append(c1).append(";\n");
			res.append("    vec4 bo_c2 = ").append(c2).append(";\n");
		}
		switch (op) {
			case REPLACE:
				res.append("    ").append(out).append(" = vec4(bo_c1.rgb * bo_c1.a, bo_c1.a);\n");
				return res.append("}\n").toString();
			case DESTINATION_IN:
			case ALPHA:
				res.append("    float bo_a = bo_c2.a * ").append(a1).append(";\n");
				res.append("    ").append(out).append(" = vec4(bo_c2.rgb * bo_a, bo_a);\n");
				return res.append("}\n").toString();
			case ALPHA_TO_GRAY:
				res.append("    float bo_a = ").append(a1).append(";\n");
				res.append("    ").append(out).append(" = vec4(vec3(1.0 - bo_a) * bo_a, bo_a);\n");
				return res.append("}\n").toString();
			default:
				break;
		}
		String rgb;
		switch (op) {
			case MIN: rgb = "min(bo_c1.rgb, bo_c2.rgb)"; break;
			case MAX: rgb = "max(bo_c1.rgb, bo_c2.rgb)"; break;
			case ADD: rgb = "clamp(bo_c1.rgb + bo_c2.rgb, 0.0, 1.0)"; break;
			case SUBTRACT: rgb = "clamp(bo_c2.rgb - bo_c1.rgb, 0.0, 1.0)"; break;
			case DIFFERENCE: rgb = "abs(bo_c2.rgb - bo_c1.rgb)"; break;
			case MULTIPLY: rgb = "bo_c1.rgb * bo_c2.rgb"; break;
			case HUE: rgb = "hsv2rgb(vec3(rgb2hsv(bo_c1.rgb).x, rgb2hsv(bo_c2.rgb).yz))"; break;
			case SATURATION: rgb = "hsv2rgb(vec3(rgb2hsv(bo_c2.rgb).x, rgb2hsv(bo_c1.rgb).y, rgb2hsv(bo_c2.rgb).z))"; break;
			case VALUE: rgb = "hsv2rgb(vec3(rgb2hsv(bo_c2.rgb).xy, rgb2hsv(bo_c1.rgb).z))"; break;
			case COLOR: rgb = "hsv2rgb(vec3(rgb2hsv(bo_c1.rgb).xy, rgb2hsv(bo_c2.rgb).z))"; break;
			case SCREEN: rgb = "1.0 - (1.0 - bo_c1.rgb) * (1.0 - bo_c2.rgb)"; break;
			case AVERAGE: rgb = "(bo_c1.rgb + bo_c2.rgb) * 0.5"; break;
			case OVERLAY: rgb = "(1.0 - (1.0 - bo_c1.rgb) * (1.0 - bo_c2.rgb)) * bo_c1.rgb + (bo_c1.rgb * bo_c2.rgb) * (1.0 - bo_c1.rgb)"; break;
			case CLEAR: rgb = "vec3(1.0)"; break;
			default: rgb = "bo_c1.rgb"; break; // NORMAL, EXCHANGE, DISSOLVE
		}
		if (op == BlendFilter.BlendOperation.DISSOLVE) {
			// c1 shows whole on a random share of the pixels, as large as its alpha
			res.append("    float bo_r = fract(sin(mod(dot(gl_FragCoord.xy, vec2(12.9898, 78.233)), 3.14)) * 43758.5453);\n");
			res.append("    bo_c1.a = step(bo_r, bo_c1.a - 0.0001);\n");
		}
		res.append("    vec3 bo_rgb = ").append(rgb).append(";\n");
		res.append("    float bo_a1 = ").append(a1).append(";\n");
		res.append("    float bo_a2 = (1.0 - bo_a1) * bo_c2.a;\n");
		res.append("    ").append(out).append(" = vec4(bo_rgb * bo_a1 + bo_c2.rgb * bo_a2, bo_a1 + bo_a2);\n");
		return res.append("}\n").toString();
	}

	/**
	 * Unrolled turbulence: outVar = sum of abs(perlinNoise2D(f * pos)) / f for f = 1, 2, 4 ... up
	 * to octaves (at most 64). The shader must hold perlinNoise2D. The octave count is baked into
	 * the text, so a filter using it must rebuild its shader when the count changes. The text
	 * starts with a newline, so it can follow a declaration of outVar.
	 */
	public static String CODE_turbulence2D(String posExpr, float octaves, String outVar)
	{
		StringBuilder res = new StringBuilder("\n");
		res.append(outVar).append(" = 0.0;\n");
		String pos = expr(posExpr);
		for (float f = 1; f <= octaves && f <= MAX_TURBULENCE_OCTAVES; f *= 2) {
			String fs = String.valueOf(f);
			res.append(outVar).append(" += abs(perlinNoise2D(").append(fs).append(" * ").append(pos).append(")) / ").append(fs).append(";\n");
		}
		return res.toString();
	}
}
