package com.solvelin.tengine.renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Build;

import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.activities.editor.TEEditorActivity;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.patterns.ColorFilter;
import com.solvelin.appsupport.adapter.worker.WorkerThread;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.MH;
import com.solvelin.appsupport.helper.OH;
import com.solvelin.system.ScaleMode;
import com.solvelin.tengine.context.TContext;
import com.solvelin.tengine.context.TContextShare;
import com.solvelin.tengine.context.TContextShareLocalWeak;
import com.solvelin.tengine.context.TEgl;
import com.solvelin.tengine.context.TSurface;
import com.solvelin.tengine.drawables.TDrawable;
import com.solvelin.tengine.gl.XEGL;
import com.solvelin.tengine.gl.XGL;
import com.solvelin.tengine.gl.XGLH;
import com.solvelin.tengine.programs.TProgram;
import com.solvelin.tengine.textures.TTexture;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * GL renderer that draws a list of drawables over a background fill, with a pannable and zoomable view.
 */
public class TRenderer implements GLSurfaceView.Renderer, Serializable {

	private static final long serialVersionUID = -325783375096986021L;

	/**
	 * Identity 4x4 matrix
	 */
	public final static float[] IDENTITY_MATRIX = new float[16];

	static {
		Matrix.setIdentityM(IDENTITY_MATRIX, 0);
	}

	// ------------------------------------------------------
	// ||
	// || C R E A T I O N
	// ||
	// ------------------------------------------------------

	/**
	 * true once binding a shareable context has failed; no further binding is attempted
	 */
	private static boolean sharedContextBindingError = false;

	/**
	 * Locate the renderer by context share
	 */
	private static final TContextShareLocalWeak<TRenderer> renderers = new TContextShareLocalWeak<>();

	private static AtomicInteger nextRendererId = new AtomicInteger(1);
	/** Unique id of the renderer (used in thread names and hashCode) */
	private final int rendererId = nextRendererId.getAndIncrement();
	public String name;
	/** Context share used to create contexts; updated once a context exists */
	transient TContextShare contextShare;
	/** Coordinates of the view */
	float viewCenterX = 0, viewCenterY = 0;
	float viewZoomX = 1, viewZoomY = 1;
	int canvasWidth, canvasHeight;
	/** Most of the rendering happens here */
	protected List<TDrawable> drawables = new CopyOnWriteArrayList<>();
	/** Background color fill. */
	protected TProgram backgroundFill = null;
	/** Working worker thread used by many actions */
	private transient WorkerThread worker;
	private transient List<Runnable> scheduledRunnables;
	private transient GLSurfaceView glSurfaceView;
	protected boolean drawYFlipped = true;
	/** The size of the view, set by onSurfaceChanged() */
	protected int viewWidth_v = 0, viewHeight_v = 0;
	/** true: destroy() method was called */
	private volatile boolean destroyed = false;
	/** Whether to allow alpha blending */
	boolean blendEnabled = true;
	/** Whether to enable aliasing */
	boolean aliasingEnabled = true;
	boolean clippingEnabled = true;

	// ------------------------------------------------------
	// ||
	// || C O N S T R U C T I O N
	// ||
	// ------------------------------------------------------

	protected TRenderer(String name) {
		// A name is required; it appears in every error report.
		if (name == null)
			throw new Error("name=" + name);
		this.name = name;
	}

	public TRenderer(String name, int canvasWidth, int canvasHeight) {
		this(name, canvasWidth, canvasHeight, null);
	}

	public TRenderer(String name, int canvasWidth, int canvasHeight, TContextShare contextShare) {
		this(name);
		this.contextShare = contextShare;
		this.canvasWidth = canvasWidth;
		this.canvasHeight = canvasHeight;
		// A new renderer starts centered on the canvas at zoom 1.
		setViewCenter(canvasWidth / 2f, canvasHeight / 2f);
	}

	// ------------------------------------------------------
	// ||
	// || S T A T I C
	// ||
	// ------------------------------------------------------

	public static TRenderer get(TContextShare contextShare) {
		return renderers.get(contextShare);
	}

	/** @return the renderer associated with the current TContext */
	public static TRenderer getCurrent() {
		WeakReference<TRenderer> ref = renderers.getReference();
		if (ref == null)
			throw new RuntimeException("Current TContext has no associated TRenderer");
		TRenderer tRenderer = ref.get();
		if (tRenderer == null)
			throw new RuntimeException("Current TContext's associated TRenderer has become a phantom");
		return tRenderer;
	}

