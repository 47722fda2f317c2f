package com.solvelin.tengine.context;

import android.graphics.Point;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.opengl.GLException;
import android.util.Log;

import com.solvelin.TextureEditor.utils.TEA;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.OH;
import com.solvelin.system.ScaleMode;
import com.solvelin.tengine.gl.XEGL;
import com.solvelin.tengine.gl.XGLH;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.util.WeakHashMap;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Tracks each thread's EGL binding (context plus surface) and reads the GPU capabilities once per
 * process.
 */
public class TEgl {
	protected static final boolean DEBUG = false;
	
	private static final String TAG = "TEgl";
	
	/**
	 * Set only after every capability field below has been filled.
	 */
	public static volatile boolean CAPABILITIES_READ = false;
	public static Point MAX_IMAGE_SIZE;
	public static String GPU_VENDOR;
	public static String GPU_RENDERER;
	/** GPU reported OpenGL version */
	public static String GPU_VERSION;
	public static String GPU_SHADING_LANGUAGE_VERSION;
	public static boolean OES_texture_npot;
	public static int MAX_FRAGMENT_UNIFORM_VECTORS;
	
	/** Set for Adreno 200 renderers, where shader reuse crashes the driver */
	public static boolean BUG_SHADER_REUSE_CRASHES;

	/** Set for Adreno 4xx and 5xx renderers */
	public static boolean BUG_CORRUPTED_MULTI_CONTEXT_RENDER;

	/**
	 * Keyed weakly by thread, so the bindings of dead threads drop out. All access synchronizes on
	 * this map.
	 */
	private static final WeakHashMap<Thread, Binding> bindings = new WeakHashMap<>();
	
	/** Decaying count of recent bindings, see _checkBindingDensity() */
	private static double bindingDensity = 1.0;
	/**
	 * Starting at 0 makes the first decay factor huge, so the first check leaves the density at
	 * about 1.
	 */
	private static long bindingDensityLastCheck = 0;

	public static class Binding {
		protected TContext context;
		protected TSurface surface;
		
		public Binding(TContext context, TSurface surface) {
			super();
			this.context = context;
			this.surface = surface;
		}
		
		public TContext getContext() { return context; }
		public TSurface getSurface() { return surface; }
		
		@Override
		public String toString() {
			return OH.format(this, "context=%s, surface=%s", context, surface);
		}
	}
	
	public static void bind(TContext context, TSurface surface) {
  	 _debug("bind(context=" + context + ", surface=" + surface + ")");
  	 _checkThread();
  	 try {
  	 	// eglMakeCurrent() returning false throws. The binding record is updated only after a
  	 	// successful call, so it matches the EGL state.
  	 	if (!XEGL.eglMakeCurrent(context.getEGLDisplay(), surface.getDraw(), surface.getRead(), context.getEGLContext()))
  	 		throw new RuntimeException("Could not make context current");
  	 } catch (GLException e) {
  	 	// EGL_BAD_CONTEXT is reported as non-fatal with device info, then rethrown unchanged.
  	 	if (e.getMessage().contains("EGL_BAD_CONTEXT")) {
  	 		Error error = new Error("EGL_BAD_CONTEXT, info=" + TEA.stdInfo(), e);
  	 		A.sendNonFatalException(error);
  	 	}
  	 	throw e;
  	 }
		updateCurrent(context, surface);
	}
	
	public static void bind(Binding binding) {
		bind(binding.context, binding.surface);
	}
	
	/** Binds a compatible context without size or share demands - creates a 1x1 surface if nothing is bound yet */
	public static Binding bindCompatible() {
		// Zero sizes mean no size demand, and a null share accepts any context.
		return bindCompatible(0, 0, null);
	}
	
	/** Looks for already established thread binding and binds a new one if its context or surface is not compatible
	 * @return previous binding if a new one was bound, null otherwise */
	public static Binding bindCompatible(int minWidth, int minHeight, TContextShare contextShare)
	{ return _bindCompatible(minWidth, minHeight, contextShare, null); }

	// convenient if no size demands
	public static Binding bindCompatible(TContextShare contextShare)
	{ return bindCompatible(0, 0, contextShare); }

	public static Binding binding() {
		Binding binding = bindingIfAny();
		if (binding == null)
			throw new IllegalStateException("No current binding found");
		return binding;
	}
	
