package com.zalvotec.BitmapEditor.data;

import android.widget.SeekBar;

/**
 * Tag of the edit text of one filter option: the option's index in the filter's properties, its
 * seek bar and the text put back when the typed value can't be read.
 */
public class FilterOptionData {
	public int id;
	public SeekBar seek;
	public String defaultEditValue;
}
