/*
 * Drives the save dialog and the other save actions of the document menu, and checks where the
 * image ends up. saveDialog opens the dialog and may pick a format. Its positive button saves to
 * the gallery and its neutral one goes to the system picker. Results are read back from the
 * gallery's content provider, from the picked file as a zip, or from the opened image's file on
 * disk. After each save the tab must be unchanged and free. Overwrite also passes through the
 * gallery's write consent, which the test answers through DeviceMediaStore.
 */
package com.solvelin.ImageEditor.activities.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.RadioButton;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.activities.app.TEApplicationTab;
import com.solvelin.TextureEditor.commands.MoveToCommand;
import com.solvelin.TextureEditor.documents.SaveFormat;
import com.zalvotec.ImageSearchActivity.media.DeviceMediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Save and export: formats to the gallery, to a chosen location, overwrite, save and close */
@RunWith(RobolectricTestRunner.class)
public class SaveExportTest extends EditorTestBase {

	/** Opens the save dialog from the menu with the format picked (null: the default one) */
	private Dialog saveDialog(Integer formatId) {
		clickMenu(R.id.actionSave);
		Dialog d = shownDialog("the save dialog");
		// With null the dialog is returned untouched, keeping the format it starts with.
		if (formatId != null) {
			((CheckBox) d.findViewById(R.id.show_quality_options)).setChecked(true);
			((RadioButton) d.findViewById(formatId)).setChecked(true);
		}
		return d;
	}

	private String mimeTypeInGallery(Uri uri) {
		return galleryColumn(uri, MediaStore.MediaColumns.MIME_TYPE);
	}

	private static String galleryColumn(Uri uri, String column) {
		// Queries just one column of the row behind the uri, and a null cursor or a missing row
		// fails the test instead of returning null.
		try (Cursor c = context().getContentResolver().query(uri, new String[]{column}, null, null, null)) {
			assertTrue("no gallery row " + uri, c != null && c.moveToFirst());
			return c.getString(0);
		}
	}

	@Test
	public void rasterFormatsAreExportedToTheGallery() {
		openNewImage(30, 20, Color.YELLOW);
		waitForLoaded();
		int[] formats = {R.id.format_png, R.id.format_jpg, R.id.format_webp};
		String[] types = {"image/png", "image/jpeg", "image/webp"};
		Uri previous = null;
		for (int i = 0; i < formats.length; i++) {
			clickDialogButton(saveDialog(formats[i]), DialogInterface.BUTTON_POSITIVE); // Gallery
			final Uri before = previous;
			// Each export gives the tab a new gallery uri, so the wait needs one that differs from
			// the previous pass. In the JPEG pass, before is the PNG's uri, and the wait passes
			// only on the next uri once the tab is free.
			waitFor("the " + types[i] + " export", () -> tab().getSourceFile() != null && !tab().getSourceFile().equals(before) && !tab().isBlocked());
			Uri saved = tab().getSourceFile();
			assertEquals(MediaStore.AUTHORITY, saved.getAuthority());
			assertEquals(types[i], mimeTypeInGallery(saved));
			// A finished export counts as saved, leaving the tab unchanged.
			assertFalse(tab().isChanged());
			previous = saved;
		}
	}

	@Test
	public void aLayeredImageIsSavedToAChosenLocation() throws Exception {
		openNewImage(30, 20, Color.YELLOW);
		waitForLoaded();
		clickDialogButton(saveDialog(R.id.format_lim), DialogInterface.BUTTON_NEUTRAL); // Choose location

		// Choose location starts the system picker for a result. The test plays the picker by
		// creating the file and answering with its document uri.
		ShadowActivity.IntentForResult picker = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
		File chosen = externalFile("Documents/chosen.lim");
		Uri document = pickerDocument(chosen);
		shadowOf(editor).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(document));
		// The save is done when the tab's source is the picked document and the tab is free again.
		waitFor("the saved file", () -> document.equals(tab().getSourceFile()) && !tab().isBlocked());

