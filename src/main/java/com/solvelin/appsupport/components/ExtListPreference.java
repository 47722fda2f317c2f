package com.solvelin.appsupport.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;

import androidx.preference.DropDownPreference;

import com.solvelin.appsupport.R;

/**
 * DropDownPreference with custom layout support.
 */
public class ExtListPreference extends DropDownPreference {
    ExtArrayAdapter arrayAdapter;
    private final int itemResourceId;
    private CharSequence[] entrySubtitles;

    /**
     * Constructor. Reads the item resource id from attrs.
     *
     * @param context - context object.
     * @param attrs   - layout attributes.
     */
    @SuppressWarnings("all")
    public ExtListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ExtListPreference);
        // Final and set only after the parent constructor returns.
        this.itemResourceId = typedArray.getResourceId(R.styleable.ExtListPreference_itemResource,
                R.layout.item_extlist_dropdown);
        // The TypedArray must be recycled once the attribute is read.
        typedArray.recycle();
        arrayAdapter.itemResourceId = itemResourceId;
    }

    @Override
    protected ArrayAdapter createAdapter() {
        // called from the super constructor, before itemResourceId is set; the constructor hands
        // it to the adapter once read
        arrayAdapter = new ExtArrayAdapter<>(getContext(),
                R.layout.item_extlist_dropdown,
                new ExtArrayAdapter.GetSelectedIndexListener() {
                    @Override
                    public int getSelectedIndex() {
                        // findIndexOfValue gives -1 when the value is not among the entry values,
                        // so no row is marked selected.
                        return getValueIndex();
                    }
                });
        return arrayAdapter;
    }

    public int getValueIndex() {
        return findIndexOfValue(getValue());
    }

    @Override
    public void setEntries(CharSequence[] entries) {
        super.setEntries(entries);
        // The adapter keeps its own copy of the reference, so both must be updated for rows to
        // show the new entries.
        arrayAdapter.setEntries(entries);
    }

    public void setEntrySubtitles(CharSequence[] entrySubtitles) {
        // Subtitles line up with entries by index.
        this.entrySubtitles = entrySubtitles;
        arrayAdapter.setEntrySubtitles(entrySubtitles);
    }

}
