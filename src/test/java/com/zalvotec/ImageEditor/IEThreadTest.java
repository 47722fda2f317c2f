/*
 * Drives the editor's document thread through an IEView built on a started ImageEditor_Activity:
 * setup loads a 40x30 red PNG as the only layer, then each test sends a command, a save, an open
 * or a redraw. settle() lets the thread and the main looper answer before anything is asserted.
 * Results are read off the shared iev: its undo list, layer list, shown toasts and screen bitmap.
 */
package com.zalvotec.ImageEditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Looper;

import com.zalvotec.ImageEditor.commands.Command;
import com.zalvotec.ImageEditor.commands.DrawTextCommand;
import com.zalvotec.ImageEditor.commands.MoveCommand;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The old editor's document thread, driven through IEView as the editor screen drives it. The
 * view is not laid out, so nothing is drawn on screen.
 */
@RunWith(RobolectricTestRunner.class)
public class IEThreadTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private IEView iev;

	@Before
	public void openImage() throws Exception {
		ImageEditor_Activity activity = Robolectric.buildActivity(ImageEditor_Activity.class).setup().get();
		iev = new IEView(activity, null, null, activity);
		// The file is loaded on the document thread, so the layer count is only checked after
		// settle().
		iev.addLayerFromFile(png(40, 30).getPath(), true, false, null, null);
		settle();
		assertEquals(1, iev.ie.layers.size());
	}

	private File png(int w, int h) throws Exception {
		File f = tmp.newFile("photo.png");
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(f)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	/** Waits until the document thread has handled what was sent, then runs its answers on the UI thread */
	private void settle() throws InterruptedException {
		// The marker posted to threadHandler runs only after everything sent earlier, and idling
		// the main looper then runs the answers. Those answers may send more work to the thread,
		// which the second round waits for.
		for (int i = 0; i < 2; i++) {
			final CountDownLatch done = new CountDownLatch(1);
			iev.ie.threadHandler.post(done::countDown);
			assertTrue(done.await(30, TimeUnit.SECONDS));
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void move() throws InterruptedException {
		// Adds exactly one undo entry, the baseline the failure test compares against.
		iev.runActions(new ArrayList<Command>(Arrays.asList(
				new MoveCommand(iev, iev.getCurrLayers(), true, "move", 5, 5, 0.5f, 0))));
		settle();
		assertEquals(1, iev.ie.undoList.size());
	}

	@Test
	public void aFailedSaveOrOpenKeepsTheLastEdit() throws Exception {
		move();

		// The parent folder does not exist, so writing fails: the error toast appears and the undo
		// list keeps its one entry.
		iev.save(new File(tmp.getRoot(), "no such folder/out.png").getPath(), "png", null);
		settle();
		assertTrue(ShadowToast.showedToast("Error saving image"));
		assertEquals(1, iev.ie.undoList.size());

		// A .psd holding plain ASCII text fails to open, leaving the undo list and the layers as
		// they were.
		File psd = tmp.newFile("broken.psd");
		try (FileOutputStream out = new FileOutputStream(psd)) {
			out.write("not a psd".getBytes("US-ASCII"));
		}
		iev.addLayerFromFile(psd.getPath(), false, false, null, null);
		settle();
		assertEquals(1, iev.ie.undoList.size());
		assertEquals(1, iev.ie.layers.size());
	}

	@Test
	public void textInAFontThatIsNotInstalledSaysSo() throws Exception {
		iev.runActions(new ArrayList<Command>(Arrays.asList(new DrawTextCommand(iev, iev.getCurrLayers(), false,
				"text", new RectF(2, 2, 30, 20), "Hi", "No Such Font", Color.BLUE, 12f, false, false))));
		settle();
		assertTrue(ShadowToast.showedToast("Invalid font file"));
		assertEquals(1, iev.ie.undoList.size());
		assertEquals(2, iev.ie.layers.size());
	}

	/** A laid-out document is drawn on screen over the transparency tile */
	@Test
	public void aLaidOutDocumentIsDrawn() throws Exception {
		// Gives the view an 80x60 size so the redraw has a target; the centre pixel (40, 30)
		// should show the red layer.
		iev.iesv.layout(0, 0, 80, 60);
		iev.ie.threadHandler.post(() -> iev.ie.refreshScreen());
		settle();
		assertEquals(Color.RED, iev.ie.screenBmp.getPixel(40, 30));
	}
}
