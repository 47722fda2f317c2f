// Stand-in for the framework's native EGL10 implementation (com.google.android.gles_jni.EGLImpl): plain Java, no GPU; it must come before android-all on the class path.
package com.google.android.gles_jni;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Keeps EGL's bookkeeping without a GPU: one display, RGBA 8888 configs usable for windows and
 * pbuffers with OpenGL ES 2, contexts and surfaces as numbered handles, a current binding and a
 * pending error per thread. Nothing is drawn. It is loaded by the system class loader (javax.* is
 * never loaded through Robolectric's sandbox), so it names no android.* class.
 */
public class EGLImpl implements EGL10 {

	private static final int EGL_OPENGL_ES2_BIT = 4;
	private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
	private static final int MAX_PBUFFER_SIZE = 4096;

	/** Attribute lists of the configs, in the order eglGetConfigs lists them */
	private static final int[][] CONFIGS = {
			config(1, 0, 0),
			config(2, 16, 0),
			config(3, 24, 8),
	};

	/**
	 * Every config here is RGBA 8888 with no multisampling, and there are only three, where a
	 * device's driver lists whatever configs its hardware offers.
	 */
	private static int[] config(int id, int depth, int stencil) {
		return new int[]{
				EGL_CONFIG_ID, id,
				EGL_RED_SIZE, 8, EGL_GREEN_SIZE, 8, EGL_BLUE_SIZE, 8, EGL_ALPHA_SIZE, 8,
				EGL_BUFFER_SIZE, 32, EGL_DEPTH_SIZE, depth, EGL_STENCIL_SIZE, stencil,
				EGL_SAMPLES, 0, EGL_SAMPLE_BUFFERS, 0, EGL_LEVEL, 0,
				EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
				EGL_SURFACE_TYPE, EGL_WINDOW_BIT | EGL_PBUFFER_BIT,
				EGL_MAX_PBUFFER_WIDTH, MAX_PBUFFER_SIZE, EGL_MAX_PBUFFER_HEIGHT, MAX_PBUFFER_SIZE,
				EGL_MAX_PBUFFER_PIXELS, MAX_PBUFFER_SIZE * MAX_PBUFFER_SIZE,
				EGL_NATIVE_RENDERABLE, 0, EGL_TRANSPARENT_TYPE, EGL_NONE,
				EGL_CONFIG_CAVEAT, EGL_NONE,
		};
	}

	private static final long DISPLAY_HANDLE = 1;

	private static final Object lock = new Object();
	private static long nextHandle = 100;
	private static int initCount;
	private static final Map<Long, ContextInfo> contexts = new HashMap<>();
	private static final Map<Long, SurfaceInfo> surfaces = new HashMap<>();
	private static final Map<Long, EGLConfigImpl> configs = new HashMap<>();

	private static final ThreadLocal<Current> current = new ThreadLocal<>();
	private static final ThreadLocal<Integer> error = new ThreadLocal<>();

	private static class ContextInfo {
		final int configId;
		final int clientVersion;
		Thread boundTo;

		ContextInfo(int configId, int clientVersion) {
			this.configId = configId;
			this.clientVersion = clientVersion;
		}
	}

	private static class SurfaceInfo {
		final int configId;
		final int width, height;
		Thread boundTo;

		SurfaceInfo(int configId, int width, int height) {
			this.configId = configId;
			this.width = width;
			this.height = height;
		}
	}

	private static class Current {
		final EGLDisplay display;
		final EGLSurface draw, read;
		final EGLContext context;

		Current(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
			this.display = display;
			this.draw = draw;
			this.read = read;
			this.context = context;
		}
	}

	// --- errors

	private static boolean fail(int code) {
		error.set(code);
		return false;
	}

	@Override
	public int eglGetError() {
		Integer e = error.get();
		error.set(EGL_SUCCESS);
		return e == null ? EGL_SUCCESS : e;
	}

	// --- display

	private static boolean isDisplay(EGLDisplay display) {
		return display instanceof EGLDisplayImpl && ((EGLDisplayImpl) display).mEGLDisplay == DISPLAY_HANDLE;
	}

	/** Checks the display and that it is initialized, setting the error if not */
	private static boolean checkDisplay(EGLDisplay display) {
		if (!isDisplay(display))
			return fail(EGL_BAD_DISPLAY);
		if (initCount == 0)
			return fail(EGL_NOT_INITIALIZED);
		return true;
	}

	@Override
	public synchronized EGLDisplay eglGetDisplay(Object nativeDisplay) {
		if (nativeDisplay != EGL_DEFAULT_DISPLAY)
			return EGL_NO_DISPLAY;
		return new EGLDisplayImpl(DISPLAY_HANDLE);
	}

	@Override
	public boolean eglInitialize(EGLDisplay display, int[] major_minor) {
		synchronized (lock) {
			if (!isDisplay(display))
				return fail(EGL_BAD_DISPLAY);
			initCount++;
		}
		if (major_minor != null && major_minor.length >= 2) {
			major_minor[0] = 1;
			major_minor[1] = 4;
		}
		return true;
	}

	@Override
	public boolean eglTerminate(EGLDisplay display) {
		synchronized (lock) {
			if (!isDisplay(display))
				return fail(EGL_BAD_DISPLAY);
			// counted, as Android's EGL does: the display stays up while another user has it initialized
			if (initCount > 0)
				initCount--;
			return true;
		}
	}

	@Override
	public String eglQueryString(EGLDisplay display, int name) {
		synchronized (lock) {
			if (!checkDisplay(display))
				return null;
		}
		switch (name) {
			// These answers are fixed and list no extensions, where a device's EGL reports its
			// driver's vendor, version and extension list.
			case EGL_VENDOR: return "Robolectric stand-in";
			case EGL_VERSION: return "1.4 stand-in";
			case EGL_EXTENSIONS: return "";
			default: fail(EGL_BAD_PARAMETER); return null;
		}
	}

	// --- configs

	private static int[] configAttribs(EGLConfig config) {
		if (config instanceof EGLConfigImpl) {
			long id = ((EGLConfigImpl) config).get();
			if (id >= 1 && id <= CONFIGS.length)
				return CONFIGS[(int) id - 1];
		}
		return null;
	}

	private static EGLConfigImpl configHandle(int id) {
		synchronized (configs) {
			EGLConfigImpl c = configs.get((long) id);
			if (c == null)
				configs.put((long) id, c = new EGLConfigImpl(id));
			return c;
		}
	}

	private static int attrib(int[] config, int attribute, int def) {
		for (int i = 0; i + 1 < config.length; i += 2)
			if (config[i] == attribute)
				return config[i + 1];
		return def;
	}

	/** EGL's matching rules: sizes are minimums, bit masks must all be set, EGL_DONT_CARE matches anything */
	private static boolean matches(int[] config, int[] wanted) {
		if (wanted == null)
			return true;
		for (int i = 0; i + 1 < wanted.length && wanted[i] != EGL_NONE; i += 2) {
			int name = wanted[i], value = wanted[i + 1];
			if (value == EGL_DONT_CARE)
				continue;
			int has = attrib(config, name, Integer.MIN_VALUE);
			if (has == Integer.MIN_VALUE)
				continue;
			switch (name) {
				case EGL_RED_SIZE: case EGL_GREEN_SIZE: case EGL_BLUE_SIZE: case EGL_ALPHA_SIZE:
				case EGL_BUFFER_SIZE: case EGL_DEPTH_SIZE: case EGL_STENCIL_SIZE:
				case EGL_SAMPLES: case EGL_SAMPLE_BUFFERS:
					if (has < value) return false;
					break;
				case EGL_RENDERABLE_TYPE: case EGL_SURFACE_TYPE:
					if ((has & value) != value) return false;
					break;
				default:
					if (has != value) return false;
			}
		}
		return true;
	}

	private static boolean listConfigs(int[] wanted, EGLConfig[] out, int size, int[] num) {
		List<EGLConfig> found = new ArrayList<>();
		for (int[] config : CONFIGS)
			if (matches(config, wanted))
				found.add(configHandle(attrib(config, EGL_CONFIG_ID, 0)));
		int n = found.size();
		if (out != null) {
			n = Math.min(n, Math.min(size, out.length));
			for (int i = 0; i < n; i++)
				out[i] = found.get(i);
		}
		if (num != null && num.length > 0)
			num[0] = n;
		return true;
	}

	@Override
	public boolean eglChooseConfig(EGLDisplay display, int[] attrib_list, EGLConfig[] configs, int config_size, int[] num_config) {
		synchronized (lock) {
			if (!checkDisplay(display))
				return false;
		}
		return listConfigs(attrib_list, configs, config_size, num_config);
	}

	@Override
	public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int config_size, int[] num_config) {
		synchronized (lock) {
			if (!checkDisplay(display))
				return false;
		}
		return listConfigs(null, configs, config_size, num_config);
	}

	@Override
	public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
		synchronized (lock) {
			if (!checkDisplay(display))
				return false;
		}
		int[] c = configAttribs(config);
		if (c == null)
			return fail(EGL_BAD_CONFIG);
		int v = attrib(c, attribute, Integer.MIN_VALUE);
		// An attribute outside the table fails with EGL_BAD_ATTRIBUTE even where EGL 1.4 defines
		// it, such as EGL_CONFORMANT or EGL_COLOR_BUFFER_TYPE, which a driver answers.
		if (v == Integer.MIN_VALUE)
			return fail(EGL_BAD_ATTRIBUTE);
		value[0] = v;
		return true;
	}

	// --- contexts

	@Override
	public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share_context, int[] attrib_list) {
		synchronized (lock) {
			if (!checkDisplay(display))
				return EGL_NO_CONTEXT;
			int[] c = configAttribs(config);
			if (c == null) {
				fail(EGL_BAD_CONFIG);
				return EGL_NO_CONTEXT;
			}
			if (share_context != null && !EGL_NO_CONTEXT.equals(share_context) && contextInfo(share_context) == null) {
				fail(EGL_BAD_CONTEXT);
				return EGL_NO_CONTEXT;
			}
			int clientVersion = 1;
			for (int i = 0; attrib_list != null && i + 1 < attrib_list.length && attrib_list[i] != EGL_NONE; i += 2)
				if (attrib_list[i] == EGL_CONTEXT_CLIENT_VERSION)
					clientVersion = attrib_list[i + 1];
			long handle = nextHandle++;
			contexts.put(handle, new ContextInfo(attrib(c, EGL_CONFIG_ID, 0), clientVersion));
			return new EGLContextImpl(handle);
		}
	}

	private static ContextInfo contextInfo(EGLContext context) {
		return context instanceof EGLContextImpl ? contexts.get(((EGLContextImpl) context).mEGLContext) : null;
	}

	@Override
	public boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
		synchronized (lock) {
			if (!checkDisplay(display))
				return false;
			if (contextInfo(context) == null)
				return fail(EGL_BAD_CONTEXT);
			// The context is removed at once even while it is current on some thread, where EGL
			// defers deleting a current context until it is released; that thread's
			// eglGetCurrentContext still returns it.
			contexts.remove(((EGLContextImpl) context).mEGLContext);
			return true;
		}
	}

	@Override
	public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) {
		synchronized (lock) {
			if (!checkDisplay(display))
				return false;
			ContextInfo info = contextInfo(context);
			if (info == null)
				return fail(EGL_BAD_CONTEXT);
			// Only these two attributes are answered; EGL also defines EGL_CONTEXT_CLIENT_TYPE and
			// EGL_RENDER_BUFFER for contexts, and both fail in this stub with EGL_BAD_ATTRIBUTE.
			if (attribute == EGL_CONFIG_ID)
				value[0] = info.configId;
			else if (attribute == EGL_CONTEXT_CLIENT_VERSION)
				value[0] = info.clientVersion;
			else
				return fail(EGL_BAD_ATTRIBUTE);
			return true;
		}
	}

	// --- surfaces

	private EGLSurface createSurface(EGLDisplay display, EGLConfig config, int surfaceType, int width, int height) {
		synchronized (lock) {
			if (!checkDisplay(display))
				return EGL_NO_SURFACE;
			int[] c = configAttribs(config);
			if (c == null) {
				fail(EGL_BAD_CONFIG);
				return EGL_NO_SURFACE;
			}
			if ((attrib(c, EGL_SURFACE_TYPE, 0) & surfaceType) == 0 || width < 0 || height < 0) {
				fail(EGL_BAD_MATCH);
				return EGL_NO_SURFACE;
			}
			long handle = nextHandle++;
			surfaces.put(handle, new SurfaceInfo(attrib(c, EGL_CONFIG_ID, 0), width, height));
			return new EGLSurfaceImpl(handle);
		}
	}

	private static SurfaceInfo surfaceInfo(EGLSurface surface) {
		return surface instanceof EGLSurfaceImpl ? surfaces.get(((EGLSurfaceImpl) surface).mEGLSurface) : null;
	}

	@Override
	public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attrib_list) {
		int width = 0, height = 0;
		for (int i = 0; attrib_list != null && i + 1 < attrib_list.length && attrib_list[i] != EGL_NONE; i += 2) {
			if (attrib_list[i] == EGL_WIDTH) width = attrib_list[i + 1];
			else if (attrib_list[i] == EGL_HEIGHT) height = attrib_list[i + 1];
		}
		if (width > MAX_PBUFFER_SIZE || height > MAX_PBUFFER_SIZE) {
			fail(EGL_BAD_MATCH);
			return EGL_NO_SURFACE;
		}
		return createSurface(display, config, EGL_PBUFFER_BIT, width, height);
	}

	/**
	 * The window's size is its holder's surface frame (a SurfaceHolder's getSurfaceFrame(), read by
	 * reflection since the holder lives in Robolectric's sandbox); 0x0 when it has none.
	 */
	@Override
	public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object native_window, int[] attrib_list) {
		if (native_window == null) {
			fail(EGL_BAD_NATIVE_WINDOW);
			return EGL_NO_SURFACE;
		}
		int width = 0, height = 0;
		try {
			Method getSurfaceFrame = native_window.getClass().getMethod("getSurfaceFrame");
			Object frame = getSurfaceFrame.invoke(native_window);
			if (frame != null) {
				width = frame.getClass().getField("right").getInt(frame) - frame.getClass().getField("left").getInt(frame);
				height = frame.getClass().getField("bottom").getInt(frame) - frame.getClass().getField("top").getInt(frame);
			}
		} catch (ReflectiveOperationException | RuntimeException e) {
			// not a holder: a window without a known size
		}
		// A non-null object of any class gets a surface here, 0x0 unless it has getSurfaceFrame,
		// where the framework's EGLImpl throws UnsupportedOperationException unless it is given a
		// Surface, SurfaceView, SurfaceHolder or SurfaceTexture.
		return createSurface(display, config, EGL_WINDOW_BIT, width, height);
	}

	@Override
	public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object native_pixmap, int[] attrib_list) {
		// no config of the stand-in supports pixmaps
		return createSurface(display, config, EGL_PIXMAP_BIT, 0, 0);
	}

	@Override
	public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
		synchronized (lock) {
			if (!checkDisplay(display))
				return false;
			if (surfaceInfo(surface) == null)
				return fail(EGL_BAD_SURFACE);
			// As with contexts, the surface is removed at once even if it is current, where EGL
			// defers deleting a current surface until no thread has it current.
			surfaces.remove(((EGLSurfaceImpl) surface).mEGLSurface);
			return true;
		}
	}

	@Override
	public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) {
		synchronized (lock) {
			if (!checkDisplay(display))
				return false;
			SurfaceInfo info = surfaceInfo(surface);
			if (info == null)
				return fail(EGL_BAD_SURFACE);
			// EGL also defines EGL_RENDER_BUFFER, EGL_SWAP_BEHAVIOR and other surface attributes;
			// any attribute but these three fails here with EGL_BAD_ATTRIBUTE.
			if (attribute == EGL_WIDTH)
				value[0] = info.width;
			else if (attribute == EGL_HEIGHT)
				value[0] = info.height;
			else if (attribute == EGL_CONFIG_ID)
				value[0] = info.configId;
			else
				return fail(EGL_BAD_ATTRIBUTE);
			return true;
		}
	}

	@Override
	public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
		synchronized (lock) {
			if (!checkDisplay(display))
				return false;
			if (surfaceInfo(surface) == null)
				return fail(EGL_BAD_SURFACE);
			// Nothing is posted, where a real EGL copies a window surface's color buffer to its
			// native window.
			return true;
		}
	}

	@Override
	public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object native_pixmap) {
		synchronized (lock) {
			if (!checkDisplay(display))
				return false;
			if (surfaceInfo(surface) == null)
				return fail(EGL_BAD_SURFACE);
			return fail(EGL_BAD_NATIVE_PIXMAP);
		}
	}

	// --- current binding

	/** Current on another thread that still runs (a thread's binding ends with it) */
	private static boolean busy(Thread owner, Thread thread) {
		return owner != null && owner != thread && owner.isAlive();
	}

	@Override
	public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
		Thread thread = Thread.currentThread();
		synchronized (lock) {
			Current old = current.get();
			boolean release = EGL_NO_CONTEXT.equals(context);
			if (release) {
				if (!EGL_NO_SURFACE.equals(draw) || !EGL_NO_SURFACE.equals(read))
					return fail(EGL_BAD_MATCH);
				if (!isDisplay(display))
					return fail(EGL_BAD_DISPLAY);
			} else {
				if (!checkDisplay(display))
					return false;
				ContextInfo ci = contextInfo(context);
				if (ci == null)
					return fail(EGL_BAD_CONTEXT);
				SurfaceInfo di = surfaceInfo(draw), ri = surfaceInfo(read);
				if (di == null || ri == null)
					return fail(EGL_BAD_SURFACE);
				// a context or surface may be current on one thread only
				if (busy(ci.boundTo, thread) || busy(di.boundTo, thread) || busy(ri.boundTo, thread))
					return fail(EGL_BAD_ACCESS);
			}
			if (old != null) {
				ContextInfo oc = contextInfo(old.context);
				if (oc != null) oc.boundTo = null;
				SurfaceInfo od = surfaceInfo(old.draw), or = surfaceInfo(old.read);
				if (od != null) od.boundTo = null;
				if (or != null) or.boundTo = null;
			}
			if (release) {
				current.remove();
			} else {
				contextInfo(context).boundTo = thread;
				surfaceInfo(draw).boundTo = thread;
				surfaceInfo(read).boundTo = thread;
				current.set(new Current(display, draw, read, context));
			}
			return true;
		}
	}

	@Override
	public synchronized EGLContext eglGetCurrentContext() {
		Current c = current.get();
		return c != null ? c.context : EGL_NO_CONTEXT;
	}

	@Override
	public synchronized EGLDisplay eglGetCurrentDisplay() {
		Current c = current.get();
		return c != null ? c.display : EGL_NO_DISPLAY;
	}

	@Override
	public synchronized EGLSurface eglGetCurrentSurface(int readdraw) {
		Current c = current.get();
		if (readdraw != EGL_DRAW && readdraw != EGL_READ) {
			fail(EGL_BAD_PARAMETER);
			return EGL_NO_SURFACE;
		}
		if (c == null)
			return EGL_NO_SURFACE;
		return readdraw == EGL_DRAW ? c.draw : c.read;
	}

	/** Ends the thread's binding, as a thread's end does */
	@Override
	public boolean eglReleaseThread() {
		// The thread's pending error stays for eglGetError, whereas EGL's eglReleaseThread returns
		// the thread to its starting state, with its error set to EGL_SUCCESS.
		return eglMakeCurrent(new EGLDisplayImpl(DISPLAY_HANDLE), EGL_NO_SURFACE, EGL_NO_SURFACE, EGL_NO_CONTEXT);
	}

	@Override
	public boolean eglWaitGL() {
		// This returns at once, where a real EGL waits until all GL rendering to the current
		// surface has finished.
		return true;
	}

	@Override
	public boolean eglWaitNative(int engine, Object bindTarget) {
		return true;
	}
}
