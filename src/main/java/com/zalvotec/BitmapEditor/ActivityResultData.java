package com.zalvotec.BitmapEditor;

import android.content.Intent;

/** An activity result kept until the fragment can process it */
public class ActivityResultData {
	public int requestCode;
	public int resultCode;
	public Intent data;
}
