package com.zalvotec.ImageSearchActivity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.solvelin.ImageEditor.activities.editor.EditorTestBase;
import com.solvelin.ImageEditor.activities.search.IESearchActivity;
import com.solvelin.appsupport.components.GalleryView;
import com.zalvotec.ImageSearchActivity.media.DeviceMediaStore;
import com.zalvotec.ImageSearchActivity.widgets.SearchGalleryAdapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The gallery screen as the tests drive it: images put into the device, the start, the cells. */
public class GalleryTestSupport {

	public static final String READ_MEDIA_IMAGES = "android.permission.READ_MEDIA_IMAGES";

	/** Puts n small images into the device's media store, "img0" first and oldest; their uris in that order. */
	public static List<Uri> putImages(int n) throws Exception {
		List<Uri> uris = new ArrayList<>();
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		for (int i = 0; i < n; i++) {
			File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "img" + i + ".png");
			FileOutputStream os = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
			os.close();
			uris.add(DeviceMediaStore.addImage(file, 1000 + i));
		}
		return uris;
	}

	/**
	 * The manifest's launcher activity, started as Android starts it. What statics kept from a test
	 * before (storage dirs, FileProvider roots, the active activities) is forgotten, as in a new process.
	 */
	public static ActivityController<IESearchActivity> start() {
		EditorTestBase.forgetStaticState();
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<IESearchActivity> controller = Robolectric.buildActivity(IESearchActivity.class, launch).setup();
		idle();
		return controller;
	}

	/** The user allows the app's pending request to read the images. */
	public static void allowMedia(IESearchActivity activity) {
		idleUntil(() -> shadowOf(activity).getLastRequestedPermission() != null);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
		int[] results = new int[request.requestedPermissions.length];
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
		// the system's permission screen is done with
		shadowOf(activity).clearNextStartedActivities();
		idle();
	}

	/** start() and allowMedia(), then waits for the first listing to settle. */
	public static IESearchActivity startAndAllowMedia() {
		final IESearchActivity activity = start().get();
		allowMedia(activity);
		idleUntil(() -> !activity.frag.mSearchProvider.isFetching() && activity.findViewById(R.id.search_progress).getVisibility() != View.VISIBLE);
		return activity;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (background reads and thumbs included), at most 10 s. */
	public static void idleUntil(BooleanSupplier condition) {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			idle();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		idle();
		assertTrue("condition not reached in time", condition.getAsBoolean());
	}

	public static GalleryView gallery(IESearchActivity activity) {
		return activity.findViewById(R.id.gallery);
	}

	public static SearchGalleryAdapter.Item item(IESearchActivity activity, int position) {
		return (SearchGalleryAdapter.Item) gallery(activity).getAdapter().getItem(position);
	}

	/** The cell at position as laid out on screen. */
	public static View cell(IESearchActivity activity, int position) {
		GalleryView gallery = gallery(activity);
		return gallery.getChildAt(position - gallery.getFirstVisiblePosition());
	}

	/** A tap on the cell's card. */
	public static void tap(IESearchActivity activity, int position) {
		cell(activity, position).findViewById(R.id.materialCardView).performClick();
		idle();
	}

	/** A long press on the cell's card: selects it (the selection action mode starts). */
	public static void longPress(IESearchActivity activity, int position) {
		cell(activity, position).findViewById(R.id.materialCardView).performLongClick();
		idle();
	}

	/** A tap on an item of the selection's action mode (long press first). */
	public static void clickSelectionAction(IESearchActivity activity, int itemId) {
		assertTrue(activity.frag.mSelectionActionMode.getMenu().performIdentifierAction(itemId, 0));
		idle();
	}

	/** The text of the message bar shown last, or null. */
	public static String message(IESearchActivity activity) {
		View text = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
		return text instanceof TextView ? ((TextView) text).getText().toString() : null;
	}
}
