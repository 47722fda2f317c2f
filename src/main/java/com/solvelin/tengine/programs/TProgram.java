/*
 * Builds and runs GLES 2.0 programs that draw one quad as a four-vertex triangle strip. Shader
 * source comes from molds, which are GLSL bodies without declarations. A header, extension
 * directives lifted out of the mold, fragment precision and a declaration for every a_/u_ field
 * the mold mentions are prepended to each mold. Variable fields are found by reflection, cached
 * per class, named and sorted, and that one list drives draw, equals, hashing and duplicate.
 * Linked program ids are kept per context share and rebuilt lazily in draw when the shader pair
 * changes.
 */
package com.solvelin.tengine.programs;

import android.opengl.GLES20;

import com.solvelin.appsupport.helper.OH;
import com.solvelin.tengine.context.TContextShare;
import com.solvelin.tengine.context.TContextShareLocal;
import com.solvelin.tengine.context.TEgl;
import com.solvelin.tengine.exceptions.XGLException;
import com.solvelin.tengine.gl.XGL;
import com.solvelin.tengine.gl.XGLH;
import com.solvelin.tengine.programs.shaders.TFragmentShader;
import com.solvelin.tengine.programs.shaders.TShader;
import com.solvelin.tengine.programs.shaders.TVertexShader;
import com.solvelin.tengine.programs.vars.TVariable;
import com.solvelin.tengine.programs.vars.attributes.TAttribute;
import com.solvelin.tengine.programs.vars.attributes.TAttributeVec2;
import com.solvelin.tengine.programs.vars.attributes.TAttributeVec4;
import com.solvelin.tengine.programs.vars.uniforms.TUniform;
import com.solvelin.tengine.programs.vars.uniforms.TUniformArray;
import com.solvelin.tengine.programs.vars.uniforms.TUniformMat4;
import com.solvelin.tengine.programs.vars.uniforms.TUniformSampler2D;
import com.solvelin.tengine.textures.TTexture;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;

import java.io.Serializable;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("javadoc")
public class TProgram implements Serializable
{
	@Deprecated
	protected static final String CONST_COLORS = "const vec4 TRANSPARENT = vec4(0.0, 0.0, 0.0, 0.0);\n" +
			"const vec4 WHITE       = vec4(1.0, 1.0, 1.0, 1.0);\n" +
			"const vec4 BLACK       = vec4(0.0, 0.0, 0.0, 1.0);\n" +
			"const vec4 RED         = vec4(1.0, 0.0, 0.0, 1.0);\n" +
			"const vec4 GREEN       = vec4(0.0, 1.0, 0.0, 1.0);\n" +
			"const vec4 BLUE        = vec4(0.0, 0.0, 1.0, 1.0);\n" +
			"const vec4 YELLOW      = vec4(1.0, 1.0, 0.0, 1.0);\n" +
			"const vec4 FUCHSIA     = vec4(1.0, 0.0, 1.0, 1.0);\n" +
			"const vec4 AQUA        = vec4(0.0, 1.0, 1.0, 1.0);\n" +
			"const vec4 ORANGE      = vec4(1.0, .65, 0.0, 1.0);\n" +
			"const vec4 PINK        = vec4(1.0, .75, .80, 1.0);\n" +
			"const vec4 VIOLET      = vec4(.93, .51, .93, 1.0);\n";
	/**
	 * Macro text that subclass molds can paste into their GLSL.
	 */
	protected static final String CONST_MATH = "#define M_TAU 6.2831853071795864769252867665590\n" +
			"#define M_PI 3.1415926535897932384626433832795\n" +
			"#define M_HALF_PI 1.57079632679489661923132169163975\n";

	/**
	 * Turns straight alpha into premultiplied alpha by scaling rgb with a.
	 */
	public static final String SET_PREMULTIPLY_gl_FragColor = "gl_FragColor.rgb *= gl_FragColor.a;\n";
	protected static final String SET_gl_Position = "gl_Position = (u_vertexTransform * a_vertexPosition);\n";
	protected static final String VAR_v_coord_uu = "varying vec2 v_coord_uu;\n";

