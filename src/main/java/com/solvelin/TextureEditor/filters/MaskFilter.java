/*
 * Clears bits of each colour channel with a bitwise AND against an ARGB mask, done through a
 * 256-entry lookup texture. The constructor stores the mask in u_mask. draw rebuilds the lookup
 * texture when none exists yet or the mask differs from the one last compiled, then delegates to
 * the superclass. The fragment shader unpremultiplies each sample, looks every channel up in the
 * matching channel of the table, and re-premultiplies by the looked-up alpha.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Color;
import android.graphics.Rect;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.tengine.programs.TProgram;
import com.solvelin.tengine.programs.vars.uniforms.TUniformSampler2D;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec4;
import com.solvelin.tengine.textures.TTexture;

public class MaskFilter extends FilterProgram
{

	public static final long serialVersionUID = -3879392514913021337L;

	/**
	 * The tiny epsilon keeps fully transparent pixels from dividing by zero. Each channel value is
	 * used as the x coordinate of the lookup row, so a red of 0xAB with a red mask of 0xF0 reads
	 * entry 0xAB and gets 0xA0.
	 */
	private static final String FRAGMENT_SHADER_MOLD =
			"varying vec2 v_coord_uu;\n" +
					"vec4 unpremultiply(vec4 c) {\n" +
					"    return vec4(c.rgb / (c.a + 0.0000001), c.a);\n" +
					"}\n" +
					"\n" +
					"void main() {\n" +
					"    vec2 coordXC_uu = " + CODE_coordXC_uu("v_coord_uu") + ";\n" +
					"    vec4 tc = texture2D(u_texture, coordXC_uu);\n" +
					"    tc = unpremultiply(tc);\n" +
					"    \n" +
					"    float r = texture2D(u_maskMap, vec2(tc.r, 0.)).r;\n" +
					"    float g = texture2D(u_maskMap, vec2(tc.g, 0.)).g;\n" +
					"    float b = texture2D(u_maskMap, vec2(tc.b, 0.)).b;\n" +
					"    float a = texture2D(u_maskMap, vec2(tc.a, 0.)).a;\n" +
					"    \n" +
					"    gl_FragColor = vec4(r, g, b, a);\n" +
					"gl_FragColor.rgb *= gl_FragColor.a;\n" +
					"}\n";


	public TUniformVec4 u_mask = new TUniformVec4();

	@TProgram.DrawTime
	private TUniformSampler2D u_maskMap = new TUniformSampler2D(1);

	/** 0xAARRGGBB */
	private int compiledMask = 0;

	/**
	 * Transient, so after deserialization it is false and draw rebuilds the texture even when
	 * compiledMask still matches.
	 */
	private transient boolean maskMapBuilt = false;


	private MaskFilter()
	{
		super("varying vec2 v_coord_uu;\n" +
				"\n" +
				"void main() {\n" +
				"    gl_Position = (u_vertexTransform * a_vertexPosition);\n" +
				"    v_coord_uu = a_coord_uu;\n" +
				"}", FRAGMENT_SHADER_MOLD);
	}

	public MaskFilter(int mask)
	{
		this();
		u_mask.set(mask);
	}

	@Override
	public void draw()
	{
		int mask = u_mask.getAsColor();
		if (!maskMapBuilt || mask != compiledMask) {
			int[] items = new int[256];
			for (int i = 0; i < 256; ++i) {
				// Entry i holds i ANDed with each mask channel; for a green mask of 0x0F, i = 0x3C
				// gives 0x0C.
				int r = i & Color.red(mask);
				int g = i & Color.green(mask);
				int b = i & Color.blue(mask);
				int a = i & Color.alpha(mask);

				items[i] = Color.argb(a, r, g, b);
			}

			// per-channel lookup texture for the mask
			TTexture tt = new TTexture(items, false);
			tt.setName("MFmm");
			// Nearest filtering makes each lookup return exactly one table entry instead of
			// blending neighbouring entries.
			tt.setProperties(TTexture.Interpolation.NEAREST, TTexture.Interpolation.NEAREST, false);
			u_maskMap.set(tt);

			// Recording the mask lets later draws skip the rebuild until u_mask changes.
			compiledMask = mask;
			maskMapBuilt = true;
		}

		super.draw();
	}


	public static class Preset extends Filter.PresetBase<MaskFilter>
	{
		public static final long serialVersionUID = -791599695830606507L;

		public Preset(int childIfVisible, String name, final int mask)
		{
			super(childIfVisible, name, new FilterProgram.FilterGenerator<MaskFilter>()
			{
				private static final long serialVersionUID = -9131607591329943279L;

				@Override
				public MaskFilter generate(Rect destRect_u)
				{
					return new MaskFilter(mask);
				}
			});
		}
	}

}