	public static Binding bindingIfAny() {
		synchronized (bindings) {
			Thread thread = Thread.currentThread();
			return bindings.get(thread);
		}
	}
	
	/** Chooses an 8-bit RGBA config without depth and stencil buffers, renderable with OpenGL ES 2 */
	static EGLConfig chooseConfig(EGLDisplay display) 
	{
		// Key/value pairs terminated by EGL_NONE.
		int[] configAttribs = {
				EGL10.EGL_DEPTH_SIZE, 0,
				EGL10.EGL_STENCIL_SIZE, 0,
				EGL10.EGL_RED_SIZE, 8,
				EGL10.EGL_GREEN_SIZE, 8,
				EGL10.EGL_BLUE_SIZE, 8,
				EGL10.EGL_ALPHA_SIZE, 8,
				EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
				EGL10.EGL_NONE
		};
		
		// Choose our EGLConfig
		EGLDisplay disp = display == null ? XEGL.getDefaultDisplay() : display;
		
		// First call eglChooseConfig to get a count of configs (the first call fills none of the parameters except the count)
		int[] numConfig = new int[1];
		// With a null config array this first call only fills the count.
		XEGL.EGL.eglChooseConfig(disp, configAttribs, null, 0, numConfig);
		
		// Make some room for our array of configs
		EGLConfig[] configs = new EGLConfig[numConfig[0]];
		
		// Second call to eglChooseConfig fills in the available configs
		XEGL.EGL.eglChooseConfig(disp, configAttribs, configs, configs.length, numConfig);
		
		// Throws if no config matches, since the array is then empty.
		return configs[0];
	}

	/** Current gl context - must be not null */
	public static TContext context() {
		TContext context = contextIfAny();
		if (context == null)
			throw new IllegalStateException("No current context found");
		return context;
	}

	/** Current gl context or null if none */
	public static TContext contextIfAny() {
		Binding binding = TEgl.bindingIfAny();
		return binding != null ? binding.getContext() : null;
	}
	
	public static TContextShare contextShare() {
		return context().getShare();
	}

	public static TContextShare contextShareIfAny() {
		TContext context = contextIfAny();
		return context != null ? context.getShare() : null;
	}
	
	public static Point getCutMaxImageSize(int width, int height) {
		Point maxImageSize = getMaxImageSize();
		// Each axis is clamped on its own, so the aspect ratio is not kept. With a max of
		// 4096x4096, 5000x1000 becomes 4096x1000.
		return new Point(Math.min(width, maxImageSize.x), Math.min(height, maxImageSize.y));
	}

	/** Gets image dimensions that will fit into max image size if it doesn't already and 
	 * preserves original width/height ratio */
	public static Point getFitMaxImageSize(int width, int height) {
		Point maxImageSize = getMaxImageSize();

		// Sizes that already fit are returned unchanged.
		if (width <= maxImageSize.x && height <= maxImageSize.y)
			return new Point(width, height);
		
		float ratio = ScaleMode.FIT.getRatio((float)width, (float)height, maxImageSize.x, maxImageSize.y);
		// Each scaled dimension is rounded separately.
		int w = Math.round(width * ratio);
		int h = Math.round(height * ratio);
		return new Point(w, h);
	}
	public static Point getFitMaxImageSize(Point size) {
		return getFitMaxImageSize(size.x, size.y);
	}
	
	public static Point getMaxImageSize() {
		TEgl.insureCapabilitiesRead();
		return MAX_IMAGE_SIZE;
	}
	
