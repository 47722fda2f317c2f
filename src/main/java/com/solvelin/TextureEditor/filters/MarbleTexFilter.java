/*
 * Darkens the source texture's RGB by a procedural marble pattern computed in a fragment shader,
 * keeping its alpha. The constructor fills five float uniforms. Scale, stretch, angle and
 * turbulence factor reach the shader as uniforms, while the turbulence value is compiled into the
 * shader text: _getFragmentShaderSource swaps the marker for code generated from that value. For
 * the same reason, the mold content hash is built from that value alone. queuePasses enqueues the
 * filter as one pass flagged slow, and Preset captures the parameters in a generator that builds a
 * fresh filter on each call.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.filters.helpers.FilterFunctions;
import com.solvelin.TextureEditor.filters.helpers.FilterPassQueue;
import com.solvelin.appsupport.helper.MH;
import com.solvelin.appsupport.helper.OH;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;

public class MarbleTexFilter extends FilterProgram
{

	/**
	 * Placeholder inside FRAGMENT_SHADER_MOLD; main reads a variable named turbulence that only
	 * the code inserted here declares, so the mold does not compile until _getFragmentShaderSource
	 * replaces it.
	 */
	private static final String MARKER_TURBULENCE = "{turbulence}";
	public static final long serialVersionUID = 1444130905016507767L;

	/**
	 * main rotates the pixel's offset from u_origin_cc by u_angleRad, keeps that rotated vector as
	 * pos for the turbulence code, then divides x by scale*stretch and y by scale for the sine
	 * bands. Worked case: with chaos 0 at nx = ny = 0, t = sin(sin(0)) = 0, so grn = 0.5*pow(0,
	 * 0.3) = 0 and red, blu and grn all become 0, turning the pixel black while tc.a is kept. The
	 * clamp keeps each factor in 0..1, so the result never brightens the texture.
	 */
	private static final String FRAGMENT_SHADER_MOLD =
			"varying vec2 v_coord_uu;\n" +

					// 2D perlin noise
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
					"}\n" +

					"\n" +
					"void main() {\n" +
					"    vec2 coordXC_cc = "+ CODE_coordXC_cc("v_coord_uu")+ ";\n" +
					"    vec2 coordXC_uu = "+ CODE_coordFromCc_uu("coordXC_cc")+ ";\n" +
					"    vec2 coordXC_co = coordXC_cc - u_origin_cc;\n" +
					"    \n" +
					"    float c = cos(u_angleRad);\n" +
					"    float s = sin(u_angleRad);\n" +
					"    float nx = dot(coordXC_co, vec2(+c, +s));\n" +
					"    float ny = dot(coordXC_co, vec2(-s, +c));\n" +
					"    vec2 pos = vec2(nx, ny);\n" +
					"    \n" +
					"    nx /= (u_scale * u_stretch);\n" +
					"    ny /= u_scale;\n" +
					"    \n" +
					MARKER_TURBULENCE +
					"    float chaos = u_turbulenceFactor * turbulence;\n" +
					"    float t = sin(sin(8.0 * chaos + 7.0 * nx + 3.0 * ny));\n" +
					"    \n" +
					"    float greenLayer = abs(t);\n" +
					"    float brownLayer = abs(t);\n" +
					"    \n" +
					"    float perturb = abs(sin(40.0 * chaos));\n" +
					"    \n" +
					"    float brownPerturb = 0.6 * perturb + 0.3;\n" +
					"    float greenPerturb = 0.2 * perturb + 0.8;\n" +
					"    float grnPerturb = 0.15 * perturb + 0.85;\n" +
					"    float grn = 0.5 * pow(abs(brownLayer), 0.3);\n" +
					"    brownLayer = pow(0.5 * (brownLayer + 1.), 0.6) * brownPerturb;\n" +
					"    greenLayer = pow(0.5 * (greenLayer + 1.), 0.6) * greenPerturb;\n" +
					"    \n" +
					"    float red = (0.50 * brownLayer + 0.35 * greenLayer) * 2. * grn;\n" +
					"    float blu = (0.25 * brownLayer + 0.35 * greenLayer) * 2. * grn;\n" +
					"    grn *= max(brownLayer, greenLayer) * grnPerturb;\n" +
					"    \n" +
					"    vec4 tc = texture2D(u_texture, coordXC_uu);\n" +
					"    gl_FragColor = vec4(tc.rgb * clamp(vec3(red, grn, blu), 0., 1.), tc.a);\n" +
					"}\n";

	/**
	 * Divides both rotated coordinates before the sine, so a larger scale widens the bands.
	 */
	public TUniformFloat u_scale = new TUniformFloat();
	/**
	 * Multiplies only the x divisor, stretching bands along the rotated x axis.
	 */
	public TUniformFloat u_stretch = new TUniformFloat();
	/** Radians */
	public TUniformFloat u_angleRad = new TUniformFloat();
	/**
	 * Read on the Java side and passed to CODE_turbulence2D to generate shader code; the mold does
	 * not reference it by name, so changing it changes the shader source rather than just a
	 * uniform value.
	 */
	public TUniformFloat u_turbulence = new TUniformFloat();
	/**
	 * Multiplies the turbulence value before it enters the sines; at 0, chaos and perturb are 0
	 * and the bands become straight parallel stripes of sin(sin(7nx + 3ny)).
	 */
	public TUniformFloat u_turbulenceFactor = new TUniformFloat();


	/**
	 * Pairs a vertex shader that forwards a_coord_uu unchanged with the uncompiled mold; callers
	 * must go through the public constructor so the uniforms get values.
	 */
	private MarbleTexFilter()
	{
		super("varying vec2 v_coord_uu;\n" +
				"\n" +
				"void main() {\n" +
				"    gl_Position = (u_vertexTransform * a_vertexPosition);\n" +
				"    v_coord_uu = a_coord_uu;\n" +
				"}", FRAGMENT_SHADER_MOLD);
	}

	/**
	 * The angle arrives in degrees and is converted with MH.radFromDeg, because the shader feeds
	 * u_angleRad straight into cos and sin.
	 */
	public MarbleTexFilter(float scale, float stretch, float angleDeg, float turbulence, float turbulenceFactor)
	{
		this();

		this.u_scale.set(scale);
		this.u_stretch.set(stretch);
		this.u_angleRad.set(MH.radFromDeg(angleDeg));
		this.u_turbulence.set(turbulence);
		this.u_turbulenceFactor.set(turbulenceFactor);
	}

	/**
	 * Filters that differ only in scale, stretch, angle or factor produce equal hashes, since
	 * those values do not alter the source text.
	 */
	@Override
	protected int _getFragmentMoldContentHash()
	{
		// optimization:
		// - the rest of variables are passed as uniforms
		// - u_turbulence is converted to various braces, loops etc
		return OH.hash(u_turbulence.get());
	}

	/**
	 * Prepends a declaration of turbulence to the generated code, which samples pos scaled by 0.01
	 * and writes into that variable. It indents the result to match main's body and substitutes it
	 * before delegating, so the superclass only ever sees complete source.
	 */
	@Override
	protected String _getFragmentShaderSource(String fragmentShaderMold)
	{
		String turbulenceCode = FilterFunctions.indent("    ", "float turbulence;" + FilterFunctions.CODE_turbulence2D("pos * .01", u_turbulence.get(), "turbulence"));
		return super._getFragmentShaderSource(
				fragmentShaderMold.replace(MARKER_TURBULENCE, turbulenceCode)
		);
	}

	@Override
	public void queuePasses(FilterPassQueue fpq)
	{
		// The filter runs as a single pass; isSlow is set on the queued entry.
		fpq.add(this).isSlow = true;
	}


	/**
	 * Stores the parameters in a generator instead of a filter instance; the generator ignores
	 * destRect_u and returns a new filter with the captured values on each call.
	 */
	public static class Preset extends Filter.PresetBase<MarbleTexFilter>
	{
		public static final long serialVersionUID = 889504915303200200L;

		public Preset(int childIfVisible, String name, final float scale, final float stretch, final float angleDeg, final float turbulence, final float turbulenceFactor)
		{
			super(childIfVisible, name, new FilterProgram.FilterGenerator<MarbleTexFilter>()
			{
				public static final long serialVersionUID = 2914654058201908491L;

				@Override
				public MarbleTexFilter generate(Rect destRect_u)
				{
					return new MarbleTexFilter(scale, stretch, angleDeg, turbulence, turbulenceFactor);
				}
			});
		}
	}
}
