/*
 * Abstract search and gallery activity whose subclasses name the editor through getEditorClass. At
 * creation it publishes itself to TEApplication.activeSearch as a weak reference, so callbacks can
 * find the live searcher, and it clears that reference on destroy. Activity results the base class
 * leaves unhandled, and tab recovery, are forwarded to the fragment frag.
 */
package com.solvelin.TextureEditor.activities.search;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.activities.TEPreferenceActivity;
import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.appsupport.activity.state.BaseActivityState;
import com.solvelin.appsupport.helper.AH;
import com.zalvotec.ImageSearchActivity.BasicSearchActivity;

import java.lang.ref.WeakReference;

public abstract class TESearchActivity extends BasicSearchActivity<TEApplication, TESearchFragment,
		BaseActivityState> {

	public static final String ACTION_SEARCH = "com.zalvotec.PhotoEditor.action.SEARCH";

	public abstract Class<?> getEditorClass();

    @Override
	public Class<?> getPreferenceClass() {
		return TEPreferenceActivity.class;
	}

	@Override
	protected Drawable _loadDrawableFallback(String name, int fallbackId) {
		return getDrawable(name, fallbackId);
	}

	@Override
	protected boolean canShowInterstitialOnResume() {
		// The resume interstitial is also suppressed whenever the application has recovered tabs.
		return CAN_SHOW_INTERSTITIAL_ON_RESUME && !app.tabsWereRecovered;
	}

	@Override
    protected void initDrawerFragment() {
        super.initDrawerFragment();

       	// The gallery-list drawer entry is hidden for this activity.
       	navigationMenu.findItem(R.id.action_drawer_gallery_list).setVisible(false);
    }

	@Override
	public boolean isSearchAction() {
		return AH.isAction(getIntent(), ACTION_SEARCH);
	}

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        // A weak reference, so the static field does not keep a destroyed activity alive; it is
        // assigned before super.onCreate so code run during base initialisation already resolves
        // this searcher.
        TEApplication.activeSearch = new WeakReference<TESearchActivity>(this); // before activity init

        super.onCreate(savedInstanceState);
    }

	@Override
	protected void onDestroy() {
		// clear the active searcher reference if it points to this activity
		if(!isSearchAction() && TEApplication.getSearcherIfAny() == this)
			TEApplication.activeSearch = null;

		super.onDestroy();
	}

	@Override
	public boolean processActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // The fragment receives only the low 16 bits of the request code, e.g. 0x20005 becomes 5;
        // the method always returns true, so callers treat every result as consumed.
        if(!super.processActivityResult(requestCode, resultCode, intent))
            frag.onActivityResult(requestCode & 0xffff, resultCode, intent);

		return true;
    }

	@Override
	public void recoverTabs() {
		frag.recoverTabs();
	}
}