	private static final String SET_v_coord_uu = "v_coord_uu = a_coord_uu;\n";

	/**
	 * Refers to u_vertexTransform, a_vertexPosition and a_coord_uu without declaring them;
	 * _getShaderSource adds the declarations because the names appear here.
	 */
	protected static final String BASE_VERTEX_SHADER_MOLD =
			VAR_v_coord_uu +
					"\n" +
					"void main() {\n" +
					"    " + SET_gl_Position +
					"    " + SET_v_coord_uu +
					"}";
	/**
	 * Copies the input texture by sampling u_texture at the interpolated coordinate.
	 */
	private static final String BASE_FRAGMENT_SHADER_MOLD =
			VAR_v_coord_uu +
					"\n" +
					"void main() {\n" +
					"    gl_FragColor = texture2D(u_texture, v_coord_uu);\n" +
					"}";

	//region FINALS
	private static final boolean DEBUG = false;

	/**
	 * Matches whole mold lines such as "##extension NAME : optional enable". Group 1 is the name,
	 * group 2 marks optional and group 3 is the behavior.
	 */
	private static final Pattern REG_MOLD_EXTENSION = Pattern.compile("^##extension +(\\w+) +: +(optional +)?(require|enable|warn|disable) *$",
			Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);

	public static final long serialVersionUID = 7955238092004669640L;
	/**
	 * Static per-class list of prefixed fields, filled on the first lookup for each class.
	 */
	private static final Map<Class<?>, List<VarType>> varTypesCache = new HashMap<>();
	//endregion

	//region ATTRIBUTES & UNIFORMS
	@DrawTime
	public TUniformSampler2D u_texture = new TUniformSampler2D();

	@DrawTime
	public TAttributeVec4 a_vertexPosition = new TAttributeVec4(new float[]{-1, -1, 1, -1, -1, 1, 1, 1}, 2);

	@DrawTime
	public TAttributeVec2 a_coord_uu = new TAttributeVec2(new float[]{0, 0, 1, 0, 0, 1, 1, 1}, 2);

	@DrawTime
	public TUniformMat4 u_vertexTransform = new TUniformMat4();
	//endregion

	//region INTERNALS
	private TVariable[] variables;
	/**
	 * -1 means no linked program exists for that context share.
	 */
	private TContextShareLocal<Integer> programGPUIDs =
			new TContextShareLocal<>(-1);
	/**
	 * XOR of the two shader objects' hash codes at the last successful link; _prepare relinks when
	 * it differs.
	 */
	private int programShadersHash = 0;

	protected final String vertexMold;

	protected final String fragmentMold;

	protected TVertexShader vertexShader;

	protected TFragmentShader fragmentShader;

	/**
	 * Content hash that the current vertexShader was generated for; a different value from
	 * _getVertexMoldContentHash forces regeneration.
	 */
	protected int vertexMoldContentHash;

	protected int fragmentMoldContentHash;
	//endregion

	protected TProgram()
	{
		this(BASE_VERTEX_SHADER_MOLD, BASE_FRAGMENT_SHADER_MOLD);
	}

	public TProgram(String vertexMold, String fragmentMold)
	{
		this.vertexMold = vertexMold;
		this.fragmentMold = fragmentMold;
	}


	private static String _getShaderName(TShader shader)
	{
		// Reads back the "// <class> <type> shader" header that _getShaderSource writes; for the
		// base fragment shader that gives "TProgram fragment". Returns null if there is no header.
		Matcher matcher = Pattern.compile("// (.*?) shader").matcher(shader.getSource());
		if (matcher.find())
		{
			return matcher.group(1);
		} else
			return null;
	}

