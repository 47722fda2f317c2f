/*
 * Runs the image gallery screen end to end under Robolectric through the GalleryTestSupport
 * helpers: putImages adds PNGs to the device media store, and start() and allowMedia() launch the
 * launcher activity and grant the read permission. idleUntil() polls the main looper while
 * background reads and thumbnails finish. The tests check listing order and paging in pages of 20,
 * one reload per media change, and the error text when the media provider answers nothing. They
 * also check the share, details, delete and wallpaper actions of a long-press selection, setting
 * the user's delete consent through DeviceMediaStore and reading the wallpaper back from
 * ShadowWallpaperManager35.
 */
package com.zalvotec.ImageSearchActivity;

import static com.zalvotec.ImageSearchActivity.GalleryTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.solvelin.ImageEditor.activities.search.IESearchActivity;
import com.zalvotec.ImageSearchActivity.media.DeviceMediaStore;
import com.zalvotec.ImageSearchActivity.media.ShadowWallpaperManager35;
import com.zalvotec.ImageSearchActivity.widgets.ThumbGalleryAdapter.Item.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BasicSearchFragmentTest {

	/**
	 * Reads every adapter item's title in gallery order, including items scrolled out of view.
	 */
	private static List<String> titles(IESearchActivity activity) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < gallery(activity).getCount(); i++)
			titles.add(item(activity, i).title);
		return titles;
	}

	/** A fling to the last cell, frame by frame. */
	private static void scrollToEnd(IESearchActivity activity) {
		// Thirty 20 ms steps give the smooth scroll 600 ms of looper time to reach the last cell,
		// which is what makes the gallery ask for the next page.
		gallery(activity).smoothScrollToPosition(gallery(activity).getCount() - 1);
		for (int frame = 0; frame < 30; frame++)
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
	}

	/**
	 * which is a DialogInterface.BUTTON_* constant; idling afterwards runs what the click posts.
	 */
	private static void clickDialogButton(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		idle();
	}

	/**
	 * The start lists the device's images, newest first, with their thumbnails, once the user
	 * allowed the app's own request to read them; 25 images take two pages of 20.
	 */
	@Test
	public void startListsDeviceImagesNewestFirst() throws Exception {
		List<Uri> uris = putImages(25);
		IESearchActivity activity = start().get();
		// Until the user answers, only READ_MEDIA_IMAGES is requested and nothing is listed.
		idleUntil(() -> shadowOf(activity).getLastRequestedPermission() != null);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertArrayEquals(new String[] {READ_MEDIA_IMAGES}, request.requestedPermissions);
		assertEquals(0, gallery(activity).getCount());

		allowMedia(activity);
		// With 25 images the listing is a full page of 20 and a short page of 5; the short page is
		// why hasNoMoreResults() is already true below. Waiting on item 0's bitmap and LOADED
		// status covers the thumbnail load too.
		idleUntil(() -> gallery(activity).getCount() == 25 && item(activity, 0).getBitmap() != null
				&& item(activity, 0).status == Status.LOADED);
		// putImages gives img24 the latest time, 1000 + 24, so it comes first and img0 last.
		assertEquals("img24", titles(activity).get(0));
		assertEquals("img0", titles(activity).get(24));
		assertEquals(uris.get(24), item(activity, 0).result.getImageUri(activity));
		assertTrue(activity.frag.mSearchProvider.hasNoMoreResults());
	}

	/** Scrolling to the end reads the next page; after the last one nothing more is read. */
	@Test
	public void scrollingToTheEndReadsTheLastPageThenStops() throws Exception {
		putImages(45);
		IESearchActivity activity = startAndAllowMedia();
		// With 45 images the start lists two pages, 20 + 20 = 40, leaving 5. The first scroll
		// reads those 5, and the second finds nothing more, so the count stays 45 and the progress
		// bar is gone.
		assertEquals(40, gallery(activity).getCount());
		assertFalse(activity.frag.mSearchProvider.hasNoMoreResults());

		scrollToEnd(activity);
		idleUntil(() -> gallery(activity).getCount() == 45 && !activity.frag.mSearchProvider.isFetching());
		scrollToEnd(activity);
		idle();
		assertEquals(45, gallery(activity).getCount());
		assertEquals("img0", item(activity, 44).title);
		assertTrue(activity.frag.mSearchProvider.hasNoMoreResults());
		assertEquals(View.GONE, activity.findViewById(R.id.search_progress).getVisibility());
	}

	/**
	 * A new photo on the device reloads the gallery (it empties and fills again) once per change,
	 * also after earlier changes replaced the listing.
	 */
	@Test
	public void eachMediaChangeReloadsTheGalleryOnce() throws Exception {
		putImages(45);
		IESearchActivity activity = startAndAllowMedia();
		// An int array so the anonymous observer can count. A reload empties the adapter before
		// filling it, so each notification that sees zero items marks one reload; notifications
		// while it fills again see items and are not counted.
		final int[] reloads = {0};
		gallery(activity).getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				if (gallery(activity).getAdapter().getCount() == 0)
					reloads[0]++;
			}
		});
		// Each round adds one more image and waits for the refill to two pages, 40 cells. The
		// count must equal the round number, so the second change, made after the first replaced
		// the listing, also causes exactly one reload.
		for (int change = 1; change <= 2; change++) {
			putImages(1);
			idle();
			idleUntil(() -> gallery(activity).getCount() == 40 && !activity.frag.mSearchProvider.isFetching());
			assertEquals(change, reloads[0]);
		}
	}

	/** The media provider answers nothing: the gallery stays empty and says why, the screen stays. */
	@Test
	public void unreadableMediaShowsTheErrorText() {
		// Registering NoMediaProvider under MediaStore.AUTHORITY makes every media query return
		// null, which the screen turns into the snackbar text while the activity stays open.
		Robolectric.setupContentProvider(NoMediaProvider.class, MediaStore.AUTHORITY);
		IESearchActivity activity = start().get();
		allowMedia(activity);
		idleUntil(() -> message(activity) != null);
		assertEquals("Error: There was an error accessing the media gallery", message(activity));
		assertEquals(0, gallery(activity).getCount());
		assertEquals(View.GONE, activity.findViewById(R.id.search_progress).getVisibility());
		assertFalse(activity.isFinishing());
	}

	/** Share one or two selected images, and the details of one. */
	@Test
	public void selectionSharesAndShowsDetails() throws Exception {
		List<Uri> uris = putImages(2);
		IESearchActivity activity = startAndAllowMedia();
		// Item 0 is the newest, img1, so the single share below carries uris.get(1).
		longPress(activity, 0);
		assertEquals("1 selected", activity.frag.mSelectionActionMode.getTitle().toString());

		clickSelectionAction(activity, R.id.action_share);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(uris.get(1), share.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));

		// A tap while the action mode is active adds item 1, so both uris go out as
		// ACTION_SEND_MULTIPLE.
		tap(activity, 1);
		clickSelectionAction(activity, R.id.action_share);
		share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
		assertEquals(uris.size(), share.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class).size());

		// Tapping item 1 again drops it, leaving img1 alone; its details show the 40x30 size
		// putImages draws.
		tap(activity, 1);
		clickSelectionAction(activity, R.id.action_details);
		String details = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
		assertTrue(details, details.startsWith("File name: img1.png\n\nResolution: 40x30\n\nPath: "));
		assertTrue(details, details.endsWith("/DCIM/Camera/img1.png"));
	}

	/**
	 * Deleting another app's photo needs the user's consent (RecoverableSecurityException);
	 * once given, the photo is gone from the device and from the gallery.
	 */
	@Test
	public void deleteAsksForConsentThenRemovesTheImage() throws Exception {
		List<Uri> uris = putImages(2);
		IESearchActivity activity = startAndAllowMedia();
		longPress(activity, 0);
		clickSelectionAction(activity, R.id.action_delete);
		// Confirms the app's own delete dialog; the system consent request comes next.
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);

		ShadowActivity.IntentSenderRequest consent = shadowOf(activity).getLastIntentSenderRequest();
		assertNotNull(consent);
		// Nothing is removed before consent, so both cells stay. The user's answer is set in
		// DeviceMediaStore before the result is delivered with the recorded request code.
		assertEquals(2, gallery(activity).getCount());
		DeviceMediaStore.userAnswersWriteRequest(true);
		shadowOf(activity).callOnActivityResult(consent.requestCode, Activity.RESULT_OK, null);
		// After the delete only img0 is left, and querying the deleted uri returns no rows.
		idleUntil(() -> gallery(activity).getCount() == 1);

		assertEquals("img0", item(activity, 0).title);
		Cursor cursor = activity.getContentResolver().query(uris.get(1), null, null, null, null);
		assertEquals(0, cursor.getCount());
		cursor.close();
	}

	/** Deleting both images: each delete refreshes the gallery, which ends as empty as the device. */
	@Test
	public void deletingEveryImageEmptiesTheGallery() throws Exception {
		putImages(2);
		IESearchActivity activity = startAndAllowMedia();
		// A long press on 0 and a tap on 1 select both, so one confirmation and one consent cover
		// the two deletes.
		longPress(activity, 0);
		tap(activity, 1);
		clickSelectionAction(activity, R.id.action_delete);
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		DeviceMediaStore.userAnswersWriteRequest(true);
		shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, null);
		idleUntil(() -> !activity.frag.mSearchProvider.isFetching());

		Cursor cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
		assertEquals(0, cursor.getCount());
		cursor.close();
		// The titles are the failure message, so a leftover cell shows which image it is.
		assertEquals(titles(activity).toString(), 0, gallery(activity).getCount());
	}

	/** The selected image becomes the wallpaper and the home screen is shown. */
	@Test
	public void setAsWallpaperUsesTheSelectedImage() throws Exception {
		putImages(1);
		IESearchActivity activity = startAndAllowMedia();
		longPress(activity, 0);
		// Sets the system wallpaper from the one selected image, then opens the home screen.
		clickSelectionAction(activity, R.id.action_set_wallpaper);

		assertNotNull(ShadowWallpaperManager35.getBitmap(WallpaperManager.FLAG_SYSTEM));
		assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
	}

	/** A photo far larger than the wallpaper is decoded at a fraction of its size, not whole. */
	@Test
	public void setAsWallpaperDecodesALargePhotoSmaller() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "large.png");
		FileOutputStream os = new FileOutputStream(file);
		// For a 2560x1920 image the wallpaper comes back 640x480, a quarter of each side, so the
		// decode was scaled down rather than done at full size.
		Bitmap.createBitmap(2560, 1920, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
		os.close();
		DeviceMediaStore.addImage(file, 1000);
		IESearchActivity activity = startAndAllowMedia();
		longPress(activity, 0);
		clickSelectionAction(activity, R.id.action_set_wallpaper);

		Bitmap wallpaper = ShadowWallpaperManager35.getBitmap(WallpaperManager.FLAG_SYSTEM);
		assertEquals(640, wallpaper.getWidth());
		assertEquals(480, wallpaper.getHeight());
	}

	/** Wallpaper takes exactly one image: with a second one selected it is disabled. */
	@Test
	public void setAsWallpaperIsDisabledForTwoImages() throws Exception {
		putImages(2);
		IESearchActivity activity = startAndAllowMedia();
		longPress(activity, 0);
		// Enabled with one selected image, disabled once the tap adds a second.
		assertTrue(activity.frag.mSelectionActionMode.getMenu().findItem(R.id.action_set_wallpaper).isEnabled());
		tap(activity, 1);
		assertFalse(activity.frag.mSelectionActionMode.getMenu().findItem(R.id.action_set_wallpaper).isEnabled());
	}

	/** A media provider that can't be reached: every query answers null. */
	public static class NoMediaProvider extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) { return null; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}
}
