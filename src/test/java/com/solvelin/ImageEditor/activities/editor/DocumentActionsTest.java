/*
 * Drives the editor's document menu under Robolectric and checks what each action leaves behind:
 * merging layers, sharing, setting the wallpaper and showing details. Each test opens a new or
 * gallery image and waits until it has loaded. It may then change the image with a command run on
 * the tab, and it clicks a menu item. It then polls with waitFor until the result shows in the
 * document, the started intents, the wallpaper shadow or the shown dialog.
 */
package com.solvelin.ImageEditor.activities.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.commands.AddLayerCommand;
import com.solvelin.TextureEditor.commands.MoveToCommand;
import com.solvelin.TextureEditor.documents.layers.ColorLayer;
import com.solvelin.TextureEditor.documents.layers.ImageLayer;
import com.zalvotec.ImageSearchActivity.media.ShadowWallpaperManager35;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;

/** Merge all layers, share, set as wallpaper, document details */
@RunWith(RobolectricTestRunner.class)
public class DocumentActionsTest extends EditorTestBase {

	@Test
	public void mergeAllLayersLeavesOneImageLayer() {
		openNewImage(40, 30, Color.WHITE);
		waitForLoaded();
		// The blank image starts with one layer, so this puts a 10 x 10 colour layer on top of it,
		// making two layers and the first history step.
		tab().executeUsync(new AddLayerCommand<>(new ColorLayer(10, 10, Color.RED)));
		waitFor("two layers", () -> document().getLayers().size() == 2);

		clickMenu(R.id.actionMergeAllLayers);
		// Position 2 is the add step followed by the merge, so waiting on both the count and the
		// position keeps the assertions from running before the merge is recorded.
		waitFor("the merge", () -> document().getLayers().size() == 1 && document().getHistory().getCurrentPosition() == 2);
		assertTrue(document().getLayers().get(0) instanceof ImageLayer);
		// The merged layer takes the canvas size, 40 x 30, not the 10 x 10 of the colour layer.
		assertEquals(40, document().getLayers().get(0).getWidth());
		assertEquals(30, document().getLayers().get(0).getHeight());
	}

	@Test
	public void aChangedImageIsSharedAsAPngThroughTheFileProvider() throws Exception {
		openImage(galleryImage("share.png", 40, 30, Color.BLUE));
		waitForLoaded();
		// Moving the layer marks the tab changed, which is the state the share is checked in.
		tab().executeUsync(new MoveToCommand(document().getLayers().get(0), 2, 2));
		waitFor("the change", () -> tab().isChanged());

		clickMenu(R.id.actionShare);
		waitFor("the share chooser", () -> shadowOf(editor).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(editor).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the send intent, which carries the PNG type and the content uri of the
		// image.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/png", send.getType());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The uri must come from the app's own file provider, whose authority is the package name
		// plus ".fileprovider".
		assertEquals(context().getPackageName() + ".fileprovider", stream.getAuthority());
		try (InputStream is = context().getContentResolver().openInputStream(stream)) {
			assertNotNull("the receiving app can read it", is);
		}
	}

	/** Sharing leaves the document as it was: its source stays the opened image and Done still offers to save */
	@Test
	public void afterSharingTheChangedImageDoneStillOffersToSave() throws Exception {
		Uri image = galleryImage("shared.png", 40, 30, Color.BLUE);
		openImage(image);
		waitForLoaded();
		tab().executeUsync(new MoveToCommand(document().getLayers().get(0), 2, 2));
		waitFor("the change", () -> tab().isChanged());
		clickMenu(R.id.actionShare);
		waitFor("the share chooser", () -> shadowOf(editor).peekNextStartedActivity() != null);
		// Lets the worker and persist threads finish what the share queued, so the checks below
		// see the tab after sharing.
		waitForWorker();

		assertEquals(image, tab().getSourceFile());
		clickMenu(R.id.actionDone);
		// The Done question still offers a new gallery image, so sharing did not count as a save.
		assertTrue(dialogText(shownDialog("the Done question")).contains("New image will be created in Gallery."));
	}

	@Test
	public void theImageBecomesTheWallpaper() {
		openNewImage(40, 30, Color.GREEN);
		waitForLoaded();
		clickMenu(R.id.actionSetWallpaper);
		// The wallpaper is set asynchronously and the shadow keeps a bitmap per flag, so polling
		// for the system one waits until it arrives.
		waitFor("the wallpaper", () -> ShadowWallpaperManager35.getBitmap(WallpaperManager.FLAG_SYSTEM) != null);
		Bitmap wallpaper = ShadowWallpaperManager35.getBitmap(WallpaperManager.FLAG_SYSTEM);
		assertTrue(wallpaper.getWidth() > 0 && wallpaper.getHeight() > 0);
	}

	@Test
	public void detailsShowSizeNameFormatAndPath() throws Exception {
		openImage(galleryImage("details.png", 40, 30, Color.BLUE));
		waitForLoaded();
		clickMenu(R.id.actionDetails);
		String text = dialogText(shownDialog("the details"));
		assertTrue(text, text.contains("Canvas size: 40 x 30 pixels"));
		assertTrue(text, text.contains("Name: details.png"));
		assertTrue(text, text.contains("Format: image/png"));
		// The path line names the file and no "not saved" text appears, because the image came
		// from the gallery.
		assertTrue(text, text.contains("details.png") && !text.contains("not saved"));
	}
}
