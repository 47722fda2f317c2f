/*
 * getMaxTextureSize asks the GPU once for its largest texture side and keeps the answer in a
 * static field under the class lock. The query makes a temporary OpenGL ES 2 context with a 1x1
 * pbuffer current on the calling thread, restores the thread's previous EGL state and then
 * destroys what it made. Any failure, thrown or returned as 0, leaves the fixed fallback in the
 * cache instead.
 */
package com.zalvotec.ImageSearchActivity.helpers;

import android.opengl.GLES20;

import com.zalvotec.debug.D;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Reads the GPU's largest texture side once, through a short-lived 1x1 pbuffer context.
 */
public class OpenGLHelper {

	/** used when the GPU can't be asked: every GLES 2 device of note handles it */
	public static final int FALLBACK_MAX_TEXTURE_SIZE = 2048;

	/**
	 * EGL10 has no constants for the client-version attribute or the ES 2 renderable bit, so their
	 * values are declared here.
	 */
	private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
	private static final int EGL_OPENGL_ES2_BIT = 4;

	/**
	 * Zero means not read yet; once set, it is never reset.
	 */
	private static int maxTextureSize = 0;

	public static synchronized int getMaxTextureSize() {
		// Checked under the class lock, so concurrent first callers run the EGL query only once.
		if (maxTextureSize <= 0) {
			try {
				// Catches Throwable, not only exceptions, so a missing or failing driver still
				// ends in the fallback.
				maxTextureSize = _readMaxTextureSize();
			}
			catch (Throwable t) {
				D.w("max texture size not readable: " + t);
			}
			// The fallback is stored, not only returned, so a failed read is not retried on later
			// calls.
			if (maxTextureSize <= 0)
				maxTextureSize = FALLBACK_MAX_TEXTURE_SIZE;
		}
		return maxTextureSize;
	}

	private static int _readMaxTextureSize() {
		EGL10 egl = (EGL10) EGLContext.getEGL();
		EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		// The result is not checked, and the version array is discarded; a failed start shows up
		// as a failed config choice below.
		egl.eglInitialize(display, new int[2]);
		// Starting from the "none" values lets the finally block tell what was actually created.
		EGLContext context = EGL10.EGL_NO_CONTEXT;
		EGLSurface surface = EGL10.EGL_NO_SURFACE;
		try {
			int[] configAttribs = {EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT, EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT, EGL10.EGL_NONE};
			EGLConfig[] configs = new EGLConfig[1];
			int[] numConfigs = new int[1];
			// Asks for at most one config that can render ES 2 into a pbuffer; returning 0 here
			// makes the caller use the fallback.
			if (!egl.eglChooseConfig(display, configAttribs, configs, 1, numConfigs) || numConfigs[0] == 0)
				return 0;
			// The attribute list pairs the client-version key with 2, so the context is ES 2; it
			// shares with no other context.
			context = egl.eglCreateContext(display, configs[0], EGL10.EGL_NO_CONTEXT, new int[] {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE});
			surface = egl.eglCreatePbufferSurface(display, configs[0], new int[] {EGL10.EGL_WIDTH, 1, EGL10.EGL_HEIGHT, 1, EGL10.EGL_NONE});
			if (context == null || context == EGL10.EGL_NO_CONTEXT || surface == null || surface == EGL10.EGL_NO_SURFACE)
				return 0;
			// the context is made current on this thread only while reading
			EGLContext previousContext = egl.eglGetCurrentContext();
			// The thread's current draw and read surfaces and display are saved with its context,
			// so the caller's GL state is put back after the query.
			EGLSurface previousDraw = egl.eglGetCurrentSurface(EGL10.EGL_DRAW);
			EGLSurface previousRead = egl.eglGetCurrentSurface(EGL10.EGL_READ);
			EGLDisplay previousDisplay = egl.eglGetCurrentDisplay();
			// If this fails, nothing needs undoing, since the previous context is still current
			// and finally destroys the new objects.
			if (!egl.eglMakeCurrent(display, surface, surface, context))
				return 0;
			int[] size = new int[1];
			// Reads from whichever context is current on this thread, which is why the temporary
			// one was made current first.
			GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, size, 0);
			// Either puts the caller's context back or leaves the thread with none, so the
			// temporary context is no longer current when finally destroys it.
			if (previousContext != null && previousContext != EGL10.EGL_NO_CONTEXT)
				egl.eglMakeCurrent(previousDisplay, previousDraw, previousRead, previousContext);
			else
				egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			// A query that wrote nothing leaves 0 here, which the caller treats as a failure and
			// replaces with the fallback.
			return size[0];
		}
		finally {
			// Runs on every return path, the early ones included, so a surface or context that was
			// created is always destroyed.
			if (surface != null && surface != EGL10.EGL_NO_SURFACE)
				egl.eglDestroySurface(display, surface);
			if (context != null && context != EGL10.EGL_NO_CONTEXT)
				egl.eglDestroyContext(display, context);
		}
	}
}
