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
