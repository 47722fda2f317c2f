// Stand-in for the window system's surface of a GLSurfaceView under Robolectric: gives the view surfaceCreated/surfaceChanged with its laid-out size so its real GL thread renders.
package com.solvelin.tengine.gpu;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * On a device the window manager gives an attached SurfaceView a surface the size of the view.
 * Here, while the view is attached, each layout that gives it a non-empty size creates the surface
 * (surfaceCreated) and reports its size (surfaceChanged) to the holder's callbacks - the
 * GLSurfaceView itself, whose GL thread then calls the Renderer's onSurfaceCreated,
 * onSurfaceChanged and onDrawFrame. Detaching destroys the surface (surfaceDestroyed). The
 * holder's surface frame is the view's size, so EGL window surfaces get that size.
 */
@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceViewWindow extends ShadowGLSurfaceView {

	@RealObject private GLSurfaceView view;

	private final WindowHolder holder = new WindowHolder();

	private boolean attached;
	private boolean inAttach, inDetach;

	/** The holder of a window surface: the fake holder plus the surface's frame */
	public static class WindowHolder extends FakeSurfaceHolder {
		private final Rect frame = new Rect();
		private boolean created;

		@Override
		public Rect getSurfaceFrame() {
			synchronized (frame) {
				return created ? new Rect(frame) : null;
			}
		}

		public boolean isSurfaceCreated() {
			return created;
		}

		void create(int width, int height) {
			synchronized (frame) {
				frame.set(0, 0, width, height);
				created = true;
			}
			for (SurfaceHolder.Callback callback : getCallbacks())
				callback.surfaceCreated(this);
			change(width, height);
		}

		void change(int width, int height) {
			synchronized (frame) {
				frame.set(0, 0, width, height);
			}
			int format = getRequestedFormat() != 0 ? getRequestedFormat() : PixelFormat.RGBA_8888;
			for (SurfaceHolder.Callback callback : getCallbacks())
				callback.surfaceChanged(this, format, width, height);
		}

		void destroy() {
			if (!created)
				return;
			for (SurfaceHolder.Callback callback : getCallbacks())
				callback.surfaceDestroyed(this);
			synchronized (frame) {
				created = false;
			}
		}
	}

	private final View.OnLayoutChangeListener layoutListener = new View.OnLayoutChangeListener() {
		@Override
		public void onLayoutChange(View v, int left, int top, int right, int bottom,
								   int oldLeft, int oldTop, int oldRight, int oldBottom) {
			updateSurface(right - left, bottom - top);
		}
	};

	private void updateSurface(int width, int height) {
		if (!attached || width <= 0 || height <= 0)
			return;
		if (!holder.isSurfaceCreated())
			holder.create(width, height);
		else if (width != holder.frame.width() || height != holder.frame.height())
			holder.change(width, height);
	}

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return holder;
	}

	/**
	 * Shadows GLSurfaceView's method and, through the shadow's hierarchy, SurfaceView's: the inner
	 * call (GLSurfaceView's super call) is SurfaceView's, a no-op as in ShadowSurfaceView.
	 */
	@Implementation
	protected void onAttachedToWindow() {
		if (inAttach)
			return;
		inAttach = true;
		try {
			reflector(GLSurfaceViewReflector.class, view).onAttachedToWindow();
		} finally {
			inAttach = false;
		}
		attached = true;
		view.removeOnLayoutChangeListener(layoutListener);
		view.addOnLayoutChangeListener(layoutListener);
		// already laid out (re-attached): the surface comes back at once
		updateSurface(view.getWidth(), view.getHeight());
	}

	/** Like onAttachedToWindow; the inner call runs SurfaceView's own method */
	@Implementation
	protected void onDetachedFromWindow() {
		if (inDetach) {
			reflector(SurfaceViewReflector.class, view).onDetachedFromWindow();
			return;
		}
		attached = false;
		view.removeOnLayoutChangeListener(layoutListener);
		holder.destroy();
		inDetach = true;
		try {
			reflector(GLSurfaceViewReflector.class, view).onDetachedFromWindow();
		} finally {
			inDetach = false;
		}
	}

	@ForType(SurfaceView.class)
	interface SurfaceViewReflector {
		@Direct
		void onDetachedFromWindow();
	}

	@ForType(GLSurfaceView.class)
	interface GLSurfaceViewReflector {
		@Direct
		void onAttachedToWindow();

		@Direct
		void onDetachedFromWindow();
	}
}