	/*	Capabilities need a bound context to be read - if none is current, a compatible one
	 * with a 1x1 surface is bound */
	public static void insureCapabilitiesRead() {
		// Runs at most once per process. The first caller pays for binding a context if none is
		// bound.
		if (!CAPABILITIES_READ) {
			// The compatible context stays bound on this thread afterwards.
			if (contextIfAny() == null) 
				bindCompatible(); // creates a 1x1 surface
	
			TContext context = context();
			
			GPU_VENDOR = GLES20.glGetString(GLES20.GL_VENDOR);
			GPU_RENDERER = GLES20.glGetString(GLES20.GL_RENDERER);
			GPU_VERSION = GLES20.glGetString(GLES20.GL_VERSION);
			GPU_SHADING_LANGUAGE_VERSION = GLES20.glGetString(GLES20.GL_SHADING_LANGUAGE_VERSION);
			String extens = GLES20.glGetString(GLES20.GL_EXTENSIONS);
			// Case-insensitive substring match over the whole extension string.
			OES_texture_npot = extens.toLowerCase().contains(("OES_texture_npot").toLowerCase());
			int maxTextureSize = XGLH.getInteger(GLES20.GL_MAX_TEXTURE_SIZE);
			int maxTextureImageUnits = XGLH.getInteger(GLES20.GL_MAX_TEXTURE_IMAGE_UNITS);
			XGLH.getInteger(GLES20.GL_MAX_VIEWPORT_DIMS);
			MAX_FRAGMENT_UNIFORM_VECTORS = XGLH.getInteger(GLES20.GL_MAX_FRAGMENT_UNIFORM_VECTORS);
			int eglMaxPbufferWidth = context.getConfigAttribute(EGL10.EGL_MAX_PBUFFER_WIDTH);
			int eglMaxPbufferHeight = context.getConfigAttribute(EGL10.EGL_MAX_PBUFFER_HEIGHT);
			// Surfaces are pbuffers, so the limit is the smaller of the texture and pbuffer
			// limits. A 4096 texture limit with an 8192x4096 pbuffer gives 4096x4096.
			int maxWidth = Math.min(maxTextureSize, eglMaxPbufferWidth);
			int maxHeight = Math.min(maxTextureSize, eglMaxPbufferHeight);
			MAX_IMAGE_SIZE = new Point(maxWidth, maxHeight);

			// Adreno 200 renderers crash when shaders are reused
			BUG_SHADER_REUSE_CRASHES = (GPU_RENDERER != null && GPU_RENDERER.matches(".*(Adreno).*\\b(200)\\b.*"));

			// Matches any three-digit 4xx or 5xx after "Adreno", e.g. "Adreno (TM) 530", but not
			// 3xx.
			BUG_CORRUPTED_MULTI_CONTEXT_RENDER = (GPU_RENDERER != null && GPU_RENDERER.matches(".*(Adreno).*\\b([45]\\d\\d)\\b.*"));
			
			CAPABILITIES_READ = true;
			
			TEA.updateGpuInfo();
			TEA.logGpu();
		}
	}
	
	/** Current gl surface - must be not null */
	public static TSurface surface() {
		TSurface surface = surfaceIfAny();
		if (surface == null)
			throw new IllegalStateException("No current surface found");
		return surface;
	}

	/** Current gl surface or null if none */
	public static TSurface surfaceIfAny() {
		Binding binding = TEgl.bindingIfAny();
		return binding != null ? binding.getSurface() : null;
	}

	/** Records the context and surface as the current thread's binding */
	public static Binding updateCurrent(TContext context, TSurface surface) {
		_checkThread();
		Thread thread = Thread.currentThread();
		Binding binding;
		// The binding is recorded before capabilities are read. A nested insureCapabilitiesRead()
		// then sees a bound context and does not bind again.
		synchronized (bindings) {
			binding = new Binding(context, surface);
			bindings.put(thread, binding);
		}
		// Only the first make-current of a context sets viewport and scissor to the full surface.
		// Later binds keep whatever was set.
		if (context.getMakeCurrentCount() == 0) {
			context.setViewport(0, 0, surface.getDrawWidth(), surface.getDrawHeight());
			context.setScissor(0, 0, surface.getDrawWidth(), surface.getDrawHeight());
		}
		context.incrementMakeCurrentCount();
			
		TEgl.insureCapabilitiesRead();

		return binding;
	}

