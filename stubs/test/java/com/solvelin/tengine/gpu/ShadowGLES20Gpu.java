// Stand-in for a GPU's GLES20 queries under Robolectric: adds glGetString, glGetIntegerv, glGetError and shader sources to Robolectric's ShadowGLES20; nothing is drawn.
package com.solvelin.tengine.gpu;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers the capability queries of an OpenGL ES 2.0 device without any vendor quirk (its renderer
 * name matches no known buggy GPU), keeps each shader's source as GL does, gives a linked program
 * locations for the uniforms and attributes its shaders declare (-1 for others), and reports
 * GL_INVALID_ENUM for a query it does not know through glGetError. Ids, compile/link status and
 * framebuffer status still come from Robolectric's ShadowGLES20; pixels read back stay zero.
 */
@Implements(GLES20.class)
public class ShadowGLES20Gpu extends ShadowGLES20 {

	public static final String VENDOR = "Robolectric";
	public static final String RENDERER = "Robolectric GPU stand-in";
	public static final int MAX_TEXTURE_SIZE = 4096;

	/** GL's error flag, per thread (each thread has its own current context) */
	private static final ThreadLocal<Integer> error = new ThreadLocal<>();

	private static final Map<Integer, String> shaderSources = new ConcurrentHashMap<>();
	private static final Map<Integer, Set<Integer>> programShaders = new ConcurrentHashMap<>();
	private static final Map<Integer, Map<String, Integer>> uniformLocations = new ConcurrentHashMap<>();
	private static final Map<Integer, Map<String, Integer>> attributeLocations = new ConcurrentHashMap<>();

	/** A uniform or attribute declaration, e.g. "uniform highp vec4 u_color;" or "uniform float u_k[4];" */
	private static final Pattern DECLARATION = Pattern.compile(
			"^\\s*(uniform|attribute)\\s+(?:(?:lowp|mediump|highp)\\s+)?\\w+\\s+(\\w+)\\s*(?:\\[[^\\]]*\\])?\\s*;", Pattern.MULTILINE);

	/** The sources of the shaders that exist now (given to glShaderSource and not deleted) */
	public static Collection<String> getShaderSources() {
		return shaderSources.values();
	}

	private static void setError(int code) {
		// GL keeps the first error until it is read
		Integer e = error.get();
		if (e == null || e == GLES20.GL_NO_ERROR)
			error.set(code);
	}

	@Implementation
	protected static int glGetError() {
		Integer e = error.get();
		error.set(GLES20.GL_NO_ERROR);
		return e == null ? GLES20.GL_NO_ERROR : e;
	}

	@Implementation
	protected static String glGetString(int name) {
		switch (name) {
			case GLES20.GL_VENDOR: return VENDOR;
			case GLES20.GL_RENDERER: return RENDERER;
			case GLES20.GL_VERSION: return "OpenGL ES 2.0 stand-in";
			case GLES20.GL_SHADING_LANGUAGE_VERSION: return "OpenGL ES GLSL ES 1.00";
			case GLES20.GL_EXTENSIONS: return "GL_OES_texture_npot GL_OES_rgb8_rgba8";
			default:
				setError(GLES20.GL_INVALID_ENUM);
				return null;
		}
	}

	@Implementation
	protected static void glGetIntegerv(int pname, int[] params, int offset) {
		switch (pname) {
			case GLES20.GL_MAX_TEXTURE_SIZE:
				params[offset] = MAX_TEXTURE_SIZE;
				break;
			case GLES20.GL_MAX_VIEWPORT_DIMS:
				params[offset] = MAX_TEXTURE_SIZE;
				params[offset + 1] = MAX_TEXTURE_SIZE;
				break;
			case GLES20.GL_MAX_TEXTURE_IMAGE_UNITS:
				params[offset] = 8;
				break;
			case GLES20.GL_MAX_FRAGMENT_UNIFORM_VECTORS:
				params[offset] = 64;
				break;
			default:
				setError(GLES20.GL_INVALID_ENUM);
		}
	}

	@Implementation
	protected static void glShaderSource(int shader, String string) {
		shaderSources.put(shader, string);
	}

	@Implementation
	protected static void glDeleteShader(int shader) {
		shaderSources.remove(shader);
	}

	@Implementation
	protected static void glAttachShader(int program, int shader) {
		programShaders.computeIfAbsent(program, p -> ConcurrentHashMap.newKeySet()).add(shader);
	}

	/**
	 * Gives locations to the uniforms and attributes the attached shaders declare (numbered from 0
	 * in order). A variable no shader declares has none (-1), as a GPU drops unused ones.
	 */
	@Implementation
	protected static void glLinkProgram(int program) {
		Map<String, Integer> uniforms = new HashMap<>(), attributes = new HashMap<>();
		for (int shader : programShaders.getOrDefault(program, Collections.emptySet())) {
			String source = shaderSources.get(shader);
			if (source == null)
				continue;
			Matcher m = DECLARATION.matcher(source);
			while (m.find()) {
				Map<String, Integer> locations = m.group(1).equals("uniform") ? uniforms : attributes;
				if (!locations.containsKey(m.group(2)))
					locations.put(m.group(2), locations.size());
			}
		}
		uniformLocations.put(program, uniforms);
		attributeLocations.put(program, attributes);
	}

	@Implementation
	protected static int glGetUniformLocation(int program, String name) {
		return location(uniformLocations, program, name);
	}

	@Implementation
	protected static int glGetAttribLocation(int program, String name) {
		return location(attributeLocations, program, name);
	}

	private static int location(Map<Integer, Map<String, Integer>> linked, int program, String name) {
		Map<String, Integer> locations = linked.get(program);
		if (locations == null) {
			setError(GLES20.GL_INVALID_OPERATION); // not linked
			return -1;
		}
		// an array's first element may be named either way
		Integer location = locations.get(name.endsWith("[0]") ? name.substring(0, name.length() - 3) : name);
		return location != null ? location : -1;
	}

	@Implementation
	protected static void glDeleteProgram(int program) {
		programShaders.remove(program);
		uniformLocations.remove(program);
		attributeLocations.remove(program);
	}
}
