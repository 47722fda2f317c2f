/*
 * Builds a GPU distortion filter that shifts where each pixel samples the texture by a wave
 * function of its own coordinates. The fragment shader divides the coordinate by u_waveLength and
 * picks sine, sawtooth, triangle or noise by comparing u_waveType with the WaveType ids written
 * into its source. It then scales the result by u_amplitude and samples the texture at the moved
 * point, fading alpha at the store edges. The five-argument constructor sets these uniforms,
 * queuePasses adds a single pass marked as soft distortion, and Preset's generator turns relative
 * sizes into pixel sizes from the store rectangle when a filter is generated.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.filters.helpers.FilterPass;
import com.solvelin.TextureEditor.filters.helpers.FilterPassQueue;
import com.solvelin.tengine.programs.vars.uniforms.TUniformInt;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec2;

/**
 * Ripple distortion: moves each pixel by a periodic (or noise) wave function
 * of its coordinates.
 */
public class RippleFilter extends FilterProgram {
	public static final long serialVersionUID = 8254941274113946318L;

	/**
	 * The source is built once when the class loads, and the WaveType ids are pasted in as integer
	 * literals, so the enum and the shader branches always agree. texture2DFadeCropped gives full
	 * alpha from half a pixel inside the store and zero alpha from half a pixel outside it. A
	 * sample exactly on the edge gets alpha 0.5. The last line multiplies rgb by that alpha, so
	 * the output is premultiplied. For sawtooth, a coordinate of 25 with wave length 10 gives n =
	 * 2.5 and fract 0.5. With amplitude 4 that is a shift of 2. Sine moves pixels both ways
	 * because its range is -1 to 1. Sawtooth and triangle only move them forward, because their
	 * range is 0 to 1.
	 */
	public static final String FRAGMENT_SHADER_MOLD =
		"varying vec2 v_coord_uu;\n" +
		"#define M_TAU 6.2831853071795864769252867665590\n" +
		"#define M_PI 3.1415926535897932384626433832795\n" +
		"#define M_HALF_PI 1.57079632679489661923132169163975\n" +
		"float triangle(float x) {\n" +
		"    float r = fract(x);\n" +
		"    return 2.0 * (r < 0.5 ? r : 1.0 - r);\n" +
		"}\n" +
		"vec4 texture2DFadeCropped(sampler2D texture, vec2 coord, vec2 size) {\n" +
		"    float wX0 = clamp(coord.x + 0.5, 0.0, 1.0);\n" +
		"    float wY0 = clamp(coord.y + 0.5, 0.0, 1.0);\n" +
		"    float wX1 = clamp(size.x - coord.x + 0.5, 0.0, 1.0);\n" +
		"    float wY1 = clamp(size.y - coord.y + 0.5, 0.0, 1.0);\n" +
		"    vec4 c = texture2D(texture, coord / size);\n" +
		"    c.a *= min(min(wX0, wX1), min(wY0, wY1));\n" +
		"    return c;\n" +
		"}\n" +
		// simplex noise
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
			"float hash(float n) {\n" +
			"    return fract(sin(n) * 1e4);\n" +
			"}\n" +
			"float quickNoise1D(float x) {\n" +
			// value noise on high precision, simplex noise otherwise
			"  #ifdef GL_FRAGMENT_PRECISION_HIGH\n" +
			"    float i = floor(x);\n" +
			"    float f = fract(x);\n" +
			"    float u = f * f * (3.0 - 2.0 * f);\n" +
			"    return mix(hash(i), hash(i + 1.0), u);\n" +
			"  #else\n" +
			"    return precisionSafeUniformNoise2D(vec2(x * .3, 0.));\n" +
			"  #endif\n" +
			"}\n" +
			"\n" +
			"void main() {\n" +
			"    vec2 coordXC_cu = " + CODE_coordXC_cu("v_coord_uu") + ";\n" +
			"    \n" +
			"    vec2 n_c = coordXC_cu / u_waveLength;\n" +
			"    \n" +
			"    vec2 f_c;\n" +
			"    if (u_waveType == " + (int)WaveType.SINE.id + ") {\n" +
			"        f_c = sin(n_c);\n" +
			"    } else if (u_waveType == " + (int)WaveType.SAWTOOTH.id + ") {\n" +
			"        f_c = fract(n_c);\n" +
			"    } else if (u_waveType == " + (int)WaveType.TRIANGLE.id + ") {\n" +
			"        f_c = vec2(triangle(n_c.x), triangle(n_c.y));\n" +
			"    } else if (u_waveType == " + (int)WaveType.NOISE.id + ") {\n" +
			"        f_c = vec2(quickNoise1D(n_c.x), quickNoise1D(n_c.y));\n" +
			"    }\n" +
			"    \n" +
			"    vec2 out_cc = coordXC_cu + f_c * u_amplitude;\n" +
			"    gl_FragColor = texture2DFadeCropped(u_texture, out_cc, u_storeRes_c);\n" +
			"gl_FragColor.rgb *= gl_FragColor.a;\n" +
			"}\n";