	private String _getShaderSource(TShader.Type type, String mold)
	{
		// Output order is header comment, #version 100, extensions, fragment precision,
		// declarations, then the remaining mold.
		StringBuilder res = new StringBuilder("// ");
		res.append(getClass().getSimpleName()).append(' ').append(type.toString().toLowerCase()).append(" shader").append("\n");
		res.append("#version 100\n");

		// EXTENSIONS -start-
		Matcher regMatcher = REG_MOLD_EXTENSION.matcher(mold);
		while (regMatcher.find())
		{
			MatchResult result = regMatcher.toMatchResult();
			String extensionName = result.group(1);
			boolean isOptional = (result.group(2) != null && result.group(2).length() > 0);
			String behavior = result.group(3);
			// The matched line is cut out of the mold and the matcher is reset on the new string,
			// because old positions no longer fit. The loop ends once no directive is left.
			mold = mold.substring(0, result.start()) + mold.substring(result.end());

			// "##extension X : optional enable" becomes #ifdef X, #extension X : enable, #endif,
			// so it only applies where X is defined.
			if (isOptional)
				res.append("#ifdef ").append(extensionName).append("\n");
			res.append("#extension ").append(extensionName).append(" : ").append(behavior).append("\n");
			if (isOptional)
				res.append("#endif\n");

			regMatcher.reset(mold);
		}
		// GLSL ES fragment shaders have no default float precision, so highp is chosen where
		// supported and mediump otherwise.
		if (type == TShader.Type.FRAGMENT)
			res.append("\n" +
					"#ifdef GL_FRAGMENT_PRECISION_HIGH\n" +
					"precision highp float;\n" +
					"#else\n" +
					"precision mediump float;\n" +
					"#endif\n\n");
		// EXTENSIONS -end-


		// DETERMINE USED VARIABLES
		TVariable[] variables = getVars();

		// SHADER VARIABLES
		int samplerPos = 0;
		for (TVariable var : variables)
		{
			// skip attributes incorrect for shader
			if (type != TShader.Type.VERTEX && var instanceof TAttribute || (type == TShader.Type.VERTEX && var instanceof TUniformSampler2D))
				continue;

			// This is a plain substring test, so u_texture is also declared when the mold only
			// contains u_texture2 or names it in a comment.
			if (mold.contains(var.getName()))
			{
				if (var instanceof TUniformSampler2D)
				{
					int varSamplerPos = ((TUniformSampler2D) var).getSamplerPos();
					// Samplers are expected to come in sorted order at positions 0, 1, 2 and so
					// on; a mismatch is only logged, and the declaration is still written.
					if (varSamplerPos != samplerPos)
						D.e("TProgram shader source generation error: unexpected sampler position " + varSamplerPos + " (was expecting " + samplerPos + ") for variable " + var.getName());
					samplerPos++;
				}

				res.append(var.getQualifier()).append(' ').
						append(var.getType()).append(' ').
						append(var.getName()).append(var.getArraySizeBrackets()).
						append(";\n");
			}
		}
		res.append('\n');

		res.append(mold);

		return res.toString();
	}

	/**
	 * Walks from the class up through its superclasses, so subclass fields come before inherited
	 * ones. The a_/u_ prefix alone decides inclusion; a TVariable field without the prefix is
	 * logged and skipped.
	 */
	private static List<VarType> _getVarTypes(Class<?> clazz)
	{
		{
			// cache
			List<VarType> res = varTypesCache.get(clazz);
			if (res != null)
				return res;
		}

		// collect
		List<VarType> res = new ArrayList<>();
		for (Class<?> itClass = clazz; itClass != Object.class && itClass != null; itClass = itClass.getSuperclass())
			for (Field field : itClass.getDeclaredFields())
			{
				String name = field.getName();
				if ((name.startsWith("a_") || name.startsWith("u_")))
				{
					// Lets getVars and _duplicateFieldsTo read and write non-public fields of
					// subclasses.
					field.setAccessible(true);
					res.add(new VarType(field));
				} else if (TVariable.class.isAssignableFrom(field.getType()))
					D.e("TProgram field of type " + field.getType().getSimpleName() + " found that lacks the proper prefix and will be ignored: " + name);
			}

		// cache and finish
		varTypesCache.put(clazz, res);
		return res;
	}