	/** Keeps the current binding if its context and surface fit, otherwise binds the given or a new context and surface.
	 * @return previous binding if a new one was bound, null otherwise */
	private static Binding _bindCompatible(int minWidth, int minHeight, TContextShare contextShare, TContext context) {
		_checkThread();
		Binding binding = bindingIfAny();
		TSurface surface;
		if (binding != null) {
			TContext currentContext = binding.getContext();
			surface = binding.getSurface();
			// Compatible when there is no context demand, the requested context is current, or the
			// current context has the requested share.
			boolean contextCompatible = (contextShare == null && context == null) || currentContext == context
					|| currentContext.getShare() == contextShare;
			// A zero or negative minimum means no demand on that axis.
			boolean surfaceCompatible = !(minWidth > 0 && surface.getDrawWidth() < minWidth
					|| minHeight > 0 && surface.getDrawHeight() < minHeight);
			if (contextCompatible && surfaceCompatible) {
				// Nothing to bind, so null is returned below.
				context = null;
				surface = null;
			} else {
				// When only the surface is too small, the current context is kept.
				if (contextCompatible)
					context = currentContext;
				else if (context == null)
					context = new TContext(contextShare);
				if (!surfaceCompatible)
					surface = new TSurface(minWidth, minHeight);
			}
		} else {
			if (context == null)
				context = new TContext(contextShare);
			// Sizes are used only when both are positive. For example, (0, 100) gets a 1x1
			// surface.
			if (minWidth > 0 && minHeight > 0)
				surface = new TSurface(minWidth, minHeight);
			else
				surface = new TSurface(1, 1);
		}
		if (context != null) {
			bind(context, surface);
			// Returns the earlier binding so callers can restore it with bind(Binding). It is null
			// when there was none, the same as when nothing was bound.
			return binding;
		}
		return null;
	}

	/** Warns when bindings happen too often - the density halves every second and grows by 1 per check */
	private static void _checkBindingDensity() {
		long now = System.nanoTime();
		double timeDiff = now - bindingDensityLastCheck; // ns
		final double TIME_DIFF_SCALE = 1e9; // ns
		timeDiff /= TIME_DIFF_SCALE;
		
		final double DECAY_PER_SECOND = 2;
		// Density is divided by 2 per elapsed second, then incremented. Checks every t seconds
		// settle at 1/(1-2^-t). At t = 0.1 that is about 14.9, over the threshold; the warning
		// needs t below about 0.15 s.
		bindingDensity = bindingDensity / Math.pow(DECAY_PER_SECOND, timeDiff) + 1;
		
		final int DENSITY_REPORT_THRESHOLD = 10;
		if (bindingDensity > DENSITY_REPORT_THRESHOLD) {
			D.w("###############################################################################");
			D.w("########## BINDING IS HAPPENING TOO OFTEN AND COULD LEAD TO FREEZING ##########");
			D.w("###############################################################################");
		}
		bindingDensityLastCheck = now;
	}
	private static final boolean DEBUG_BINDING_DENSITY = false;
	
	private static void _checkThread() {
		// Throws on the UI thread, so its GL context is never switched.
		if (AH.isUiThread())
			throw new IllegalStateException("The main thread's GL Context should never be changed (must not run in UI thread)");
	}

	private final static void _debug(String message) {
	}
	
	private static int _getConfigAttrib(EGLDisplay display, EGLConfig config, int attrib) {
		int[] value = new int[1];
		boolean success = XEGL.EGL.eglGetConfigAttrib(display, config, attrib, value);
		// Returns 0 on failure, which cannot be told apart from a real 0.
		return success ? value[0] : 0;
	}

	@SuppressWarnings("unused")
	protected static void _listConfig(EGLDisplay display, EGLConfig[] configs) {
		Log.i(TAG, "Config List {");

		for (EGLConfig config : configs) {
			int d, s, r, g, b, a, t;

			d = _getConfigAttrib(display, config, EGL10.EGL_DEPTH_SIZE);
			s = _getConfigAttrib(display, config, EGL10.EGL_STENCIL_SIZE);
			r = _getConfigAttrib(display, config, EGL10.EGL_RED_SIZE);
			g = _getConfigAttrib(display, config, EGL10.EGL_GREEN_SIZE);
			b = _getConfigAttrib(display, config, EGL10.EGL_BLUE_SIZE);
			a = _getConfigAttrib(display, config, EGL10.EGL_ALPHA_SIZE);
			t = _getConfigAttrib(display, config, EGL10.EGL_RENDERABLE_TYPE);

			Log.i(TAG, "    <d,s,r,g,b,a,t> = <" + d + "," + s + "," + r + ","
					+ g + "," + b + "," + a + "," + t + ">");
		}

		Log.i(TAG, "}");
	}

}