	// uniforms
	public TUniformInt u_waveType = new TUniformInt();
	/**
	 * Per-axis scale on the wave output, in the same units as the coordinate. The shader adds f *
	 * u_amplitude to the sampling position.
	 */
	public TUniformVec2 u_amplitude = new TUniformVec2();
	/**
	 * Per-axis divisor of the coordinate before the wave function is applied. A zero component
	 * makes the shader divide by zero.
	 */
	public TUniformVec2 u_waveLength = new TUniformVec2();

	/**
	 * Wave type, used in u_waveType
	 */
	public enum WaveType implements FilterProgram.LabeledIdEnum {
		/**
		 * Each id equals the constant's declaration position, which getById depends on.
		 */
		SINE(0, R.string.t_Sine),
		SAWTOOTH(1, R.string.t_Sawtooth),
		TRIANGLE(2, R.string.t_Triangle),
		NOISE(3, R.string.t_Noise),
			;

		/**
		 * Kept as a byte, and getId widens it back to int.
		 */
		private byte id;
		private int labelRes;

        WaveType(int id, int labelRes) {
			this.id = (byte) id;
			this.labelRes = labelRes;
		}

		/**
		 * Indexes values() by position, so it works only while every id matches its position. An
		 * id outside 0 to 3 throws ArrayIndexOutOfBoundsException.
		 */
		public static WaveType getById(int id) {
			return WaveType.values()[id];
		}

		@Override
		public int getId() {
			return id;
		}

		@Override
		public int getLabelRes() {
			return labelRes;
		}
	}

	/**
	 * The vertex shader passes a_coord_uu through unchanged, so the fragment shader receives the
	 * interpolated texture coordinate.
	 */
	public RippleFilter() {
		super("varying vec2 v_coord_uu;\n" +
			"\n" +
			"void main() {\n" +
			"    gl_Position = (u_vertexTransform * a_vertexPosition);\n" +
			"    v_coord_uu = a_coord_uu;\n" +
			"}",
			FRAGMENT_SHADER_MOLD);
	}

	public RippleFilter(WaveType waveType, float amplitudeX, float waveLengthX, float amplitudeY, float waveLengthY) {
		// The shaders are set up first, and the uniforms are filled in afterwards.
		this();
		// Passing a null waveType throws NullPointerException here.
		u_waveType.set(waveType.id);
		u_amplitude.set(amplitudeX, amplitudeY);
		u_waveLength.set(waveLengthX, waveLengthY);
	}

	// API ===============================================================================================

	@Override
	public void queuePasses(FilterPassQueue queue) {
		FilterPass pass = queue.add(this);
		// Marks this single pass as a soft distortion for whatever later reads the queue.
		pass.distortionLevel = FilterPass.DistortionLevel.SOFT;
	}


	// Preset ==============================================================================================

	/**
	 * Represents a built-in filter preset
	 */
	public static class Preset extends Filter.PresetBase<RippleFilter> {
		public static final long serialVersionUID = -1591371109752061468L;

		/**
		 * @param id                  built-in preset id
		 * @param nameId              preset name
		 * @param waveType            (Enum) wave type
		 * @param amplitudeXRelative  x axis amplitude (relative to store width)
		 * @param waveLengthRelative  x axis wave length (relative to store width)
		 * @param amplitudeYRelative  y axis amplitude (relative to store height)
		 * @param waveLengthRelativeY y axis wave length (relative to store height)
		 */
		public Preset(int id, String nameId, final WaveType waveType,
		              final float amplitudeXRelative,
		              final float waveLengthRelative,
		              final float amplitudeYRelative,
		              final float waveLengthRelativeY) {
			// The anonymous generator keeps the final relative parameters and builds a new filter
			// for each store rectangle it is given.
			super(id, nameId, new FilterGenerator<RippleFilter>() {
				public static final long serialVersionUID = -4580301244964219651L;

				@Override
				public RippleFilter generate(Rect storeRes_c) {
					// Amplitude and wave length use the store width for x and the height for y. On
					// a 500 by 300 store, a relative amplitude of 0.02 and wave length of 0.1 on x
					// give 10 and 50 pixels.
					float w = storeRes_c.width(), h = storeRes_c.height();
					float max = Math.min(w, h);
					return new RippleFilter(waveType,
						amplitudeXRelative * w, waveLengthRelative * w,
						amplitudeYRelative * h, waveLengthRelativeY * h);
				}
			});
		}
	}

}
