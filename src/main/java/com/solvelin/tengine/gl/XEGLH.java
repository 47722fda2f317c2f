/*
 * Turns the EGL error state into exceptions and formats EGL arguments for messages. At class load
 * it maps every int field of EGL10 by value to its name through reflection; those names label
 * error codes and attribute lists. post is the entry point the wrappers call after each EGL call.
 */
package com.solvelin.tengine.gl;

import android.opengl.GLException;
import android.util.SparseArray;

import com.solvelin.appsupport.helper.OH;

import java.lang.reflect.Field;

import javax.microedition.khronos.egl.EGL10;

/**
 * EGL helper class
 */
public class XEGLH {

	private static final boolean CHECK_ERRORS = true;

	private static final boolean CHECK_ERRORS_THROW = true;

	private static final boolean PRINT_CALLS = false;
	private static final boolean PRINT_CALLS_TRACE = false;

	private static final int ARG_ARRAY_PRINT_LENGTH_LIMIT = 50;

	/**
	 * If two EGL10 fields share a value, the later put wins, so one name is kept per value.
	 */
	private static SparseArray<String> EGL_CONSTANTS = new SparseArray<String>();
	static {
		try {
			for (Field field : EGL10.class.getDeclaredFields())
				if (field.getType() == int.class)
					EGL_CONSTANTS.put(field.getInt(null), field.getName());
		} catch (Throwable t) {
			throw new RuntimeException(t);
		}
	}

	private static void _checkErrors(String after) {
		// eglGetError returns the pending error and resets it to success; with throwing enabled
		// the first error ends the loop with an exception.
		while (true) {
			int error = XEGL.EGL.eglGetError();
			if (error == EGL10.EGL_SUCCESS)
				break;

			_manageError(error, after);
		}
	}

	private static String _getErrorString(int error) {
		StringBuilder sb = new StringBuilder();

		// Codes missing from the map still produce a message carrying the raw number.
		String errorstr = EGL_CONSTANTS.get(error);
		if (errorstr != null)
			sb.append(errorstr);
		else
			sb.append("[unknown error: ").append(error).append("]");

		return sb.toString();
	}

	private static void _manageError(int error, final String after) {
		String afterstr = after != null ? " on " + after : "";
		String message = _getErrorString(error) + afterstr;

		if (CHECK_ERRORS_THROW)
			throw new GLException(error, message);
	}

    // DEBUG
    static String argea(int[] objs) {
        if (objs == null)
            return "null";

        StringBuilder sb = new StringBuilder();
        String lastObj = null;
        int i = 0;
        // The length check runs before each element, so the text can pass 50 characters by one
        // element before printing stops.
        for (; i < objs.length && sb.length() < ARG_ARRAY_PRINT_LENGTH_LIMIT; ++i) {
            sb.append(i == 0 ? "[" : ", ");
            String name = getEGLEnumName(objs[i]);
            // values of pbuffer size attributes are printed as numbers
            if (i % 2 == 1 && (
                 "EGL_WIDTH".equals(lastObj) ||
                 "EGL_HEIGHT".equals(lastObj)
                )) {
                sb.append(objs[i]);
            } else {
               sb.append(name);
            }
            lastObj = name;
        }
        if (i < objs.length - 1) {
            sb.append("... length:").append(objs.length);
        }
        sb.append(']');

        return sb.toString();
    }

	// egl constant
	public static String argo(Object obj) {
		// Identity comparison against the EGL10 sentinel objects, so only those exact instances
		// get symbolic names.
		if (obj == EGL10.EGL_NO_CONTEXT)
			return "EGL_NO_CONTEXT";
        if (obj == EGL10.EGL_NO_DISPLAY)
            return "EGL_NO_DISPLAY";
        if (obj == EGL10.EGL_NO_SURFACE)
            return "EGL_NO_SURFACE";
        if (obj != null)
			return OH.identity(obj);
		return "null";
	}


	private static String getEGLEnumName(int enuma) {
		String name = EGL_CONSTANTS.get(enuma);
		if (name != null)
			return name;
		return "[UNKNOWN CONSTANT " + XGLH.argh(enuma) + "]";
	}

	public static void post(String def) {

        if (CHECK_ERRORS)
            _checkErrors(def);
    }

}
