/*
 * Shows a drop-down list preference whose rows preview themes. Each row is colored from the
 * ThemeInfo at the same index, except an entry named "Default", which uses fixed colors chosen by
 * ThemeInfo.isDarkTheme. Optional subtitles come from a parallel array, and a radio button marks
 * the row whose index matches the stored value. setEntriesThemesInfos must supply the array before
 * the list is shown, because rows read it by position.
 */
package com.solvelin.appsupport.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.preference.DropDownPreference;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.adapter.item.ThemeInfo;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.DH;
import com.google.android.material.card.MaterialCardView;

public class ThemesListPreference extends DropDownPreference
{
	private CharSequence[] mEntriesSubtitles;
	private ThemeInfo[] themesInfos;
	private int itemResourceId;
	
	public ThemesListPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		// Load the styleable
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.ExtListPreference);
		// The row layout comes from the itemResource attribute, falling back to
		// item_extlist_dropdown; the TypedArray is recycled once read.
		this.itemResourceId = a.getResourceId(R.styleable.ExtListPreference_itemResource,
				R.layout.item_extlist_dropdown);
		a.recycle();
	}
	
	@Override
	protected ArrayAdapter createAdapter()
	{
		// getView and getDropDownView both delegate to _getView, so the closed and the open list
		// render rows the same way.
		return new ArrayAdapter<String>(getContext(), R.layout.item_extlist_dropdown)
		{
			private View _getView(int position, View convertView, ViewGroup parent)
			{
				LayoutInflater inflater;
				inflater =
						(LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				class ViewHolder
				{
					LinearLayout containerLinearLayout;
					ImageButton menuIconImageButton, menuCheckImageButton, fabImageButton;
					MaterialCardView fabMaterialCardView;
					TextView title, subTitle;
					RadioButton selectedIndicator;
				}
				ViewHolder viewHolder = null;
				// A recycled row carries its ViewHolder as its tag, which skips the findViewById
				// lookups. A new row is inflated from itemResourceId and tagged.
				if (convertView != null)
					viewHolder = (ViewHolder) convertView.getTag();
				if (convertView == null)
				{
					convertView = inflater.inflate(itemResourceId, parent, false);
					viewHolder = new ViewHolder();
					viewHolder.containerLinearLayout = convertView.findViewById(
							R.id.custom_list_view_row_table_row);
					viewHolder.menuCheckImageButton = convertView.findViewById(
							R.id.menuCheckImageButton);
					viewHolder.menuIconImageButton = convertView.findViewById(
							R.id.menuIconImageButton);
					viewHolder.fabImageButton = convertView.findViewById(R.id.fabImageButton);
					viewHolder.fabMaterialCardView = convertView.findViewById(R.id.fabMaterialCardView);
					viewHolder.title = convertView.findViewById(R.id.custom_list_view_row_text_view);
					viewHolder.subTitle = convertView.findViewById(
							R.id.custom_list_view_row_subtext_view);
					viewHolder.selectedIndicator = convertView.findViewById(
							R.id.custom_list_view_row_selected_indicator);
					convertView.setTag(viewHolder);
				}
				
				// Matches the entry text exactly; a "Default" row clears its icons and card tint
				// instead of reading themesInfos.
				if(getEntries()[position].equals("Default")){
					viewHolder.containerLinearLayout.setBackgroundColor(
						ThemeInfo.isDarkTheme ? 0xff1c1c1c : 0xfffdfdfd);
					// use default
					viewHolder.menuIconImageButton.setImageDrawable(null);
					viewHolder.menuCheckImageButton.setImageDrawable(null);
					viewHolder.fabImageButton.setImageDrawable(null);
					AH.setBackgroundTintList(viewHolder.fabMaterialCardView, 0);
					viewHolder.title.setTextColor(ThemeInfo.isDarkTheme ? 0xffc9c9c9 : 0xff48454e);
				} else {
					// themesInfos is indexed by entry position, so it must have an item at every
					// non-"Default" position.
					viewHolder.containerLinearLayout.setBackgroundColor(themesInfos[position].colorSurface);
					viewHolder.menuIconImageButton.setImageDrawable(
						DH.tintNonMaterial3DrawableResId(getContext(), R.drawable.baseline_settings_24,
							themesInfos[position].colorOnSurfaceVariant));
					viewHolder.menuCheckImageButton.setImageDrawable(
						DH.tintNonMaterial3DrawableResId(getContext(), R.drawable.baseline_check_box_24,
							themesInfos[position].colorPrimary));
					viewHolder.fabImageButton.setImageDrawable(
						DH.tintNonMaterial3DrawableResId(getContext(), R.drawable.baseline_check_24,
							themesInfos[position].colorOnSurfaceVariant));
					AH.setBackgroundTintList(viewHolder.fabMaterialCardView,
						themesInfos[position].colorPrimaryContainer);
					viewHolder.title.setTextColor(themesInfos[position].colorOnSurfaceVariant);
				}
				
				viewHolder.title.setText(getEntries()[position]);
				// Subtitles, when set, are also parallel to the entries; a null item hides the
				// subtitle for that row only.
				if (mEntriesSubtitles != null)
				{
					viewHolder.subTitle.setVisibility(
							mEntriesSubtitles[position] != null ? View.VISIBLE : View.GONE);
					viewHolder.subTitle.setText(mEntriesSubtitles[position]);
				} else
					viewHolder.subTitle.setVisibility(View.GONE);
				// findIndexOfValue gives -1 when the stored value is not among the entry values,
				// and then no row is checked.
				final int _valIndex = getValueIndex();
				viewHolder.selectedIndicator.setChecked(position == _valIndex);
				return convertView;
			}
			
			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent)
			{
				return _getView(position, convertView, parent);
			}
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				return _getView(position, convertView, parent);
			}
			
		};
	}
	
	/**
	 * The position of the current value among the entry values, which drives each row's selected
	 * indicator.
	 */
	public int getValueIndex()
	{
		return findIndexOfValue(getValue());
	}
	
	public void setEntriesSubtitles(CharSequence [] entriesSubtitles){
		mEntriesSubtitles = entriesSubtitles;
	}
	
	public void setEntriesThemesInfos(ThemeInfo[] themeInfos){
		themesInfos = themeInfos; // list of themes to fwd to adapter
	}
}
