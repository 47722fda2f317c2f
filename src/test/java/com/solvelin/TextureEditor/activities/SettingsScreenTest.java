/*
 * Drives the settings screen under Robolectric. Each test opens IEPreferenceActivity with
 * openSettings, looks up preferences by key in the fragment tagged "frag", and changes them the
 * way a user would. It then checks the stored SharedPreferences, the application fields they feed,
 * and the editor screens or dialogs they lead to. The two fields hold the screen opened last, so
 * openSettings must run before pref or choose, and closeSettings destroys that screen after each
 * test unless the test already did. Tests that need the editor open it first with the base class
 * helpers, pause it, and bring it back with returnToEditor.
 */
package com.solvelin.TextureEditor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.TwoStatePreference;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.solvelin.ImageEditor.activities.IEPreferenceActivity;
import com.solvelin.ImageEditor.activities.editor.EditorTestBase;
import com.solvelin.ImageEditor.activities.search.IESearchActivity;
import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.activities.app.TEApplicationTab;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.helpers.EditorHelper;
import com.solvelin.TextureEditor.tools.shortcuts.Shortcut;
import com.solvelin.TextureEditor.tools.shortcuts.ShortcutGroup;
import com.solvelin.TextureEditor.tools.shortcuts.Shortcuts;
import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.components.ExtListPreference;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.StorageHelper;
import com.zalvotec.ImageSearchActivity.media.DeviceStorageDocuments;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The settings screen (IEPreferenceActivity over TEPreferenceActivity and
 * BasePreferenceFragment, built from R.xml.settings), its jobs, and the error dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest extends EditorTestBase
{
	/**
	 * Controller of the settings screen opened last; each openSettings call replaces it, and it
	 * stays null in tests that never open the screen.
	 */
	private ActivityController<IEPreferenceActivity> settingsController;
	private IEPreferenceActivity settings;

	/**
	 * Storage permissions are granted before setup because the screen is created during setup; the
	 * method idles before returning so callers find the screen's fragment in place.
	 */
	private IEPreferenceActivity openSettings(Intent intent)
	{
		grantStoragePermissions();
		settingsController = Robolectric.buildActivity(IEPreferenceActivity.class, intent).setup();
		settings = settingsController.get();
		idle();
		return settings;
	}

	private IEPreferenceActivity openSettings()
	{
		return openSettings(new Intent(context(), IEPreferenceActivity.class));
	}

	/**
	 * The unchecked cast lets each caller receive the preference subtype it assigns to; a wrong
	 * key fails here with the key in the message, not later as a NullPointerException.
	 */
	@SuppressWarnings("unchecked")
	private <P extends Preference> P pref(String key)
	{
		PreferenceFragmentCompat frag = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentByTag("frag");
		P p = frag.findPreference(key);
		assertNotNull("no preference " + key, p);
		return p;
	}

	/** Picks a value in a list preference, as its list does */
	private static void choose(ListPreference p, String value)
	{
		// callChangeListener runs the preference's change listener first, as a tap in its list
		// would, and the value is stored only when that listener accepts it; a refusing listener
		// leaves the old value.
		if (p.callChangeListener(value))
			p.setValue(value);
		idle();
	}

	private SharedPreferences prefs()
	{
		return AH.getSettings(context());
	}

	/** Leaves the settings (back) and lets the editor come back to the front */
	private void returnToEditor()
	{
		// The settings screen goes through pause, stop and destroy before the editor resumes, the
		// same order a back press from the settings gives.
		settingsController.pause().stop().destroy();
		controller.resume();
		idle();
	}

	@After
	public void closeSettings()
	{
		// The null check covers tests that never opened the screen, and the isDestroyed check
		// covers tests that closed it themselves, so a controller is never driven past destroy
		// twice.
		if (settingsController != null && !settings.isDestroyed())
			settingsController.pause().stop().destroy();
		idle();
	}

	@Test
	public void opensFromTheGalleryAndFromTheEditor()
	{
		grantStoragePermissions();
		// The gallery's drawer item must start IEPreferenceActivity; the captured intent is then
		// used to open the screen, so it is created exactly as the gallery asked.
		IESearchActivity gallery = Robolectric.buildActivity(IESearchActivity.class).setup().get();
		idle();
		((NavigationView) gallery.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.actionSettings, 0);
		idle();
		Intent started = shadowOf(gallery).getNextStartedActivity();
		assertEquals(IEPreferenceActivity.class.getName(), started.getComponent().getClassName());
		openSettings(started);
		assertNotNull(pref("report"));

		// The editor's drawer has the same item, and it must start the settings screen too.
		openNewImage(40, 30, 0xFFFFFFFF);
		((NavigationView) editor.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.actionSettings, 0);
		idle();
		assertEquals(IEPreferenceActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void themeDarkThemeAndLanguage_reloadTheScreenWithThem()
	{
		openSettings();
		BaseActivity<?, ?> first = settings;
		ListPreference theme = pref("sett_theme");
		// Any value other than the current theme will do; when several qualify, the loop keeps the
		// last one.
		String newTheme = null;
		for (CharSequence v : theme.getEntryValues())
			if (!v.toString().equals(settings.app.settTheme))
				newTheme = v.toString();
		choose(theme, newTheme);
		assertEquals(newTheme, prefs().getString("sett_theme", null));
		// A theme change finishes the screen and starts a reload intent; the old screen is
		// destroyed by hand before the reload intent opens a new one, because openSettings
		// overwrites the controller field.
		assertTrue(first.isFinishing());
		Intent reload = shadowOf(first).getNextStartedActivity();
		assertEquals(BaseActivity.ACTION_RELOAD, reload.getAction());
		settingsController.pause().stop().destroy();

		openSettings(reload);
		assertEquals(newTheme, settings.app.settTheme);
		assertEquals(AH.getThemeResId(settings, newTheme), settings.app.settThemeResid);

		boolean dark = settings.app.settDarkTheme;
		// The dark theme preference is a list as well, so the flipped flag goes in as a string,
		// for example "false" when the app currently holds true.
		choose(pref("sett_dark_theme"), String.valueOf(!dark));
		assertEquals(!dark, settings.app.settDarkTheme);
		assertTrue(settings.isFinishing());
		reload = shadowOf(settings).getNextStartedActivity();
		assertEquals(BaseActivity.ACTION_RELOAD, reload.getAction());
		settingsController.pause().stop().destroy();

		openSettings(reload);
		ListPreference language = pref("sett_language");
		String newLanguage = null;
		for (CharSequence v : language.getEntryValues())
			if (!v.toString().equals(settings.app.settLanguage))
				newLanguage = v.toString();
		choose(language, newLanguage);
		assertEquals(newLanguage, settings.app.settLanguage);
		assertTrue(settings.isFinishing());
		assertEquals(BaseActivity.ACTION_RELOAD, shadowOf(settings).getNextStartedActivity().getAction());
	}

	@Test
	public void saveFolder_chosenWithTheFolderPicker_receivesTheGallerySaves() throws Exception
	{
		openSettings();
		Preference folder = pref("sett_choose_save_path");
		assertNotNull(folder.getSummary());

		// A click asks for a document tree; the test plays the picker by making the folder itself
		// and answering with a tree uri for it from the device storage provider.
		folder.performClick();
		idle();
		ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());
		File dir = new File(Environment.getExternalStorageDirectory(), "Pictures/MyEdits");
		assertTrue(dir.mkdirs()); // made in the picker
		Uri tree = DocumentsContract.buildTreeDocumentUri(DeviceStorageDocuments.AUTHORITY, DeviceStorageDocuments.documentId(dir));
		shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(tree));
		idle();
		// The chosen tree uri is kept as a string under sett_save_path.
		assertEquals(tree.toString(), prefs().getString("sett_save_path", null));

		openNewImage(30, 20, 0xFFFFFF00);
		waitForLoaded();
		clickMenu(com.solvelin.TextureEditor.R.id.actionSave);
		clickDialogButton(shownDialog("the save dialog"), DialogInterface.BUTTON_POSITIVE); // Gallery
		// The save is done once the tab has a source file and is no longer blocked.
		waitFor("the save", () -> tab().getSourceFile() != null && !tab().isBlocked());
		File[] saved = dir.listFiles();
		assertEquals(1, saved.length);
		// Exactly one file lands in the chosen folder, and the tab's source becomes that file's
		// document uri built under the same tree.
		assertEquals(DocumentsContract.buildDocumentUriUsingTree(tree, DeviceStorageDocuments.documentId(saved[0])), tab().getSourceFile());
		BitmapFactory.Options image = new BitmapFactory.Options();
		// inJustDecodeBounds reads only the image size, giving 30 by 20 without decoding pixels;
		// the first four bytes are read as ISO-8859-1 so that each byte maps to one char, and they
		// must be the PNG signature.
		image.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(saved[0].getPath(), image);
		assertEquals("\u0089PNG", new String(Files.readAllBytes(saved[0].toPath()), 0, 4, StandardCharsets.ISO_8859_1));
		assertEquals(30, image.outWidth);
		assertEquals(20, image.outHeight);
	}

	@Test
	public void saveFolder_notChosen_isTheGalleryWithNoFolderDocument()
	{
		openSettings();
		// With no stored folder, the storage uri falls back to the MediaStore images collection
		// and there is no folder document.
		assertNull(prefs().getString("sett_save_path", null));
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, StorageHelper.getStorageUri(settings));
		assertNull(StorageHelper.getStorageDocumentFile(settings));
	}

	@Test
	public void listDropDown_rowsUseTheDeclaredItemLayout()
	{
		openSettings();
		// An ExtListPreference whose itemResource attribute names item_extlist; it is added to the
		// language category, which is made visible so the list shows the new row.
		ExtListPreference list = new ExtListPreference(settings, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.itemResource, "@layout/item_extlist").build());
		list.setKey("test_list");
		list.setEntries(new CharSequence[] {"One", "Two"});
		list.setEntryValues(new CharSequence[] {"1", "2"});
		PreferenceCategory category = pref("language_category");
		category.setVisible(true);
		category.addPreference(list);
		idle();
		PreferenceFragmentCompat frag = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentByTag("frag");
		RecyclerView rows = frag.getListView();
		// The adapter's position callback maps the preference to its row; scrolling there and
		// idling makes the RecyclerView bind a holder for it, since
		// findViewHolderForAdapterPosition returns null for rows that are not laid out.
		int position = ((PreferenceGroup.PreferencePositionCallback) rows.getAdapter()).getPreferenceAdapterPosition(list);
		rows.scrollToPosition(position);
		idle();
		Spinner spinner = rows.findViewHolderForAdapterPosition(position).itemView.findViewById(androidx.preference.R.id.spinner);
		// Entry index 1 is built with the declared layout, so it shows "Two" and has no
		// selected-indicator view.
		View row = spinner.getAdapter().getDropDownView(1, null, spinner);
		assertEquals("Two", ((TextView) row.findViewById(R.id.custom_list_view_row_text_view)).getText().toString());
		assertNull("item_extlist has no radio", row.findViewById(R.id.custom_list_view_row_selected_indicator));
	}

	@Test
	public void selectionThickness_reachesEveryOpenTab() throws Exception
	{
		openNewImage(40, 30, 0xFFFFFFFF);
		EditorHelper.addTab(20, 20, 0xFF000000);
		idle();
		TEApplication app = TEApplication.getApp();
		// selectionDrawable is private in Document, so it is read by reflection to see whether
		// each tab's document received a new drawable after the setting changed.
		Field drawableField = Document.class.getDeclaredField("selectionDrawable");
		drawableField.setAccessible(true);
		java.util.List<TEApplicationTab> tabs = ((com.solvelin.TextureEditor.activities.app.TEApplicationState) app.getState()).getTabs();
		assertEquals(2, tabs.size());
		// Identities are recorded before the change and compared with assertNotSame afterwards, so
		// a rebuilt drawable is detected even when it equals the old one.
		Object[] before = new Object[tabs.size()];
		for (int i = 0; i < tabs.size(); i++)
			before[i] = drawableField.get(tabs.get(i).getDocument());

		openSettings();
		choose(pref("selection_thickness"), "Thin");
		assertEquals("Thin", prefs().getString("selection_thickness", null));
		assertEquals(TEApplication.SelectionThickness.Thin, app.selectionThickness);
		for (int i = 0; i < tabs.size(); i++)
		{
			Object now = drawableField.get(tabs.get(i).getDocument());
			assertNotNull(now);
			assertNotSame(before[i], now);
		}
	}

	@Test
	public void keyboardShortcutsHelp_isShown()
	{
		openSettings();
		pref("sett_shortcuts").performClick();
		idle();
		Dialog d = shownDialog();
		assertNotNull(d);
		String text = dialogText(d);
		assertTrue(text, text.contains("Keyboard shortcuts"));
		assertTrue(text, text.contains("0: zoom to fit"));
	}

	/** How many of the effects are listed */
	private static int listedEffects()
	{
		// Counts visible shortcuts across every filter group; the effect tests compare this count
		// before and after a hide option is turned off.
		int n = 0;
		for (ShortcutGroup g : Shortcuts.FILTERS_GROUPS)
			for (Shortcut s : g.getShortcuts())
				if (s.isVisible())
					n++;
		return n;
	}

	@Test
	public void hideSlowAndAdvancedEffects_changeTheEffectsList()
	{
		openNewImage(40, 30, 0xFFFFFFFF);
		int listed = listedEffects();
		// The editor is paused while the settings are in front, so returnToEditor can resume it as
		// after a back press.
		controller.pause();

		openSettings();
		TwoStatePreference hideSlow = pref("sett_hidesloweffects"), hideAdvanced = pref("sett_hideadvancedeffects");
		// Both hide options start checked, so each click turns one off and the visible count must
		// grow, first by the slow effects and then by the advanced ones on top.
		assertTrue("hidden by default", hideSlow.isChecked() && hideAdvanced.isChecked());
		hideSlow.performClick();
		returnToEditor();
		int withSlow = listedEffects();
		assertTrue(withSlow > listed);

		controller.pause();
		openSettings();
		((TwoStatePreference) pref("sett_hideadvancedeffects")).performClick();
		returnToEditor();
		assertTrue(listedEffects() > withSlow);
	}

	@Test
	public void historyEntries_reachTheEditor()
	{
		openNewImage(40, 30, 0xFFFFFFFF);
		assertEquals(TEApplication.DEFAULT_HISTORY_ENTRIES, TEApplication.getApp().getHistoryEntries());
		controller.pause();

		openSettings();
		// The list stores the value as the string "3", and after the editor resumes the
		// application reports it as the number 3.
		choose(pref("sett_historyentries"), "3");
		returnToEditor();
		assertEquals(3, TEApplication.getApp().getHistoryEntries());
	}

	@Test
	public void bugReport_needs20CharactersThenMailsTheReportWithFreeSpace()
	{
		openSettings();
		pref("report").performClick();
		idle();
		Dialog d = shownDialog();
		EditText description = d.findViewById(R.id.description);

		// "crashes" has 7 characters, below the 20-character minimum, so the positive button
		// leaves the dialog open and starts no activity.
		description.setText("crashes");
		clickDialogButton(d, DialogInterface.BUTTON_POSITIVE);
		assertTrue("too short: refused", d.isShowing());
		assertNull(shadowOf(settings).getNextStartedActivity());

		// This text is long enough: the dialog closes and a chooser wraps a mailto SENDTO intent
		// whose body carries a free-space line and ends with the user's text.
		description.setText("The editor closes when I rotate a layer");
		clickDialogButton(d, DialogInterface.BUTTON_POSITIVE);
		assertFalse(d.isShowing());
		Intent chooser = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(body, body.contains(settings.getString(com.solvelin.TextureEditor.R.string.t_Free_space) + ": "));
		assertTrue(body, body.endsWith("The editor closes when I rotate a layer"));
	}

	@Test
	public void errorDialog_reportIgnoreAndReload()
	{
		openSettings();
		settings.showExceptionDialog(new IllegalStateException("boom"));
		idle();
		Dialog error = shownDialog();
		TextView text = error.findViewById(R.id.error);
		// The error line is the exception's simple class name, a colon and a space, then its
		// message.
		assertEquals("IllegalStateException: boom", text.getText().toString());

		// report: the bug report dialog opens over it
		error.findViewById(R.id.report_bug).performClick();
		idle();
		Dialog report = shownDialog();
		assertNotSame(error, report);
		assertNotNull(report.findViewById(R.id.description));
		report.dismiss();

		// ignore: closes, and a later error shows the dialog again
		clickDialogButton(error, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(error.isShowing());
		assertFalse(settings.isFinishing());
		settings.showExceptionDialog(new IllegalStateException("again"));
		idle();
		Dialog second = shownDialog();
		// assertNotSame shows that the second error builds a new dialog object instead of
		// reopening the dismissed one.
		assertNotSame(error, second);

		// reload: the screen restarts with its state
		clickDialogButton(second, DialogInterface.BUTTON_NEUTRAL);
		// The neutral button is the reload choice; it finishes the screen and starts a reload
		// intent.
		assertTrue(settings.isFinishing());
		assertEquals(BaseActivity.ACTION_RELOAD, shadowOf(settings).getNextStartedActivity().getAction());
	}

	@Test
	public void credits_listEveryLicence()
	{
		openSettings();
		pref("credits").performClick();
		idle();
		LinearLayout licences = shownDialog().findViewById(R.id.licenses);
		// The dialog holds one child view for each entry in the credits array.
		assertEquals(settings.getResources().getTextArray(R.array.credits).length, licences.getChildCount());
	}

	@Test
	public void version_showsTheAppAndTheGpu()
	{
		openSettings();
		// The summary ends with a space and the version name 1.0.
		assertTrue(String.valueOf(pref("version").getSummary()).endsWith(" 1.0"));
		pref("version").performClick();
		idle();
		TextView message = shownDialog().findViewById(R.id.appMessage);
		// The GPU details arrive after the dialog is shown, so the test waits for the Renderer
		// line before reading the whole message.
		waitFor("the GPU lines", () -> message.getText().toString().contains("Renderer: "));
		String text = message.getText().toString();
		assertTrue(text, text.startsWith(settings.getString(R.string.t_app_title) + " "));
		assertTrue(text, text.contains("\nGraphics"));
	}

	@Test
	public void clearData_asksThenClears()
	{
		openSettings();
		pref("sett_clear_data").performClick();
		idle();
		Dialog confirm = shownDialog();
		ActivityManager am = (ActivityManager) settings.getSystemService(Context.ACTIVITY_SERVICE);
		// The shadow ActivityManager records whether user data was cleared, so the test can see
		// that nothing is cleared until the confirmation's positive button is pressed.
		assertFalse(shadowOf(am).isApplicationUserDataCleared());
		clickDialogButton(confirm, DialogInterface.BUTTON_POSITIVE);
		assertTrue(shadowOf(am).isApplicationUserDataCleared());
	}
}
