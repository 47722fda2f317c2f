/*
 * Opens images in several tabs of one editor activity and checks tab selection and the close flow.
 * openTwo starts the editor with one gallery image and delivers a second one through newIntent.
 * That leaves two tabs with the second selected and returns the first so a test can select it
 * again. The tests close tabs from the menu and answer "Save changes?" with Cancel, Yes or No.
 * They check the tab count, whether the activity finishes and whether the image file was
 * rewritten.
 */
package com.solvelin.ImageEditor.activities.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.activities.app.TEApplicationTab;
import com.solvelin.TextureEditor.activities.editor.TEEditorActivity;
import com.solvelin.TextureEditor.commands.MoveToCommand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Several images in tabs; select one; close with "Save changes?" when it changed */
@RunWith(RobolectricTestRunner.class)
public class EditorTabsTest extends EditorTestBase {

	private TEApplicationTab openTwo() throws Exception {
		openImage(galleryImage("first.png", 20, 20, Color.RED));
		waitForLoaded();
		TEApplicationTab first = tab();
		// The second image arrives as a new intent to the running activity, so it is added as a
		// second tab in the same editor.
		controller.newIntent(editorIntent(TEEditorActivity.ACTION_NEW).setData(galleryImage("second.png", 30, 30, Color.BLUE)));
		// The new tab becomes the selected one, and comparing it with first keeps the wait from
		// passing while the first tab is still selected.
		waitFor("the second tab", () -> editor.getTabs().size() == 2 && tab() != first);
		waitForLoaded();
		return first;
	}

	@Test
	public void tabsAreSelectedAndAnUnchangedOneClosesAtOnce() throws Exception {
		TEApplicationTab first = openTwo();
		assertEquals("second.png", tab().getName());

		editor.selectTab(first);
		idle();
		assertSame(first, tab());
		// The first image is 20 pixels wide and the second 30, so the width tells which document
		// is selected.
		assertEquals(20, editor.getSelectedDocument().getCanvasWidth());

		clickMenu(R.id.actionClose);
		assertNull("no question for an unchanged image", shownDialog());
		assertEquals(1, editor.getTabs().size());
		assertEquals("second.png", editor.getTabs().get(0).getName());
		// One tab is left, so closing this one does not end the activity.
		assertFalse(editor.isFinishing());
	}

	@Test
	public void closingAChangedImageAsksToSaveChanges() throws Exception {
		openImage(galleryImage("edited.png", 20, 20, Color.RED));
		waitForLoaded();
		tab().executeUsync(new MoveToCommand(document().getLayers().get(0), 3, 4));
		waitFor("the change", () -> tab().isChanged());

		clickMenu(R.id.actionClose);
		Dialog question = shownDialog("the question");
		assertTrue(dialogText(question).contains("Save changes?"));
		clickDialogButton(question, DialogInterface.BUTTON_NEUTRAL); // Cancel
		// Cancel keeps the tab open, so the count stays at 1.
		assertEquals(1, editor.getTabs().size());

		clickMenu(R.id.actionClose);
		clickDialogButton(shownDialog("the question again"), DialogInterface.BUTTON_POSITIVE); // Yes
		Dialog save = shownDialog("the save dialog");
		assertTrue(save.findViewById(R.id.format_png) != null);
		clickDialogButton(save, DialogInterface.BUTTON_POSITIVE); // to the gallery
		// The tab closes only once the gallery save completes, which this wait polls for.
		waitFor("the saved image's tab to close", () -> editor.getTabs().isEmpty());
		assertTrue("the last tab closed ends the editor", editor.isFinishing());
	}

	@Test
	public void closingANewImageThatWasNeverSavedAsksToSaveIt() {
		// A new image has never been saved, so closing asks the question even though no command
		// ran.
		openNewImage(20, 20, Color.RED);
		waitForLoaded();
		clickMenu(R.id.actionClose);
		assertTrue(dialogText(shownDialog("the question")).contains("Save changes?"));
	}

	@Test
	public void noDropsTheChanges() throws Exception {
		Uri image = galleryImage("dropped.png", 20, 20, Color.RED);
		openImage(image);
		waitForLoaded();
		tab().executeUsync(new MoveToCommand(document().getLayers().get(0), 3, 4));
		waitFor("the change", () -> tab().isChanged());
		// The byte count taken before closing is compared afterwards to show that No left the
		// gallery file as it was.
		long size = sizeOf(image);

		clickMenu(R.id.actionClose);
		clickDialogButton(shownDialog("the question"), DialogInterface.BUTTON_NEGATIVE); // No
		waitFor("the tab to close", () -> editor.getTabs().isEmpty());
		assertEquals("the image was not saved", size, sizeOf(image));
	}

	/**
	 * Counts the stream's bytes one read at a time until read returns -1, so an empty file gives
	 * 0.
	 */
	private static long sizeOf(Uri uri) throws Exception {
		try (java.io.InputStream is = context().getContentResolver().openInputStream(uri)) {
			long n = 0;
			while (is.read() != -1)
				n++;
			return n;
		}
	}
}
