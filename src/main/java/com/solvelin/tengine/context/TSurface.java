/*
 * Holds an EGL read surface and draw surface with their sizes. It either creates one pbuffer of a
 * given size that serves as both, or wraps two existing surfaces and asks EGL for their sizes.
 * Sizes are fixed at construction, and TEgl reads the draw size when binding; destroy releases the
 * EGL surfaces and frees a shared pbuffer only once.
 */
package com.solvelin.tengine.context;

import android.graphics.Point;

import com.solvelin.appsupport.helper.OH;
import com.solvelin.tengine.exceptions.XGLException;
import com.solvelin.tengine.gl.XEGL;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class TSurface {
	
	protected final EGLDisplay display;
	protected final EGLConfig config;
	
	private EGLSurface readSurface;
	private int readWidth;
	private int readHeight;
	private EGLSurface drawSurface;
	private int drawWidth;
	private int drawHeight;
	

	// Surface without any display, config or EGL surfaces
	private TSurface() {
		super();
		// Both handles are EGL_NO_SURFACE, so destroy on this surface deletes nothing.
		display = EGL10.EGL_NO_DISPLAY;
		config = null;
		readSurface = EGL10.EGL_NO_SURFACE;
		drawSurface = EGL10.EGL_NO_SURFACE;
	}

	/**
	 * Creates a pbuffer surface of the given size on the default display
	 */
	public TSurface(int width, int height) {
		this(XEGL.getDefaultDisplay(), TEgl.chooseConfig(XEGL.getDefaultDisplay()), width, height);
	}
	
	public TSurface(TSurface surface) {
		// Shares the other surface's EGL handles rather than creating new ones and queries their
		// sizes again, so destroying either object frees the handles of both.
		this(surface.display, surface.config, surface.readSurface, surface.drawSurface);
	}

	public
	TSurface(EGLDisplay display, EGLConfig config, int width, int height) {
		super();

		// A 1x1 surface skips the check because TEgl.getMaxImageSize may itself bind a 1x1 surface
		// to read capabilities, and checking here would recurse.
		if (width != 1 || height != 1) {
			// size checking
			Point maxImageSize = TEgl.getMaxImageSize();
			// With a maximum of 4096x4096, for example, a 5000x100 request throws because the
			// width alone exceeds it.
			if (width > maxImageSize.x || height > maxImageSize.y)
				throw new SurfaceSizeTooLargeException(width, height);
		}
	
		this.display = display;
		this.config = config;
		
		this.readWidth = width;
		this.drawWidth = width;
		
		this.readHeight = height;
		this.drawHeight = height;
		
		// Create a pbuffer surface used for both reading and drawing
		int[] pbufferAttribs = {
				EGL10.EGL_WIDTH, width,
				EGL10.EGL_HEIGHT, height,
				EGL10.EGL_NONE };
		// The same pbuffer handle is stored as both read and draw surface, which destroy depends
		// on to free it once.
		this.readSurface =
		this.drawSurface = XEGL.eglCreatePbufferSurface(display, config, pbufferAttribs);
	}
	
	/**
	 * Wraps existing read and draw surfaces
	 */
	public
	TSurface(EGLDisplay display, EGLConfig config, EGLSurface readSurface, EGLSurface drawSurface) {
		this.display = display;
		this.config = config;
		
		if (readSurface == EGL10.EGL_NO_SURFACE || drawSurface == EGL10.EGL_NO_SURFACE)
			throw new IllegalArgumentException("TSurface requires both read and draw surfaces");
		
		this.readSurface = readSurface;
		// _getInt queries through this.display, so the display must be assigned above before these
		// calls.
		this.readWidth = _getInt(readSurface, EGL10.EGL_WIDTH);
		this.readHeight = _getInt(readSurface, EGL10.EGL_HEIGHT);
		
		this.drawSurface = drawSurface;
		this.drawWidth = _getInt(drawSurface, EGL10.EGL_WIDTH);
		this.drawHeight = _getInt(drawSurface, EGL10.EGL_HEIGHT);
	}
	
	private int _getInt(EGLSurface surface, int what) {
		int[] outputs = new int[1];
		// If the query writes nothing, the result is 0 from the freshly zeroed array.
		XEGL.EGL.eglQuerySurface(display, surface, what, outputs);
		return outputs[0];
	}
	
	public 
	void destroy(EGLDisplay display) {
		// read can be same as draw, to not double-destroy it, check before it
		if (readSurface != EGL10.EGL_NO_SURFACE && readSurface != drawSurface)
			XEGL.eglDestroySurface(display, readSurface);
		// Checked apart from the read surface so that a wrapped pair with distinct handles frees
		// both, while a shared pbuffer is freed only here.
		if (drawSurface != EGL10.EGL_NO_SURFACE)
			XEGL.eglDestroySurface(display, drawSurface);
	}
	
	/** @see #readSurface */
	public EGLSurface getDraw() {
		return drawSurface;
	}
	
	/** @see #readSurface */
	public int getDrawHeight() {
		return drawHeight;
	}
	
	/** @see #readSurface */
	public int getDrawWidth() {
		return drawWidth;
	}
	
	/** Gets EGL surface to read pixels */
	public EGLSurface getRead() {
		return readSurface;
	}
	
	public int getReadHeight() {
		return readHeight;
	}
	
	public int getReadWidth() {
		return readWidth;
	}
	
	@Override
	public String toString() {
		String readToString = OH.identity(readSurface);
		// The result prints rd= when read and draw are one handle and a single rdSize when the
		// dimensions match, giving rdSize=1x1 for the fallback surface.
		String drawToString = OH.identity(drawSurface);
		// reading <-> drawing  (read == draw)
		// readWidth x readHeight -> drawWidth x drawHeight (read != draw)
		return OH.format(this, "%s, %s", 
				readSurface == drawSurface ? 
						"rd=" + readToString 
						:
						"r=" + readToString + ", d=" + drawToString,
				readWidth == drawWidth && readHeight == drawHeight ? 
						"rdSize=" + readWidth + "x" + readHeight
						: 
						"rSize=" + readWidth + "x" + readHeight + ", dSize=" + drawWidth + "x" + drawHeight);
	}
	
	public static class SurfaceSizeTooLargeException extends XGLException {
		private static final long serialVersionUID = -6390241269188856858L;
		public final int width;
		public final int height;
		/**
		 * The sizing constructor raises this with the requested dimensions, so a caller can read
		 * width 5000 and height 100 from it.
		 */
		SurfaceSizeTooLargeException(int width, int height) {
			super();
			this.width = width;
			this.height = height;
		}
	}

}