	private static void _linkProgram(int programId, TShader vertexShader, TShader fragmentShader)
	{
		int[] status = new int[1];

		// LINK
		vertexShader.attachTo(programId);
		fragmentShader.attachTo(programId);

		XGL.glLinkProgram(programId);
		XGL.glGetProgramiv(programId, GLES20.GL_LINK_STATUS, status, 0);
		// GL reports success as 1 (GL_TRUE); failure throws with the info log and the fragment
		// shader's name.
		if (status[0] != 1)
			throw new ProgramLinkingFailedException("Program linking failed: " + XGL.glGetProgramInfoLog(programId)
					+ ", fragment-shader=" + _getShaderName(fragmentShader)
			);


		// Validation costs an extra GL round trip and only runs when XGLH.CHECK_ALL_ERRORS is on.
		if (XGLH.CHECK_ALL_ERRORS)
		{
			// VALIDATE
			XGL.glValidateProgram(programId);
			XGL.glGetProgramiv(programId, GLES20.GL_VALIDATE_STATUS, status, 0);
			if (status[0] != 1)
				throw new RuntimeException("Program validation failed: " + XGL.glGetProgramInfoLog(programId)
						+ ", fragment-shader=" + _getShaderName(fragmentShader)
				);
		}
	}

	private void _prepare(TContextShare contextShare)
	{
		// OBJECT ALREADY EXISTS
		int programId = programGPUIDs.get(contextShare);
		// Calling the getters here may regenerate shader sources before the comparison.
		int _programShaderHash = getVertexShader().hashCode() ^ getFragmentShader().hashCode();
		if (programId != -1 && _programShaderHash == programShadersHash)
			return;

		// CREATE OBJECT
		int newProgramId = XGL.glCreateProgram();
		// On failure the new program is deleted, reported and rethrown. The previous program id
		// stays registered, and programShadersHash is updated only after a successful link.
		try
		{
			_linkProgram(newProgramId, getVertexShader(), getFragmentShader());
			programShadersHash = _programShaderHash;
		} catch (Throwable t)
		{
			XGL.glDeleteProgram(newProgramId);
			A.sendNonFatalException(new Error("program linking failed, program=" + this, t));
			throw new RuntimeException(t.getMessage() + " (program=" + this + ")", t);
		}
		// The old program is deleted only after its replacement linked, so a failed relink never
		// leaves the share without a program.
		if (programId != -1)
			XGL.glDeleteProgram(programId);
		programGPUIDs.set(contextShare, newProgramId);

		// NOTIFY VARIABLES
		for (TVariable variable : getVars())
			variable.onProgramLinked(contextShare, newProgramId);
	}

	//region PUBLIC
	public static TProgram createBase()
	{
		return new TProgram();
	}
	//endregion

	//region SHADERS
	protected int _getVertexMoldContentHash()
	{
		// A constant 0 means the base shaders are generated once. Subclasses whose molds depend on
		// state return a hash of that state to trigger regeneration.
		return 0;
	}

	protected int _getFragmentMoldContentHash()
	{
		return 0;
	}

	private TVertexShader getVertexShader()
	{
		int contentHash = _getVertexMoldContentHash();
		if (vertexShader == null || contentHash != vertexMoldContentHash)
		{
			vertexShader = TVertexShader.get(_getVertexShaderSource(vertexMold));
			vertexMoldContentHash = contentHash;
		}

		return vertexShader;
	}

	private TFragmentShader getFragmentShader()
	{
		int contentHash = _getFragmentMoldContentHash();
		if (fragmentShader == null || contentHash != fragmentMoldContentHash)
		{
			fragmentShader = TFragmentShader.get(_getFragmentShaderSource(fragmentMold));
			fragmentMoldContentHash = contentHash;
		}

		return fragmentShader;
	}

	protected String _getVertexShaderSource(String mold)
	{
		return _getShaderSource(TShader.Type.VERTEX, mold);
	}

