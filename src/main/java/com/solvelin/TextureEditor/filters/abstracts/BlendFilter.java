package com.solvelin.TextureEditor.filters.abstracts;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.filters.FilterProgram;
import com.solvelin.TextureEditor.filters.helpers.FilterFunctions;
import com.solvelin.tengine.programs.vars.uniforms.TUniformInt;

/**
 * A filter that makes a colour per pixel and combines it with another (usually the texture) by the
 * operation in u_operation. The fragment mold declares both colours, names them through
 * {@link #_c1Var()} and {@link #_c2Var()}, and holds {MARKER_BLEND} inside main() where the
 * combined colour is written to gl_FragColor. c1 is laid over c2. A colour read straight from a
 * texture ("name = texture2D(") is premultiplied and is unpremultiplied first; other colours are
 * taken as straight.
 */
public abstract class BlendFilter extends FilterProgram
{
	public static final long serialVersionUID = -5390858532101434713L;

	private static final String MARKER_BLEND = "{MARKER_BLEND}";

	/**
	 * Ids follow declaration order (getById indexes values()), and equal the positions of the old
	 * editor's pixel-operation list, so 0 (REPLACE) is valid too.
	 */
	public enum BlendOperation implements LabeledIdEnum
	{
		REPLACE(0, R.string.t_Replace),
		NORMAL(1, R.string.t_Normal),
		MIN(2, R.string.t_Min),
		MAX(3, R.string.t_Max),
		ADD(4, R.string.t_Add),
		SUBTRACT(5, R.string.t_Subtract),
		DIFFERENCE(6, R.string.t_Difference),
		MULTIPLY(7, R.string.t_Multiply),
		HUE(8, R.string.t_Hue),
		SATURATION(9, R.string.t_Saturation),
		VALUE(10, R.string.t_Value),
		COLOR(11, R.string.t_Color),
		SCREEN(12, R.string.t_Screen),
		AVERAGE(13, R.string.t_Average),
		OVERLAY(14, R.string.t_Overlay),
		CLEAR(15, R.string.t_Clear),
		EXCHANGE(16, R.string.t_Exchange),
		DISSOLVE(17, R.string.t_Dissolve),
		DESTINATION_IN(18, R.string.t_Destination_in),
		ALPHA(19, R.string.t_Alpha),
		ALPHA_TO_GRAY(20, R.string.t_Alpha_to_gray);

		private int id;
		private int labelRes;

		BlendOperation(int id, int labelRes) {this.id = id; this.labelRes = labelRes;}

		@Override
		public int getId() {return id;}

		@Override
		public int getLabelRes()
		{
			return labelRes;
		}

		public static BlendOperation getById(int id)
		{
			return values()[id];
		}
	}

	public TUniformInt u_operation = new TUniformInt();

	protected BlendFilter(String fragmentMold)
	{
		super(BASE_VERTEX_SHADER_MOLD, fragmentMold);
	}

	protected BlendFilter(String fragmentMold, BlendOperation operation)
	{
		this(fragmentMold);
		u_operation.set(operation.getId());
	}

	/**
	 * Name of the shader variable holding the colour laid over the other.
	 */
	protected abstract String _c1Var();

	/**
	 * Name of the shader variable holding the colour under it.
	 */
	protected abstract String _c2Var();

	private static String _straight(String mold, String var)
	{
		if (mold.contains(var + " = texture2D("))
			return "vec4(" + var + ".rgb / max(" + var + ".a, 0.0001), " + var + ".a)";
		return var;
	}

	@Override
	protected String _getFragmentShaderSource(String mold)
	{
		StringBuilder blend = new StringBuilder();
		blend.append("    vec4 blend_c1 = ").append(_straight(mold, _c1Var())).append(";\n");
		blend.append("    vec4 blend_c2 = ").append(_straight(mold, _c2Var())).append(";\n");
		BlendOperation[] operations = BlendOperation.values();
		for (int i = 0; i < operations.length; i++) {
			blend.append(i == 0 ? "    if" : "    } else if").append(" (u_operation == ").append(operations[i].getId()).append(") {\n");
			blend.append(FilterFunctions.indent("        ", FilterFunctions.CODE_blendOperation(operations[i], "blend_c1", "blend_c2", "-", "gl_FragColor")));
		}
		blend.append("    } else {\n");
		blend.append("        gl_FragColor = ").append(_c2Var()).append(";\n");
		blend.append("    }\n");

		// the HSV operations need the conversions, declared before main()
		int mainAt = mold.indexOf("void main()");
		String spliced = mold.substring(0, mainAt) + FilterFunctions.FUNC_hsv + "\n" + mold.substring(mainAt);
		return super._getFragmentShaderSource(spliced.replace(MARKER_BLEND, blend.toString()));
	}
}
