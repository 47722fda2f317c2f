package com.zalvotec.BitmapEditor;

import android.view.View;

import com.zalvotec.ImageSearchActivity.BasicSearchFragment;

/**
 * The image gallery of the BitmapEditor's search screen.
 */
public class BESearchFragment extends BasicSearchFragment<BEApplication, BESearchActivity<?>> {

	/** Shows or hides the progress shown while an image opens */
	public void toggleLoader(boolean show) {
		findViewById(com.zalvotec.ImageSearchActivity.R.id.open_progress).setVisibility(show ? View.VISIBLE : View.GONE);
	}
}