	protected String _getFragmentShaderSource(String mold)
	{
		return _getShaderSource(TShader.Type.FRAGMENT, mold);
	}
	//endregion


	protected <T extends TProgram> T _duplicateFieldsTo(T program)
	{
		program.vertexShader = vertexShader;
		program.fragmentShader = fragmentShader;
		try
		{
			for (VarType varType : _getVarTypes(getClass()))
			{
				TVariable variable = ((TVariable) varType.field.get(this)).duplicate();
				varType.field.set(program, variable);
			}
		} catch (IllegalAccessException e)
		{
			throw new RuntimeException(e);
		}

		return program;
	}

	//region PUBLIC OPERATIONS

	public final void deleteLocalIfAny()
	{
		for (TVariable variable : getVars())
			variable.destroyLocalIfAny();

		int programId = programGPUIDs.get();
		if (programId != -1)
		{
			XGL.glDeleteProgram(programId);
			programGPUIDs.set(-1);
		}
	}

	public void draw()
	{
		// Linking is lazy: the first draw in a context share compiles and links, and later draws
		// reuse the id.
		TContextShare contextShare = TEgl.contextShare();
		_prepare(contextShare);
		XGL.glUseProgram(programGPUIDs.get(contextShare));
		try
		{
			// use each variable
			for (TVariable variable : getVars())
			{
				// Labels the next GL operation with the variable name for XGLH.
				XGLH.setNextOperationComment(variable.getName());
				variable.use(contextShare);
			}
		} catch (IllegalStateException e)
		{
			// Adds the program class name to the message; the cause is kept.
			throw new IllegalStateException("Illegal variable state in " + getClass().getSimpleName() + ": " + e.getMessage(), e);
		}

		// draw triangle strip
		XGL.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

		for (TVariable variable : getVars())
		{
			variable.disuse(contextShare);
		}

		XGL.glUseProgram(0);
	}

	/**
	 * The runtime class needs a no-argument constructor of any visibility; otherwise the
	 * NoSuchMethodException is wrapped in a RuntimeException.
	 */
	public TProgram duplicate()
	{
		try
		{
			Constructor<? extends TProgram> ctr = getClass().getDeclaredConstructor();
			ctr.setAccessible(true);
			TProgram res = ctr.newInstance();
			return _duplicateFieldsTo(res);
		} catch (InstantiationException e)
		{
			throw new RuntimeException(e);
		} catch (IllegalAccessException e)
		{
			throw new RuntimeException(e);
		} catch (NoSuchMethodException e)
		{
			throw new RuntimeException(e);
		} catch (InvocationTargetException e)
		{
			throw new RuntimeException(e);
		}
	}

	@Override
	public boolean equals(Object otherObject)
	{
		if (otherObject == this)
			return true;
		if (!(otherObject instanceof TProgram))
			return false;

		TProgram otherProgram = (TProgram) otherObject;
		// Shaders are compared by reference, not by source.
		if (otherProgram.vertexShader != vertexShader || otherProgram.fragmentShader != fragmentShader)
			return false;

		TVariable[] otherVars = otherProgram.getVars();
		TVariable[] thisVars = getVars();
		if (otherVars.length != thisVars.length)
			return false;

		for (int i = 0; i < otherVars.length; i++)
		{
			TVariable otherVar = otherVars[i];
			TVariable thisVar = thisVars[i];
			// Draw-time variables such as texture, coordinates and transform are skipped (checked
			// on the other program's entry). Programs differing only there are equal, which
			// matches hashCode using getHash(false).
			if (otherVar.isDrawTime())
				continue;
			if (!Str.eq(otherVar.getName(), thisVar.getName()) || !otherVar.equals(thisVar))
				return false;
		}

		return true;
	}

