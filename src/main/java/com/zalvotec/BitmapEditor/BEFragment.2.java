package com.zalvotec.BitmapEditor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.MenuItemCompat;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import com.solvelin.appsupport.activity.ContentBaseActivity;
import com.solvelin.appsupport.activity.TabbedBaseContentFragment;
import com.solvelin.appsupport.components.ListItem;
import com.solvelin.appsupport.components.TabButton;
import com.solvelin.appsupport.components.TabsView;
import com.solvelin.appsupport.components.actionbar.ActionModeCompat;
import com.solvelin.appsupport.components.actionbar.ActionModeListener;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.DH;
import com.solvelin.appsupport.runnables.Event;
import com.solvelin.appsupport.runnables.Runnable1;
import com.zalvotec.BitmapEditor.commands.FiltersCommand;
import com.zalvotec.BitmapEditor.utils.BEA;
import com.zalvotec.BitmapEditor.utils.LogBitmap;
import com.zalvotec.BitmapEditor.utils.ThumbPreviewManager;
import com.zalvotec.BitmapEditor.widgets.CategoryFSPagerAdapter;
import com.zalvotec.BitmapEditor.widgets.ThumbPreview;
import com.zalvotec.classes.java.awt.image.BufferedImage;
import com.zalvotec.classes.java.awt.image.BufferedImageOp;
import com.zalvotec.debug.D;
import java.util.ArrayList;

