/*
 * Drives the ways an outside image reaches the editor. The system document picker and the camera
 * add a layer to the open image, while the app's gallery in search mode and the drawer's open
 * command bring the image in as a new tab. Each test triggers a menu item and takes the activity
 * started for a result from the Robolectric shadow. It then answers that activity as the other app
 * would and waits on the layer list or the tab list. The last test also serializes the pending
 * request callback and puts the read-back copy in its place before the result arrives.
 */
package com.solvelin.TextureEditor.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.SparseArray;
import android.view.View;

import com.google.android.material.navigation.NavigationView;
import com.solvelin.ImageEditor.activities.search.IESearchActivity;
import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.appsupport.subclasses.StaticRequestCallback;
import com.zalvotec.ImageSearchActivity.GalleryTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;

/**
 * An image imported as a layer or as a new tab, from the system picker, the camera and the
 * app's own gallery in search mode.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportToolsTest extends ImportTestBase
{
	/**
	 * Fails at once with a message when the click started nothing, rather than with a null pointer
	 * later.
	 */
	private ShadowActivity.IntentForResult startedForResult()
	{
		ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
		assertTrue("nothing started for a result", started != null);
		return started;
	}

	private void waitForLayers(int n)
	{
		// After the count matches, waitForWorker lets pending worker tasks finish before the test
		// reads layer sizes.
		waitFor(n + " layers", () -> document().getLayers().size() == n);
		waitForWorker();
	}

	@Test
	public void pickerImage_isAddedAsALayer() throws Exception
	{
		openNewImage(200, 100, Color.WHITE);
		waitForLoaded();

		clickMenu(R.id.actionGallery);
		ShadowActivity.IntentForResult picker = startedForResult();
		// The started intent wraps the real pick intent as its EXTRA_INTENT extra; the inner one
		// must open image documents.
		Intent pick = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
		assertEquals("image/*", pick.getType());

		// A 50x40 green image; the new layer must take exactly these dimensions.
		Uri picked = galleryImage("picked.png", 50, 40, Color.GREEN);
		shadowOf(editor).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
		waitForLayers(2);
		Layer layer = document().getLayers().get(1);
		assertEquals(50, layer.getWidth());
		assertEquals(40, layer.getHeight());
	}

	@Test
	public void cameraPhoto_isAddedAsALayer() throws Exception
	{
		openNewImage(200, 100, Color.WHITE);
		waitForLoaded();

		clickMenu(R.id.actionCamera);
		ShadowActivity.IntentForResult camera = startedForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The camera is told where to write through EXTRA_OUTPUT, and the editor reads the photo
		// from that Uri.
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);

		// the camera app writes its photo where it was asked to
		File photo = imageFile("photo.png", 64, 48, Color.RED);
		// Writes the 64x48 PNG's bytes through the content resolver, as the camera app would,
		// before the result is delivered.
		try (OutputStream os = editor.getContentResolver().openOutputStream(output))
		{
			os.write(Files.readAllBytes(photo.toPath()));
		}
		// The result carries no data intent; the 64-pixel-wide layer checked next comes from the
		// bytes written above.
		shadowOf(editor).receiveResult(camera.intent, Activity.RESULT_OK, null);
		waitForLayers(2);
		assertEquals(64, document().getLayers().get(1).getWidth());
	}

	@Test
	public void galleryInSearchMode_opensThePickedImageInANewTab() throws Exception
	{
		// Puts one image in the gallery that the search activity will list.
		GalleryTestSupport.putImages(1);
		openNewImage(200, 100, Color.WHITE);
		waitForLoaded();

		((NavigationView) editor.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.action_drawer_gallery_list, 0);
		idle();
		// The drawer's gallery item starts the app's search activity for a result instead of
		// adding a layer.
		ShadowActivity.IntentForResult search = startedForResult();
		assertEquals(IESearchActivity.class.getName(), search.intent.getComponent().getClassName());

		// the app's gallery, started for the search: a tap on an image returns it
		IESearchActivity gallery = Robolectric.buildActivity(IESearchActivity.class, search.intent).setup().get();
		// The gallery activity is built from the intent the editor sent, so it runs in the mode
		// the editor asked for; the wait lets it lay out at least one child before the first is
		// tapped.
		GalleryTestSupport.idleUntil(() -> GalleryTestSupport.gallery(gallery).getChildCount() > 0);
		GalleryTestSupport.tap(gallery, 0);
		// A tap finishes the gallery with RESULT_OK, and its result intent is handed to the editor
		// unchanged.
		assertTrue(gallery.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());

		shadowOf(editor).receiveResult(search.intent, Activity.RESULT_OK, shadowOf(gallery).getResultIntent());
		// The picked image opens as a second tab whose document has one layer and a 40-pixel-wide
		// canvas.
		waitFor("a second tab", () -> TEApplication.getApp().getState().getTabs().size() == 2);
		waitForLoaded();
		assertEquals(40, document().getCanvasWidth());
		assertEquals(1, document().getLayers().size());
	}

	@Test
	public void pickerImageForANewDocument_keepsItsNewTabWhenTheEditorIsRestored() throws Exception
	{
		openNewImage(200, 100, Color.WHITE);
		waitForLoaded();

		((NavigationView) editor.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.action_drawer_open, 0);
		idle();
		ShadowActivity.IntentForResult picker = startedForResult();
		// the editor's state is saved and read back while the picker is open
		SparseArray<StaticRequestCallback> callbacks = editor.state.requestCallbacks;
		// The pending request's callback is the last entry of requestCallbacks; it is written and
		// read back with Java serialization, as when the editor's state is saved and restored
		// while the picker is open.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes))
		{
			out.writeObject(callbacks.valueAt(callbacks.size() - 1));
		}
		// Replacing the original with the read-back copy makes the result below go to that copy.
		callbacks.setValueAt(callbacks.size() - 1, (StaticRequestCallback) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject());

		Uri picked = galleryImage("picked.png", 50, 40, Color.GREEN);
		shadowOf(editor).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
		// The wait ends on either outcome, so a layer added to the old tab fails on the next
		// assertion with its message instead of by timeout.
		waitFor("the picked image", () -> TEApplication.getApp().getState().getTabs().size() == 2 || document().getLayers().size() == 2);
		assertEquals("opened in a new tab", 2, TEApplication.getApp().getState().getTabs().size());
	}
}