	public int getHash(boolean includeDrawTimes)
	{
		// Uses the mold strings and the last content hashes, not the generated shader objects.
		int hVertexShader = OH.hash(vertexMold.hashCode(), vertexMoldContentHash);
		int hFragmentShader = OH.hash(fragmentMold.hashCode(), fragmentMoldContentHash);
		int hVariables = 1;
		for (TVariable variable : getVars())
			if (includeDrawTimes || !variable.isDrawTime())
				hVariables = hVariables * 31 + variable.hashCode();

		return OH.hash(hVertexShader, hFragmentShader, hVariables);
	}

	public int getVariableFragmentUniformVectors()
	{
		int uniformVectors = 0;
		for (TVariable variable : getVars())
			if (variable instanceof TUniform && !(variable instanceof TUniformArray))
				uniformVectors++;
		// Each non-array uniform counts as one vector; for example, three such uniforms against a
		// limit of 16 leave 13.
		return TEgl.MAX_FRAGMENT_UNIFORM_VECTORS - uniformVectors;
	}

	public TVariable[] getVars()
	{
		// Built once: fields that are reassigned or set from null after the first call are not
		// picked up.
		if (variables == null)
		{
			// collect vars
			List<VarType> varTypes = _getVarTypes(getClass());
			List<TVariable> vars = new ArrayList<>(varTypes.size());
			try
			{
				for (VarType varType : varTypes)
				{
					// skip unset ones
					Object fieldcontent = varType.field.get(this);
					if (fieldcontent instanceof TVariable)
					{
						TVariable variable = (TVariable) fieldcontent;
						// Names and draw-time flags come from the field, overriding anything set
						// on the variable before.
						variable.setName(varType.name);
						variable.setIsDrawOnly(varType.isDrawOnly);
						vars.add(variable);
					}
				}
			} catch (IllegalAccessException e)
			{
				throw new RuntimeException(e);
			}

			// sort vars by processing order
			Collections.sort(vars, new Comparator<TVariable>()
			{
				@Override
				public int compare(TVariable var1, TVariable var2)
				{
					// Collections.sort is stable, so variables with equal order keep field order,
					// subclass fields first.
					return Float.compare(var1.getOrder(), var2.getOrder());
				}
			});

			variables = vars.toArray(new TVariable[vars.size()]);
		}

		return variables;
	}

	@Override
	public int hashCode()
	{
		return getHash(false);
	}

	public void setCoordBounds(float sminX, float sminY, float smaxX, float smaxY)
	{
		// Uses the same strip corner order as the default. For example, bounds 0,0,0.5,0.5 map the
		// quad to the quarter of the texture starting at (0,0).
		a_coord_uu.set(new float[]{sminX, sminY, smaxX, sminY, sminX, smaxY, smaxX, smaxY});
	}

	public void setTexture(TTexture inputTexture)
	{
		u_texture.set(inputTexture);
	}

	public void setVertexTransform(float[] matrix)
	{
		u_vertexTransform.set(matrix);
	}

	@Override
	public String toString()
	{
		return OH.format(this, true, "");
	}
	//endregion


	private static class VarType
	{
		public Field field;
		public String name;

		VarType(Field field)
		{
			this.field = field;
			this.name = field.getName();
			// Draw-time variables are excluded from equals and, when getHash(false) is used, from
			// hashing.
			isDrawOnly = field.isAnnotationPresent(DrawTime.class);
		}

		boolean isDrawOnly;

		@Override
		public String toString()
		{
			return OH.format(this, "name=%s, field=%s%s", name, field, (isDrawOnly) ? " DRAW-ONLY" : "");
		}
	}


	/**
	 * Thrown by _linkProgram and wrapped by _prepare into a RuntimeException that names the
	 * program.
	 */
	private static class ProgramLinkingFailedException extends XGLException
	{
		private static final long serialVersionUID = -3102631569295355592L;

		ProgramLinkingFailedException(String message)
		{
			super(message);
		}
	}

	/**
	 * Runtime retention lets VarType detect the annotation through reflection.
	 */
	@Target(ElementType.FIELD)
	@Retention(RetentionPolicy.RUNTIME)
	protected @interface DrawTime
	{

	}
}
