/*
 * ArrayAdapter that draws both the closed row and the dropdown rows through _getView. Title and
 * subtitle text come from its own entries and entrySubtitles arrays, indexed by position. A
 * listener supplies the selected index, which checks the radio indicator on the matching row. Both
 * arrays must cover every position the superclass count reports. The subtitle array may be null.
 */
package com.solvelin.appsupport.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.solvelin.appsupport.R;
import com.zalvotec.debug.DIM;

public class ExtArrayAdapter<T> extends ArrayAdapter<T> {

    /* ------------------ Variables -------------------- */

    int itemResourceId;
    /**
     * Stays null with the first constructor until setEntries is called, and _getView indexes it
     * directly.
     */
    T[] entries;
    T[] entrySubtitles;
    GetSelectedIndexListener getSelectedIndexListener;
    /**
     * Shared across calls and overwritten each time _getView runs, so it is only meaningful within
     * one call.
     */
    ViewHolder holder;

    /* ------------------ Constructor -------------------- */

    /**
     * Adapter for this Spinner.
     *
     * @param context                  of the activity
     * @param textViewResourceId       layout resource id used for the dropdown items
     * @param getSelectedIndexListener receives a call for to retrieve the current selected index
     */
    public ExtArrayAdapter(Context context, int textViewResourceId, GetSelectedIndexListener getSelectedIndexListener) {
        // The superclass list starts empty here, and the row count comes from that list, not from
        // entries.
        super(context, textViewResourceId);
        itemResourceId = textViewResourceId;
        this.getSelectedIndexListener = getSelectedIndexListener;
    }

    public ExtArrayAdapter(Context context, int textViewResourceId, final T[] entries, final T[] entrySubtitles, GetSelectedIndexListener getSelectedIndexListener) {
        super(context, textViewResourceId, entries);
        itemResourceId = textViewResourceId;
        this.entries = entries;
        this.entrySubtitles = entrySubtitles;
        this.getSelectedIndexListener = getSelectedIndexListener;
    }

    /* ------------------ Methods -------------------- */

    private View _getView(int position, View convertView, ViewGroup parent, int resourceId) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated and its views are looked up once and stored in the tag; recycled
        // rows reuse those lookups.
        if (convertView == null) {
            convertView = inflater.inflate(resourceId, parent, false);

            holder = new ViewHolder();
            holder.title = convertView.findViewById(R.id.custom_list_view_row_text_view);
            holder.subTitle = convertView.findViewById(R.id.custom_list_view_row_subtext_view);
            // Layouts without this view are allowed; the indicator is skipped later when it is
            // null.
            holder.selectedIndicator = convertView.findViewById(R.id.custom_list_view_row_selected_indicator);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.title.setText(entries[position].toString());

        if (entrySubtitles != null) {
            // Each subtitle is shown only when that entry is non-null. With subtitles {"a", null},
            // row 0 shows "a" and row 1 hides its subtitle.
            holder.subTitle.setVisibility(entrySubtitles[position] != null ? View.VISIBLE : View.GONE);
            holder.subTitle.setText(entrySubtitles[position] != null ? entrySubtitles[position].toString() : "");
        } else {
            holder.subTitle.setVisibility(View.GONE);
        }

        // The listener is queried for every row bound. With a selected index of 2, only row 2 gets
        // a checked indicator; an index of -1 checks none.
        if (holder.selectedIndicator != null)
            holder.selectedIndicator.setChecked(position == getSelectedIndexListener.getSelectedIndex());

        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        final View v = _getView(position, convertView, parent, itemResourceId);
        return v;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The closed row always uses item_extlist, whatever itemResourceId holds. Inflating with a
        // parent gives it layout params, so the height can be set directly.
        final View v = _getView(position, convertView, parent, R.layout.item_extlist);
        v.getLayoutParams().height = DIM.px(64);
        return v;
    }

    /**
     * These setters only swap the arrays; nothing here tells the list to redraw.
     */
    public void setEntries(T[] entries) {
        this.entries = entries;
    }

    public void setEntrySubtitles(T[] entrySubtitles) {
        this.entrySubtitles = entrySubtitles;
    }

    /**
     * Called each time a row is bound, so the indicator follows the current selection.
     */
    public interface GetSelectedIndexListener {
        int getSelectedIndex();
    }

    class ViewHolder {
        TextView title;
        TextView subTitle;
        RadioButton selectedIndicator;
    }

}
