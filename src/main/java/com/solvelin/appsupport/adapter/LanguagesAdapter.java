/*
 * Adapts language items for a spinner. The closed spinner shows only a language icon, and each
 * dropdown row shows a title and a subtitle colored by the item's kind. The first dropdown row
 * built records the layout's default background and text colors, so later rows can be reset to
 * them. Regular items that are not app languages are grayed. The add and edit entries get the
 * theme's primary background, dark text, fixed titles and no subtitle.
 */
package com.solvelin.appsupport.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.adapter.item.LanguageItem;
import com.solvelin.appsupport.helper.AH;

import java.util.ArrayList;

/**
 * custom language adapter for a language spinner
 */
public class LanguagesAdapter extends ArrayAdapter<LanguageItem> {

	public static boolean CAN_EDIT;
	protected ArrayList<LanguageItem> items;
	protected Context context;
	private int textViewResourceId;

	/**
	 * Default colors captured once; every row is recolored explicitly, so a recycled row goes back
	 * to these after showing a special entry.
	 */
	int initialBackgroundColor;
	int initialTitleTextColor;
	int initialSubtitleTextColor;
	boolean initialColorsInitialized;

	public LanguagesAdapter(Context ctx, int textViewResourceId, ArrayList<LanguageItem> objects) {
		super(ctx, textViewResourceId, objects);
		this.context = ctx;
		this.textViewResourceId = textViewResourceId;
		this.items = objects;
	}

	public LanguagesAdapter(Context ctx, ArrayList<LanguageItem> objects) {
		this(ctx, R.layout.language_spinner_item, objects);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		LanguageItem item = items.get(position);
		if(convertView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(textViewResourceId, parent, false);
		}

		TextView titleText = (TextView) convertView.findViewById(R.id.title);
		TextView subtitleText = (TextView) convertView.findViewById(R.id.subtitle);

		// Runs only for the first row this adapter builds; a background that is not a plain
		// ColorDrawable is recorded as 0.
		if(!initialColorsInitialized) {
			initialColorsInitialized = true;
			Drawable background = convertView.getBackground();
			if(background instanceof ColorDrawable)
				initialBackgroundColor = ((ColorDrawable) background).getColor();
			else
				initialBackgroundColor = 0;
			initialTitleTextColor = titleText.getCurrentTextColor();
			initialSubtitleTextColor = subtitleText.getCurrentTextColor();
		}

		// if not installed, display text in gray
		boolean gray = !item.isAppLanguage &&
			!(item instanceof LanguagesAdapter.EditTranslationItem) &&
			!(item instanceof LanguagesAdapter.AddTranslationItem);

		boolean dontHighlight = (item instanceof LanguagesAdapter.EditTranslationItem) || (item instanceof LanguagesAdapter.AddTranslationItem);
		// Non-special rows are set back to the captured default, so a recycled view does not keep
		// a special entry's background.
		int bgColor = dontHighlight ? AH.getColorFromThemeAttr(context, R.attr.colorPrimary) : initialBackgroundColor;
		convertView.setBackgroundColor(bgColor);

		// set text
		String title = item.title;
		if (item instanceof LanguagesAdapter.AddTranslationItem) {
			// This local context shadows the field only inside this block.
			String context = "Add language";
			title = context;
		} else if (item instanceof LanguagesAdapter.EditTranslationItem) {
			String context = "Edit translation";
			title = context;
		}
		titleText.setText(title);

		int textColor = gray  ? Color.parseColor("#999999") : initialTitleTextColor;
		// The special-entry color takes precedence over gray, though special entries are never
		// gray anyway.
		textColor = dontHighlight ? AH.getColorFromThemeAttr(context, R.attr.colorTextDark) : textColor;
		titleText.setTextColor(textColor);

		// display subtitle, full language description
		String shortDescWithRegionLang = item.subtitle;
		if (item instanceof LanguagesAdapter.EditTranslationItem) {
			shortDescWithRegionLang = null;
		} else if (item instanceof LanguagesAdapter.AddTranslationItem) {
			shortDescWithRegionLang = null;
		}
		// Net result: special entries get null and every other item gets item.subtitle, because
		// gray items are never special.
		shortDescWithRegionLang = gray ? item.subtitle : shortDescWithRegionLang;


		// A null subtitle hides the view, and setting an empty string clears any text left from a
		// recycled row.
		subtitleText.setVisibility(shortDescWithRegionLang == null ? View.GONE : View.VISIBLE);
		shortDescWithRegionLang = shortDescWithRegionLang == null ? "" : shortDescWithRegionLang;
		subtitleText.setText(shortDescWithRegionLang);

		int subtitleColor = gray ? Color.parseColor("#999999") : initialSubtitleTextColor;
		subtitleColor = dontHighlight ? AH.getColorFromThemeAttr(context, R.attr.colorTextDark) : subtitleColor;
		subtitleText.setTextColor(subtitleColor);

		return convertView;
	}

	@Override
	public LanguageItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView textView;
		if (convertView == null) {
			textView = new ImageView(context);
			convertView = textView;
			textView.setImageResource(R.drawable.language);
			textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		// The icon view is created once and reused, and only its tag changes to the item at this
		// position.
		convertView.setTag(items.get(position));

		return convertView;
	}


	private static class AddTranslationItem extends LanguageItem {
		AddTranslationItem() {
			// With priority 100 this entry sorts after every negative priority that Languages
			// assigns.
			super("add_translation", null, null, false, 100);
		}
	}

	private static class EditTranslationItem extends LanguageItem {
		EditTranslationItem() {
			// At -299 this entry sorts just after the current language (-300) and before English
			// (-200).
			super("edit_translation", null, null, false, Languages.SORT_PRIORITY_CURRENT_LANG+1);
		}
	}

}
