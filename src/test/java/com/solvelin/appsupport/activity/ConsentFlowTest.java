package com.solvelin.appsupport.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.solvelin.ads.AdType;
import com.solvelin.appsupport.R;
import com.solvelin.appsupport.components.GalleryView;
import com.solvelin.appsupport.helper.AH;
import com.zalvotec.ImageSearchActivity.media.DeviceMediaStore;
import com.zalvotec.ads.AdHelper;
import com.zalvotec.ads.AdHelperTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ConsentFlowTest {

	private BaseApplication<?> app;

	@Before
	public void deviceWithOneImage() throws Exception {
		app = (BaseApplication<?>) RuntimeEnvironment.getApplication();
		File image = new File(app.getCacheDir(), "photo.png");
		try(FileOutputStream out = new FileOutputStream(image)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		DeviceMediaStore.addImage(image);
		shadowOf((Application) app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
		AdHelperTest.freshAdState();
	}

	@After
	public void leaveNoAdState() throws ReflectiveOperationException {
		AdHelperTest.freshAdState();
	}

	private BaseActivity<?, ?> start() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		try {
			Class<? extends BaseActivity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(BaseActivity.class);
			return Robolectric.buildActivity(launcher, launch).setup().get();
		} catch(ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Idles the main looper, letting background work (ad show delay, gallery pages) come back, until the gallery lists or ~10 s pass */
	private static int galleryCountAfterIdle(BaseActivity<?, ?> activity) throws InterruptedException {
		GalleryView gallery = activity.findViewById(R.id.gallery);
		for(int i = 0; i < 200 && gallery.getCount() == 0; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		return gallery.getCount();
	}

	/**
	 * First start (consent version 2, the consent SDK): consent is not required here, that is
	 * recorded, the install interstitial is tried and finds no ad, and then the gallery lists.
	 */
	@Test
	public void firstStartConsentThenInterstitialNoFillThenGallery() throws Exception {
		assertEquals(2, app.consentVersion);
		assertFalse(app.settHasPPConsent);

		BaseActivity<?, ?> activity = start();

		assertEquals(1, galleryCountAfterIdle(activity));
		SharedPreferences settings = AH.getSettings(app);
		assertTrue(settings.getBoolean(app.consentKey, false));
		assertTrue(settings.getBoolean(app.consentKey + "_not_required", false));
		// the interstitial was tried, and its load failed (no fill) rather than timed out
		String interstitial = AdHelper.getDebugPlatformInfo(activity, app.adManager.adsPlatforms.get(0), AdType.Interstitial);
		assertTrue(interstitial, interstitial.contains("State: ERROR") && interstitial.contains("Consecutive failed loads: 1"));
	}

	/**
	 * Consent version 1, the app's own dialog: until it is accepted nothing is recorded and the
	 * gallery waits (reading the privacy policy keeps it open); accepting records it, and a later
	 * start neither asks again nor waits.
	 */
	@Test
	public void ownConsentDialogRecordsTheAnswer() throws Exception {
		app.consentVersion = 1;
		app.consentKey = "pp_consent";

		BaseActivity<?, ?> activity = start();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertFalse(AH.getSettings(app).getBoolean("pp_consent", false));
		assertEquals(0, ((GalleryView) activity.findViewById(R.id.gallery)).getCount());
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(dialog.isShowing());

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(AH.getSettings(app).getBoolean("pp_consent", false));
		assertEquals(1, galleryCountAfterIdle(activity));

		// next start: the answer is read back from the settings
		activity.finish();
		app.settHasPPConsent = false;
		app.loadSettings();
		assertTrue(app.settHasPPConsent);
		int dialogs = ShadowDialog.getShownDialogs().size();
		BaseActivity<?, ?> again = start();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		assertEquals(1, galleryCountAfterIdle(again));
	}
}
