package com.solvelin.appsupport.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.adapter.item.TranslationItem;
import com.solvelin.appsupport.helper.AH;
import com.zalvotec.debug.D;

import java.util.ArrayList;

/**
 * custom language adapter for Translation list
 */
public class TranslationAdapter extends ArrayAdapter<TranslationItem> {

	/**
	 * Format placeholder that translations must keep intact. It is highlighted by the watcher and
	 * protected by the input filter.
	 */
	final String PREFIX = "%1$s";

	public static int
			defaultUntranslatedColor = Color.parseColor("#6d6d6d"),
			defaultTranslatedColor = Color.parseColor("#333333"),
			savedColor = Color.parseColor("#2E7D32"), // dark green
			changedColor = Color.parseColor("#9E9D24"), // dark yellow/key
			spanColor = Color.parseColor("#FFFDE7"); // light yellow

	ArrayList<TranslationItem> arrayTranslationItems;

	Context context;
	int layoutId;

	public TranslationAdapter(Context context, int resource, ArrayList<TranslationItem> objects) {
		super(context, resource, objects);


		this.context = context;
		layoutId = resource;
		arrayTranslationItems = objects;
	}

	//change text color by translation state
	void updateTextColor(ViewHolder vh, TranslationItem langItem) {
		// Precedence: modified, then translated, then untranslated. Text identical to the English
		// string counts as untranslated and is shown gray.
		if(langItem.modified)
			vh.editText.setTextColor(changedColor);
		else if(langItem.translated)
			vh.editText.setTextColor(savedColor);
		else {
			if(langItem.foreignString.equals(langItem.englishString)) {
				vh.editText.setTextColor(defaultUntranslatedColor);
			} else {
				vh.editText.setTextColor(defaultTranslatedColor);
			}
		}
	}

	static boolean initialColorInitialized;

	private class GenericTextWatcher implements TextWatcher {

		ViewHolder holder;

		private GenericTextWatcher(ViewHolder holder) {
			this.holder = holder;
		}

		@Override
		public void afterTextChanged(Editable s) {
			String foreignString = s.toString();


			// Only the first occurrence is highlighted, and each change adds another span.
			if(foreignString != null && foreignString.contains(PREFIX)) {
				int start = s.toString().indexOf(PREFIX);
				int end = start + PREFIX.length();

				BackgroundColorSpan bgSpan = new BackgroundColorSpan(spanColor);
				s.setSpan(bgSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			}


			// holder.ref is fixed when the row is created. getView never reuses a row for another
			// position, so edits always land on the right item.
			TranslationItem translationItem = arrayTranslationItems.get(holder.ref); //get the item for this row

			translationItem.setForeignString(foreignString);

			updateTextColor(holder, translationItem); //update text color

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			if(!initialColorInitialized) {
				initialColorInitialized = true;
			}

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}
	}


	public View createViev(ViewGroup parent, int position) {
		View rowView = ((Activity) context).getLayoutInflater().inflate(layoutId, parent, false); //parent

		ViewHolder vh = new ViewHolder();

		vh.textView = rowView.findViewById(R.id.from_language);
		vh.editText = rowView.findViewById(R.id.to_language);
		vh.ref = position;
        
		vh.editText.addTextChangedListener(new GenericTextWatcher(vh));
		rowView.setTag(vh);

		return rowView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final TranslationItem langItem = arrayTranslationItems.get(position);
		final ViewHolder vh;

		// A recycled row whose ref differs is rebuilt rather than rebound, because its watcher is
		// tied to that ref.
		if(convertView == null) {
			convertView = createViev(parent, position);
		} else if(((ViewHolder) convertView.getTag()).ref != position)

			convertView = createViev(parent, position);

		if(convertView != null) {
			vh = (ViewHolder) convertView.getTag();
		} else return convertView;

		if(langItem != null) { //just a safety check

			vh.textView.setText(langItem.englishString);
			
			vh.textView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					D.w("langItem.name=" + langItem.name);
					AH.toast(context, langItem.name);
					return false;
				}
			});
			// setText fires afterTextChanged, which stores the same text back and applies the
			// placeholder highlight.
			vh.editText.setText(langItem.foreignString);
			updateTextColor(vh, langItem); //change the text color based on translation state

			Editable s = vh.editText.getText();
			// The filter is installed only when the text contains the placeholder.
			if(s.toString() != null && s.toString().contains(PREFIX)) {
				InputFilter[] fArray = new InputFilter[1];

				// keep the "%1$s" placeholder from being removed or broken by edits
				fArray[0] = new InputFilter() {
					@Override
					public CharSequence filter(CharSequence source, int sourceStart, int sourceEnd, Spanned dest, int destStart, int destEnd) {
						CharSequence result = null;
						// Once the placeholder is gone, edits are unrestricted.
						if(!dest.toString().contains(PREFIX))
							return result;
						int start = dest.toString().indexOf(PREFIX);
						int end = start + PREFIX.length();

						// True when the edited range reaches into or touches the placeholder span
						// [start, end].
						if((destStart < start && destEnd >= start) || (destStart >= start && destStart <= end)) {

							if(source.toString().equals("")) {


								if(destStart <= start && destEnd >= end)
									result = dest.subSequence(start, end);
								else if(destStart <= start && destEnd >= start)
									result = dest.subSequence(start, destEnd);
								else if(destStart >= start && destEnd <= end)
									result = dest.subSequence(destStart, destEnd);
								else if(destStart >= start && destStart <= end)
									result = dest.subSequence(destStart, end);
							} else {
								// A caret strictly inside the placeholder, for example between "%"
								// and "1", blocks any insertion.
								if(destStart == destEnd && destStart > start && destStart < end) { //if we are puting the cursor in the middle of the sequence, prevent the text to be inserted
									result = "";
								} else {

									// In the replacement cases only the last typed character is
									// kept.
									String sequenceToInsert = "" + source.toString().charAt(source.toString().length() - 1);

									int insertEndIndex = destStart + source.toString().length() - 1;

									if(insertEndIndex <= start && destEnd > end) //if the text we are inserting finishes before the span, we need to reinsert the span
										result = dest.subSequence(start, end) + sequenceToInsert;
									else if(insertEndIndex < start && destEnd > start) //if the text we are inserting finishes 'on the span', we need to reinsert (only) the rest of the span
										result = sequenceToInsert + dest.subSequence(start, destEnd);
									else if(insertEndIndex > start && destEnd < end) //if the text we are inserting is inside the span, we need to insert the stuff at the end of the span
										result = dest.subSequence(insertEndIndex > destEnd ? destStart : insertEndIndex, destEnd);
									else if(insertEndIndex > start && insertEndIndex < end && destEnd > end) //if the text we are inserting finishes 'on the span', we need to reinsert (only) the rest of the span
										result = dest.subSequence(insertEndIndex, end) + sequenceToInsert;
								}
							}
						}

						return result;
					}
				};

				vh.editText.getText().setFilters(fArray);
			}

		} else
			return convertView;


		return convertView;
	}


	static class ViewHolder {

		TextView textView;
		EditText editText;
		int ref;
	}

}
