package com.solvelin.appsupport.dialogs;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.activity.BaseApplication.LocaleLanguage;
import com.solvelin.appsupport.adapter.LocalesAdapter;
import com.solvelin.appsupport.adapter.item.LanguageItem;
import com.solvelin.appsupport.helper.LIS;
import com.solvelin.appsupport.runnables.Function1;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.zalvotec.debug.DIM;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

public class DialogChooseLocale {

	/**
	 * Show a dialog to choose a language and, optionally, one of its regions
	 * @param onConfirmFunc Will be called with null if cancelled,
	 *                      or with the selected item when "Ok" is pressed;
	 *                      the dialog is dismissed if it returns null or true
	 */
	public static void show(final BaseActivity activity, CharSequence title, final Function1<Boolean, LanguageItem> onConfirmFunc) {
		show(activity,title,null,onConfirmFunc);
	}

	/**
	 * Show a dialog to choose a language and, optionally, one of its regions
	 * @param onConfirmFunc Will be called with null if cancelled,
	 *                      or with the selected item when "Ok" is pressed;
	 *                      the dialog is dismissed if it returns null or true
	 */
	@SuppressLint("InflateParams")
	public static void show(final BaseActivity activity, CharSequence title, String label, final Function1<Boolean, LanguageItem> onConfirmFunc) {
		// Checked before anything is built, so a null callback fails at once and no dialog
		// appears.
		if (null == onConfirmFunc)
			throw new Error("onConfirmFunc=" + onConfirmFunc);

		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);

		/* dialog with 2 spinner: languages, contries */
		final ViewGroup viewG = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.dialog_locale, null);

		builder.setTitle(title);
		// The label view is added as the last child, after the layout's spinners.
		if (null != label) {
			TextView t = new TextView(activity);
			t.setText(label);
			int p = DIM.px(12);
			t.setPadding(p, p, p, p);
			viewG.addView(t);
		}

		final Spinner languagesSpinner = viewG.findViewById(R.id.languagesSpinner);
		final Spinner countriesSpinner = viewG.findViewById(R.id.countriesSpinner);
		final ArrayList<LanguageItem> languageItems = new ArrayList<>();
		final ArrayList<LanguageItem> countriesItems = new ArrayList<>();
		final LocalesAdapter languageAdapter = new LocalesAdapter(activity, languageItems);
		final LocalesAdapter countriesAdapter = new LocalesAdapter(activity, countriesItems);

		/*
		 * get languages and countries
		 */
		final HashMap<String, LocaleLanguage>availableLocaleLanguages = activity.app.availableLocaleLanguages;
		{
			// Placeholder with a null code and priority -100, so sorting keeps it first. Both
			// listeners recognise it by its null code.
			LanguageItem li = new LanguageItem(null, "Select language", "Tap here to select", false, -100);
			languageItems.add(li);
			for (LocaleLanguage ll : availableLocaleLanguages.values())
				languageItems.add(new LanguageItem(ll.generalLocale));
			sort(languageItems);
		}

		/*
		 * languages
		 */
		languagesSpinner.setAdapter(languageAdapter);
		languagesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				LanguageItem li = languageItems.get(position);

				// countriesItems is left as it was; the spinner is only hidden.
				if (null == li.code) { // "select language"
					countriesSpinner.setVisibility(View.GONE);
				}
				// show the regions of the language
				else {
					countriesItems.clear();
					// add "All regions" and list of country specific languages
					LanguageItem li2 = new LanguageItem(null, "All regions", "(optional)", false, -100);
					countriesItems.add(li2);
					LocaleLanguage ll = availableLocaleLanguages.get(li.code);
					ArrayList<Locale> countryLocales = ll.countriesLocales;
					int n = countryLocales.size();
					// With zero or one regional locale, the spinner is hidden and only "All
					// regions" remains, so confirming picks the language itself.
					if (n > 1) {
						countriesSpinner.setVisibility(View.VISIBLE);
						for (Locale l : countryLocales)
							countriesItems.add(new LanguageItem(l));
					} else {
						countriesSpinner.setVisibility(View.GONE);
					}
					sort(countriesItems);
					countriesAdapter.notifyDataSetChanged();
					// Changing the language always resets the region to "All regions".
					countriesSpinner.setSelection(0);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		/*
		 * countries
		 */
		countriesSpinner.setAdapter(countriesAdapter);
		countriesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Choosing any specific region asks for confirmation. Declining goes back to "All
				// regions", and index 0 asks nothing.
				if (position > 0) {
					DialogConfirm.show(activity,activity.getString(R.string.t_Warning), "Translating a regional language before 'All regions' is completely translated, is not allowed. Are you sure you want to translate only for this region?", new LIS.OnFinishedListener() {
						@Override
						public void onFinished(boolean confirmed) {
							if(!confirmed)
								countriesSpinner.setSelection(0);
						}
					});
				}
			}
			@Override public void onNothingSelected(AdapterView<?> parent) {}
		});

		builder.setView(viewG);

		// The listener is set after show() so that failed checks keep the dialog open.
		builder.setPositiveButton("Ok", null);
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int id) { dialog.cancel(); } });
		builder.setCancelable(true);
		// onConfirmFunc(null) runs only from this cancel listener (back key or touch outside). The
		// Cancel button's own handler cancels the dialog, so it also ends up here.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				onConfirmFunc.run(null);
			}
		});

		final AlertDialog d = builder.create();
		d.show();
		d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View clickedView) {
				LanguageItem li = (LanguageItem) languagesSpinner.getSelectedItem();
				// The placeholder is still selected.
				if (null == li.code) {
					activity.showMessage("Please select a language");
					return;
				}

				LanguageItem li2 = (LanguageItem) countriesSpinner.getSelectedItem();
				if (li2.sortPriority != 0) // "All regions" item: use the selected language itself
					li2 = (LanguageItem) languagesSpinner.getSelectedItem();
				if (null == li2.code) {
					activity.showMessage("Error processing regional language " + li2);
					return;
				}
				// Only the exact code "en" is rejected. Regional English codes pass.
				if(li2.code.equals("en")) {
					activity.showMessage("You can not choose English (All regions)");
					return;
				}

				/*
				 * onConfirmFunc's return value tells whether the dialog should be dismissed:
				 *   - true or null dismisses it
				 *   - false keeps it displayed to retry
				 */
				Boolean dismiss = onConfirmFunc.run(li2);
				if (null == dismiss || dismiss)
					d.dismiss();
			}
		});
	}

	// sort by sortPriority, then alphabetically by title
	private static void sort(ArrayList<LanguageItem> languagesItems) {
		Collections.sort(languagesItems, new Comparator<LanguageItem>() {
			@Override
			public int compare(LanguageItem lhs, LanguageItem rhs) {
				// Subtraction is safe for small priorities, e.g. -100 - 0 = -100 puts placeholders
				// first. Ties compare titles, which is case-sensitive.
				int o1 = lhs.sortPriority;
				int o2 = rhs.sortPriority;
				if (o1 != o2)
					return o1 - o2;
				else
					return lhs.title.compareTo(rhs.title);
			}
		});
	}

}
