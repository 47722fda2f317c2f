/*
 * Abstract gallery screen for image search. It uses the gallery layout with no toolbar, takes its
 * title from the intent extra when present, and hides the drawer when started with ACTION_SEARCH.
 * Memory callbacks are passed on to MemoryTrimmer. Whether the activity was started with the
 * search action also decides what opening an image does: it either shows a message or returns the
 * image Uri to the caller and finishes.
 */
package com.zalvotec.ImageSearchActivity;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;

import com.solvelin.appsupport.activity.BaseApplication;
import com.solvelin.appsupport.activity.ContentBaseActivity;
import com.solvelin.appsupport.activity.state.BaseActivityState;
import com.zalvotec.ImageSearchActivity.widgets.SearchGalleryAdapter;
import com.zalvotec.debug.D;
import com.zalvotec.debug.DIM;
import com.zalvotec.utils.MemoryTrimmer;

public abstract class BasicSearchActivity<APP extends BaseApplication<?>, F extends BasicSearchFragment<APP, ?>, AS extends BaseActivityState> extends ContentBaseActivity<APP, F, AS> {
	
	/**
	 * Read in onCreate before super.onCreate, so a subclass must set it in a field initializer or
	 * constructor for the popup window settings to apply.
	 */
	protected boolean showAsPopup = false;
	
	public static final String ACTION_SEARCH = "com.oajoo.hdwallpapers.SEARCH";
	
	/**
	 * Extras
	 */
	public static final String EXTRA_QUERY = "query";
	public static final String EXTRA_AUTOSEARCH = "autosearch";
	public static final String EXTRA_SEARCH_PROVIDER = "searchProvider";
	
	public static final String EXTRA_TYPE = "type";
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_RES_X = "resX";
	public static final String EXTRA_RES_Y = "resY";
	
	public static final String EXTRA_THUMB_WIDTH_DP = "thumbWidthDp";
	public static final String EXTRA_THUMB_PADDING = "thumbPadding";
	public static final String EXTRA_THUMB_INFO = "thumbInfo";
	
	
	@Override
	protected int getLayoutId() {
		return R.layout.activity_gallery;
	}
	
	@Override
	public boolean hasToolbar() {
		return false;
	}
	
	@Override
	public String getActionbarTitle() {
		Intent intent = getIntent();
		if (intent.hasExtra(EXTRA_TITLE)) 
			return intent.getStringExtra(EXTRA_TITLE);
		else
			return super.getActionbarTitle();
	}

	@Override
	protected boolean hasDrawer() {
		// A search launch means the screen is picking an image for a caller, so it gets no drawer.
		return !isSearchAction();
	}
	
	public boolean isSearchAction() {
		Intent intent = getIntent();
		if (intent != null) {
			if (intent.getAction() != null) {
				// Only an exact match counts; a null intent or a null action gives false.
				return intent.getAction().equals(ACTION_SEARCH);
			}
		}
		return false;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// show the window as a dimmed popup
		if( showAsPopup ) {
			// FLAG_DIM_BEHIND makes dimAmount take effect.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			WindowManager.LayoutParams wp = getWindow().getAttributes();
			
			// The popup window is sized at 300 by 310 before being converted by DIM.px, and the
			// area behind it is dimmed by half.
			wp.height = DIM.px(this,310f);
			wp.width = DIM.px(this,300f);
			wp.alpha = 1;
			wp.dimAmount = 0.5f;
		}
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// onLowMemory carries no level, so it is trimmed as TRIM_MEMORY_COMPLETE.
		MemoryTrimmer.trim(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		MemoryTrimmer.trim(level);
	}

	/*
	 * Protected members
	 */
	
	/**
	 * Callback executed when an image is to show
	 * @param dest 
	 * 		Uri of the fetched image, or null if fetching failed
	 * @param pos
	 */
	protected void onImageOpen(Uri dest, SearchGalleryAdapter.Item item, final int pos){
		// A null Uri means the fetch failed, so an error dialog is shown and the activity stays
		// open.
		if (dest == null) {

			dialogInfo(R.string.t_Error_downloading_image,
					R.string.t_Image_fetch_failed);
		}else{
			
			// Outside a search launch no result is set, and only the position is reported.
			if (!isSearchAction()) {
					showMessage("image open at position " + pos);
			}else {
				try {
		            Intent intent = new Intent();
		            intent.setData(dest);
		            // The flags give the caller read and write access to the returned Uri.
		            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		            setResult(Activity.RESULT_OK, intent);
		            finish();
	            } catch (Throwable t) {
					t.printStackTrace();
					D.w("trying without permission");
					
			        Intent intent = new Intent();
			        intent.setData(dest);
			        setResult(Activity.RESULT_OK, intent);
			        finish();
				}				
			}
		}
	}

	
	
}
