/*
 * Builds the fixed list of language choices for a spinner and orders it: the configured language
 * comes first, English second, the device language third, and every other entry follows sorted by
 * its English name. The constructor passes that sorted array to the superclass. getView renders
 * the closed spinner as a plain text label whose tag holds the entry at that position.
 */
package com.zalvotec.BitmapEditor.widgets;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvotec.BitmapEditor.R;
import com.zalvotec.widgets.LanguagesSpinAdapter;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

public class BELanguagesAdapter extends LanguagesSpinAdapter {

	/**
	 * Methods
	 */
	public BELanguagesAdapter(Context context, String config_lang_code) {
		super(context, R.layout.language_spinner_item, getSupportedLanguages(config_lang_code));
	}

	/**
	 * Reuses the given view when there is one, otherwise it builds a bare TextView. The label text
	 * is the same for every position, so a caller reads the selected entry from the tag, not the
	 * text.
	 */
	public View getView(int position, View view, ViewGroup viewGroup) {
		if (view == null) {
			view = new TextView(context);
		}
		((TextView) view).setText("Language");
		view.setTag(values[position]);
		return view;
	}

	public static Language[] getSupportedLanguages(final String configLangCode) {
		Language[] list = new Language[]{
				new Language("ar", "العربية", "Arabic"),
				new Language("de", "Deutsch", "German"),
				new Language("en", "English", "English"),
				new Language("es", "Español", "Spanish"),
				new Language("fr", "Français", "French"),
				new Language("in", "Indonesia", "Indonesian"),
				new Language("ja", "日本の", "Japanese"),
				new Language("ko", "한국의", "Korean"),
				new Language("ms", "Malaysia", "Malaysian"),
				new Language("pt", "Português", "Portuguese"),
				new Language("ro", "Română", "Romanian"),
				new Language("ru", "Pусский", "Russian"),
				new Language("th", "ภาษาไทย", "Thai"),
				new Language("tr", "Türk", "Turkish"),
				new Language("zh", "中国的", "Chinese (simplified)"),
				new Language("zh-rtw", "中國的", "Chinese (traditional)")
		};
		final String deviceLangCode = Locale.getDefault().getLanguage();
		// Example: with configLangCode "de" and device language "fr", the order is German (-3),
		// English (-2), French (-1), then Arabic, Chinese (simplified) and so on by subtitle. With
		// configLangCode "en", English scores -3 and no entry scores -2.
		Arrays.sort(list, new Comparator<Language>() {
			public int compare(Language language1, Language language2) {
				Integer boostScore1 = getBoostScore(language1);
				Integer boostScore2 = getBoostScore(language2);
				int ret = boostScore1.compareTo(boostScore2);
				if (ret == 0)
					return language1.subtitle.compareTo(language2.subtitle);
				else
					return ret;
			}

			Integer getBoostScore(Language language) {
				return language.code.equals(configLangCode) ? -3
						: language.code.equals("en") ? -2
						: language.code.equals(deviceLangCode) ? -1
						: 0;
			}
		});
		return list;
	}
}
