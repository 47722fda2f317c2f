/*
 * Runs the rendering engine end to end through the image editor: the activity is launched with a
 * new-document intent, and the test waits for the document's GL context to appear. After that, it
 * either requests frames or posts work to the document's worker thread, where that context is
 * current. Worker tasks catch their own failures and count down a latch, and the test thread polls
 * that latch while draining the main looper, so UI-thread work can progress. Texture uploads are
 * captured in one test by a Robolectric shadow of GLUtils.texImage2D, with a per-thread slot so
 * the worker reads back its own upload.
 */
package com.solvelin.tengine.renderer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLUtils;
import android.os.Looper;

import com.solvelin.ImageEditor.activities.editor.IEEditorActivity;
import com.solvelin.TextureEditor.activities.editor.TEEditorActivity;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.tengine.TFramebuffer;
import com.solvelin.tengine.context.TContext;
import com.solvelin.tengine.context.TEgl;
import com.solvelin.tengine.drawables.TDrawable;
import com.solvelin.tengine.gpu.ShadowGLES20Gpu;
import com.solvelin.tengine.programs.TProgram;
import com.solvelin.tengine.textures.TStoreTexture;
import com.solvelin.tengine.textures.TStoreTexturePool;
import com.solvelin.tengine.textures.TTexture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.IntBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;

/** The engine's lifecycle on the GPU stand-in, from a document the editor creates */
@RunWith(RobolectricTestRunner.class)
public class TRendererTest {

	/**
	 * The upper bound on any single wait, in milliseconds.
	 */
	private static final long TIMEOUT_MS = 20000;

	/** Counts the frames the renderer draws */
	static class FrameCounter extends TDrawable<TProgram> {
		/**
		 * Atomic, because frames are counted on the GL thread while the test thread reads the
		 * count.
		 */
		final AtomicInteger frames = new AtomicInteger();

		@Override
		public void draw(TRenderer renderer) {
			frames.incrementAndGet();
		}
	}

	/** What a worker task saw */
	static class WorkerResult {
		/**
		 * Fields are filled on the worker thread and read by the test thread after the latch
		 * reaches zero.
		 */
		Throwable error;
		TContext context;
		boolean eglCurrent;
		int textureId, framebufferId;
		Bitmap pixels;
		boolean framebufferDeleted, textureDeleted;
	}

