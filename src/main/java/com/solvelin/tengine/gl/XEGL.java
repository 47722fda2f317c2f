/*
 * Each wrapper forwards its arguments to the EGL10 instance obtained from EGLContext.getEGL(),
 * then builds a text description of the call and its result and passes it to XEGLH.post, which
 * checks the EGL error state and throws a GLException carrying that description if an error is
 * pending. The description is built on every call, even when no error occurs. getDefaultDisplay
 * differs: it calls eglGetDisplay directly without any error check.
 */
package com.solvelin.tengine.gl;

import com.solvelin.appsupport.helper.AH;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Static wrappers around EGL10 calls that check for EGL errors after each call.
 */
public class XEGL {

	/**
	 * Shared by every wrapper here and by the error check in XEGLH, so all calls go through one
	 * EGL10 instance.
	 */
	public static final EGL10 EGL = (EGL10) EGLContext.getEGL();

	static public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext sharedContext, int[] attribList) {
		EGLContext toreturn = EGL.eglCreateContext(display, config, sharedContext, attribList);
		XEGLH.post("eglCreateContext(display: " + XEGLH.argo(display)
		         + ", config: " + XEGLH.argo(config)
		         + ", sharedContext: " + XEGLH.argo(sharedContext)
		         + ", attribList: " + XEGLH.argo(attribList)
		         + ") -> " + XEGLH.argo(toreturn));
		return toreturn;
	}

	static public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribs) {
		EGLSurface toreturn = EGL.eglCreatePbufferSurface(display, config, attribs);
		// The attribute list goes through argea, which prints constant names and width or height
		// values as numbers, while handles use argo.
		XEGLH.post("eglCreatePbufferSurface(display: " + XEGLH.argo(display)
			+ ", config: " + XEGLH.argo(config)
			+ ", attribList: " + XEGLH.argea(attribs)
			+ ") -> " + XEGLH.argo(toreturn));
		return toreturn;
	}

	static public boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
		boolean toreturn = EGL.eglDestroyContext(display, context);
		XEGLH.post("eglDestroyContext(display: " + XEGLH.argo(display)
				+ ", context: " + XEGLH.argo(context)
				+ ") -> " + toreturn);
		return toreturn;
	}

	static public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
		boolean toreturn = EGL.eglDestroySurface(display, surface);
		XEGLH.post("eglDestroySurface(display: " + XEGLH.argo(display)
				+ ", surface: " + XEGLH.argo(surface)
				+ ") -> " + toreturn);
		return toreturn;
	}

	static public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
		boolean toreturn = EGL.eglGetConfigAttrib(display, config, attribute, value);
		// Unlike the other wrappers, these arguments are concatenated directly instead of through
		// argo, and the out-array is printed after EGL has filled it.
		XEGLH.post("eglGetConfigAttrib(display: " + display
				+ ", config: " + config
				+ ", attribute: " + attribute
				+ ", value: " + AH.getIntArrayDebug(value)
				+ ") -> " + toreturn);
		return toreturn;
	}

	static public boolean eglInitialize(EGLDisplay display, int[] major_minor) {
		boolean toreturn = EGL.eglInitialize(display, major_minor);
		XEGLH.post("eglInitialize(display: " + display
				+ ", major_minor: " + AH.getIntArrayDebug(major_minor)
				+ ") -> " + toreturn);
		return toreturn;
	}

	static public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
		boolean toreturn = EGL.eglMakeCurrent(display, draw, read, context);
		XEGLH.post("eglMakeCurrent(display: " + XEGLH.argo(display)
				+ ", draw: " + XEGLH.argo(draw)
				+ ", read: " + XEGLH.argo(read)
				+ ", context: " + XEGLH.argo(context)
				+ ") -> " + toreturn);
		return toreturn;
	}

	static public EGLDisplay getDefaultDisplay() {
		// No post follows, so EGL errors from this call are not checked here.
		return EGL.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
	}

}