public abstract class BEFragment
		extends TabbedBaseContentFragment<BEDocument, BEApplication, BEActivity<BEFragment, BEDrawerFragment<ContentBaseActivity<?, ?, ?, ?>>, BEState>>
		implements SeekBar.OnSeekBarChangeListener {

	public boolean fontsInitialised = false;

	protected void _createEffectsPresetsList() {

		effects_presets_container = new LinearLayout(activity);
		effects_presets_container.setBackgroundResource(R.drawable.filter_previews_background_dark);
		effects_presets_container.setVisibility(View.GONE);
		effects_presets_list = new TabsView<>(activity, null, true, false, false);
		// Zero width with weight 1 lets the list take the width left over beside the close button
		// added below.
		final LinearLayout.LayoutParams LLlayoutParams_presets = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
		LLlayoutParams_presets.weight = 1;
		effects_presets_container.addView(effects_presets_list, LLlayoutParams_presets);
		((ViewGroup) effects_options).addView(effects_presets_container, 1, getEffectsPresetsContainerLayoutParams());
		addPresetsCloseButton();
	}

	public enum ToolType {
		LayerProperties,
		Align,
		Zoom,
		Flip,

		Effects,
		Frames,
		Stickers,
		Crop,
		Pencil,
		Eraser,
		FillArea,
		EraseArea,
		Shapes,
		Text,
		Select,
		Actions,
		Browser,
		Transform,
		Rotate,
		Resize
	}

	/**
	 * -1 means nothing is selected or chosen.
	 */
	public int selected_filter_id = -1;
	public int selected_filter_preset_id = -1;
	public int chosen_details_filter_id = -1;
	public ToolType curAType = null;
	protected boolean filters_initilised = false;
	protected TabsView<?> effects_list_cat;
	protected TabsView<?> effects_presets_list;
	protected int selected_filter_cat = 0;
	protected boolean frames_initilised = false;
	protected boolean stickers_initilised = false;
	protected SQLoh db = null;
	protected boolean layersVisible = false;
	protected ActionModeListener layersAM, optionsAM;
	public ArrayList<Filter> allFilters;
	protected ThumbPreviewManager effectsThumbPreviewManager = new ThumbPreviewManager();
	protected ThumbPreviewManager effectPresetsThumbPreviewManager = new ThumbPreviewManager();
	/**
	 * Read by preview worker threads, hence volatile.
	 */
	protected volatile int effectThumbPreviewId = 0;
	protected volatile boolean effectsPresetsViewFullyVisible = false;
	protected Event onceEffectsPresetsViewFullyVisible = new Event();
	protected BufferedImage effectThumbPreview;
	CategoryFSPagerAdapter categoryFSPagerAdapter;

	protected LinearLayout effects_presets_container;

	protected void _createLayerMenu(final Menu menu) {

		_setIcon(listenLayerDelete(menu.add(R.string.Delete)), R.attr.iconDelete, true);

		_createMultilayerSubmenu(menu, true);

		_createOtherSubmenu(menu);
	}

	protected void _createOrderSubmenu(final Menu menu) {

		SubMenu sub = menu.addSubMenu(R.string.Order);
		_setIcon(sub.getItem(), R.attr.iconOrder);

		_setIcon(listenLayerOrderBTF(sub.add(R.string.Bring_to_front)), R.attr.iconBringToFront);

		_setIcon(listenLayerOrderBF(sub.add(R.string.Bring_forward)), R.attr.iconBringForward);

		_setIcon(listenLayerOrderSB(sub.add(R.string.Send_backward)), R.attr.iconSendBackward);

		_setIcon(listenLayerOrderSTB(sub.add(R.string.Send_to_back)), R.attr.iconSendToBack);
	}

	protected void _createMultilayerSubmenu(final Menu menu, final boolean showAsAction) {

		SubMenu sub = menu.addSubMenu(R.string.Multilayer_actions);
		_setIcon(sub.getItem(), R.attr.iconLayers, showAsAction);
		_populateMultilayerSubmenu(sub);
	}

	protected SubMenu _createOtherSubmenu(final Menu menu) {

		SubMenu sub = menu.addSubMenu(R.string.Layer_actions);
		_setIcon(sub.getItem(), R.attr.iconActionOverflow, true);

		_setIcon(listenLayerToggleVisibility(sub.add(R.string.Toggle_visibility)), R.attr.iconPreview);

		_setIcon(listenLayerAlign(sub.add(R.string.Align)), R.attr.iconAlign);

		// Change text is offered only for a text layer.
		if (getCurTab().getSelectedLayer() != null) {
			final BELayer selectedLayer = getCurTab().getSelectedLayer();
			if (selectedLayer.isTextLayer()) {
				_setIcon(listenLayerChangeText(sub.add(R.string.Change_text)), R.drawable.ic_text_black_24dp);
			}
		}
		_setIcon(listenLayerProperties(sub.add(R.string.Properties)), R.attr.iconOverlay);

		return sub;
	}

	protected LinearLayout browser;

	protected final class LayersActionMode
			extends ActionModeListener {
		public LayersActionMode(final ActionModeCompat actionMode) {
			super(actionMode, "layers");
			closeButtonIconDrawable = DH.getTintedDrawable(BEFragment.this.activity, R.drawable.ic_arrow_back_black_24dp, Color.WHITE);
		}

		@Override
		public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
			if (curTab.hasSelectedLayer())
				actionMode.setTitle(curTab.getSelectedLayer().getName());

			_createLayerMenu(menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
			// Returning false tells the framework the menu was not changed.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
			// Every click is reported as handled; the actions run from the listeners set on each
			// item.
			return true;
		}
	}

	protected void _addFilterCategoryTab(final String categoryText, final int iconId, View.OnClickListener t) {

		final TabButton tb = new TabButton(activity, showBottomMenuNames() ? categoryText : null);
		tb.setCustomPadding(new int[] {pxFromDp(2), pxFromDp(8), 0, 0});
		tb.setIcon(((BEActivity) activity).getDrawable(iconId, R.attr.drawableTint));
		tb.setOnClickListener(t);
		effects_list_cat.addTab(tb);
	}

	protected void _addFilterPresetButtons(int filter_id) {

		Filter f = allFilters.get(filter_id);
		for (int i = 0; i < f.presets.length; i++) {
			_addFilterPresetBtn(f, i);
		}
		effects_presets_container.setBackgroundColor(_getSelectionColor(f));
	}

	protected void _addFilterPresetBtn(Filter f, int presetId) {
		// A negative presetId stands for the filter itself and uses its title.
		final String text = presetId < 0 ? f.getTitle() : f.getPresetTitle(presetId);

		final ThumbPreview btn = _getThumbView(f, text, true);
		final int preset_id = presetId;
		final Filter filter = f;
		btn.addPresetTabStyle();
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Preset clicks do nothing while no filter is selected. Clicking the preset that
				// is already selected goes back to the selected filter itself.
				if (selected_filter_id == -1)
					return;
				else if (!btn.isSelected()) {
					_selectEffectPreset(preset_id);
				} else {
					setChosenFilter(selected_filter_id, true);
				}
			}
		});
		effects_presets_list.addTab(btn);
		_filterQueueThumbPreview(btn, filter.getPresetParams(presetId), true);
	}

	protected ListItem _createEffectsListItem(TabsView<?> tabsView, String text, int iconId, View.OnClickListener listener) {

		ListItem item = new ListItem(activity);
		item.setText(showBottomMenuNames() ? text : null);
		if (iconId != 0)
			item.setIcon(themeDrw(iconId, R.attr.drawableTint));
		item.setOnClickListener(listener);
		tabsView.addTab(item);
		return item;
	}

	protected void _destroyApplyButton() {
	}

	protected String _getDocsMemoryInfo() {

		// Returns "-" when there are no tabs. Otherwise it joins each tab's info with '|', so two
		// tabs give "a|b".
		if (tabs.size() == 0)
			return "-";
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < tabs.size(); i++) {
			if (i > 0)
				sb.append('|');
			sb.append(tabs.get(i).getMemoryInfo());
		}
		return sb.toString();
	}

	protected ImageButton _getNextCategoryButton() {

		ImageButton nextButton = new ImageButton(activity);
		nextButton.setMinimumWidth(pxFromDp(48));
		nextButton.setMinimumHeight(pxFromDp(48));
		nextButton.setImageDrawable(themeDrw(R.drawable.ic_action_next_item_black_32dp, R.attr.drawableTint));
		nextButton.setBackgroundResource(R.drawable.activated_background_holo_dark);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectNextCategory();
			}
		});
		return nextButton;
	}

	protected ThumbPreview _getThumbView(Filter filter, String text, boolean useSelectionColor) {

		ThumbPreview preview = new ThumbPreview(activity, getThumbWidthDp(), getThumbHeightDp());
		preview.setText(text);
		preview.setShowName(((BEApplication) app).settShowEffectsNames);
		preview.setColor(useSelectionColor ? _getSelectionColor(filter) : _getFilterColor(filter));
		preview.setSelectionColor(_getSelectionColor(filter));
		return preview;
	}

	public void _initApplyButton(Menu menu) {

		// The Stickers tool gets no Apply item.
		if (curAType == ToolType.Stickers)
			return;
		MenuItem applyItem = menu.add(R.string.Apply);
		applyItem.setIcon(themeDrw(R.drawable.ic_check_circle_black_24dp, R.attr.drawableTintAccent));
		MenuItemCompat.setShowAsAction(applyItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		applyItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem clickedItem) {
				actionModeCompat.triggerOnDoneEvents();
				return false;
			}
		});
	}

	protected void _initFabDone() {
	}

	public int _getFilterColor(Filter filter) {

		return ((BEActivity) activity).colorPrimary;
	}

	public int _getSelectionColor(Filter filter) {

		return ((BEActivity) activity).colorPrimary;
	}

	public View _inflateFilterOptionsRow(int layoutRes) {

		final View v = getLayoutInflater(null).inflate(layoutRes, null);

		// State saving is turned off for direct children only. Android then does not restore saved
		// values into freshly inflated option rows, which may share view ids.
		if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) v;
			for (int i = 0; i < vg.getChildCount(); i++)
				vg.getChildAt(i).setSaveEnabled(false);
		}
		return v;
	}

	public void _filterQueueThumbPreview(final ThumbPreview btn, final Object[] params, final boolean removeOnDestroy) {

		btn.textView.getText().toString();
		// With no open tab there is nothing to preview.
		if (!hasCurTab())
			return;
		// Remember which request this is. Worker threads compare it with effectThumbPreviewId and
		// give up on the base thumbnail if a newer request has started since.
		final int startEffectThumbPreviewId = effectThumbPreviewId;
		// Work starts only once the current document is loaded. Each call then uses its own
		// thread.
		getCurTab().onceDocumentLoaded(new Runnable() {

			@Override
			public void run() {
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							if (effectThumbPreview == null) {
								// Checked again inside the lock, because several preview threads
								// can get past the outer check together. Only the first of them
								// builds the shared base thumbnail; the others reuse it.
								synchronized (effectPresetsThumbPreviewManager) {
									if (effectThumbPreview == null) {
										if (effectThumbPreviewId != startEffectThumbPreviewId)
											return;
										int width = AH.px(activity, getThumbWidthDp());
										int height = AH.px(activity, getThumbHeightDp());
										// Source for the thumbnail: the selected layer, else the
										// only layer, else the whole rendered canvas. Each is
										// scaled to the thumb size in pixels with FILL_CROPPED.
										if (getCurTab().getSelectedLayer() != null) {
											effectThumbPreview = getCurTab().getSelectedLayer().getTinyPreviewBI(width, height, BufferedImage.ScaleMode.FILL_CROPPED);
										} else {
											if (((BEDocument) getCurTab()).getLayers().size() == 1)
												effectThumbPreview = ((BEDocument) getCurTab()).getLayers().get(0).getTinyPreviewBI(width, height, BufferedImage.ScaleMode.FILL_CROPPED);
											else
												effectThumbPreview = getCurTab().getPainter().renderCanvasOptimized().scale(width, height, BufferedImage.ScaleMode.FILL_CROPPED);
										}

										// discard the preview if a newer request started meanwhile
										if (effectThumbPreviewId != startEffectThumbPreviewId)
											effectThumbPreview = null;
										// Without a base image no filter work is queued, and the
										// button keeps no thumb.
										if (effectThumbPreview == null)
											return;
									}
								}
							}
							BufferedImageOp filter = new FiltersCommand(getCurTab(), params).getFilter();
							if (filter == null) {
								BEA.sendDebugEvent("BEFragment._filterQueueThumbPreview() null filter", "getCurTab()=" + getCurTab() + ", filterParams[0]=" + (params != null ? params[0] : "?"));
							} else {
								effectsThumbPreviewManager.queueFilterWork(effectThumbPreview, filter, new Runnable1<BufferedImage>() {
									@Override
									public void run(final BufferedImage bi) {
										if (bi != null) {
											// The result may arrive off the UI thread, so setting
											// the thumb is posted to it.
											Runnable r = new Runnable() {
												@Override
												public void run() {
													((BEActivity) activity).runOnUiThread(new Runnable() {
														@Override
														public void run() {
															LogBitmap bmp = bi.getBitmap();
															LogBitmap.named(bmp, "Fp");
															btn.setThumb(new BitmapDrawable(((BEActivity) activity).getResources(), LogBitmap.getBitmap(bmp)));
														}
													});
												}
											};

											// Thumbs that are removed on destroy wait until the
											// presets view is fully visible. Other thumbs are
											// applied at once.
											if (removeOnDestroy && !effectsPresetsViewFullyVisible)
												onceEffectsPresetsViewFullyVisible.addListener(r);
											else
												r.run();
										}
									}
								});
							}
						} catch (Throwable tr) {
							tr.printStackTrace();
						}
					}
				});
				t.start();
			}
		});
	}

	protected void _initLayout() {

		// All init flags are cleared, so filters, frames, stickers and fonts are rebuilt into the
		// new views.
		layersAM = new LayersActionMode(actionModeCompat);
		optionsAM = new OptionsActionMode(actionModeCompat);

		firstActionBarAutoSelect = true;
		filters_initilised = false;
		frames_initilised = false;
		stickers_initilised = false;
		fontsInitialised = false;
		categoryFSPagerAdapter = new CategoryFSPagerAdapter(((BEActivity) activity).getSupportFragmentManager(), this);

		_initViewVars();
		initBrowserView();
		initLayersView();

		// A failure to open the database is handled without stopping the rest of the layout.
		try {
			db = new SQLoh(activity);
		} catch (Throwable e) {
			handleProcessError(e);
		}
		init_integrated_apps();
		hideAllOptions();
		hideKeyboard();

		// Each document's painter is rebuilt for this activity. Its surface goes in at index 0,
		// behind the other editor views, and only the current tab's surface is shown.
		if (tabs != null && tabs.size() > 0) {
			for (BEDocument bef : tabs) {
				addActionbarTab(bef);
				bef.getPainter().rebuild(activity);
				editor_body.addView(bef.getPainter().getSurfaceView(), 0);
				bef.getPainter().getSurfaceView().setVisibility(getCurTab() == bef ? View.VISIBLE : View.GONE);
			}
		}
		updateActionbarSelectedTab();

		_initListeners();
		applySettings();

		initFiltersCategories();

		D.w("initialisedFirstTime=" + initialisedFirstTime);
		// The restore steps below run once. The flag is cleared at the end of this method.
		if (initialisedFirstTime) {
			tabsAdapter.activateTabs();

			if (actionModeCompat != null && actionModeCompat.getActionModeListener() != null)
				actionModeCompat.getActionModeListener().actionMode = null;
			if (browser != null)
				browser.setVisibility(View.GONE);

			if (hasCurTab()) {
				if (((BEDocument) curTab).currentTool != null)
					((BEDocument) curTab).currentTool.rebuildViews();

				if (curAType == BEFragment.ToolType.Effects || isEffectsBarAlwaysVisible()) {
					D.w("selected_filter_cat=" + selected_filter_cat);
					// A negative category is reselected only when the effects bar is always
					// visible.
					if (selected_filter_cat < 0) {
						if (isEffectsBarAlwaysVisible())
							selectFiltersCategory(selected_filter_cat);
					} else {
						categoryFSPagerAdapter.getItem(selected_filter_cat);
						// Category tabs come after getFilterCategoriesStartId() other tabs in
						// effects_list_cat.
						effects_list_cat.selectTab(getFilterCategoriesStartId() + selected_filter_cat);

						D.w("selected_filter_id=" + selected_filter_id);
						if (selected_filter_id != -1) {
							effects_presets_container.setVisibility(View.VISIBLE);
							D.w("selected_filter_preset_id=" + selected_filter_preset_id);
							// Preset buttons are rebuilt only if a preset was selected, and only
							// then is one reselected.
							if (selected_filter_preset_id != -1) {
								_addFilterPresetButtons(selected_filter_id);
								effects_presets_list.selectTab(selected_filter_preset_id);
							}
						}
						recreateLayerThumbsList();
					}
				} else if (isBottomBarAlwaysVisible())
					toggleFooterOptions(null, false);
				D.w("chosen_details_filter_id=" + chosen_details_filter_id);
				setChosenFilter(chosen_details_filter_id);
			}

			// An active tool restores its options mode, its footer and its own content. With no
			// tool, the document and layer views are shown instead.
			if (curAType != null) {
				toggleLayers(false);
				startOptionsActionMode(curAType);
				toggleFooterOptions(curAType, false);

				if (curAType == ToolType.Frames)
					initFrames();
				if (curAType == ToolType.Stickers)
					initStickers();
				if (curAType == ToolType.Actions)
					refresh_saved_actions();
				if (curAType == ToolType.Text)
					initFonts();
				if (curAType == ToolType.Browser)
					showBrowser(browser_newProject, browser_lastUrl);
			} else {
				updateActionBar();
				showDoc(false);
				toggleLayers(layersVisible);
				recreateLayerThumbsList();
				if (hasCurTab() && getCurTab().getSelectedLayer() != null)
					startLayersActionMode();
			}
			if (hasCurTab())
				getCurTab().refreshFast();
		} else
			toggleLayers(layersVisible);

		// Runs in both branches, after the views are in place.
		if (hasCurTab() && ((BEDocument) getCurTab()).currentTool != null)
			((BEDocument) getCurTab()).currentTool.onViewStateRestored();
		initialisedFirstTime = false;

	}

	protected View effects_options;
	protected ViewGroup editor_body;
	boolean browser_newProject = true;
	String browser_lastUrl = null;
	boolean firstActionBarAutoSelect = true;

}
