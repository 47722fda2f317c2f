/*
 * Drives the library's dialog helpers inside the app's real launcher activity and checks what each
 * button, cancel or back press reports. Every listener appends to the shared results list, so a
 * test checks the order and count of callbacks at the end. After each click the main looper is
 * drained, because callbacks and dismissals may be posted rather than run at once. Dialogs are
 * found by taking the most recently shown one, so each click must follow the show call it belongs
 * to.
 */
package com.solvelin.appsupport.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.activity.BaseApplication;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.LIS;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

	/**
	 * Built in startApp before each test.
	 */
	private BaseActivity<?, ?> activity;
	/**
	 * JUnit makes a new instance for each test, so the list starts empty every time.
	 */
	private final List<Object> results = new ArrayList<>();

	/** The program's launcher activity, with the first-start consent already given */
	@Before
	public void startApp() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		BaseApplication<?> app = (BaseApplication<?>) context;
		// commit() writes synchronously, so the flag is stored before the activity below is
		// created and reads it.
		AH.getSettings(context).edit().putBoolean(app.consentKey, true).commit();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The launcher class is taken from the package's launch intent, so the test follows
		// whichever activity the manifest declares.
		activity = (BaseActivity<?, ?>) Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(BaseActivity.class), launch).setup().get();
		idle();
	}

	private static void idle() {
		// Runs every task queued on the main looper, including those that dialog clicks post.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AlertDialog latest() {
		// The cast holds only for dialogs built as androidx AlertDialogs.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	/**
	 * Each call returns a new listener, so each dialog's answer is recorded separately, as true or
	 * false.
	 */
	private LIS.OnFinishedListener recorder() {
		return new LIS.OnFinishedListener() {
			@Override
			public void onFinished(boolean positive) {
				results.add(positive);
			}
		};
	}

	/** Positive gives true, negative false, a cancel false; each answer is given once */
	@Test
	public void confirmAnswersReachTheListener() {
		DialogConfirm.show(activity, "t", "m", recorder());
		click(latest(), AlertDialog.BUTTON_POSITIVE);
		DialogConfirm.show(activity, "t", "m", "Yes", "No", recorder());
		click(latest(), AlertDialog.BUTTON_NEGATIVE);
		DialogConfirm.show(activity, "t", "m", "Restore", "Close", true, recorder());
		// Cancelling rather than pressing a button must still reach the listener, reporting false.
		latest().cancel();
		idle();
		assertEquals(List.of(true, false, false), results);

		DialogConfirm.showActionAndCancel(activity, "m", "Do", new Runnable() {
			@Override
			public void run() {
				results.add("action");
			}
		});
		AlertDialog action = latest();
		assertEquals("Do", action.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		click(action, AlertDialog.BUTTON_NEGATIVE);
		// The count is still 3 from the confirm dialogs above, which shows that the action
		// Runnable did not run on the negative button.
		assertEquals(3, results.size());
	}

	/** The info dialog's close action runs when its button closes it */
	@Test
	public void infoRunsItsCloseAction() {
		DialogInfo.show(activity, "t", "m", null, new Runnable() {
			@Override
			public void run() {
				results.add("closed");
			}
		});
		AlertDialog dialog = latest();
		// With a null button text the dialog falls back to the library's OK string.
		assertEquals(activity.getString(R.string.t_Ok), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		assertFalse(dialog.isShowing());
		assertEquals(List.of("closed"), results);
	}

	/** OK passes the text; a listener answering false keeps the prompt open, true closes it; Cancel passes nothing */
	@Test
	public void promptStaysOpenUntilTheListenerAccepts() {
		DialogPrompt.show(activity, "Rename", "old", false, new DialogPrompt.OnConfirmListener() {
			@Override
			public boolean onConfirm(String text) {
				results.add(text);
				// Returns false for empty text, so the first OK with "" must leave the dialog
				// open.
				return text.length() > 0;
			}
		});
		AlertDialog dialog = latest();
		EditText field = dialog.findViewById(R.id.prompt_text);
		assertEquals("old", field.getText().toString());
		field.setText("");
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		assertTrue(dialog.isShowing());
		field.setText("new");
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		assertFalse(dialog.isShowing());
		assertEquals(List.of("", "new"), results);

		DialogPrompt.showCapitalised(activity, "Preset name", "x", new DialogPrompt.OnConfirmListener() {
			@Override
			public boolean onConfirm(String text) {
				results.add("called");
				return true;
			}
		});
		click(latest(), AlertDialog.BUTTON_NEGATIVE);
		// Cancel must not call the listener, so the count stays at the two calls from the first
		// prompt.
		assertEquals(2, results.size());
	}

	/** The builder's dialog reports the pressed button by its text and can't be cancelled */
	@Test
	public void confirmBuilderReportsThePressedButton() {
		new DialogConfirmBuilder(activity, "An error has occurred", new TextView(activity)) {
			{
				// Given three labels, the second one goes on the neutral button, which the click
				// below relies on.
				buttons("Restart", "Reload", "Ignore");
			}

			@Override
			public boolean onButtonClick(CharSequence text) {
				results.add(text.toString());
				// Even though this returns false, the neutral click below is still expected to
				// close the dialog.
				return false;
			}
		}.show();
		AlertDialog dialog = latest();
		// A back press must not dismiss this dialog, so it is still showing afterwards.
		dialog.onBackPressed();
		assertTrue(dialog.isShowing());
		click(dialog, AlertDialog.BUTTON_NEUTRAL);
		assertFalse(dialog.isShowing());
		assertEquals(List.of("Reload"), results);
	}
}
