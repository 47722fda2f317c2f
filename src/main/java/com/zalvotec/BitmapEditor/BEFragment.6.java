package com.zalvotec.BitmapEditor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import com.solvelin.appsupport.activity.ContentBaseActivity;
import com.solvelin.appsupport.activity.TabbedBaseContentFragment;
import com.solvelin.appsupport.components.ListItem;
import com.solvelin.appsupport.components.TabsView;
import com.solvelin.appsupport.dialogs.DialogInfo;
import com.zalvotec.BitmapEditor.tool.FramesTool;
import com.zalvotec.BitmapEditor.tool.MoveTool;
import com.zalvotec.BitmapEditor.tool.PencilTool;
import com.zalvotec.BitmapEditor.tool.StickersTool;
import com.zalvotec.BitmapEditor.utils.BEA;
import com.zalvotec.BitmapEditor.utils.ErrorDescriptor;
import com.zalvotec.BitmapEditor.utils.LogBitmap;
import com.zalvotec.BitmapEditor.utils.ThumbPreviewManager;
import com.zalvotec.BitmapEditor.widgets.CategoryFSPagerAdapter;
import com.zalvotec.BitmapEditor.widgets.CategoryFragment;
import com.zalvotec.classes.java.awt.image.BufferedImage;
import com.zalvotec.components.bebrowser.BeBrowser;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Geom;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class BEFragment extends
		TabbedBaseContentFragment<BEDocument, BEApplication, BEActivity<BEFragment, BEDrawerFragment<ContentBaseActivity<?, ?, ?, ?>>, BEState>> implements
        SeekBar.OnSeekBarChangeListener {

    public enum MenuType {
        MainMenu, LayerMenu, OptionsMenu
    }

    public enum ToolType {
        LayerProperties, Align, Zoom, Flip, Effects, Frames, Stickers, Crop, Pencil, Eraser,
        FillArea, EraseArea, Shapes, Text, Select, Actions, Browser, Transform, Rotate, Resize
    }

	/**
	 * Action Type, used to send action events (like button pressed).
	 */
    public enum ToolAction {
        OpenOptions, CloseOptionsOk, CloseOptionsCancel, ResetOptions
    }

	/**
	 * List of all the filters that can be applied to the image.
	 */ 
	public ArrayList<Filter> allFilters;

	protected BeBrowser beBrowser;
	CategoryFSPagerAdapter categoryFSPagerAdapter;
	List<String> clgAtlasEntries;
	String clgAtlasPattern;
	String clgAtlasPatternEntry;
	String clgAtlasPatternEntry9P;
	String clgDstPath;
	List<ChecksList.Item> clgItems;
	protected BufferedImage effectThumbPreview;
	protected LinearLayout effects_presets_container;
	protected String[] frames;
	protected LinearLayout frames_holder;
	public TabsView<ListItem> layersView;
	protected EditText new_height;
	protected EditText new_width;
	protected ProgressManager progressManager;
	protected View select_options;
	MenuItem showEffectsNamesMenuItem;
	Runnable startAction;
	protected String[] stickers;
	protected FramesTool toolFrames;

	/** Drawing tools. */
	protected PencilTool toolPencil;

	protected StickersTool toolStickers;
	
	/** Id of the filter the user has just chosen (or -1). */
	public int selected_filter_id = -1;
	
	/**
	 * Current Tool/Action of the Options menu (to be cleaned up on exit, close
	 * options etc...)
	 */
	public ToolType curAType = null;

	/** True if new images are created transparent. */
	protected boolean new_transparent = false;

	/** Value of the color selected for toolPencil. */
	protected int currColor = Color.RED;

	protected int selected_filter_cat = 0;

	/** True if the "Frames" list is initialised. */
	protected boolean frames_initilised = false;

	/** Index of the chosen frame. */
	protected int selected_frame = -1;

	/** True if the "Stickers" list is initialised. */
	protected boolean stickers_initilised = false;

	/** Index of the chosen sticker. */
	protected int selected_sticker = -1;

	protected BELayer copy_layer = null;
	protected BEDocument copy_layer_doc = null;

    protected ThumbPreviewManager effectsThumbPreviewManager = new ThumbPreviewManager(),
            effectPresetsThumbPreviewManager = new ThumbPreviewManager();

    protected volatile int effectThumbPreviewId = 0;
	
	/** True if closing the options runs the cleanup. */
	boolean runCloseOptionsCleanup = false;

	int clgIndex = -1, clgW = 0, clgH = 0, clgX = 0, clgY = 0, clgLineH = 0, clgWLMax = 0, clgHLMax = 0;
	float clgImagesSize = 1f;

	/**
	 * Adjusts the view zoom for the zoom type of the given filter.
	 */
	protected void applyFilterZoom(Filter filter) {
		// Type 2 zooms to 1 and keeps the view centre inside the part of the selection visible on
		// the canvas. Type 3 fits the selection. Any other type leaves the zoom unchanged.
		if (filter.type == 2) {
			if (getCurTab().hasSelectedLayer()) {
				// check if the selection is visible on screen, if not, move
				// the view to its center
				RectF selectionXY = Geom.intersect(getCurTab()
						.getSelectionRect(), getCurTab().getPainter()
						.getCanvasRectF());
				// Recentres only when the current view point lies outside the visible selection,
				// so a view already inside it is not moved.
				if (!selectionXY.contains(getCurTab().getPainter().getViewX(),
						getCurTab().getPainter().getViewY()))
					getCurTab().getPainter().setView(selectionXY.centerX(),
							selectionXY.centerY());
			}
			getCurTab().getPainter().setViewZoom(1f);
		} else if (filter.type == 3) {
			getCurTab().zoomToFitSelection(true, false, true);
		}
	}

	protected void applyFrame() {
		if (frames_initilised) {
			// Once frames_initilised is set, selected_frame must be a valid index into frames; -1
			// would throw.
			String frame = frames[selected_frame];
			toolFrames.setValues(getCurTab(), frame);
		}
	}

	protected void applySettings() {}

	protected void applySticker() {
		if (stickers_initilised) {
			// Once stickers_initilised is set, selected_sticker must be a valid index into
			// stickers.
			String frame = stickers[selected_sticker];
			toolStickers.setValues(getCurTab(), frame);
		}
	}

	public void assignBackKey(boolean should_close_options_drawer) {
		runCloseOptionsCleanup = should_close_options_drawer;
	}

	/** Returns the drawable id of the frame with the given name. */
	public int bigFrameR(String on) {
		// Locale.US keeps the lowercase resource name independent of the device locale; for
		// example, a Turkish locale would lowercase "I" to a dotless i.
		return app.getDrawableId("frame_"+on.toLowerCase(Locale.US));
	}

	/** Adds the "Save" and "Reset" menu items. */
	protected void buildActionsToolTopMenu(Menu top) {
		addSaveMenuItem(top);
		addResetMenuItem(addOverflowMenuItem(top));
	}
	
	
	
	/** Convert byte[] to Parcel. */
	protected Parcel bytesToParcel(byte[] data) throws IOException, ClassNotFoundException {
		Parcel val = Parcel.obtain();
		val.unmarshall(data, 0, data.length);
		// unmarshall leaves the read position at the end of the data, so it is reset to 0 before
		// createFromParcel reads it.
		val.setDataPosition(0);
		return val;
	}

	/** Convert byte[] to Rect. */
	protected Rect bytesToRect(byte[] data) throws IOException, ClassNotFoundException {
		return Rect.CREATOR.createFromParcel(bytesToParcel(data));
	}

	/** Convert byte[] to RectF. */
	protected RectF bytesToRectF(byte[] data) throws IOException, ClassNotFoundException {
		return RectF.CREATOR.createFromParcel(bytesToParcel(data));
	}

	protected void cancelCurrentAction() {
        // Captured before cancelling, because the cancel can change curAType and the current tab;
        // the error report needs the state as it was on entry.
        ToolType tmpa = curAType;
        BEDocument tmpc = getCurTab();
        String tmpc_trace = tmpc != null ? tmpc.__recycleTrace : "?";
        try {
            // Repeats the cancel while an options tool is still open, at most three times, so a
            // cancel that never clears curAType cannot loop forever.
            for (int i = 0; i < 3 && curAType != null; i++)
                doAction(BEFragment.ToolAction.CloseOptionsCancel, curAType, null);
        } catch (Throwable t) {
            // Errors accepted by F.hasIgnorableRootError for the captured document are dropped
            // silently; any other error is sent as a debug event and never rethrown.
            if (!F.hasIgnorableRootError(t, tmpc))
                BEA.sendDebugEvent("BEFragment.cancelCurrentAction() error", "e=" + ErrorDescriptor.getExceptionInfo(t) +
                ", pre_curAType=" + tmpa + ", pre_getCurTab=" + tmpc + ", pre_getCurTab__recycleTrace=" + tmpc_trace);
        }
	}

	/** Casts the string values to the types of the chosen filter's properties. */
	protected void castChosenFilterProps(Object[] values) {
		FilterProperty[] uiprops = allFilters.get(selected_filter_id).properties;
		// Always fills exactly 17 slots, so values must hold at least 17 entries. Slots past the
		// filter's property count become null, and only String entries are converted.
		// selected_filter_id must index allFilters, so the default -1 fails here.
		for (int i = 0; i < 17; i++) {
			if (i < uiprops.length) {
				FilterProperty prop = uiprops[i];
				if (values[i] instanceof String) {
					String v = (String) values[i];
					if (prop.type == FilterProperty.Type.BOOL) {
						values[i] = Boolean.parseBoolean(v);
					} else if (prop.type == FilterProperty.Type.COLOR) {
						// COLOR and LIST are parsed as int and every other type as float; text
						// that does not parse throws NumberFormatException.
						values[i] = Integer.parseInt(v);
					} else if (prop.type == FilterProperty.Type.LIST) {
						values[i] = Integer.parseInt(v);
					} else
						values[i] = Float.parseFloat(v);
				}
			} else {
				values[i] = null;
			}
		}
	}

	public void cleanupEffectTool() {
		effects_presets_container.setVisibility(View.GONE);

        effectsThumbPreviewManager.shutdownAndClearQueue();
        effectPresetsThumbPreviewManager.shutdownAndClearQueue();
        // Incremented only after both preview queues are shut down; because the field is volatile,
        // other threads see the new id at once.
        effectThumbPreviewId++;
        if (effectThumbPreview != null) {
            try {
                effectThumbPreview.recycle();
            } catch (IOException ignored) {}
            effectThumbPreview = null;
        }
	}

	protected void clearBrowser() {
		beBrowser.clear();
		progressManager.interrupt();
	}

	protected void clearEffectsPager() {
        D.w();
		for (CategoryFragment f : categoryFSPagerAdapter.cachedItems) {
			// Skips pager slots that are empty or whose list has not been built yet.
			if (f != null && f.initialised) {
				TabsView<?> lv = f.effects_list;
                lv.removeAllTabs();
                lv.scrollTo(0, 0);
			}
		}
	}

	public void closeActiveDoc() {
		try {
			deleteDoc(getCurTab());
	
			// After a delete the first remaining tab becomes current; with no tabs left,
			// onClosedLastTab takes over.
			if (tabs.size() > 0)
				selectDocument(tabs.get(0));
			else
                onClosedLastTab();
		} catch (Throwable e) {
			handleProcessError(e);
		}
	}

	public void closeFilterPresetsList() {
		selectFilter(-1, -1);
		actionModeCompat.closeActionMode();
	}

	protected void closeWithSafetyIfRequired(boolean close_from_select) {
		// When closing from select, the safe variant is used instead of closing directly.
		if (close_from_select)
			safelyCloseActiveDoc();
		else
			closeActiveDoc();
	}

	protected void close_select_options() {
		// Returns to the move tool only if a document is open; the toolbars and the select options
		// are reset either way.
		if (hasCurTab())
			getCurTab().setTool(new MoveTool(getCurTab())); // back to the move
															// tool

		show_main_toolbars();
		select_options.setVisibility(View.GONE);
		actionModeCompat.closeActionMode();
	}

	protected void createAdvancedSubmenu(Menu menu) {
		SubMenu sub = menu.addSubMenu(R.string.Advanced);
		_setIcon(sub.getItem(), R.attr.actionGroupAdvanced);
		_setIcon(listenRevert(sub.add(R.string.Revert)), R.attr.actionRevertIcon);
		listenMergeAllLayers(sub.add(R.string.Merge_layers));
		listenActions(sub.add(R.string.Actions));

		{ // show names
			final MenuItem item = sub.add(R.string.Show_filters_names);
            showEffectsNamesMenuItem = item;
			item.setCheckable(true);
			item.setChecked(((BEApplication) app).settShowEffectsNames);
			item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item1) {
					// Passes the negated state; the item's checked state is not changed here.
					setShowEffectsNames(!item.isChecked());
					return false;
				}
			});
		}

		{ // show slow effects
			final MenuItem item = sub.add(R.string.Show_slow_filters);
			item.setCheckable(true);
			item.setChecked(!((BEApplication) app).settHideSlowEffects);
			item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item1) {
					// Toggles the check itself. The stored setting is the inverse, true meaning
					// hide. commit() writes synchronously.
					item.setChecked(!item.isChecked());
					((BEApplication) app).settHideSlowEffects = !item.isChecked();
					getSettings().edit().putBoolean("sett_hidesloweffects", ((BEApplication) app).settHideSlowEffects).commit();
					// The category is reselected only when one is set and no filter is chosen, so
					// an open filter is not replaced.
					if (selected_filter_cat >= 0 && selected_filter_id == -1)
						selectFiltersCategory(selected_filter_cat);
					refreshEffectsList();
					return false;
				}
			});
		}

        { // show advanced effects
            final MenuItem item = sub.add(R.string.Show_advanced_filters);
            item.setCheckable(true);
            item.setChecked(!((BEApplication) app).settHideAdvancedEffects);
            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item1) {
                    item.setChecked(!item.isChecked());
                    ((BEApplication) app).settHideAdvancedEffects = !item.isChecked();
                    getSettings().edit().putBoolean("sett_hideadvancedeffects", ((BEApplication) app).settHideAdvancedEffects).commit();
                    if (selected_filter_cat >= 0 && selected_filter_id == -1)
                        selectFiltersCategory(selected_filter_cat);
                    refreshEffectsList();
                    return false;
                }
            });
        }
	}

	/**
	 * Starts building a collage of the given items in a new document.
	 */
	public void createCollage(List<ChecksList.Item> list, int w,
							  int h, String dstPath, float items_size, String atlas_pattern,
			String atlas_pattern_entry, String atlas_pattern_9p_entry
	) {
		clgItems = list;
		// Starts at -1 so the first call to addNextImageToCollage moves to item 0.
		clgIndex = -1;
		clgW = w;
		clgH = h;
		clgX = 0;
		clgY = 0;
		clgLineH = 0;
		// Each collage line is limited to half the canvas; w=1000, h=800 gives 500 and 400.
		clgWLMax = w / 2;
		clgHLMax = h / 2;
		clgImagesSize = items_size;
		clgDstPath = dstPath;
		clgAtlasPattern = atlas_pattern;
		clgAtlasPatternEntry = atlas_pattern_entry;
		clgAtlasPatternEntry9P = atlas_pattern_9p_entry;
		clgAtlasEntries = new ArrayList<String>();

		toggleLayers(true);

		// add this first document
		addDoc(t(R.string.Untitled), null, true);
		try {
			getCurTab().setSizeAndCenterView(w, h);
			getCurTab().worker.init();

			updateTitle();

			addNextImageToCollage(); // go for the first image, at -1
		} catch (Throwable e) {
			msg("ERROR creating new collage. " + e.getMessage());
			handleProcessError(e);
		}
	}

	protected void createMenu() {
        createOptionsSubmenu(menu_2);
	}

	/**
	 * Creates a new document with one layer of the given size and background
	 * color, and keeps the action to start afterwards.
	 */
	public void createNew(final int width, final int height, final int bg_color, Runnable startAction) {
		final BEDocument doc = addDoc(t(R.string.Untitled), null, true);
		LogBitmap img = null;
		try {
			img = LogBitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			// With new_transparent set, the bitmap is left without a fill colour.
			if (!new_transparent)
				img.eraseColor(bg_color);

            doc.setZoom(1f, false);

            // update the title in the topbar
            updateTitle();
            // Stored before the layer is added, so it is already in place when adding the layer
            // triggers any follow-up.
            this.startAction = startAction;
			doc.addLayer(new BufferedImage(img, ((BEDocument) getCurTab()).worker), true, 0, 0);
		} catch (Throwable e) {
			// On failure the bitmap is recycled and the newly added document is closed, so no
			// empty tab remains. An OutOfMemoryError is reported together with the requested size.
			if (img != null)
				img.recycle();
			closeActiveDoc();
			if (e instanceof OutOfMemoryError)
				msg("Not enough memory available to create new image of size " + width + " x " + height);
			else
				msg("Error creating new image: " + e.getMessage());
			handleProcessError(e);
		}
	}

	/**
	 * Creates a new document from the given layer.
	 */
	public void createNew(BELayer layer) {
		// add this first doc and its layer
		addDoc(layer.getName(), null, true);
		BufferedImage img = null;
		try {
            img = new BufferedImage(layer.getBitmap(), ((BEDocument) getCurTab()).worker);
            getCurTab().setZoom(1f, false);
            getCurTab().addLayer(img, true, 0, 0);
            updateTitle();
            ((BEDocument) getCurTab()).filepath = ""; // unsaved file
        } catch (Throwable e) {
            handleProcessError(e);
            if (img != null)
				try {
                    img.recycle();
                } catch (IOException ex) {
                    handleProcessError(ex);
                }
			msg("ERROR creating new sheet. " + e.getMessage());
		}
	}

	public void createNewJustDraw() {
		// Empty or non-numeric size text throws NumberFormatException. The background is HSV(35°,
		// 15%, 95%), a pale warm tone.
		createNewJustDraw(Integer.parseInt(String.valueOf(new_width.getText())), Integer.parseInt(String.valueOf(new_height.getText())),
                Color.HSVToColor(new float[]{35, .15f, .95f}));
	}

	public void createNewJustDraw(int w, int h, int bg_color) {
		createNew(w, h, bg_color, new Runnable() {
			@Override
			public void run() {
				// open the pencil tool
				doAction(ToolAction.OpenOptions, ToolType.Pencil, null);
				toolPencil = new PencilTool(getCurTab());
				// Dark grey, 33 in each channel; the pencil size is 3 dp converted to pixels.
				currColor = Color.rgb(33, 33, 33);
				toolPencil.setDefaultColor(currColor);
				toolPencil.setDefaultPencilSize(pxFromDp(3));

				getCurTab().setTool(toolPencil);
			}
		});
	}
	
	protected void createOptionsSubmenu(Menu menu) {
		SubMenu sub = menu.addSubMenu(R.string.Options);
		_setIcon(sub.getItem(), R.attr.actionMoreOverflowIcon, true);
		addOptionsSubmenuItems(sub, true);
	}

	@Override
	protected void createView(LayoutInflater inflater, ViewGroup container) {
		super.createView(inflater, container);
		_initLayout();
	}

	/** Removes the document with its tab and surface view, and recycles it. */
	protected void deleteDoc(BEDocument doc) {
		if (doc != null) {
			// Tested before the document is removed from tabs; the layers view is cleared only
			// when it was showing this document.
			boolean is_cur_tab = getCurTab() == doc;
			tabs.remove(doc);

			if (is_cur_tab)
				setCurTab(null);
	
			// The copied layer is dropped together with its document, because that document is
			// recycled below.
			if (copy_layer_doc == doc) {
				copy_layer = null;
				copy_layer_doc = null;
			}
	
			if (is_cur_tab)
				layersView.removeAllTabs();
	
			removeActionbarTab(doc);
			updateActionBar();

			BESurfaceView surfaceView = doc.getSurfaceView();
			// The surface view is detached from its parent before the document is recycled.
			if (surfaceView.getParent() instanceof ViewGroup)
				((ViewGroup)surfaceView.getParent()).removeView(surfaceView);

			doc.recycle();
		}
		// Runs even when doc is null; the menu is rebuilt unless the fragment is exiting.
		System.gc();
		progressManager.interrupt();
		if (menu_2 != null) {
			menu_2.clear();
			if (!exiting)
				inflateMenu();
		}
	}

	protected void deselectAllFrames() {
		for (int i = 0; i < frames_holder.getChildCount(); i++) {
			frames_holder.getChildAt(i).setSelected(false);
		}
	}

	public void dialog(String msg, String title) {
		DialogInfo.show(activity, msg, title, t(R.string.Ok));
	}

	public void dialogNotEnoughMemory() {
		dialog("There is not enough RAM memory to complete this operation.\n\nPlease try again, " +
						"and if the issue persists try restarting the app.",
				"Out of RAM memory");
	}

	public void dialogNotEnoughSpace() {
		dialog("There is not enough space left on the sd-card to complete this operation.\n\n"
				+ "Please free up some device memory and try again.",
				"Out of device memory");
	}

	public boolean dispatchKeyEvent(KeyEvent event) {
		// The back key is handled only on ACTION_UP while an action mode is open; returning false
		// leaves the event to other handlers.
		if (actionModeCompat.getActionModeListener() != null
				&& actionModeCompat.getActionModeListener().actionMode != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_UP) {
			return handleBackPressed();
		}
		return false;
	}

	public void doAction(ToolAction type, ToolType toolType, MenuType menuType) {
		doAction(type, toolType, menuType, null);
	}
}