		assertEquals(SaveFormat.LIM, tab().saveFormat);
		// The LIM file is a zip, and filtering its entries for ".json" and "thumb" must give
		// exactly the document and its thumbnail, in that order.
		assertEquals(Arrays.asList("document.json", "thumb.png"), entriesOf(chosen, ".json", "thumb"));
	}

	@Test
	public void overwriteReplacesTheOpenedImageOnceTheUserAllows() throws Exception {
		Uri image = galleryImage("holiday.png", 30, 20, Color.RED);
		openImage(image);
		waitForLoaded();
		File file = new File(galleryColumn(image, MediaStore.MediaColumns.DATA));
		// Setting the modification time to 1000 ms lets any rewrite show up as a later time at the
		// end.
		assertTrue(file.setLastModified(1000));
		tab().executeUsync(new MoveToCommand(document().getLayers().get(0), 5, 5));
		waitFor("the change", () -> tab().isChanged());

		clickMenu(R.id.actionOverwrite);
		Dialog replace = shownDialog("the replace question");
		assertTrue(dialogText(replace).contains(editor.getString(R.string.t_image_overwrite_confirm_replace_title)));
		clickDialogButton(replace, DialogInterface.BUTTON_POSITIVE);

		// the gallery asks the user before another app's image is changed
		waitFor("the consent request", () -> shadowOf(editor).getLastIntentSenderRequest() != null);
		// The user's answer to the write request is set first, then the result is delivered under
		// the request's own code, as after the consent screen.
		DeviceMediaStore.userAnswersWriteRequest(true);
		shadowOf(editor).callOnActivityResult(shadowOf(editor).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, null);
		waitFor("the overwrite", () -> !tab().isChanged() && !tab().isBlocked());

		// Overwrite keeps the same gallery uri while the file on disk gets a newer time.
		assertEquals(image, tab().getSourceFile());
		assertTrue("the image was rewritten", file.lastModified() > 1000);
	}

	@Test
	public void saveAndCloseCreatesAGalleryImageAndClosesTheTab() {
		openNewImage(30, 20, Color.YELLOW);
		waitForLoaded();
		TEApplicationTab tab = tab();
		tab.executeUsync(new MoveToCommand(document().getLayers().get(0), 1, 1));
		waitFor("the change", tab::isChanged);
		// Records the newest gallery image before Done, so the saved one can be told apart as a
		// new row.
		Uri before = lastGalleryImage();

		clickMenu(R.id.actionDone);
		Dialog confirm = shownDialog("the save-and-close question");
		assertTrue(dialogText(confirm).contains("New image will be created in Gallery."));
		clickDialogButton(confirm, DialogInterface.BUTTON_POSITIVE);
		waitFor("the tab to close", () -> editor.getTabs().isEmpty());

		Uri saved = lastGalleryImage();
		assertNotNull("saved before closing", saved);
		// The newest row after closing must differ from the one before, so Done added an image,
		// and with no format chosen its type is PNG.
		assertNotEquals("a new image", before, saved);
		assertEquals("image/png", mimeTypeInGallery(saved));
	}

	private Uri lastGalleryImage() {
		// Sorts the gallery's images by id, highest first, so the first row is the newest. It
		// returns null when there is no cursor or no image, and otherwise appends the id to the
		// images content uri.
		try (Cursor c = context().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[]{MediaStore.MediaColumns._ID}, null, null, MediaStore.MediaColumns._ID + " DESC")) {
			return c != null && c.moveToFirst()
					? Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getString(0)) : null;
		}
	}

	/** Names of the zip's entries that contain one of the parts, in order */
	static java.util.List<String> entriesOf(File zip, String... parts) throws Exception {
		java.util.List<String> names = new java.util.ArrayList<>();
		try (ZipInputStream zis = new ZipInputStream(new java.io.FileInputStream(zip))) {
			// Checks each entry against every part, so an entry containing two parts is added
			// twice, and a zip with no entries gives an empty list.
			for (ZipEntry e; (e = zis.getNextEntry()) != null; )
				for (String p : parts)
					if (e.getName().contains(p))
						names.add(e.getName());
		}
		return names;
	}
}
