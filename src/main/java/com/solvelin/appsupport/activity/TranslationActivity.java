/*
 * Builds one editable row per translatable string and writes the user's edits to the settings on
 * each pause. onCreate gives every item its app string, saved string and translated flag, and
 * TranslationAdapter shows and edits those items. saveTranslations then stores only the modified
 * items and raises user_translation_version when any item was written.
 */
package com.solvelin.appsupport.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ListView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.state.BaseActivityState;
import com.solvelin.appsupport.adapter.TranslationAdapter;
import com.solvelin.appsupport.adapter.item.TranslationItem;
import com.solvelin.appsupport.helper.BaseResources;
import com.solvelin.appsupport.helper.LG;

import java.util.ArrayList;

/**
 * Lets the user translate the app's texts into the current language: one row per translatable
 * string (English text, editable translation). Changes are saved to the settings when the screen
 * is left, under LG's translation keys, and the translation version is raised so open screens
 * reload.
 */
public class TranslationActivity extends BaseActivity<BaseApplication, BaseActivityState> {

	private ArrayList<TranslationItem> items;
	private String language;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		language = LG.getLanguage(this);
		items = LG.getEnglishTranslatableStrings(this);
		SharedPreferences prefs = getSettings();
		for (TranslationItem item : items) {
			// A resource id of 0 means the app has no string of its own, so the empty text is used
			// instead of a lookup.
			item.appForeignString = item.resourceId == 0 ? "" : BaseResources.getAppTranslatedString(this, item.resourceId);
			String saved = prefs.getString(LG.getTranslationPreferenceKey(language, item.name), null);
			// A stored value counts as the user's translation; without one, the row starts from
			// the app's own translated text.
			item.setTranslated(saved != null);
			item.setSavedString(saved != null ? saved : item.appForeignString);
		}

		ListView listView = new ListView(this);
		listView.setAdapter(new TranslationAdapter(this, R.layout.item_translation, items));
		rootLayout.addView(listView);
	}

	@Override
	protected void onPause() {
		// Saving happens each time the screen loses the foreground, before super.onPause, not only
		// when the activity closes.
		saveTranslations();
		super.onPause();
	}

	private void saveTranslations() {
		boolean changed = false;
		SharedPreferences.Editor editor = getSettings().edit();
		for (TranslationItem item : items) {
			if (!item.modified)
				continue;
			item.validateForeignString();
			String key = LG.getTranslationPreferenceKey(language, item.name);
			// Removing the key lets the next onCreate read the item as untranslated again, falling
			// back to the app string.
			if (item.isDeleted())
				editor.remove(key);
			else
				editor.putString(key, item.foreignString);
			item.setTranslated(!item.isDeleted());
			item.setSavedString(item.foreignString);
			changed = true;
		}
		// The version only rises when at least one item was written, for example from 3 to 4; with
		// no edits, apply commits an empty editor.
		if (changed)
			editor.putInt("user_translation_version", getSettings().getInt("user_translation_version", 0) + 1);
		editor.apply();
	}

	@Override
	protected boolean hasDrawer() {
		return false;
	}

	@Override
	public String getActionbarTitle() {
		return getString(R.string.t_translation_preference_title);
	}

	@Override
	public Class<?> getPreferenceClass() {
		return app.getMainActivityClass();
	}

}
