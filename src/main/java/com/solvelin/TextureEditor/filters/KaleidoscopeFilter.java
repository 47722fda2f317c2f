/*
 * Folds the image around a center into mirrored wedges. Each output pixel's angle and distance
 * from u_center_cc are reflected into one wedge and one radial band, and the texture is sampled at
 * the reflected point. All the work happens in the fragment shader. The Java side only sets
 * uniforms, passing both angles through MH.radFromDeg, and the preset places the center and radius
 * relative to the object's rect.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.appsupport.helper.MH;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;
import com.solvelin.tengine.programs.vars.uniforms.TUniformInt;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec2;

public class KaleidoscopeFilter extends FilterProgram {

	/// INS

	public static final long serialVersionUID = 6342351288831698039L;

	/**
	 * triangle() is a period-1 zigzag (0 gives 0, 0.25 gives 0.5, 0.5 gives 1). The angle is
	 * offset by both angles and scaled by u_sides / 2π, so with 6 sides a 30° offset folds to 1
	 * and 0° to 0. The folded value is then used directly as radians. The distance is folded
	 * within rc_c the same way: with rc_c 100, 30 maps to 60 and 80 to 40. Only u_angleRad is
	 * added back. Dividing by 64 before length keeps the squared terms small.
	 */
	public static final String FRAGMENT_SHADER_MOLD = ""
		+ "varying vec2 v_coord_uu;\n"
		+ "#define M_TAU 6.2831853071795864769252867665590\n"
		+ "#define M_PI 3.1415926535897932384626433832795\n"
		+ "#define M_HALF_PI 1.57079632679489661923132169163975\n"
		+ "float triangle(float x) {\n"
		+ "    float r = fract(x);\n"
		+ "    return 2.0 * (r < 0.5 ? r : 1.0 - r);\n"
		+ "}\n"
		+ "float precisionSafeLength_c(vec2 p_c) {\n"
		+ "    return length(p_c / 64.) * 64.;\n"
		+ "}\n"
		+ "\n"
		+ "void main() {\n"
		+ "    vec2 coordXC_cc = " + CODE_coordXC_cc("v_coord_uu") + ";\n"
		+ "    \n"
		+ "    vec2 d_cX = coordXC_cc - u_center_cc;\n"
		+ "    float r_c = precisionSafeLength_c(d_cX);\n"
		+ "    \n"
		+ "    float theta = atan(d_cX.y, d_cX.x) - u_angleRad - u_angle2Rad;\n"
		+ "    theta = triangle(theta / M_PI * float(u_sides) * 0.5);\n"
		+ "    \n"
		+ "    float rc_c = u_radius_c / cos(theta);\n"	// project line out to triangle
		+ "    r_c = rc_c * triangle(r_c / rc_c);\n"
		+ "    \n"
		+ "    theta += u_angleRad;\n"         	// rotate around angle
		+ "    \n"
		+ "    vec2 out_cc = u_center_cc + r_c * vec2(cos(theta), sin(theta));\n"
		+ "    gl_FragColor = texture2D(u_texture, " + CODE_coordFromCc_uu("out_cc") + ");\n"
		+ "}\n";

	/// VARS

	public TUniformInt u_sides = new TUniformInt();
	public TUniformFloat u_angleRad = new TUniformFloat();
	public TUniformFloat u_angle2Rad = new TUniformFloat();
	public TUniformVec2 u_center_cc = new TUniformVec2();
	public TUniformFloat u_radius_c = new TUniformFloat();

	/// INIT

	public KaleidoscopeFilter() {
		super("varying vec2 v_coord_uu;\n\nvoid main() {\n    gl_Position = (u_vertexTransform * a_vertexPosition);\n    v_coord_uu = a_coord_uu;\n}", FRAGMENT_SHADER_MOLD);
	}
	public KaleidoscopeFilter(int sides, float angleDeg, float angle2Deg, float centerX_cc, float centerY_cc, float radius_c) {
		this();

		u_sides.set(sides);
		u_angleRad.set(MH.radFromDeg(angleDeg));
		u_angle2Rad.set(MH.radFromDeg(angle2Deg));
		u_center_cc.set(centerX_cc, centerY_cc);
		u_radius_c.set(radius_c);
	}

	/// PRESET

	public static class Preset extends Filter.PresetBase<KaleidoscopeFilter> {

		/// INS

		public static final long serialVersionUID = 6023511978918709686L;

		/// INIT

		public Preset(int id, String name, final int sides, final float angleDeg, final float angle2Deg, final float centerX, final float centerY, final float radius) {
			super(id, name, new FilterProgram.FilterGenerator<KaleidoscopeFilter>() {

				/// INS
				private static final long serialVersionUID = -1907976280703164840L;

				@Override
				public KaleidoscopeFilter generate(Rect objectRect) {
					// Radius is a fraction of the rect's shorter side: radius 0.5 on a 200 × 100
					// rect gives 50.
					float objectSize_c = Math.min((float) objectRect.width(), (float) objectRect.height());
					return new KaleidoscopeFilter(
						sides,
						angleDeg,
						angle2Deg,
						MH.mix(centerX, objectRect.left, objectRect.right),
						MH.mix(centerY, objectRect.top, objectRect.bottom),
						objectSize_c * radius
					);
				}
			});
		}
	}
}
