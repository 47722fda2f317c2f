/*
 * Exercises the gallery screen with the shared gallery helpers imported statically. Each test
 * starts IESearchActivity through startAndAllowMedia and acts through taps, long presses, drawer
 * items, dialogs or activity results. It then checks the intent the screen hands to the editor.
 * editorIntent waits until a started activity is queued, takes it, and asserts the editor
 * component and the action. drawerItem fires a navigation menu item and idles. Test images come
 * from putImages, and recovery is checked by adding a tab to the application state before the
 * first start.
 */
package com.solvelin.TextureEditor.activities.search;

import static com.zalvotec.ImageSearchActivity.GalleryTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.solvelin.ImageEditor.activities.editor.IEEditorActivity;
import com.solvelin.ImageEditor.activities.search.IESearchActivity;
import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.activities.app.TEApplicationTab;
import com.solvelin.TextureEditor.documents.SaveFormat;
import com.zalvotec.ImageSearchActivity.media.ShadowWallpaperManager35;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TESearchFragmentTest {

	/** The intent the screen started last, checked to go to the editor with the given action. */
	private static Intent editorIntent(Activity activity, String action) {
		// The start may not have happened yet, so the helper polls with peek until an intent is
		// queued; get then removes it, so each call consumes exactly one started intent.
		idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(IEEditorActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(action, intent.getAction());
		return intent;
	}

	private static void drawerItem(IESearchActivity activity, int itemId) {
		NavigationView nav = activity.findViewById(R.id.nav_view);
		nav.getMenu().performIdentifierAction(itemId, 0);
		idle();
	}


	/**
	 * The last dialog shown, cast to AlertDialog so its buttons can be reached.
	 */
	private static AlertDialog latestDialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** A tap on a cell opens that image in the editor (action NEW with its uri). */
	@Test
	public void tapOpensTheImageInTheEditor() throws Exception {
		List<Uri> uris = putImages(2);
		IESearchActivity activity = startAndAllowMedia();
		// Cell index 1 holds the first inserted image, as the data check below confirms.
		tap(activity, 1);

		Intent intent = editorIntent(activity, "com.zalvotec.PhotoEditor.action.NEW");
		assertEquals(uris.get(0), intent.getData());
		// The progress view must be visible while the editor is starting.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.open_progress).getVisibility());
	}

	/** The browse button and the drawer open a file picked in the system picker (images, or any file for .ief/.lim). */
	@Test
	public void pickedFileOpensInTheEditor() {
		IESearchActivity activity = startAndAllowMedia();
		activity.findViewById(R.id.fab_browse).performClick();
		idle();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// The browse button starts a chooser that wraps the OPEN_DOCUMENT request; the result is
		// delivered for the chooser intent, since that is what the activity started.
		Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
		assertEquals("image/*", pick.getType());

		Uri picked = Uri.parse("content://com.android.providers.media.documents/document/image%3A7");
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
		idle();
		assertEquals(picked, editorIntent(activity, "com.zalvotec.PhotoEditor.action.OPEN").getData());

		// The drawer entry for layered files asks for any file type, because .ief and .lim files
		// are not images.
		drawerItem(activity, R.id.action_drawer_open_lim);
		pick = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
		assertEquals("*/*", pick.getType());
	}

	/** A new blank image of the size given in the dialog, and "just draw" with the draw tool. */
	@Test
	public void newImageDialogAndJustDraw() {
		IESearchActivity activity = startAndAllowMedia();
		drawerItem(activity, R.id.action_drawer_new);
		AlertDialog dialog = latestDialog();
		((EditText) dialog.findViewById(R.id.width)).setText("640");
		((EditText) dialog.findViewById(R.id.height)).setText("480");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent intent = editorIntent(activity, "com.zalvotec.PhotoEditor.action.NEW");
		assertEquals(640, intent.getIntExtra("WIDTH", 0));
		assertEquals(480, intent.getIntExtra("HEIGHT", 0));
		assertTrue(intent.hasExtra("BACKGROUND_COLOR"));
		assertEquals(null, intent.getData());

		// Just draw also starts a new image, with the Draw tool named in the TOOL extra.
		drawerItem(activity, R.id.action_drawer_just_draw);
		assertEquals("Draw", editorIntent(activity, "com.zalvotec.PhotoEditor.action.NEW").getStringExtra("TOOL"));
	}

	/** A new image from the image on the clipboard; with none there, the user is told. */
	@Test
	public void newImageFromClipboard() throws Exception {
		List<Uri> uris = putImages(1);
		IESearchActivity activity = startAndAllowMedia();
		drawerItem(activity, R.id.action_drawer_new_from_clipboard);
		// With an empty clipboard a message is shown and nothing is started; the test polls until
		// the message appears.
		idleUntil(() -> message(activity) != null);
		assertEquals("No image in clipboard", message(activity));
		assertEquals(null, shadowOf(activity).getNextStartedActivity());

		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		// Once a uri clip of the first image is on the clipboard, the same drawer item opens that
		// uri as a new image.
		clipboard.setPrimaryClip(ClipData.newUri(activity.getContentResolver(), "image", uris.get(0)));
		drawerItem(activity, R.id.action_drawer_new_from_clipboard);
		assertEquals(uris.get(0), editorIntent(activity, "com.zalvotec.PhotoEditor.action.NEW").getData());
	}

	/** A photo taken by the camera app is opened in the editor as a temporary file. */
	@Test
	public void cameraPhotoOpensInTheEditor() {
		IESearchActivity activity = startAndAllowMedia();
		drawerItem(activity, R.id.action_drawer_camera);
		Intent capture = shadowOf(activity).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// The capture request carries the output uri for the camera to write to; RESULT_OK with no
		// data intent is enough, and the editor receives a uri with the same last segment, flagged
		// as a temporary file.
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
		assertNotNull(output);

		shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
		idle();
		Intent intent = editorIntent(activity, "com.zalvotec.PhotoEditor.action.NEW");
		assertEquals(output.getLastPathSegment(), intent.getData().getLastPathSegment());
		assertTrue(intent.getBooleanExtra("isTempFile", false));
	}

	/** Duplicate the selected image under a new name, and copy its uri to the clipboard. */
	@Test
	public void selectionDuplicatesAndCopiesTheUri() throws Exception {
		List<Uri> uris = putImages(1);
		IESearchActivity activity = startAndAllowMedia();
		longPress(activity, 0);
		clickSelectionAction(activity, R.id.action_duplicate);
		AlertDialog prompt = latestDialog();
		EditText name = prompt.findViewById(R.id.prompt_text);
		// The prompt suggests the original title img0; the duplicate is found by its new title,
		// and its file must have the same byte length as the img0.png source in the cache
		// directory.
		assertEquals("img0", name.getText().toString());
		name.setText("copy of img0");
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Cursor copy = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] {MediaStore.MediaColumns.DATA}, MediaStore.MediaColumns.TITLE + "=?", new String[] {"copy of img0"}, null);
		assertTrue(copy.moveToFirst());
		assertEquals(new java.io.File(copy.getString(0)).length(), new java.io.File(activity.getCacheDir(), "img0.png").length());
		copy.close();

		// The gallery shows two cells once the copy is listed; cell 1 is then the original, whose
		// uri must end up on the clipboard.
		idleUntil(() -> gallery(activity).getCount() == 2);
		longPress(activity, 1);
		clickSelectionAction(activity, R.id.actionCopyToClipboard);
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(uris.get(0), clipboard.getPrimaryClip().getItemAt(0).getUri());
	}

	/** The drawer's wallpaper mode: the next image tapped becomes the wallpaper instead of opening. */
	@Test
	public void wallpaperModeSetsTheTappedImage() throws Exception {
		putImages(1);
		IESearchActivity activity = startAndAllowMedia();
		drawerItem(activity, R.id.action_drawer_wallpaper);
		tap(activity, 0);

		// After the tap the wallpaper holds a bitmap, the home screen is started and the
		// fragment's wallpaper action mode is cleared.
		assertNotNull(ShadowWallpaperManager35.getBitmap(WallpaperManager.FLAG_SYSTEM));
		assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertEquals(null, ((TESearchFragment) activity.frag).mSetWallpaperActionMode);
	}

	/**
	 * Documents open when the app last stopped are reopened in the editor at the next start;
	 * a second start within a minute asks first.
	 */
	@Test
	public void openDocumentsAreRecoveredAfterRestart() {
		TEApplication app = (TEApplication) RuntimeEnvironment.getApplication();
		// A tab added to the application state before the first start is reopened on that start
		// without a question.
		app.getState().getTabs().add(new TEApplicationTab("doc", SaveFormat.DEFAULT, null, 64, 48, false));
		ActivityController<IESearchActivity> first = start();
		editorIntent(first.get(), "com.zalvotec.PhotoEditor.action.RECOVER");
		first.pause().stop().destroy();

		// The second start comes right after the first, so a confirmation dialog must be answered
		// before the RECOVER intent is sent.
		IESearchActivity activity = start().get();
		idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		editorIntent(activity, "com.zalvotec.PhotoEditor.action.RECOVER");
	}
}
