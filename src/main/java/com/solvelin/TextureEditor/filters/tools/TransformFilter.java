package com.solvelin.TextureEditor.filters.tools;

import com.solvelin.TextureEditor.filters.FilterProgram;
import com.solvelin.tengine.programs.vars.attributes.TAttributeVec2;
import com.solvelin.tengine.programs.vars.uniforms.TUniformBVec2;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec2;

/**
 * Draws a texture scaled to u_scaledSize_c, mirrored on the axes u_mirror asks for. a_coords_cl
 * gives each corner's position in the scaled texture, in pixels; corners may lie up to a pixel
 * beyond it (the anti-aliasing margin), where the texture fades out over half a pixel, so edges
 * of a rotated texture stay smooth.
 */
public class TransformFilter extends FilterProgram
{
	public static final long serialVersionUID = -8163560361340873554L;

	private static final String VERTEX_SHADER_MOLD = "" +
			"varying vec2 v_coords_cl;\n" +
			"\n" +
			"void main() {\n" +
			"    gl_Position = (u_vertexTransform * a_vertexPosition);\n" +
			"    v_coords_cl = a_coords_cl;\n" +
			"}";

	private static final String FRAGMENT_SHADER_MOLD = "" +
			"varying vec2 v_coords_cl;\n" +
			"\n" +
			"void main() {\n" +
			"    vec2 size = max(u_scaledSize_c, vec2(0.001));\n" +
			"    vec2 coord_uu = v_coords_cl / size;\n" +
			"    if (u_mirror.x) coord_uu.x = 1.0 - coord_uu.x;\n" +
			"    if (u_mirror.y) coord_uu.y = 1.0 - coord_uu.y;\n" +
			"    \n" +
			"    vec2 w0 = clamp(v_coords_cl + 0.5, 0.0, 1.0);\n" +
			"    vec2 w1 = clamp(size - v_coords_cl + 0.5, 0.0, 1.0);\n" +
			"    vec2 w = min(w0, w1);\n" +
			"    \n" +
			"    gl_FragColor = texture2D(u_texture, clamp(coord_uu, 0.0, 1.0)) * (w.x * w.y);\n" +
			"}\n";

	public TUniformVec2 u_scaledSize_c = new TUniformVec2();
	public TUniformBVec2 u_mirror = new TUniformBVec2();
	public TAttributeVec2 a_coords_cl = new TAttributeVec2(new float[]{0, 0, 1, 0, 0, 1, 1, 1}, 2);

	public TransformFilter()
	{
		super(VERTEX_SHADER_MOLD, FRAGMENT_SHADER_MOLD);
	}
}