	/**
	 * Only call System.gc() when not rendering for performance's sake
	 */
	public static void GC() {
		// While a frame is rendering, the GC is deferred to the end of that frame.
		TContext context = TEgl.contextIfAny();
		if (context != null) {
			TContextShare share = context.getShare();
			TRenderer renderer = get(share);
			if (renderer != null) {
				renderer.requestGC();
				return;
			}
		}
		System.gc();
	}

	// ------------------------------------------------------
	// ||
	// || G E T T E R S
	// ||
	// ------------------------------------------------------

	public GLSurfaceView createGLSurfaceView(Context context) {
		glSurfaceView = new GLSurfaceView(context, null);
		if (contextShare != null) {
			GLSurfaceView.EGLContextFactory factory = new GLSurfaceView.EGLContextFactory() {
				@Override
				public EGLContext createContext(EGL10 egl, EGLDisplay eglDisplay, EGLConfig eglConfig) {
					try {
						TContext ctx = new TContext(eglDisplay, eglConfig, contextShare);
						return ctx.getEGLContext();
					} catch (Throwable e) {
						e.printStackTrace();
						throw new RuntimeException(e);
					}
				}
				@Override
				public void destroyContext(EGL10 egl, EGLDisplay eglDisplay, EGLContext eglContext) {}
			};
			glSurfaceView.setEGLContextFactory(factory);
		}
		// No depth or stencil buffer is requested, matching the depth test disabled in
		// onSurfaceCreated().
		glSurfaceView.setEGLContextClientVersion(2); // Pick an OpenGL ES 2.0 context.
		glSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 0, 0);
		glSurfaceView.getHolder().setFormat(PixelFormat.RGBA_8888);
		glSurfaceView.setRenderer(this); // The renderer can't be later modified (coupled with the viewer)
		// Frames are drawn only on requestRender(), so queued work needs a render request to run.
		glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		return glSurfaceView;
	}

	/** To be overridden */
	public int getVisualHash() {
		// Warning!!! Calculate hash only based on advised fields (do not consider fields like rendering status, various statistics, etc.)
		return OH.hash(getCanvasWidth(), getCanvasHeight(),         //
				backgroundFill == null ? 0 : backgroundFill.hashCode(), //
				OH.hash(drawYFlipped),                                  //
				OH.hash(blendEnabled),                                  //
				OH.hash(aliasingEnabled),                               //
				OH.hash(clippingEnabled)                                //
		);
	}

	public TContext getContext() {
		return context;
	}

	public TContextShare getContextShare() {
		return context != null ? context.getShare() : contextShare;
	}

	public boolean getDrawYFlipped() {
		return drawYFlipped;
	}

	public List<TDrawable> getDrawables() {
		return drawables;
	}

	public int getCanvasWidth() {
		return canvasWidth;
	}

	public int getCanvasHeight() {
		return canvasHeight;
	}

	public Rect getCanvasRect() {
		return new Rect(0, 0, getCanvasWidth(), getCanvasHeight());
	}

	/** @return the X coordinate + pan of the center of the view */
	public float getViewCenterX() {
		return viewCenterX;
	}

	/** @return the Y coordinate + pan of the center of the view */
	public float getViewCenterY() {
		return viewCenterY;
	}

	/** @return the viewport width */
	public int getViewWidth_v() {
		return viewWidth_v;
	}

	/** @return the viewport height */
	public int getViewHeight_v() {
		return viewHeight_v;
	}

	/** @return the X zoom factor */
	public float getViewZoomX() {
		return viewZoomX;
	}

	/** @return the Y zoom factor */
	public float getViewZoomY() {
		return viewZoomY;
	}

	/** @return whether aliasing is enabled */
	public boolean getAliasingEnabled() {
		return aliasingEnabled;
	}

	/** @return whether clipping is enabled */
	public boolean getClippingEnabled() {
		return clippingEnabled;
	}

	/** @return panned view rect */
	public Rect getViewRect() {
		// The view's corners mapped into canvas coordinates.
		int left = Math.round(getCanvasX(0)), top = Math.round(getCanvasY(0));
		int right = Math.round(getCanvasX(viewWidth_v)), bottom = Math.round(getCanvasY(viewHeight_v));
		return new Rect(left, top, right, bottom);
	}

	/** @return the working thread used/managed by the renderer */
	public WorkerThread getWorker() {
		if (worker == null) {
			worker = new WorkerThread("TRenderer#" + rendererId + ".worker");
			worker.start();
			runOnceReadyUsync(new Runnable() {
				@Override
				public void run() {
					// The worker's first task binds a shareable context.
					_updateWorkerContextIfRunning();
				}
			});
		}
		return worker;
	}

	// ------------------------------------------------------
	// ||
	// || S E T T E R S
	// ||
	// ------------------------------------------------------

	public void setAliasingEnabled(boolean aliasingEnabled) {
		this.aliasingEnabled = aliasingEnabled;
	}

	public void setBackgroundColor(int backgroundColor) {
		setBackgroundFill(new ColorFilter(backgroundColor));
	}

	public void setBackgroundFill(TProgram backgroundFill) {
		this.backgroundFill = backgroundFill;
	}

	public void setBlendEnabled(boolean blendEnabled) {
		this.blendEnabled = blendEnabled;
	}

	public void setCanvasSize(int canvasWidth, int canvasHeight) {
		this.canvasWidth = canvasWidth;
		this.canvasHeight = canvasHeight;
	}

	public void setClippingEnabled(boolean clippingEnabled) {
		this.clippingEnabled = clippingEnabled;
	}

	public void setDrawYFlipped(boolean yFlipped) {
		this.drawYFlipped = yFlipped;
	}

	/**
	 * Center view around the given coordinates
	 */
	public void setViewCenter(float viewCenterX, float viewCenterY) {
		this.viewCenterX = viewCenterX;
		this.viewCenterY = viewCenterY;
	}

	/**
	 * Set the pan and scale values based on a given scale mode
	 */
	public void setViewUsync(final ScaleMode scaleMode) {
		// Centering happens at once; the zoom needs the view size, so without one it is deferred
		// to the next surface change or frame.
		_centerView();
		if (viewWidth_v > 0 && viewHeight_v > 0)
			setViewZoom(_getModeScaleXY(scaleMode));
		else
			scheduleRunnable(new Runnable() {
				@Override
				public void run() {
					setViewZoom(_getModeScaleXY(scaleMode));
				}
			});
	}

	/**
	 * Set zoom.
	 *
	 * @param viewZoom
	 */
	public void setViewZoom(float viewZoom) {
		setViewZoom(viewZoom, viewZoom);
	}

	/**
	 * Set zoom factors
	 *
	 * @param viewZoomX
	 * @param viewZoomY
	 */
	public void setViewZoom(float viewZoomX, float viewZoomY) {
		this.viewZoomX = viewZoomX;
		this.viewZoomY = viewZoomY;
	}

	// ------------------------------------------------------

	public void setViewZoom(PointF scaleXY) {
		setViewZoom(scaleXY.x, scaleXY.y);
	}

	// ------------------------------------------------------
	// ||
	// || A C T I O N S
	// ||
	// ------------------------------------------------------

	/**
	 * @param view view position
	 * @return view position converted to canvas coordinates
	 */
	public float getCanvasX(float view) {
		// Inverse of getViewX_vv(). Example: viewWidth_v 1000, zoom 2, center 500: view 0 maps to
		// 500 + (0 - 500) / 2 = 250.
		return viewCenterX + (view - viewWidth_v * 0.5f) / viewZoomX;
	}

	public float getCanvasY(float view) {
		return viewCenterY + (view - viewHeight_v * 0.5f) / viewZoomY;
	}

	/**
	 * @param size view size
	 * @return canvas size
	 */
	public float getCanvasSizeX(float size) {
		return size / viewZoomX;
	}

	public float getCanvasSizeY(float size) {
		return size / viewZoomY;
	}

	/**
	 * @param canvas canvas position
	 * @return canvas position converted to view coordinates
	 */
	public float getViewX_vv(float canvas) {
		// Example: center 500, zoom 2, viewWidth_v 1000: canvas 250 maps to (250 - 500) * 2 + 500
		// = 0.
		return (canvas - viewCenterX) * viewZoomX + viewWidth_v * 0.5f;
	}

	public float getViewY_vv(float canvas) {
		return (canvas - viewCenterY) * viewZoomY + viewHeight_v * 0.5f;
	}

	/**
	 * @param canvas canvas size
	 * @return canvas size to view size conversion (viewSize)
	 */
	public float getViewSizeX_v(float canvas) {
		return canvas * viewZoomX;
	}

	public float getViewSizeY_v(float canvas) {
		return canvas * viewZoomY;
	}

	// ------------------------------------------------------
	// ||
	// || R E N D E R
	// ||
	// ------------------------------------------------------

	/** @return scale factor to fit the (canvasWidth * canvasHeight) into the surface */
	private PointF _getModeScaleXY(ScaleMode mode) {
		return mode.getRatioXY(getCanvasWidth(), getCanvasHeight(), viewWidth_v, viewHeight_v);
	}

	/**
	 * Centers the view on the canvas
	 */
	private void _centerView() {
		setViewCenter(getCanvasWidth() / 2f, getCanvasHeight() / 2f);
	}

	protected void _draw() {
		_drawDrawableList(drawables);
	}

	protected void _drawDrawableList(List<? extends TDrawable> list) {
		for (TDrawable printer : list)
			_drawDrawable(printer);
	}

	private void _drawDrawable(TDrawable printer) {
		printer.draw(this);
	}

	/**
	 * Draws the background fill behind what has already been drawn
	 */
	private void _drawBackgroundFill(TContext ctx) {
		TProgram fill = backgroundFill;
		if (fill != null)
			synchronized (fill) {
				ctx.setBlendMode(TContext.BlendMode.DST_OVER);
				fill.draw();
			}
	}

	// ------------------------------------------------------
	// ||
	// || G L ~ S T U F F
	// ||
	// ------------------------------------------------------

	@Override
	public void onDrawFrame(GL10 gl) {
		// After destroy() frames are skipped.
		if (destroyed)
			return;
		try {
			TContext context = this.context;
			if (context == null) {
				D.e("invalid context=" + context + ", name=" + name);
				A.sendNonFatalException(new Error("TRenderer.onDrawFrame() null context, name=" + name + ", destroyed=" + destroyed + ", glSurfaceView=" + glSurfaceView + ", trace=" + D.getTrace()));
				if (D.DEBUG)
					AH.msg(TEApplication.activeEditor.get(), "invalid context=" + context);
				throw new IllegalStateException("Context not set, maybe onSurfaceCreated() was not called? name=" + name + ", destroyed=" + destroyed + ", glSurfaceView=" + glSurfaceView + ", trace=" + D.getTrace());
			}
			// renderLock is static and fair, so frames of every renderer and all tasks from
			// runInWorkerAsync() share one queue; a worker task that holds it delays every frame
			// until it finishes.
			renderLock.lock(); // Worker tasks wait until the frame is done
			renderingFrame = true;

			_runPendingRunnables();

			// Each setter returns the previous state; everything is restored in reverse order
			// below, so state set by other code on this context survives the frame.
			Rect viewportOld = context.setViewport(0, 0, viewWidth_v, viewHeight_v);
			TContext.BlendMode blendModeOld = context.setBlendMode(TContext.BlendMode.SRC_OVER);
			boolean blendEnabledOld = context.setBlendEnabled(blendEnabled);
			// Scissor is turned off so the clear below and the drawables cover the whole viewport.
			boolean scissorTestEnabledOld = context.setScissorTestEnabled(false);
			Rect scissorOld = context.getScissor();

			XGLH.clear(0);
			_draw();
			// The background is drawn after the drawables but with DST_OVER, so it ends up behind
			// them; drawing it first would need a different blend mode.
			_drawBackgroundFill(context);

			context.setScissor(scissorOld);
			context.setScissorTestEnabled(scissorTestEnabledOld);
			context.setBlendEnabled(blendEnabledOld);
			context.setBlendMode(blendModeOld);
			context.setViewport(viewportOld);

			// totalRendersCount is only incremented in the finally block, so frame 0 is checked,
			// then every 1000th.
			if (totalRendersCount % 1000 == 0) { // Only check errors periodically
				XGLH.checkErrors("onDrawFrame() periodic check", true);
			}

			// Rebind the renderer's own context and surface
			if (Build.VERSION.SDK_INT >= 28)
				try {
					TEgl.bind(context, surface);
				} catch (Throwable t) {
					D.w("ERROR: name=" + name + ", surface=" + surface + ", e=" + t);
				}
			// A GC requested while this frame was running runs here, after all drawing.
			if (requestedGC) {
				System.gc();
				requestedGC = false;
			}
		} catch (Throwable e) {
			_handleException(e);
		} finally {
			renderingFrame = false;
			// The lock is not taken yet when the null-context check above throws, so unlocking is
			// guarded by isHeldByCurrentThread().
			if (renderLock != null && renderLock.isHeldByCurrentThread())
				renderLock.unlock();
			totalRendersCount++;
		}
	}

	/** true: onDrawFrame is executing */
	private volatile boolean renderingFrame;
	/** Request a GC during onDrawFrame() */
	private volatile boolean requestedGC;

	private transient long totalRendersCount = 0;

	private static final ReentrantLock renderLock = new ReentrantLock(true);

	/**
	 * At onSurfaceChanged event (when surface size changes): update view size, apply pending scheduledRunnables
	 */
	@Override
	public void onSurfaceChanged(GL10 gl10, int viewWidth, int viewHeight) {
		try {
			XGLH.embark("changed");

			viewWidth_v = viewWidth;
			viewHeight_v = viewHeight;
			_runPendingRunnables();

			XGLH.finish("changed");
		} catch (Throwable e) {
			_handleException(e);
		}
	}

	// #####################################################
	// ### CONTEXT
	// #####################################################

	private transient TContext context;
	private transient TSurface surface;

	@Override
	public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
		try {
			Thread ct = Thread.currentThread();
			// Only the default GLSurfaceView thread name is replaced.
			if (ct.getName().startsWith("GLThread "))
				ct.setName("TRenderer#" + rendererId);
			XGLH.embark("created");

			context = TEgl.contextIfAny();
			surface = TEgl.surfaceIfAny();

			// No tracked context: wrap the EGL objects current on this thread
			if (context == null || surface == null) {
				EGLContext eglContext = XEGL.EGL.eglGetCurrentContext();
				EGLDisplay eglDisplay = XEGL.EGL.eglGetCurrentDisplay();
				EGLSurface drawEglSurface = XEGL.EGL.eglGetCurrentSurface(EGL10.EGL_DRAW);
				EGLSurface readEglSurface = XEGL.EGL.eglGetCurrentSurface(EGL10.EGL_READ);
				context = new TContext(eglDisplay, eglConfig, eglContext);
				surface = new TSurface(eglDisplay, eglConfig, readEglSurface, drawEglSurface);
				TEgl.updateCurrent(context, surface);
			}
			if (context == null)
				A.sendNonFatalException("Invalid context=" + context + ", glSurfaceView=" + glSurfaceView + ", trace=" + D.getTrace());

			contextShare = context.getShare();
			// The worker rebinds whenever a new context appears here.
			_updateWorkerContextIfRunning();
			// The first renderer registered for a share stays; later renderers on the same share
			// do not replace it.
			if (!renderers.contains(contextShare))
				renderers.set(contextShare, this);

			XGL.glDisable(GL10.GL_DEPTH_TEST);
			XGL.glDisable(GL10.GL_CULL_FACE);

			context.setBlendMode(TContext.BlendMode.SRC_OVER);

			XGLH.finish("created");
		} catch (Throwable e) {
			_handleException(e);
		}
	}

	/**
	 * Requests a new frame from the attached view
	 */
	public void requestRender() {
		if (glSurfaceView != null)
			glSurfaceView.requestRender();
		else
			D.w("Render request made to detached renderer");
	}

	/**
	 * Runs the runnable now if a shareable context can be bound on this thread, else schedules it for the next frame
	 */
	public void runInShareableContextUsync(Runnable runnable) {
		// Runs at once only off the UI thread and after a successful bind; otherwise the task
		// waits for the GL thread, and a render is requested because the view only draws on
		// request.
		if (!TEgl.BUG_CORRUPTED_MULTI_CONTEXT_RENDER && !AH.isUiThread() && tryBindShareableContext()) {
			runnable.run();
		} else {
			scheduleRunnable(runnable);
			requestRender();
			requestRender();
		}
	}

	/**
	 * Runs the runnable on the worker thread under the render lock, once the context is ready
	 */
	public Runnable runInWorkerAsync(final Runnable runnable) {
		final Runnable r = new Runnable() {
			@Override
			public void run() {
				TEApplication.getEditor().runHandled(new Runnable() {
					@Override
					public void run() {
						// The same static lock as onDrawFrame(), and glFlush() before unlocking,
						// so the task's GL commands are submitted before the next frame starts.
						renderLock.lock(); // If running the renderer, wait until the frame finishes
						try {
							runnable.run();
						} finally {
							XGL.glFlush();
							renderLock.unlock();
						}
					}
				});
			}
		};
		// After one failed bind, tryBindShareableContext() always returns false, so the task is
		// queued for the GL thread instead of the worker.
		if (TRenderer.sharedContextBindingError)
			runInShareableContextUsync(r);
		else
			runOnceReadyUsync(new Runnable() {
				@Override
				public void run() {
					getWorker().addTask(r);
				}
			});
		return r;
	}

	// ------------------------------------------------------
	// ||
	// || H E L P E R S
	// ||
	// ------------------------------------------------------

	private void requestGC() {
		// The GC waits until the end of the running frame.
		if (renderingFrame)
			requestedGC = true;
		else
			System.gc();
	}

	public void destroy() {
		destroyed = true;
		if (glSurfaceView != null) {
			// The GL thread is paused before its context is destroyed; the context is destroyed
			// only when a view is attached.
			glSurfaceView.onPause(); // Stop rendering thread!
			glSurfaceView = null;
			if (context != null) {
				context.destroy();
				context = null;
			}
			contextShare = null;
		}
		scheduledRunnables = null;
		drawables = null;
		backgroundFill = null;
	}

	protected <T extends TRenderer> T _duplicateFieldsTo(T r, boolean deepCopyDrawables) {
		r.canvasWidth = canvasWidth;
		r.canvasHeight = canvasHeight;

		r.backgroundFill = backgroundFill; // Assume same context
		// When true the duplicate shares this same list, so changes show in both; when false it
		// keeps its own empty list.
		if (deepCopyDrawables)
			r.drawables = drawables;
		r.drawYFlipped = drawYFlipped;

		r.blendEnabled = blendEnabled;
		r.aliasingEnabled = aliasingEnabled;
		r.clippingEnabled = clippingEnabled;

		r.viewCenterX = viewCenterX;
		r.viewCenterY = viewCenterY;
		r.viewZoomX = viewZoomX;
		r.viewZoomY = viewZoomY;

		// Only the share is copied; the duplicate gets its own context once a surface is created.
		r.contextShare = contextShare;
		return r;
	}

	public TRenderer shallowDuplicate(String name, boolean deepCopyDrawables) {
		return _duplicateFieldsTo(new TRenderer(name), deepCopyDrawables);
	}

	/** Enable/disable a layer in view */
	public void toggleLayerVisibility(Layer layer) {
		layer.setVisible(!layer.getVisible());
		requestRender();
	}

	public void addDrawables(TDrawable... drawableArray) {
		for (TDrawable drawable : drawableArray)
			if (drawable != null)
				drawables.add(drawable);
	}

	public void removeDrawables(TDrawable... drawableArray) {
		for (TDrawable drawable : drawableArray)
			if (drawable != null)
				drawables.remove(drawable);
	}

	// ------------------------------------------------------

	public void removeDrawables(Collection<? extends TDrawable> drawableList) {
		if (drawables != null)
			drawables.removeAll(drawableList);
	}

	/**
	 * Binds a compatible context, then runs surface setup and a frame into the current framebuffer
	 */
	private void _setupAndRenderToCurrentFramebuffer(int viewWidth, int viewHeight) {

		TEgl.bindCompatible(getContextShare());

		TContext c = TEgl.context();
		GL10 gl = c.getGL();
		// onSurfaceCreated() replaces this renderer's context, surface and contextShare with the
		// ones bound just above.
		onSurfaceCreated(gl, c.getEGLConfig());
		onSurfaceChanged(gl, viewWidth, viewHeight);
		onDrawFrame(gl);
	}

	/**
	 * Draws everything to a new texture
	 *
	 * @param viewWidth
	 * @param viewHeight
	 * @return the texture containing all the drawn pixels
	 */
	public TTexture renderViewAsTexture(int viewWidth, int viewHeight) {
		final TTexture tex = new TTexture(viewWidth, viewHeight, false);
		renderViewToTexture(tex, null);
		return tex;
	}

	/**
	 * Draws everything to the given texture
	 *
	 * @param drawRegion where to draw - in texture's coordinates. null: the whole texture
	 */
	public void renderViewToTexture(final TTexture texture, final Rect drawRegion) {
		XGLH.embark("renderViewToTexture");
		try {
			TEgl.bindCompatible(getContextShare());

			final TTexture tex = texture;
			tex.drawCalls(drawRegion, null, new Runnable() {
				@Override
				public void run() {
					// With a region the view has the region's size, otherwise the texture's.
					int viewWidth = drawRegion != null ? drawRegion.width() : tex.getWidth();
					int viewHeight = drawRegion != null ? drawRegion.height() : tex.getHeight();
					_setupAndRenderToCurrentFramebuffer(viewWidth, viewHeight);
				}
			});
		} finally {
			XGLH.finish("renderViewToTexture");
		}
	}

	/**
	 * Draws the view to a bitmap
	 *
	 * @return bitmap with the colour data of the drawn view pixels
	 */
	public Bitmap renderViewAsBitmap(int viewWidth, int viewHeight, boolean flipAsGlReads) {
		TTexture t = null;
		try {
			t = renderViewAsTexture(viewWidth, viewHeight);
			return t.readPixels(!flipAsGlReads);
		} finally {
			// The temporary texture is deleted whether or not reading succeeded.
			if (t != null)
				t.deleteLocalIfAny();
		}
	}

	/**
	 * @return bitmap with the colour data of the drawn view pixels
	 */
	public Bitmap renderCanvasAsBitmap(int width, int height, boolean flipAsGlReads) {
		float viewCenterXold = viewCenterX, viewCenterYold = viewCenterY, viewZoomXold = viewZoomX, viewZoomYold = viewZoomY;
		try {
			_centerView();
			// The zoom makes the canvas fill the output exactly. Example: canvas 2000 wide, width
			// 500, zoom 0.25. A zero canvas size divides by zero.
			setViewZoom((float) width / getCanvasWidth(), (float) height / getCanvasHeight());
			return renderViewAsBitmap(width, height, flipAsGlReads);
		} finally {
			// View center and zoom are restored even when rendering throws.
			viewCenterX = viewCenterXold;
			viewCenterY = viewCenterYold;
			viewZoomX = viewZoomXold;
			viewZoomY = viewZoomYold;
		}
	}

	/**
	 * @return bitmap with the pixels color of the canvas
	 */
	public Bitmap renderCanvasAsBitmap(boolean flipAsSystemBoots) {
		return renderCanvasAsBitmap(getCanvasWidth(), getCanvasHeight(), flipAsSystemBoots);
	}

	/**
	 * Applies to the matrix the transform that maps a canvas rect into the view.
	 *
	 * @param result target matrix (supply a float[16])
	 */
	public void applyViewToRectTransform(final float x, float y, float width, float height, float[] result) {

		// scaleM and translateM multiply on the right, so result must already hold a valid matrix
		// (such as IDENTITY_MATRIX copied in), and this flip applies to the vertex after the
		// translate and scale below.
		if (drawYFlipped)
			Matrix.scaleM(result, 0, 1, -1, 1);

		// NDC spans 2 units across the view, so zoomX * 2 * d maps a canvas distance d to NDC.
		// Example: viewWidth_v 1000, zoom 1, center 500, rect x 0 width 1000: translation 0.001 *
		// (-1000 + 1000) = 0, scale 1.
		float zoomX = viewZoomX / viewWidth_v, zoomY = viewZoomY / viewHeight_v;

		float xpos = (x - viewCenterX), ypos = (y - viewCenterY);
		Matrix.translateM(result, 0, zoomX * (xpos + xpos + width), zoomY * (ypos + ypos + height), 0);
		Matrix.scaleM(result, 0, zoomX * width, zoomY * height, 1);
	}

	public void applyViewToRectTransform(RectF wrect, float[] result) {
		applyViewToRectTransform(wrect.left, wrect.top, wrect.width(), wrect.height(), result);
	}

	// ------------------------------------------------------

	/**
	 * Pan by a movement in view coordinates
	 *
	 * @param viewXFingerPan x movement in view coordinates
	 * @param viewYFingerPan y movement in view coordinates
	 */
	public void pan(float viewXFingerPan, float viewYFingerPan) {
		_pan(viewXFingerPan / viewZoomX, viewYFingerPan / viewZoomY);
	}

	public void pinch(float zoom, float viewXPanFingersCenter_vv, float viewYPanFingersCenter_vv) {
		float viewZoomXold = viewZoomX;
		// Only X is clamped to 0.01..100; Y is scaled by the same ratio as X so the aspect ratio
		// is kept. Example: zoomX 50, zoom 4 gives 200, clamped to 100, so Y doubles.
		viewZoomX = MH.clamp(zoom * viewZoomX, 0.01f, 100);
		viewZoomY *= viewZoomX / viewZoomXold;
		// The pan uses the new zoom, converting the fingers' view movement to canvas units.
		_pan(viewXPanFingersCenter_vv / viewZoomX, viewYPanFingersCenter_vv / viewZoomY);
	}

	/**
	 * Pan/translate, keeping the view center inside the canvas.
	 *
	 * @param xviewMove x movement in canvas coordinates
	 */
	protected void _pan(float xviewMove, float yviewMove) {
		float finger_canvas_X_pan = xviewMove, finger_canvas_Y_pan = yviewMove;

		viewCenterX -= finger_canvas_X_pan;
		// The center is held inside the canvas, so at least part of the canvas stays under the
		// view center.
		viewCenterX = MH.clamp(viewCenterX, 0, getCanvasWidth());

		viewCenterY -= finger_canvas_Y_pan;
		viewCenterY = MH.clamp(viewCenterY, 0, getCanvasHeight());
	}

	/** @return whether the view is centered and zoomed as the given scale mode sets it */
	public boolean hasViewMove(ScaleMode scaleMode) {
		PointF scale = _getModeScaleXY(scaleMode);
		return MH.almostEqual(viewZoomX, scale.x) && MH.almostEqual(viewZoomY, scale.y) && //
				MH.almostEqual(viewCenterX, getCanvasWidth() / 2f) && MH.almostEqual(viewCenterY, getCanvasHeight() / 2f);
	}

	/**
	 * Forget the viewport size
	 */
	public void unsetViewSize() {
		viewWidth_v = 0;
		viewHeight_v = 0;
	}

	/**
	 * Runs the runnable now if the context is ready, else schedules it
	 */
	public void runOnceReadyUsync(Runnable runnable) {
		// Both context and contextShare must be set; before onSurfaceCreated() the task is queued.
		if (context != null && contextShare != null)
			runnable.run();
		else
			scheduleRunnable(runnable);
	}

	/**
	 * @param runnable work that runs on the GL thread at the next surface change or frame
	 */
	public void scheduleRunnable(Runnable runnable) {
		if (scheduledRunnables == null)
			scheduledRunnables = new ArrayList<Runnable>();
		synchronized (scheduledRunnables) {
			scheduledRunnables.add(runnable);
		}
	}

	/**
	 * Runs all scheduled tasks that need the GL context
	 */
	private void _runPendingRunnables() {
		// While the viewport is exactly 1x1 nothing runs; the tasks stay queued for a later
		// surface change or frame.
		if (scheduledRunnables != null && !(viewWidth_v == 1 && viewHeight_v == 1)) {
			XGLH.embark("pending-runnables");
			synchronized (scheduledRunnables) {
				if (scheduledRunnables != null) {
					// The loop runs over a copy because a task may call scheduleRunnable() on
					// this same thread, and adding to the list being iterated would throw
					// ConcurrentModificationException.
					List<Runnable> copy = new ArrayList<>(scheduledRunnables);
					try {
						for (Runnable r : copy)
							try {
								r.run();
							} catch (Throwable e) {
								// The first failure ends the loop; the tasks after it in the copy
								// never run, and the finally below drops them from the list anyway.
								throw new RuntimeException("Scheduled runnable error, runnable=" + r, e);
							}
					} finally { // Drop the copied tasks even if a runnable failed
						scheduledRunnables.subList(0, copy.size()).clear();
					}
				}
			}
			XGLH.finish("pending-runnables");
		}
	}

	private void _handleException(Throwable e) {
		if (glSurfaceView != null) {
			TEEditorActivity ea = TEApplication.getEditorIfAny();
			if (ea != null)
				ea.handleException(e, false);
			else if (e instanceof TEApplication.NoActiveEditorFoundException)
				throw new RuntimeException("Editor not found, destroyed=" + destroyed + ", glSurfaceView=" + glSurfaceView + ", trace=" + D.getTrace(), e);
			else
				throw new RuntimeException(e);
		} else
			throw new RuntimeException(e);
	}

	@Override
	public String toString() {
		return name + ":" + OH.format(this, "");
	}

	@Override
	public int hashCode() {
		// Ids are unique per process, starting at 1; equals() stays identity, which is consistent.
		return rendererId;
	}

	public void clearEGLObjects() {
		// References are dropped without destroying the EGL objects.
		context = null;
		contextShare = null;
		surface = null;
	}

	private boolean tryBindShareableContext() {
		if (sharedContextBindingError)
			return false;
		try {
			TEgl.bindCompatible(getContextShare());
			return true;
		} catch (Throwable e) {
			// The flag is static and never reset: one failure disables shareable binding for every
			// renderer for the rest of the process.
			sharedContextBindingError = true;
			A.sendNonFatalException(e);
		}
		return false;
	}

	private void _updateWorkerContextIfRunning() {
		// Nothing is queued if the worker was never started.
		if (worker != null)
			worker.addTask(new Runnable() {
				@Override
				public void run() {
					tryBindShareableContext();
				}
			});
	}

}
