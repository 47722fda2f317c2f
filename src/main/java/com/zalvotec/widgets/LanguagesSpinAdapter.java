package com.zalvotec.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.adapter.item.LanguageItem;

/**
 * A spinner adapter over languages: each row of the given layout shows a language's title (its
 * own name) and subtitle (its English name).
 */
public class LanguagesSpinAdapter extends ArrayAdapter<LanguagesSpinAdapter.Language> {

	/** A language by its code, own name and English name */
	public static class Language extends LanguageItem {
		public Language(String code, String title, String subtitle) {
			super(code, title, subtitle, false, 0);
		}
	}

	protected Context context;
	protected int resource;
	protected Language[] values;

	public LanguagesSpinAdapter(Context context, int resource, Language[] values) {
		super(context, resource, values);
		this.context = context;
		this.resource = resource;
		this.values = values;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		return getDropDownView(position, view, parent);
	}

	@Override
	public View getDropDownView(int position, View view, ViewGroup parent) {
		if (view == null)
			view = LayoutInflater.from(context).inflate(resource, parent, false);
		Language language = values[position];
		((TextView) view.findViewById(R.id.title)).setText(language.title);
		((TextView) view.findViewById(R.id.subtitle)).setText(language.subtitle);
		view.setTag(language);
		return view;
	}
}