	private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			// Each pass drains the main looper so that posts the engine makes to the UI thread can
			// run, then sleeps 10 ms before checking again.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** A new blank document whose context is made */
	private static Document newDocument() throws InterruptedException {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), IEEditorActivity.class)
				.setAction(TEEditorActivity.ACTION_NEW)
				.putExtra(TEEditorActivity.EXTRA_WIDTH, 64)
				.putExtra(TEEditorActivity.EXTRA_HEIGHT, 48);
		// The new-document action with a 64x48 size makes the selected tab hold a fresh document.
		final Document doc = Robolectric.buildActivity(IEEditorActivity.class, intent).setup().get().getSelectedTab().getDocument();
		waitFor("the document's context", () -> doc.getContext() != null);
		return doc;
	}

	/** Runs the task on the document's worker (its GL context current) and waits for it */
	private static void runOnWorker(Document doc, Runnable task) throws InterruptedException {
		// A failure thrown on the worker would not fail the test by itself, so it is kept here and
		// rethrown on the test thread.
		final Throwable[] error = new Throwable[1];
		final CountDownLatch done = new CountDownLatch(1);
		doc.runInWorkerAsync(() -> {
			try {
				task.run();
			} catch (Throwable t) {
				error[0] = t;
			} finally {
				done.countDown();
			}
		});
		waitFor("the worker task", () -> done.getCount() == 0);
		if (error[0] != null)
			throw new AssertionError(error[0]);
	}

	@Test
	public void newDocumentBecomesReadyDrawsFramesAndRunsGpuWorkOnItsWorker() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), IEEditorActivity.class)
				.setAction(TEEditorActivity.ACTION_NEW)
				.putExtra(TEEditorActivity.EXTRA_WIDTH, 64)
				.putExtra(TEEditorActivity.EXTRA_HEIGHT, 48)
				.putExtra(TEEditorActivity.EXTRA_BACKGROUND_COLOR, Color.WHITE);
		IEEditorActivity editor = Robolectric.buildActivity(IEEditorActivity.class, intent).setup().get();
		final Document doc = editor.getSelectedTab().getDocument();

		// ready once the view's GL thread has run onSurfaceCreated
		waitFor("the document's context", () -> doc.getContext() != null);
		final FrameCounter counter = new FrameCounter();
		doc.addDrawables(counter);
		// Waits for at least i frames after each request, so two separate requests each lead to a
		// draw.
		for (int i = 1; i <= 2; i++) {
			final int frames = i;
			doc.requestRender();
			waitFor("frame " + i, () -> counter.frames.get() >= frames);
		}

		final WorkerResult r = new WorkerResult();
		final CountDownLatch done = new CountDownLatch(1);
		doc.runInWorkerAsync(() -> {
			try {
				r.context = TEgl.contextIfAny();
				r.eglCurrent = r.context != null
						&& ((EGL10) EGLContext.getEGL()).eglGetCurrentContext().equals(r.context.getEGLContext());
				final TTexture source = new TTexture(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), false);
				TTexture texture = new TTexture(40, 30, false);
				TFramebuffer framebuffer = new TFramebuffer();
				final TProgram program = TProgram.createBase();
				// Draws the 8x8 source through the base program into the 40x30 texture, with the
				// framebuffer bound only while the lambda runs.
				framebuffer.drawTo(texture, 0, null, null, Color.TRANSPARENT, false, () -> {
					program.setTexture(source);
					program.setVertexTransform(TRenderer.IDENTITY_MATRIX);
					program.draw();
				});
				r.textureId = texture.getTextureGPUID();
				r.framebufferId = framebuffer.framebufferGPUIDs.get();
				// Read back before the deletes below, while the texture still exists on the GPU.
				r.pixels = texture.readPixels(false);
				r.framebufferDeleted = framebuffer.deleteLocalIfAny();
				r.textureDeleted = texture.deleteLocalIfAny();
				source.deleteLocalIfAny();
				program.deleteLocalIfAny();
			} catch (Throwable t) {
				r.error = t;
			} finally {
				done.countDown();
			}
		});
		waitFor("the worker task", () -> done.getCount() == 0);

		if (r.error != null)
			throw new AssertionError(r.error);
		assertNotNull("no current context on the worker", r.context);
		// The worker's context must share its objects through the same share object as the
		// document.
		assertSame(doc.getContextShare(), r.context.getShare());
		assertTrue("the context is not current in EGL", r.eglCurrent);
		assertTrue(r.textureId > 0);
		assertTrue(r.framebufferId > 0);
		assertEquals(40, r.pixels.getWidth());
		assertEquals(30, r.pixels.getHeight());
		assertTrue(r.framebufferDeleted);
		assertTrue(r.textureDeleted);
		// the program compiled from the engine's generated sources
		boolean vertex = false, fragment = false;
		for (String source : ShadowGLES20Gpu.getShaderSources()) {
			// Each flag is set only if some compiled source has both the engine's header line and
			// the expected declaration.
			vertex |= source.startsWith("// TProgram vertex shader\n#version 100\n") && source.contains("attribute vec4 a_vertexPosition;");
			fragment |= source.startsWith("// TProgram fragment shader\n#version 100\n") && source.contains("uniform sampler2D u_texture;");
		}
		assertTrue("vertex shader source", vertex);
		assertTrue("fragment shader source", fragment);
		assertNull(TEgl.contextIfAny()); // the test thread is the UI thread: never bound
	}

	@Test
	public void aTaskScheduledByAScheduledTaskRunsOnALaterFrame() throws Exception {
		final Document doc = newDocument();

		final AtomicInteger ran = new AtomicInteger();
		// The inner task is scheduled from within the first task, so it can only run on a frame
		// after the one that ran the first.
		doc.scheduleRunnable(() -> doc.scheduleRunnable(ran::incrementAndGet));
		waitFor("the task the first task scheduled", () -> {
			// Each poll requests a frame, because scheduled tasks run only when a frame is drawn.
			doc.requestRender();
			return ran.get() == 1;
		});
	}

	@Test
	public void aPooledStoreComesBackWithTheSectionAskedFor() throws Exception {
		Document doc = newDocument();
		runOnWorker(doc, () -> {
			TStoreTexturePool pool = new TStoreTexturePool(0);
			TStoreTexture store = pool.obtain(64, 64);
			// Shrinks the store's section before release, so the next obtain must resize it rather
			// than keep 10x10.
			store.setSize(10, 10);
			pool.release(store);
			TStoreTexture obtained = pool.obtain(40, 30);
			// A 40x30 request fits within the released 64x64 store, so the pool hands back the
			// same object with its section set to 40x30.
			assertSame(store, obtained);
			assertEquals(40, obtained.getWidth());
			assertEquals(30, obtained.getHeight());
		});
	}

	/** Keeps, per thread, the pixels of the bitmap last uploaded with GLUtils.texImage2D */
	@Implements(GLUtils.class)
	public static class ShadowGLUtilsUploads {
		/**
		 * ThreadLocal, so the value is read on the same worker thread that made the upload.
		 */
		static final ThreadLocal<int[]> uploaded = new ThreadLocal<>();

		@Implementation
		protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
			// Stores only the pixels, instead of a GL upload.
			uploaded.set(pixels(bitmap));
		}
	}

	private static int[] pixels(Bitmap bitmap) {
		// One int per pixel. copyPixelsToBuffer copies the bitmap's stored pixel data unchanged
		// into the buffer's backing array.
		IntBuffer buffer = IntBuffer.allocate(bitmap.getWidth() * bitmap.getHeight());
		bitmap.copyPixelsToBuffer(buffer);
		return buffer.array();
	}

	@Test
	@Config(shadows = ShadowGLUtilsUploads.class)
	public void setPixelsOfTheSameSizeUploadsStraightAlphaWhenAskedTo() throws Exception {
		Document doc = newDocument();
		final Bitmap straight = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
		// Without premultiplication the colour channels keep their full values even when alpha is
		// 0x80 or 0.
		straight.setPremultiplied(false);
		// If this half-transparent pixel were premultiplied before upload, its colour channels
		// would be scaled down by its alpha.
		straight.setPixel(0, 0, 0x80FF4020);
		// Fully transparent white becomes 0 under premultiplication, so it shows whether straight
		// alpha survived.
		straight.setPixel(1, 0, 0x00FFFFFF);
		final int[][] uploaded = new int[1][];
		runOnWorker(doc, () -> {
			TTexture texture = new TTexture(2, 1, false);
			// Creates the GPU texture first, so setPixels with a bitmap of the same 2x1 size
			// updates an existing texture.
			texture.getTextureGPUID();
			texture.setPixels(straight, false);
			uploaded[0] = ShadowGLUtilsUploads.uploaded.get();
		});
		// The upload must match the bitmap's own stored pixels exactly.
		assertArrayEquals(pixels(straight), uploaded[0]);
	}
}
