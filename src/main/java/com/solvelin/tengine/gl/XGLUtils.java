package com.solvelin.tengine.gl;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

/**
 * Static wrappers around the GLUtils calls the engine makes, posted to XGLH like the XGL calls.
 */
public class XGLUtils {

	static public void texImage2D(int target, int level, Bitmap bitmap, int border) {
		GLUtils.texImage2D(target, level, bitmap, border);
		if (XGLH.CHECK_ALL_ERRORS)
			XGLH.post("texImage2D(target: " + XGLH.arge(target)
					+ ", level: " + level
					+ ", bitmap: " + XGLH.argbmp(bitmap)
					+ ", border: " + border + ")");
	}

}
