package com.solvelin.ImageEditor.activities.editor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.robolectric.RuntimeEnvironment;

import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.activities.app.TEApplicationTab;
import com.solvelin.TextureEditor.activities.editor.TEEditorActivity;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.appsupport.helper.StorageHelper;
import com.zalvotec.ImageSearchActivity.media.DeviceMediaStore;
import com.zalvotec.ImageSearchActivity.media.DeviceStorageDocuments;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * Opens the editor (IEEditorActivity) the way the gallery does, on real image files, with the GPU
 * and MediaStore stand-ins of the test run. GL runs on the document's GL thread and worker, the
 * loaders on their own threads: {@link #waitFor} idles the main looper until a condition holds.
 * <p>
 * Typical use: {@code openImage(galleryImage("a.png", 40, 30))}, then {@link #waitForLoaded()}.
 */
public abstract class EditorTestBase {

	protected static final long TIMEOUT_MS = 20000;

	protected ActivityController<IEEditorActivity> controller;
	protected IEEditorActivity editor;

	protected static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs what is due on the main looper */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the main looper until the condition holds (fails after {@link #TIMEOUT_MS}). The looper's
	 * clock goes on with the real time, so delayed posts and animations run too.
	 */
	protected static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		idle();
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			try {
				Thread.sleep(10);
			}
			catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
	}

	/** A PNG file of the given size, filled with one colour, in the app's cache dir */
	protected static File imageFile(String name, int width, int height, int color) throws IOException {
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		new Canvas(b).drawColor(color);
		File f = new File(context().getCacheDir(), name);
		try (FileOutputStream os = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		return f;
	}

	/** An image in the device's gallery (MediaStore), as a camera would have put it */
	protected static Uri galleryImage(String name, int width, int height, int color) throws IOException {
		return DeviceMediaStore.addImage(imageFile(name, width, height, color));
	}

	/** A file under the device's external storage (path: e.g. "Documents/a.lim") */
	protected static File externalFile(String path) {
		return new File(Environment.getExternalStorageDirectory(), path);
	}

	/**
	 * The file made as a new, empty document, as the system picker answers "create" (and, once
	 * written, "open"): the uri of the device's documents provider for it.
	 */
	protected static Uri pickerDocument(File file) throws IOException {
		file.getParentFile().mkdirs();
		assertTrue("a new file", file.createNewFile());
		return DocumentsContract.buildDocumentUri(DeviceStorageDocuments.AUTHORITY, DeviceStorageDocuments.documentId(file));
	}

	/** Grants the storage permission the editor asks before opening shared files and saving */
	protected static void grantStoragePermissions() {
		shadowOf((Application) context()).grantPermissions(
				"android.permission.READ_MEDIA_IMAGES",
				"android.permission.READ_EXTERNAL_STORAGE",
				"android.permission.WRITE_EXTERNAL_STORAGE");
	}

	protected static Intent editorIntent(String action) {
		return new Intent(context(), IEEditorActivity.class).setAction(action);
	}

	/** Starts the editor with the intent and waits until its views are up */
	protected IEEditorActivity start(Intent intent) {
		grantStoragePermissions();
		controller = Robolectric.buildActivity(IEEditorActivity.class, intent).setup();
		editor = controller.get();
		idle();
		return editor;
	}

	/** Opens an image in the editor as the gallery does (action NEW with the image's uri) */
	protected IEEditorActivity openImage(Uri image) {
		return start(editorIntent(TEEditorActivity.ACTION_NEW).setData(image));
	}

	/** A new blank image, as the gallery's "New" dialog starts it */
	protected IEEditorActivity openNewImage(int width, int height, int color) {
		return start(editorIntent(TEEditorActivity.ACTION_NEW)
				.putExtra(TEEditorActivity.EXTRA_WIDTH, width)
				.putExtra(TEEditorActivity.EXTRA_HEIGHT, height)
				.putExtra(TEEditorActivity.EXTRA_BACKGROUND_COLOR, color));
	}

	protected TEApplicationTab tab() {
		return editor.getSelectedTab();
	}

	protected Document document() {
		return tab().getDocument();
	}

	/** Waits until the selected tab has its GL context and no blocking action (loading, saving) runs */
	protected void waitForLoaded() {
		waitFor("a selected tab", () -> editor.getSelectedTab() != null);
		waitFor("the document's GL context", () -> document().getContext() != null);
		waitFor("the document to be free", () -> !tab().isBlocked() && !document().getLayers().isEmpty());
		waitForWorker();
	}

	/**
	 * Waits until the tasks queued so far on the selected document's GL worker have run, then until
	 * the state persist threads have ended: after each command the tab serializes the whole app
	 * state (the toolchain's tool list too) on a new thread, which the next step must not change
	 * meanwhile.
	 */
	protected void waitForWorker() {
		final CountDownLatch done = new CountDownLatch(1);
		document().runInWorkerAsync(done::countDown);
		waitFor("the document's worker", () -> done.getCount() == 0);
		waitForPersistThreads();
		idle();
	}

	/** Joins the running "TabPersistThread"s and "PersistStateThread"s (fails after {@link #TIMEOUT_MS}) */
	protected static void waitForPersistThreads() {
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("TabPersistThread") || t.getName().equals("PersistStateThread")) {
				try {
					t.join(Math.max(1, end - System.currentTimeMillis()));
				}
				catch (InterruptedException e) {
					throw new AssertionError(e);
				}
				assertTrue("timed out waiting for " + t.getName(), !t.isAlive());
			}
	}

	/** Clicks an item of the editor's main menu (menu/document), as the user does */
	protected void clickMenu(int itemId) {
		clickMenu(editor.menuToolbar.getMenu(), itemId);
	}

	/** Clicks an item of the current tool's top toolbar (e.g. menu/layer of the selected layer) */
	protected void clickToolMenu(int itemId) {
		clickMenu(editor.getCurrentTool().topToolbar.getMenu(), itemId);
	}

	private static void clickMenu(Menu menu, int itemId) {
		assertTrue("no menu item " + itemId, menu.findItem(itemId) != null);
		waitForPersistThreads(); // e.g. of a command executed without waitForWorker: a new tool changes the state
		menu.performIdentifierAction(itemId, 0);
		idle();
	}

	/**
	 * Clicks the item of the tool's top toolbar with this title (items added in code all have id 0,
	 * e.g. a tool's OK, so they are clicked as items, not by id)
	 */
	protected void clickToolItem(String title) {
		waitForPersistThreads();
		Menu menu = editor.getCurrentTool().topToolbar.getMenu();
		for (int i = 0; i < menu.size(); i++)
			if (title.contentEquals(menu.getItem(i).getTitle())) {
				((androidx.appcompat.view.menu.MenuBuilder) menu).performItemAction(menu.getItem(i), 0);
				idle();
				return;
			}
		throw new AssertionError("no tool item " + title);
	}

	/**
	 * The app's dialog shown last, if it is showing. The full-screen "loading" screen that the ads
	 * show over the editor (com.zalvotec.ads.LoadingDialog) is left out.
	 */
	protected static Dialog shownDialog() {
		java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			Dialog d = shown.get(i);
			if (d.isShowing() && !d.getClass().getName().equals("com.zalvotec.ads.LoadingDialog"))
				return d;
		}
		return null;
	}

	/** Waits until a dialog shows (what: for the failure message) and returns it */
	protected static Dialog shownDialog(String what) {
		waitFor(what, () -> shownDialog() != null);
		return shownDialog();
	}

	/** Title and message of a dialog, one line each */
	protected static String dialogText(Dialog d) {
		StringBuilder sb = new StringBuilder();
		for (int id : new int[]{com.solvelin.TextureEditor.R.id.alertTitle, android.R.id.message}) {
			View v = d.findViewById(id);
			if (v instanceof TextView)
				sb.append(((TextView) v).getText()).append('\n');
		}
		return sb.toString();
	}

	/** Clicks a button of a dialog (DialogInterface.BUTTON_POSITIVE, _NEGATIVE or _NEUTRAL) */
	protected static void clickDialogButton(Dialog d, int which) {
		((androidx.appcompat.app.AlertDialog) d).getButton(which).performClick();
		idle();
	}

	/**
	 * Forgets what statics still hold from an earlier test in this JVM, as a new process would: the
	 * storage dirs StorageHelper chose, the roots androidx's FileProvider keeps per authority (each
	 * test has its own data dirs) and the editor or gallery TEApplication takes for the active one.
	 */
	public static void forgetStaticState() {
		StorageHelper.resetStorageAndCacheDirs();
		TEApplication.activeEditor = null;
		TEApplication.activeSearch = null;
		try {
			Field cache = FileProvider.class.getDeclaredField("sCache");
			cache.setAccessible(true);
			Map<?, ?> roots = (Map<?, ?>) cache.get(null);
			synchronized (roots) {
				roots.clear();
			}
		}
		catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	@Before
	public void forgetEarlierTests() {
		forgetStaticState();
	}

	@After
	public void closeEditor() {
		if (controller != null && !editor.isDestroyed()) {
			idle();
			controller.pause().stop().destroy();
			idle();
		}
	}
}
