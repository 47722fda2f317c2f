package com.zalvotec.BitmapEditor;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;
import com.solvelin.appsupport.activity.ContentBaseActivity;
import com.solvelin.appsupport.activity.TabbedBaseContentFragment;
import com.solvelin.appsupport.components.ListItem;
import com.solvelin.appsupport.components.TabsView;
import com.solvelin.appsupport.components.actionbar.ActionModeListener;
import com.solvelin.appsupport.dialogs.DialogFeedbackFragment;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.payment.InAppBillingHelper;
import com.solvelin.appsupport.runnables.Runnable3;
import com.solvelin.helpers.AMH;
import com.zalvotec.BitmapEditor.data.FilterOptionData;
import com.zalvotec.BitmapEditor.utils.BEA;
import com.zalvotec.BitmapEditor.utils.PersistentAlphaAnimation;
import com.zalvotec.appchooser.App;
import com.zalvotec.appchooser.AppChooser;
import com.zalvotec.components.bebrowser.BeBrowser;
import com.zalvotec.debug.D;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class BEFragment extends
		TabbedBaseContentFragment<BEDocument, BEApplication, BEActivity<BEFragment, BEDrawerFragment<ContentBaseActivity<?, ?, ?, ?>>, BEState>>
		implements SeekBar.OnSeekBarChangeListener {

	/**
	 * ARGB color with alpha 0xff, so new backgrounds are fully opaque.
	 */
	public static int DEFAULT_NEW_BACKGROUND_COLOR = 0xfff3e4ce;

	public boolean autorun_set_wallpaper = false;

	public enum RefreshType {
		NONE, FAST, FULL
	}

	public enum MenuType {
		MainMenu, LayerMenu, OptionsMenu,
	}

	public enum ToolType {
		LayerProperties, Align, Zoom, Flip, Effects, Frames, Stickers, Crop, Pencil, Eraser, FillArea, EraseArea, Shapes, Text, Select, Actions, Browser, Transform, Rotate, Resize
	};

	public enum ToolAction {
		OpenOptions, CloseOptionsOk, CloseOptionsCancel, ResetOptions
	}

	public ArrayList<Filter> allFilters;
	/**
	 * -1 means no filter is chosen. Otherwise it is an index into allFilters.
	 */
	public int chosen_details_filter_id = -1;

	public ToolType curAType = null;
	protected int selected_filter_cat = 0;

	protected SQLoh db = null;

	Thread.UncaughtExceptionHandler mDefaultHandler;
	
	/**
	 * Volatile because it is set and cleared by onStartLongProgress and onEndLongProgress and may
	 * be read from other threads.
	 */
	protected volatile boolean isInLongProgress;

	protected BeBrowser beBrowser;

	protected TabsView<?> actions;
	protected TabsView<?> saved_actions;
	public TabsView<ListItem> layersView;
	protected ActionModeListener optionsAM;
	protected ActionModeListener layersAM;
	protected RelativeLayout mainLayout;
	protected ActivityResultData postponedActivityResultData = null;

	public class EditTextParams {
		EditText et;
		RefreshType refreshType;
		OnEditTextChangedListener onEditTextChangedListener;

		public EditTextParams(EditText et,
				RefreshType rt,
				OnEditTextChangedListener onEditTextChangedListener) {

			this.et = et;
			refreshType = rt;
			this.onEditTextChangedListener = onEditTextChangedListener;
		}
	}

	protected PersistentAlphaAnimation statusFader;

	protected PersistentAlphaAnimation statusProgressFader;

	protected PersistentAlphaAnimation statusTextFader;

	protected boolean longPressed = false;

	protected Toast lastMsg;
	protected List<App> apps;

	@Override
	public void onDestroy() { 
		exiting = true;
		// Every cleanup step sits inside one catch-all, so a failing step skips the rest but
		// super.onDestroy() still runs.
		try {

			if (beBrowser != null)
				beBrowser.recycle();

			// n is read once, so the loop runs exactly as many times as there were tabs at the
			// start. Each pass takes whatever tab is last at that moment.
			for (int i = 0, n = tabs.size(); i < n; i++) {
				BEDocument doc = tabs.get(tabs.size() - 1);
				deleteDoc(doc);
			}

			if (db != null)
				db.close();

			unbindDrawables(findViewById(R.id.mainLayout));

			InAppBillingHelper.dispose();

			BESettings.clearVM();

			_unsetListeners();

			statusFader = null;
			statusProgressFader = null;
			statusTextFader = null;
			lastMsg = null;

			// reset default crash handler
			Thread.setDefaultUncaughtExceptionHandler(mDefaultHandler);
			mDefaultHandler = null;

			System.gc();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	public void onDetach() {

		// Fields tied to the activity are cleared before the tab views are emptied.
		activity = null;

		optionsAM = null;
		layersAM = null;

		actions.removeAllTabs();
		layersView.removeAllTabs();
		saved_actions.removeAllTabs();

		super.onDetach();
	}

	@Override
	public void onDrawerItemSelected(int itemId) {
		if (itemId == R.id.action_drawer_browser) {
			Intent searchActivity = new Intent(this.activity, getSearchActivityClass());
			searchActivity.setAction("com.zalvotec.PhotoEditor.action.SEARCH");
			((BEActivity) this.activity).startActivityForResult(searchActivity, 258);
			return;
		} else if (itemId == R.id.action_drawer_open) {
			try {
				showImageOpenActivityChooser(this.activity);
			} catch (ActivityNotFoundException e) {
				this.dialog("No apps found to open image, please install some image apps first.", "No open apps found");
			}
			return;
		} else if (itemId == R.id.action_drawer_just_draw) {
			// Just Draw uses the full display size in pixels as the canvas.
			DisplayMetrics metrics = AH.getDefaultDisplayMetrics(this.activity);
			this.createNewJustDraw(metrics.widthPixels,
					metrics.heightPixels,
					DEFAULT_NEW_BACKGROUND_COLOR);
			return;
		} else if (itemId == R.id.action_drawer_new) {
			showNewImageDialog(this.activity, new Runnable3<Integer, Integer, Integer>() {
				
				@Override
				public void run(Integer width, Integer height, Integer color) {
					createNew(width, height, color, null);
				}
			});
			return;
		} else if (itemId == R.id.action_drawer_camera) {
			try {
				showImageCaptureActivity(this.activity, true);
			} catch (ActivityNotFoundException e) {
				((BEActivity) this.activity).toast(R.string.no_camera_app);
			} catch (Throwable e) {
				handleProcessError(e);
			}
			
			return;
		} else if (itemId == R.id.action_drawer_stickers) {
			// Any open tool is cancelled before the new tool opens.
			doAction(ToolAction.CloseOptionsCancel, curAType, null);
			doAction(ToolAction.OpenOptions, ToolType.Stickers, null);
			return;
		} else if (itemId == R.id.action_drawer_stickers_collections) {
			doAction(ToolAction.CloseOptionsCancel, curAType, null);
			openStickerCollections();
			return;
		} else if (itemId == R.id.action_drawer_frames) {
			doAction(ToolAction.CloseOptionsCancel, curAType, null);
			doAction(ToolAction.OpenOptions, ToolType.Frames, null);
			return;
		} else if (itemId == R.id.action_drawer_wallpaper) {
			if (hasCurTab()) {

				BEDocument doc = getCurTab();

				doc.setAsWallpaper();
			}
			return;
		}
		
		// Drawer items not handled by the earlier branches are dispatched here.
		if (itemId == R.id.action_drawer_open) {
			
			try {
				showImageOpenActivityChooser(this.activity);
			} catch (ActivityNotFoundException e) {
				this.dialog("No apps found to open image, please install some image apps first.", "No open apps found");
			}

		} else if (itemId == R.id.action_drawer_wallpaper) {

			// The flag is set before the chooser opens, so the chosen image is applied as
			// wallpaper.
			autorun_set_wallpaper = true;

			showImageOpenActivityChooser(this.activity);

		} else if (itemId == R.id.action_drawer_camera) {

			takePic(true);

		} else if (itemId == R.id.action_drawer_just_draw) {

			reset("new");
			createNewJustDraw();

		} else if (itemId == R.id.action_drawer_new) {

			reset("new");
			showNewImageDialog(this.activity, new Runnable3<Integer, Integer, Integer>() {
				
				@Override
				public void run(Integer width, Integer height, Integer color) {
					createNew(width, height, color, null);
				}
			});

		} else if (itemId == R.id.action_drawer_browser) {
			
			doAction(ToolAction.OpenOptions, ToolType.Browser, null,
					new Object[] { true, null });
			
		} else if (itemId == R.id.action_drawer_easy_version) {
			
			try {
				
				AMH.PlayCampaignParameters pcp = new AMH.PlayCampaignParameters(
						activity,
						"Drawer Button");
				
				AMH.launchMarketUrl(
						this.activity,
						"com.zalvotec.PhotoEditor",
						pcp);
				
			} catch (Throwable e) {
				Toast.makeText(((BEActivity) activity).getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
			}
			
		} else if (itemId == R.id.action_drawer_donate) {
			try {

				F.launchUrl(this.activity,
						"http://shop.example/product_info.php?products_id=29");

			} catch (Throwable e) {
				Toast.makeText(ct, e.getMessage(), Toast.LENGTH_LONG).show();
			}
		} else if (itemId == R.id.action_drawer_no_ads) {
			
			_updateAdLayout();
			
			((BEDrawerFragment) ((BEActivity) this.activity).fragDrawer)._toggleNoAdsButton(InAppBillingHelper.knownPurchasedNoAds() ? false : true);
		} else if (itemId == R.id.actionSettings) {
			
			((BEActivity) this.activity).openSettings();
			
		} else if (itemId == R.id.more_apps) { // open more apps
			
			((BEActivity) this.activity).openMoreApps();
			
		} else if (itemId == R.id.rating_stars_container) {
			
			DialogFeedbackFragment.show(this.activity);
			
		}
	}

	void onEditTextChanged(View view) {
		D.w("view=" + view);
		try {
			EditText et = (EditText) view;
			if (curAType == ToolType.Effects) {
				// -1 means no effect is chosen. Typing is only reported, and nothing is applied.
				if (chosen_details_filter_id == -1) {
					msg(t(
							R.string.alert_select_desired_effect));
				} else {
					FilterOptionData d = (FilterOptionData) et.getTag();

					Filter f = allFilters.get(chosen_details_filter_id);
					if (f == null) {
						BEA.sendDebugEvent(
								"BEFragment.onEditTextChanged() null filter",
								"chosen_filter_id="
										+ chosen_details_filter_id + ", filter="
										+ f);
					}

					FilterProperty p = f.properties[d.id];

					double val;

					// Unparsable text, including an empty field, is replaced in the field by the
					// option's default, and that default is then used as the value.
					try {
						val = Float.parseFloat(et.getText().toString());
					} catch (NumberFormatException nfe1) {
						// replace with default and consume
						et.setText(d.defaultEditValue);
						val = Float.parseFloat(d.defaultEditValue);
					}

					double seekVal;

					if (p.type == FilterProperty.Type.GEOM_PERC) {
						// get seekbar percent
						double percVal = F.gunmix(p.min, p.max,
								val / 100);
						seekVal = F.mix(0, d.seek.getMax(), percVal);
					} else if (p.type == FilterProperty.Type.PERC) {
						// get seekbar value
						seekVal = F.mix(0, d.seek.getMax(), val / 100);
					} else {
						int pMin = (int) p.min;
						if (p.type == FilterProperty.Type.ANGLE) {
							if (pMin == 0 && p.max == 360) {
								// A full-circle angle is wrapped into 0..359 before mapping. For
								// example, -30 becomes 330 and 370 becomes 10.
								val = ((val % 360.0) + 360.0) % 360.0;
							}
						}
						// The progress is the offset from the minimum. For example, with min -50
						// and a value of 20, progress is 70.
						seekVal = val - pMin;
					}

					// The cast truncates toward zero, so fractional input is dropped.
					d.seek.setProgress((int) seekVal);

					applyEffects();
				}
			}
		} catch (Throwable e) {
			handleProcessError(e);
		}
	}

	void onEditTextChanged(EditTextParams etp) {
		// A listener takes precedence over the built-in effect handling. With RefreshType.NONE no
		// refresh happens.
		if (etp.onEditTextChangedListener != null) {
			etp.onEditTextChangedListener.onTextChanged();

			if (etp.refreshType == RefreshType.FAST) {
				getCurTab().refreshFast();
			}

			if (etp.refreshType == RefreshType.FULL) {
				getCurTab().refreshFull();
			}
		} else {
			// Without a listener, the edit is treated as an effect option field.
			onEditTextChanged(etp.et);
		}
	}

	public void onEndLongProgress() {
		isInLongProgress = false;
	}

	@Override
	public void onInitFinished() {
		super.onInitFinished();
		// A postponed activity result replaces intent processing for this start. It is cleared
		// afterwards so it is handled only once.
		if (postponedActivityResultData != null) {
			// MUST be opened after internal init is finished and before intent
			// processing
			_processActivityResult(postponedActivityResultData.requestCode,
					postponedActivityResultData.resultCode,
					postponedActivityResultData.data);
			postponedActivityResultData = null;

		} else
			_processIntent(this.getIntent());

		updateActionBar();

		// The effect list is refreshed only when no tool or the Effects tool is active.
		if (hasCurTab() && (curAType == null || curAType == ToolType.Effects)) {
			setChosenFilter(chosen_details_filter_id);// refresh effect list
		}
	}

	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		boolean handled = false;

		// Only the back key is handled. Other keys return false.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			handled = true;
			longPressed = true;

			// Long-pressing back steps forward in browser history when possible. Otherwise it
			// exits.
			if (isBrowserMode() && beBrowser.canGoForward()) {
				beBrowser.goForward();
				return true;
			}

			safelyExit();
			break;
		}
		return handled;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled = false;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			handled = true;
			handled = handleBackPressed();
			break;
		}

		return handled;
	}

	public void onNewIntent(Intent intent) {
		_processIntent(intent);
	}

	// SeekBar

	@Override
	public void onProgressChanged(final SeekBar seekBar, final int progress,
			boolean fromUser) {
		if (fragNotInitialisedOrNoNewActionAllowed()) {
			return;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		RatingBar stars = (RatingBar) this.findViewById(R.id.rating_stars);
		if (stars != null)
			stars.setRating(AH.getSettings(activity).getInt("store_user_rating", 0));
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);

	}

	@Override
	public void onStart() {
		super.onStart();
		if (hasCurTab())
			getCurTab().refreshFast();
	}
	
	public void onStartLongProgress() {
		D.printCallers();
		isInLongProgress = true;
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStop() {

		super.onStop();
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (noNewActionAllowed()) {
			return;
		}
	}

	protected void onTabOrDocumentLayerStateOrSelectionChanged(boolean force) {
		onTabOrDocumentLayerStateOrSelectionChanged(force, null);
	}

	BELayer previousSelectedLayer;

	protected void onTabOrDocumentLayerStateOrSelectionChanged(boolean force,
			final BELayer selectedLayer) {

		// Under force, previousSelectedLayer is overwritten right below, so a comparison made
		// later inside the runnable would always see them equal. When force is false,
		// selectedLayerChanged is always true.
		final boolean selectedLayerChanged = !force
				|| previousSelectedLayer != selectedLayer;// must be computed
															// outside runnable
		if (force)
			previousSelectedLayer = selectedLayer;

		((BEActivity) activity).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// always close
				cleanupEffectTool();

				// Effect buttons are rebuilt only for a non-negative category with an open tab and
				// a changed layer selection.
				boolean refreshEffects = selected_filter_cat >= 0
						&& hasCurTab() && selectedLayerChanged;

				if (refreshEffects)
					selectFiltersCategory(selected_filter_cat);
			}
		});
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);

		mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);
	}

	protected void openErase() {
		if (getCurTab().hasSelectedLayer()) {
			doAction(ToolAction.OpenOptions, ToolType.Eraser,
					MenuType.LayerMenu);
		} else {
			// With exactly one layer, that layer is selected automatically. With several layers
			// and none selected, the user is asked to pick one.
			if (((BEDocument) getCurTab()).getLayers().size() == 1) {
				getCurTab().selectLayer(
						(BELayer) ((BEDocument) getCurTab()).getLayers().get(0));
				doAction(ToolAction.OpenOptions, ToolType.Eraser,
						MenuType.LayerMenu);
			} else
				msg(t(
						R.string.alert_select_layer_to_erase));
		}
	}

	protected void openEraseArea() {

		if (getCurTab().hasSelectedLayer()) {
			doAction(ToolAction.OpenOptions, ToolType.EraseArea,
					MenuType.LayerMenu);
		} else {
			// Same single-layer auto-selection as openErase.
			if (((BEDocument) getCurTab()).getLayers().size() == 1) {
				getCurTab().selectLayer(
						(BELayer) ((BEDocument) getCurTab()).getLayers().get(0));
				doAction(ToolAction.OpenOptions, ToolType.EraseArea,
						MenuType.LayerMenu);
			} else
				msg(t(
						R.string.alert_select_layer_to_fill));
		}
	}

	protected void openFillArea() {

		if (getCurTab().hasSelectedLayer()) {
			doAction(ToolAction.OpenOptions, ToolType.FillArea,
					MenuType.LayerMenu);
		} else {
			// Same single-layer auto-selection as openErase.
			if (((BEDocument) getCurTab()).getLayers().size() == 1) {
				getCurTab().selectLayer(
						(BELayer) ((BEDocument) getCurTab()).getLayers().get(0));
				doAction(ToolAction.OpenOptions, ToolType.FillArea,
						MenuType.LayerMenu);
			} else
				msg(t(
						R.string.alert_select_layer_to_fill));

		}
	}

	protected void openSearchImages() {
		if (noNewActionAllowed()) {
			return;
		}

		logMainMenuSelected("Search");

		Intent searchActivity = new Intent(this.activity,
				getSearchActivityClass());
		searchActivity.setAction("com.zalvotec.PhotoEditor.action.SEARCH");
		((BEActivity) this.activity).startActivityForResult(searchActivity,
				257);

	}

	protected void openStickerCollections() {
		Intent i = new Intent();
		i.setType("image/*");
		i.setAction("imageeditor.intent.action.GET_BITMAP");

		AppChooser.startActivity(this.activity, apps, i, 5, false, false);
	}

	/**
	 * Reads file paths from the clipboard and imports each one.
	 */
	protected boolean paste() {
		// Gets a handle to the clipboard service.
		ClipboardManager clipboard = (ClipboardManager) getSystemService("clipboard");

		if (clipboard.hasText()) {
			String txt = clipboard.getText().toString();
			String[] files;
			// Several paths can be joined with '|'. The split pattern is a character class because
			// a bare | is regex alternation.
			if (txt.indexOf("|") > -1) {
				files = txt.split("[|]");
			} else {
				files = new String[] { txt };
			}

			for (String file : files) {
				// Empty entries and paths that are not existing regular files are skipped
				// silently.
				if (file.length() > 0 && new File(file).isFile()) {
					importImage(file, false);
				}
			}
			// Returns true whenever the clipboard held text, even if no file was imported.
			return true;
		} else {
			return false;
		}
	}

	public byte[] parcelableToBytes(Parcelable p) throws IOException {
		// Parcels come from a shared pool and must be recycled. marshall() produces the byte array
		// before the parcel is released.
		Parcel parcel = Parcel.obtain();
		p.writeToParcel(parcel, 0);

		byte[] bytes = parcel.marshall();

		parcel.recycle();
		return bytes;
	}

	protected void populateCategory(int cat_id, boolean resetScroll) {
		D.w("categoryId=" + cat_id);

		// Negative ids denote tool categories, and non-negative ids denote filter categories.
		if (cat_id < 0) {
			populateCategoryToolsButtons(cat_id, resetScroll);
		} else {
			populateCategoryFiltersButtons(cat_id);
		}
	}

}
