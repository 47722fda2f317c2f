/*
 * Static helpers for OpenGL ES 2.0 code that go through the XGL wrapper: they turn GL errors into
 * GLException, format call arguments for logs, create GL object ids, clear the screen, and read
 * back, flip and premultiply pixels. At class load, the int fields of GLES20 are read by
 * reflection into one value-to-name table, which both error messages and enum names use. The error
 * path runs post, then checkErrors, then _manageError, and _manageError switches the shared static
 * CHECK_ALL_ERRORS flag on or off, which decides whether later post calls query glGetError at all.
 */
package com.solvelin.tengine.gl;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.opengl.GLES20;
import android.opengl.GLException;
import android.opengl.GLU;
import android.util.SparseArray;

import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;
import com.zalvotec.utils.MemoryTrimmer;

import java.lang.reflect.Field;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class XGLH {

	private static final int SIZEOF_FLOAT = 4;
	/**
	 * arga stops appending elements once the built text reaches this many characters, so the limit
	 * counts characters, not elements.
	 */
	private static final int ARG_ARRAY_PRINT_LENGTH_LIMIT = 150;
	/**
	 * When true, every post call queries glGetError; _manageError can turn it on or off at
	 * runtime.
	 */
	public static boolean CHECK_ALL_ERRORS = false;
	private static boolean DISABLE_CHECK_ALL_ERRORS_ON_NEXT_ERROR = false;


	// CONSTANTS
	public static final boolean PRINT_CALLS = false; // verbose - draw calls
	public static final boolean PRINT_CALLS_TRACE = PRINT_CALLS && false;
	public static final boolean PRINT_GPU_RESOURCES = false; // textures and buffers

	private static final boolean CHECK_ERRORS_THROW = true;


	// FIELDS
	private static SparseArray<String> GL_CONSTANTS; // contain GLES20 constants, GLU is used as fallback

	/**
	 * Each thread gets its own list, wrapped for synchronized access.
	 */
	private static final ThreadLocal<List<String>> GL_TRACE = new ThreadLocal<List<String>>() {
		@Override
		protected List<String> initialValue() {
			return Collections.synchronizedList(new ArrayList<String>());
		}
	};

	private static HashMap<Long, String> nextOperationComment = new HashMap<>();


	static {
		// Several GLES20 fields share a value (GL_NO_ERROR, GL_NONE, GL_ZERO and GL_FALSE are all
		// 0), so a later put overwrites an earlier one. getDeclaredFields has no defined order, so
		// which name wins is not fixed.
		GL_CONSTANTS = new SparseArray<>();

		try {
			for (Field f : GLES20.class.getDeclaredFields()) {
				if (f.getType() == int.class)
					XGLH.GL_CONSTANTS.put(f.getInt(null), f.getName());
			}
		} catch (Throwable t) {
			// Any reflection failure becomes an unchecked exception, so the class fails to
			// initialize.
			throw new RuntimeException(t);
		}
	}


	// METHODS

	private static String _getErrorString(int error) {
		String s;

		// first search GLES20 errors
		s = GL_CONSTANTS.get(error);
		if (s != null)
			return s;

		// finally fallback to GLU
		s = GLU.gluErrorString(error);
		if (s != null)
			return s;

		// This is reached only when neither the GLES20 table nor gluErrorString gives a name.
		return "[unknown error: " + error + "]";
	}


	/**
	 * Always ends by throwing. With next true it turns on check-all mode and marks it to be turned
	 * off again. That happens on a later error reported with next false.
	 */
	private static void _manageError(int error, String message, boolean next) {
		message = _getErrorString(error) + (message == null ? "" : " on " + message);

		if (!next) {
			if (CHECK_ERRORS_THROW)
				if (DISABLE_CHECK_ALL_ERRORS_ON_NEXT_ERROR)
					CHECK_ALL_ERRORS = false;
		} else {
			if (CHECK_ERRORS_THROW) {
				// enable CHECK ALL
				CHECK_ALL_ERRORS = true;
				// keep it enabled only until the next error
				DISABLE_CHECK_ALL_ERRORS_ON_NEXT_ERROR = true;
			}

		}

		throw new GLException(error, message);
	}


	static String arga(byte[] array) {
		if (array == null) return "null";
		StringBuilder sb = new StringBuilder();
		int i = 0;
		// Example: 100 single-digit bytes stop after about 50 elements, when the text passes 150
		// characters. The "... length:100" suffix is added only when at least two elements went
		// unprinted.
		for (; i < array.length && sb.length() < ARG_ARRAY_PRINT_LENGTH_LIMIT; i++)
			sb.append(i == 0 ? "[" : ", ").append(array[i]);
		if (i < array.length - 1) sb.append("... length:").append(array.length);
		sb.append(']');
		return sb.toString();
	}


	static String arga(float[] array) {
		if (array == null) return "null";
		StringBuilder sb = new StringBuilder();

		int i = 0;
		for (; i < array.length && sb.length() < ARG_ARRAY_PRINT_LENGTH_LIMIT; i++)
			sb.append(i == 0 ? "[" : ", ").append(array[i]);
		if (i < array.length - 1) sb.append("... length:").append(array.length);
		sb.append(']');
		return sb.toString();
	}


	static String arga(int[] array) {
		if (array == null) return "null";
		StringBuilder sb = new StringBuilder();
		int i = 0;
		for (; i < array.length && sb.length() < ARG_ARRAY_PRINT_LENGTH_LIMIT; i++)
			sb.append(i == 0 ? "[" : ", ").append(array[i]);
		if (i < array.length - 1) sb.append("... length:").append(array.length);
		sb.append(']');
		return sb.toString();
	}


	static String arga(boolean[] array) {
		if (array == null) return "null";
		StringBuilder sb = new StringBuilder();
		int i = 0;
		for (; i < array.length && sb.length() < ARG_ARRAY_PRINT_LENGTH_LIMIT; i++)
			sb.append(i == 0 ? "[" : ", ").append(array[i]);
		if (i < array.length - 1) sb.append("... length:").append(array.length);
		sb.append(']');
		return sb.toString();
	}


	static String argb(Buffer buffer) {
		if (buffer == null)
			return "null";

		// if position == 0, return the whole buffer's contents
		if (buffer.position() == 0 && buffer.hasArray()) {
			if (buffer instanceof ByteBuffer) return arga((byte[]) buffer.array());
			if (buffer instanceof IntBuffer) return arga(((int[]) buffer.array()));
			if (buffer instanceof FloatBuffer) return arga((float[]) buffer.array());
		}

		// otherwise copy the float contents
		if (buffer instanceof FloatBuffer)
			return arga(getFloatArray((FloatBuffer) buffer));


		// TODO implement for all buffers
		return "[??? pos:" + buffer.position() + ", limit:" + buffer.limit() + "]";

	}


	public static String argbmp(Bitmap bitmap) {
		if (bitmap == null)
			return "null";

		StringBuilder sb = new StringBuilder("{Bitmap " + (bitmap.isRecycled() ? "RECYCLED " : "") + bitmap.getWidth() + "x" + bitmap.getHeight());

		// Samples pixels along the diagonal (i, i). Example: for 100x50, imax is 50 and step is 5,
		// so it reads i = 0, 5, …, 45 and then appends "..." because 50 < 99.
		int imax = Math.min(bitmap.getWidth(), bitmap.getHeight());
		int i = 0;

		if (!bitmap.isRecycled()) { // call getPixel only for available bitmap
			int step = Math.max(imax / 10, 1);
			for (; i < imax; i += step) {
				if (i == 0) sb.append(' ');
				else sb.append(':');
				sb.append(String.format("%08x", bitmap.getPixel(i, i)));
			}
		}

		if (i < bitmap.getWidth() - 1)
			sb.append("...");

		sb.append('}').append(getBitmapDebug(bitmap));
		return sb.toString();
	}


	static String arge(int value) {
		return getGLEnumName(value);
	}


	static String argh(int value) {
		String hex = Integer.toHexString(value).toUpperCase();
		// Pads to 8 digits with zeros, so 0x1406 gives "0x00001406" and -1 gives "0xFFFFFFFF".
		hex = String.format("%8s", hex);
		hex = hex.replace(' ', '0');
		return "0x" + hex;
	}


	static String args(String str) {
		if (str == null)
			return "null";
		// Only newline, carriage return and double quote are escaped; backslashes are left as they
		// are.
		return "\"" + str.replace("\n", "\\n").replace("\r", "\\r").replace("\"", "\\\"") + "\"";
	}


	/** should be called ONLY AFTER glXXX command */
	public static void checkErrors(String message, boolean next) {
		int e;
		// _manageError throws on the first pending error, so any further queued errors stay for a
		// later glGetError call.
		while ((e = GLES20.glGetError()) != GLES20.GL_NO_ERROR)
			_manageError(e, message, next);
	}


	public static void checkFramebufferStatus() {
		if (CHECK_ALL_ERRORS) {
			int status = XGL.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
			if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
				// report pending GL errors first
				checkErrors(null, false);
				_manageError(status, null, false);
			}
		}
	}


	public static void clear(float r, float g, float b, float a) {
		XGL.glClearColor(r, g, b, a);
		XGL.glClear(GLES20.GL_COLOR_BUFFER_BIT);
	}


	public static void clear(int color) {
		XGLH.clear(
				Color.red(color) *   0.003921569f,
				Color.green(color) * 0.003921569f,
				Color.blue(color) *  0.003921569f,
				Color.alpha(color) * 0.003921569f);
	}


	public static void clear(float[] color) {
		// Needs at least four elements, in the order r, g, b, a.
		XGLH.clear(color[0], color[1], color[2], color[3]);
	}


	private static int[] copyFlippedYPixels(int[] src, int width, int height) {
		int[] dst = new int[width * height];
		for (int y = 0; y < height; y++)
			System.arraycopy(src, y * width, dst, (height - y - 1) * width, width);
		return dst;
	}


	public static void embark(String msg) {
	}


	public static void finish(String msg) {
	}


	public static void flipYPixels(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] topRow = new int[width];
		int[] bottomRow = new int[width];

		// Swaps row pairs in place over height/2 passes. With height 5, rows 0↔4 and 1↔3 swap and
		// the middle row 2 is left untouched.
		for (int y = 0; y < height / 2; y++) {
			bitmap.getPixels(topRow, 0, width, 0, y, width, 1);
			bitmap.getPixels(bottomRow, 0, width, 0, height - y - 1, width, 1);
			bitmap.setPixels(topRow, 0, width, 0, height - y - 1, width, 1);
			bitmap.setPixels(bottomRow, 0, width, 0, y, width, 1);
		}
	}


	public static void flipYPixels(int[] pixels, int width, int height) {
		int[] row = new int[width];

		for (int y = 0; y < height / 2; y++) {
			int stride = y * width;
			int strideInverted = (height - y - 1) * width;
			System.arraycopy(pixels, stride, row, 0, width);
			System.arraycopy(pixels, strideInverted, pixels, stride, width);
			System.arraycopy(row, 0, pixels, strideInverted, width);
		}
	}


	// {{{ gen

	public static int genBuffer() {
		final int[] buf = new int[1];
		XGL.glGenBuffers(1, buf, 0);

		return buf[0];
	}


	public static int genBuffer(FloatBuffer buffer) {
		final int id = genBuffer();
		// The buffer is uploaded right after its id is created, so the returned id already holds
		// data.
		setBufferData(buffer, id);

		return id;
	}


	public static int genFramebuffer() {
		final int[] buf = new int[1];
		XGL.glGenFramebuffers(1, buf, 0);

		return buf[0];
	}


	public static int genTexture() {
		int[] buf = new int[1];
		XGL.glGenTextures(1, buf, 0);

		return buf[0];
	}

	// }}}


	public static String getBitmapDebug(Bitmap map) {
		String s = map.getWidth() + "x" + map.getHeight() + " ";
		s += describePixel(map, 0, 0);
		s += describePixel(map, .2, .2);
		s += describePixel(map, .5, .5);
		s += describePixel(map, .7, .7);
		s += describePixel(map, .9, .9);
		return s;
	}


	private static float[] getFloatArray(FloatBuffer buffer) {
		// Reads through a duplicate so the caller's position is not moved. It always reads from
		// index 0 up to the limit.
		FloatBuffer copy = buffer.duplicate(); // read without moving the caller's position
		copy.position(0);
		float[] al = new float[copy.limit()];
		copy.get(al);
		return al;
	}


	public static String getGLEnumName(int value) {
		String s = GL_CONSTANTS.get(value);
		if (s != null) return s;

		return "[UNKNOWN CONSTANT " + argh(value) + "]";
	}


	public static int getInteger(int pname) {
		// Only buf[0] is returned, so this suits parameters that yield a single value.
		final int[] buf = new int[2];
		XGL.glGetIntegerv(pname, buf, 0);
		return buf[0];
	}


	public static int getMipmapLevels(int w, int h) {
		// Computes floor(log2(max side)) + 1. Example: 256x128 gives 8 + 1 = 9 levels, and 300x10
		// gives floor(8.23) + 1 = 9.
		return (int) Math.floor(Math.log(Math.max(w, h)) / Math.log(2)) + 1;
	}


	public static int getMipmapSize(int size, int level) {
		// Halves per level, but never goes below 1. Example: size 100 gives 12 at level 3, and 0
		// clamps to 1 at level 7.
		return Math.max(1, size >> level);
	}


	public static void logGPUResource(final String s) {
	}


	public static void logMatrix3x3(String label, Matrix matrix) {
		float[] m = new float[9];
		matrix.getValues(m);
		logMatrix3x3(label, m);
	}


	public static void logMatrix3x3(String label, float[] m) {
		StringBuilder sb = new StringBuilder();
		// Reads m column-major, so printed line i holds m[i], m[i+3] and m[i+6]. The label width
		// keeps the later lines aligned under the first.
		for (int i = 0; i < 3; i++) {
			if (i > 0)
				sb.append("       ");
			String format = "%" + label.length() + "s %s%7.3f,%8.3f,%8.3f%s\n";
			sb.append(Str.format(format, i == 0 ? label : "", i == 0 ? "[" : " ", m[i], m[i + 3], m[i + 6], i < 2 ? "," : "]"));
		}
		D.i(sb.toString());
	}


	public static void logMatrix4x4(String label, float[] m) {
		StringBuilder sb = new StringBuilder();
		sb.append(label).append("\n");
		for (int i = 0; i < 4; i++)
			sb.append(Str.format("%s%7.3f,%8.3f,%8.3f,%8.3f%s\n", i == 0 ? "[" : " ", m[i], m[i + 4], m[i + 8], m[i + 12], i < 3 ? "," : "]"));
		D.printCallers(1);
		D.i(sb.toString());
	}


	private static String describePixel(Bitmap map, double rx, double ry) {
		// rx and ry are fractions of the size, so 0.5 on a 200x100 bitmap samples (100, 50). The
		// pixel is printed as a decimal int.
		int x = (int) (map.getWidth() * rx);
		int y = (int) (map.getHeight() * ry);
		return "[" + x + "," + y + "]=" + map.getPixel(x, y) + ",";
	}


	static void post(String message) {
		post(message, false);
	}


	static void post(String message, boolean next) {
		// next=true forces a check even when check-all mode is off, and on failure it turns that
		// mode on.
		if (CHECK_ALL_ERRORS || next)
			XGLH.checkErrors(message, next);
	}


	public static void premultiplyPixels(int[] pixels) {
		for (int i = 0; i < pixels.length; i++) {
			int px = pixels[i];
			int a = Color.alpha(px);
			// Example: alpha 128 gives m ≈ 0.502, so red 200 becomes round(100.39) = 100, while
			// alpha itself is kept.
			float m = a / 255f;

			pixels[i] = Color.argb(a,
				Math.round(Color.red(px) * m),
				Math.round(Color.green(px) * m),
				Math.round(Color.blue(px) * m));
		}
	}


	/** Reads the pixels at 0,0 of the given size into a new Bitmap, optionally flipping rows and premultiplying alpha. */
	public static Bitmap readPixels(int width, int height, boolean flipY, boolean premultiplied) {
		IntBuffer buf = IntBuffer.allocate(width * height);
		// glReadPixels counts rows from the bottom-left, so flipY reverses the rows to put the top
		// row first.
		XGL.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);

		Bitmap map = MemoryTrimmer.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		if (flipY)
			buf = IntBuffer.wrap(copyFlippedYPixels(buf.array(), width, height));

		// Pixels are premultiplied only when premultiplied is false.
		if (!premultiplied) premultiplyPixels(buf.array());
		map.copyPixelsFromBuffer(buf);
		return map;
	}


	private static void setBufferData(FloatBuffer buffer, int id) {
		XGL.glBindBuffer(GLES20.GL_ARRAY_BUFFER, id);
		// The byte size comes from capacity, not remaining, so the whole buffer is sized from its
		// capacity. The binding is then reset to 0 instead of restoring any earlier binding.
		XGL.glBufferData(GLES20.GL_ARRAY_BUFFER, buffer.capacity() * SIZEOF_FLOAT, buffer, GLES20.GL_STATIC_DRAW);
		XGL.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
	}


	public static void setNextOperationComment(String comment) {
	}


	public static void unpremultiplyPixels(int[] pixels) {
		for (int i = 0; i < pixels.length; i++) {
			int px = pixels[i];
			int a = Color.alpha(px);
			// Example: alpha 128 gives m ≈ 1.992, so red 100 becomes round(199.2) = 199.
			float m = 255f / a;

			pixels[i] = Color.argb(a,
				Math.round(Color.red(px) * m),
				Math.round(Color.green(px) * m),
				Math.round(Color.blue(px) * m));
		}

	}
}
