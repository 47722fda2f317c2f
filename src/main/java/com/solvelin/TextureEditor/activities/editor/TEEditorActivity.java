/*
 * Hosts the tabbed image editor: each tab holds a Document, the shared Toolchain picks the active
 * tool, and a right-edge drawer shows the selected document's layer list. Incoming intents, drawer
 * items, key presses and context menus are routed to tools or turned into new tabs through
 * EditorHelper. Document events reach the activity through the two static listeners, which look up
 * the current editor through TEApplication. Lifecycle callbacks persist the tab and layer id
 * counters, keep the editor_crash_alert flag set only while the activity is resumed, and start,
 * pause and clear the static thumbnail, texture and EGL state that every editor instance shares.
 */
package com.solvelin.TextureEditor.activities.editor;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.activities.TEPreferenceActivity;
import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.activities.app.TEApplicationState;
import com.solvelin.TextureEditor.activities.app.TEApplicationTab;
import com.solvelin.TextureEditor.database.TEDB;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.Painter;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.documents.layers.abstracts.TextureLayer;
import com.solvelin.TextureEditor.helpers.DrawerHelper;
import com.solvelin.TextureEditor.helpers.EditorHelper;
import com.solvelin.TextureEditor.helpers.GeneralHelper;
import com.solvelin.TextureEditor.helpers.WidgetHelper;
import com.solvelin.TextureEditor.tools.AlignTool;
import com.solvelin.TextureEditor.tools.CameraTool;
import com.solvelin.TextureEditor.tools.CropTool;
import com.solvelin.TextureEditor.tools.DocumentTool;
import com.solvelin.TextureEditor.tools.DrawTool;
import com.solvelin.TextureEditor.tools.EraseAreaTool;
import com.solvelin.TextureEditor.tools.EraserTool;
import com.solvelin.TextureEditor.tools.FillTool;
import com.solvelin.TextureEditor.tools.FramesTool;
import com.solvelin.TextureEditor.tools.GalleryTool;
import com.solvelin.TextureEditor.tools.LayerPropertiesTool;
import com.solvelin.TextureEditor.tools.LayerTool;
import com.solvelin.TextureEditor.tools.ResizeTool;
import com.solvelin.TextureEditor.tools.RotateTool;
import com.solvelin.TextureEditor.tools.SearchTool;
import com.solvelin.TextureEditor.tools.StickersTool;
import com.solvelin.TextureEditor.tools.TextTool;
import com.solvelin.TextureEditor.tools.Toolchain;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.tools.drawables.Handle;
import com.solvelin.TextureEditor.tools.shortcuts.FilterShortcut;
import com.solvelin.TextureEditor.utils.ImageShare;
import com.solvelin.TextureEditor.utils.TEA;
import com.solvelin.TextureEditor.utils.ThumbsManager;
import com.solvelin.TextureEditor.widgets.LayerListView;
import com.solvelin.TextureEditor.widgets.LayersDrawerLayout;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.activity.tabbed.TabbedBaseActivity;
import com.solvelin.appsupport.activity.tabbed.TabbedBaseActivityState;
import com.solvelin.appsupport.adapter.worker.WorkerThread;
import com.solvelin.appsupport.components.helper.FontInfo;
import com.solvelin.appsupport.components.menu.FontFamilyListMenu;
import com.solvelin.appsupport.components.menu.SeekbarsSubMenu;
import com.solvelin.appsupport.components.menu.database.MenuPresetsDB;
import com.solvelin.appsupport.dialogs.DialogPrompt;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.CB;
import com.solvelin.appsupport.helper.IS;
import com.solvelin.appsupport.runnables.CompletionListener;
import com.solvelin.appsupport.runnables.Runnable3;
import com.solvelin.appsupport.subclasses.StaticRequestCallback;
import com.solvelin.system.ScaleMode;
import com.solvelin.tengine.textures.TStoreTexturePool;
import com.solvelin.tengine.textures.TTexture;
import com.zalvotec.analytics.A;
import com.zalvotec.appchooser.AppsService;
import com.zalvotec.debug.D;
import com.zalvotec.debug.DIM;
import com.zalvotec.helpers.Str;
import com.zalvotec.utils.MemoryTrimmer;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses supply isAdvanced and getSearchClass; the rest of the editor behavior is shared here.
 */
public abstract class TEEditorActivity extends TabbedBaseActivity<TEApplication, TEApplicationTab, TabbedBaseActivityState> 
		implements MemoryTrimmer.MemoryTrimmable
{
	public static final String INTENT_GET_BITMAP = "imageeditor.intent.action.GET_BITMAP";
	public static final String INTENT_GET_FRAME = "imageeditor.intent.action.GET_FRAME";
	public static final String ACTION_NEW = "com.zalvotec.PhotoEditor.action.NEW";
	public static final String ACTION_OPEN = "com.zalvotec.PhotoEditor.action.OPEN";
	public static final String ACTION_RELOAD = BaseActivity.ACTION_RELOAD;
	public static final String ACTION_RECOVER = "com.zalvotec.PhotoEditor.action.RECOVER";
	public static final String EXTRA_BACKGROUND_COLOR = "BACKGROUND_COLOR";
	public static final String EXTRA_WIDTH = "WIDTH";
	public static final String EXTRA_HEIGHT = "HEIGHT";
	public static final String EXTRA_TOOL = "TOOL";
	/**
	 * The layers drawer is attached to the right edge, and every open, close, visibility and lock
	 * call below passes this same edge.
	 */
	private static final int LAYERS_VIEW_EDGE = Gravity.RIGHT;
	public static final String SETT_NEXT_TAB_ID_KEY = "editor_next_tab_id";
	public static final String SETT_NEXT_LAYER_ID_KEY = "editor_next_layer_id";
	public static final boolean DEBUG_VRAM = false;
	/**
	 * The width of a filter shortcut thumbnail is its height times this ratio, so an 80 px
	 * shortcut size gives a 100 px wide, 80 px high thumbnail.
	 */
	final double SHORTCUT_THUMB_WIDTH_RATIO = 1.25;
	/**
	 * Static, so the loaded font list is kept across editor instances and is built at most once
	 * until it is cleared.
	 */
	protected static List<FontInfo> fontInfoList;
	/**
	 * Held weakly and marked transient, so a copied layer does not keep its layer alive and is not
	 * carried along if the activity is serialized.
	 */
	public transient WeakReference<Layer> copyLayerRef;
	/**
	 * Created and started lazily in getWorker and shut down in onDestroy; it stays null if no
	 * caller ever needs background work.
	 */
	private WorkerThread worker;
	private LayersDrawerLayout layersDrawerLayout;
	private LayerListView layerTabsView;
	private TEDB db;
	private MenuPresetsDB presetsDb;
	private AppsService appsService;



	@Override
	public boolean useMenuToolbarAsActionBar() {
		return false;
	}

	@Override
	public String getActionbarTitle() {
		return "";
	}

	@Override
	public boolean canShowSingleTabTitleInActionbar() {
		return false;
	}

	/**
	 * Static nested class, so it holds no reference to any activity; it resolves the live editor
	 * through TEApplication each time the layers change.
	 */
	public static class OnEditorLayersChangedListener implements Document.OnLayersChangedListener
	{

		@Override
		public void onLayersChanged(List<Layer> layers, Document ds)
		{
			TEEditorActivity ea = TEApplication.getEditor();
			ea.updateLayersBarVisibility();
			LayerListView v = ea.getLayersView();
			// The layers view can be null, so the list is only pushed when it exists; the bar
			// visibility is still recomputed first either way.
			if (v != null)
				v.onLayersListChanged(layers, ds);

			ThumbsManager.notifyChanges();
		}
	}

	/**
	 * Forwards a selection change to both the layers view and the current tool. Unlike the
	 * layers-changed listener, it reads layerTabsView without a null check.
	 */
	public static class OnEditorSelectedLayerChangedListener implements Document.OnSelectedLayerChangedListener
	{

		@Override
		public void onSelectedLayerChanged(Layer selectedLayer)
		{
			TEEditorActivity ea = TEApplication.getEditor();
			ea.layerTabsView.onSelectedLayerChanged(selectedLayer);
			ea.getCurrentTool().onSelectedLayerChanged(selectedLayer);

			ThumbsManager.notifyChanges();
		}
	}

    public TEEditorActivity()
    {
    }

	@Override
	protected void initContentLayout() {
		super.initContentLayout();

		layersDrawerLayout = (LayersDrawerLayout) findViewById(R.id.layers_drawer_layout);
		layersDrawerLayout.setDrawerLockMode(LayersDrawerLayout.LOCK_MODE_UNLOCKED);

		// Only drawer moves that the user started by dragging count as a manual show or hide
		// choice, which then overrides the automatic layer-count rule in
		// updateLayersBarVisibility.
		layersDrawerLayout.setDrawerListener(new LayersDrawerLayout.DrawerListener() {
			boolean isUserDragging = false;

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {

			}

			@Override
			public void onDrawerOpened(View drawerView) {
				// When code calls openDrawer or closeDrawer the flag is false, so those moves are
				// not recorded as a user choice.
				if (isUserDragging)
					setUserManualLayersShow(true);
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				if (isUserDragging)
					setUserManualLayersShow(false);
			}

			@Override
			public void onDrawerStateChanged(int newState) {
				// State 2 (settling) leaves the flag alone, so a drag that ends in a fling stays
				// marked as user-driven until the open or closed callback fires.
				if (newState == 1) { // dragging
					isUserDragging = true;
				} else if (newState == 0) { // idle
					isUserDragging = false;
				}
			}
		});

		layerTabsView = WidgetHelper.createLayersView(this);

	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_editor;
	}

	@Override
	protected void initState(final Bundle savedInstanceState, Intent intent) {
		super.initState(savedInstanceState, intent);
	}

	@Override
	public void applySettings(boolean reload) {
		super.applySettings(reload);

		View drawer = findViewById(R.id.layers_drawer);

		// With the list shown above the tabs, the drawer is transparent and overlays the canvas,
		// so the tabs holder needs no padding. Otherwise the drawer gets an opaque surface color
		// and the tabs holder is padded to match its current open state.
		if (app.settLayersListAbove) {
			drawer.setBackground(null);
			findViewById(R.id.tabsHolder).setPadding(0, 0, 0, 0);
		} else {
			drawer.setBackgroundColor(AH.getSurfaceContainerColor(this));
			updateLayersListAbovePadding(drawer, isLayersDrawerVisible());
		}
	}

	@Override
	public boolean tabsOnTop()
	{
		return true;
	}

    @Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		// Assigned before super.onCreate, so the editor reference is already in place while the
		// base class sets up the content.
		TEApplication.activeEditor = new WeakReference<TEEditorActivity>(this);
		super.onCreate(savedInstanceState);
		Thread.currentThread().setName("TEEditorActivityThread");
		MemoryTrimmer.addTrimmable(this);
		db = new TEDB(this);
		presetsDb = new MenuPresetsDB(this);

        // The id counters are restored before _processIntent can create any tab or layer, so new
        // ids carry on from the values onPause saved instead of restarting at 1.
        TEApplicationTab.nextId.set(getSettings().getInt(SETT_NEXT_TAB_ID_KEY, 1));
        Layer.nextId.set(getSettings().getInt(SETT_NEXT_LAYER_ID_KEY, 1));

        Handle.setup();
		TEA.logCrashEvents(this);
		
		// Drops any EGL objects still held by documents of existing tabs, because they cannot be
		// reused in a new activity instance. The same call is made in onDestroy and reload.
		_clearAllEGLObjects();

        LayerListView.pose = new ThumbsManager.Pose(
                getResources().getDimensionPixelSize(R.dimen.layer_thumb_width),
                getResources().getDimensionPixelSize(R.dimen.layer_thumb_height),
                ScaleMode.FIT);
        // Shortcut thumbnails fill a box wider than it is tall. The cast truncates, so a size of
        // 75 px gives 93 px (from 93.75) by 75 px.
        FilterShortcut.pose = new ThumbsManager.Pose(
                (int)(getResources().getDimensionPixelSize(R.dimen.shortcut_thumb_size) * SHORTCUT_THUMB_WIDTH_RATIO),
                getResources().getDimensionPixelSize(R.dimen.shortcut_thumb_size),
                ScaleMode.FILL);
        ThumbsManager.start();

		Intent intent = getIntent();
		// A recreated activity skips the launch intent, so a configuration change does not open
		// the same image in a second tab.
		if (!this.state.recreated)
			_processIntent(intent);
		// Closes any extra tools left stacked on the toolchain when the activity is started for a
		// reload.
		if (intent != null && ACTION_RELOAD.equals(intent.getAction())) // RELOAD
			getToolchain().removeAllExtra(true);

		// interface available
		getToolchain().notifyInterfaceAvailable();
	}

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        _processIntent(intent);
    }

    /**
     * Turns an intent into tabs. ACTION_NEW opens the intent data or creates a blank canvas,
     * optionally with a starting tool. ACTION_OPEN and SEND_MULTIPLE open tabs right away, MAIN
     * does nothing, and every other action, a null action included, opens its stream or data only
     * after the external-storage permission request completes.
     */
    protected void _processIntent(Intent intent) {
        if (intent == null)
            return;

        String action = intent.getAction();
        if (ACTION_NEW.equals(action)) {
            DisplayMetrics dm = AH.getDefaultDisplayMetrics(TEEditorActivity.this);
            // The size and color extras are read up front but used only for a blank canvas; a
            // missing size defaults to the display size, e.g. 1080x2340 on such a screen.
            int w = intent.getIntExtra(EXTRA_WIDTH, dm.widthPixels);
            int h = intent.getIntExtra(EXTRA_HEIGHT, dm.heightPixels);
            int c = intent.getIntExtra(EXTRA_BACKGROUND_COLOR, WidgetHelper.DEFAULT_NEW_BACKGROUND_COLOR);

            final TEApplicationTab tab;

            if (intent.getData() != null) {
                tab = EditorHelper.addTab(new ImageShare(TEEditorActivity.this, intent));
                // Marks the tab as opened from a temporary file only when the caller sets the
                // isTempFile extra; otherwise the flag keeps its default.
                if (intent.getBooleanExtra("isTempFile", false))
                    tab.isOpenedFromTempFile = true;
            } else {
                tab = EditorHelper.addTab(w, h, c);

                String tool = intent.getStringExtra(EXTRA_TOOL);
                // The "just_draw" custom start action overrides whatever EXTRA_TOOL was given.
                if ("just_draw".equals(intent.getStringExtra("START_ACTION_CUSTOM")))
                    tool = "Draw";

                if (tool != null) switch (tool) {
                    case "Draw":
                        DrawTool dt = new DrawTool();
                        dt.setColor(0xFF212121);
                        dt.setWidth(DIM.px(3));
                        getToolchain().startExtra(dt);
                        // The Draw start also sets the new canvas view to FILL scaling, unlike the
                        // other start tools.
                        tab.getDocument().setViewUsync(ScaleMode.FILL);
                        break;
                    case "Stickers":
                        getToolchain().startExtra(new StickersTool());
                        break;
                    case "StickerColl":
                        // Opens the sticker collections without starting a tool on the toolchain,
                        // unlike the Stickers case.
                        StickersTool.openCollections();
                        break;
                    case "Frames":
                        getToolchain().startExtra(new FramesTool());
                        break;
                }
            }
        } else if (ACTION_OPEN.equals(action)) {
            EditorHelper.addTab(new ImageShare(TEApplication.getEditor(), intent));

        } else if ("android.intent.action.SEND_MULTIPLE".equals(action)) {
            List<Uri> uriList = intent.getParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM);

            if (uriList != null) {
                boolean hadPath = false;

                for (Uri uri: uriList) {
                    EditorHelper.addTab(new ImageShare(TEEditorActivity.this, uri));
                    hadPath = true;
                }

                // Every entry sets hadPath, so this dialog appears only when the stream list is
                // empty.
                if (!hadPath)
                    dialogInfo(R.string.t_image_open_no_path_title, R.string.t_image_open_no_path_message);
            }
        } else if ("android.intent.action.MAIN".equals(action)) {
            // just leave main activity
        } else {
            // Runs once the read/write permission request finishes, whether or not it was granted,
            // and moves the tab creation back onto the UI thread.
            CompletionListener listener = new CompletionListener() {
                @Override
                public void onComplete(boolean completed, Throwable tExc) {
                    AH.runOnUiThread(new Runnable() {
                        public void run() {
                            if ("android.intent.action.SEND_MULTIPLE".equals(action)) {
                                List<Uri> uriList = intent.getParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM);

                                if (uriList != null) {
                                    boolean hadPath = false;

                                    for (Uri uri: uriList) {
                                        // Here a URI opens a tab only when a non-empty path can be
                                        // resolved for it; the dialog shows if none of them can.
                                        if (!Str.isEmpty(AH.getPath(TEEditorActivity.this, uri))) {
                                            EditorHelper.addTab(new ImageShare(TEEditorActivity.this, uri));
                                            hadPath = true;
                                        }
                                    }

                                    if (!hadPath)
                                        TEEditorActivity.this.dialogInfo(R.string.t_image_open_no_path_title, R.string.t_image_open_no_path_message);
                                }
                            }
                            else if ("android.intent.action.SEND".equals(action)) {
                                Uri streamUri = (Uri)intent.getParcelableExtra(android.content.Intent.EXTRA_STREAM);
                                if (streamUri != null)
                                    EditorHelper.addTab(new ImageShare(TEEditorActivity.this, streamUri));
                                else {
                                    TEEditorActivity.this.dialogInfo(R.string.t_image_open_no_path_title, R.string.t_image_open_no_path_message);
                                }
                            }
                            else {
                                // Other actions open a tab from the intent data when there is any;
                                // otherwise nothing happens.
                                if (intent.getData() != null)
                                    EditorHelper.addTab(new ImageShare(TEEditorActivity.this, intent.getData()));
                            }
                        }
                    });
                }
            };

            GeneralHelper.runWithReadWriteExternalPermissions(listener);
        }
    }

    public Class<?> getPreferenceClass()
	{
		return TEPreferenceActivity.class;
	}

	@Override
	public void selectTab(TEApplicationTab tab)
	{
		// Extra tools belong to the tab they were started on, so they are removed before switching
		// to another tab or to none. Selecting the already-selected tab keeps them.
		if (tab == null || tab != getSelectedTab())
			getToolchain().removeAllExtra(false);
		super.selectTab(tab);

		if (tab != null) {
			final Document doc = tab.getDocument();
			// The layers list and the tool's selected layer are updated only once the document is
			// ready, since a just-added tab may still be loading.
			doc.runOnceReadyUsync(new Runnable()
			{
				public void run()
				{
					if (layerTabsView != null)
						layerTabsView.onLayersListChanged(doc.getLayers(), doc);
					getCurrentTool().onSelectedLayerChanged(doc.getSelectedLayer());
				}
			});
		} else {
            if (layerTabsView != null)
                layerTabsView.onLayersListEmpty();
        }

		ThumbsManager.notifyChanges();
	}

	@Override
	public boolean removeTab(final TEApplicationTab tab)
	{
		boolean ret = super.removeTab(tab);
		if (ret) {
			tab.unsetUri();
		}

		// Closes the editor once the last tab is gone, even when this removal itself failed.
		if (getTabs().size() == 0)
			finish();
		return ret;
	}

	@Override
	public void onDrawerItemSelected(final int itemId)
	{
		super.onDrawerItemSelected(itemId);
		final TEApplicationTab tab = getSelectedTab();
		// Every drawer action needs a selected tab, so with no tab open none of them run, not even
		// creating a new image.
		if (tab == null)
			return;

		tab.interactHandled(new Runnable() {
			@Override
			public void run() {
				if (itemId == R.id.action_drawer_new) {
					WidgetHelper.showNewImageDialog(TEEditorActivity.this, true, new Runnable3<Integer, Integer, Integer>() {
						@Override
						public void run(Integer w, Integer h, Integer c) {
							EditorHelper.addTab(w, h, c);
						}
					});
				} else if (itemId == R.id.action_drawer_just_draw) {
					// Builds an ACTION_NEW intent with the Draw tool and runs it through the same
					// path as an external launch, giving a blank display-sized canvas with the
					// drawing tool started.
					Intent intent = new Intent();
					intent.setAction(ACTION_NEW);
					intent.putExtra(EXTRA_TOOL, "Draw");
					_processIntent(intent);
				} else if (itemId == R.id.action_drawer_open) {
					getToolchain().startExtra(new GalleryTool(DrawerHelper.MIMETYPE_IMAGES, true));
				} else if (itemId == R.id.action_drawer_open_lim) {
					getToolchain().startExtra(new GalleryTool(DrawerHelper.MIMETYPE_ALL, true));
				} else if (itemId == R.id.action_drawer_gallery_list) {
					getToolchain().startExtra(new SearchTool(true));
				} else if (itemId == R.id.action_drawer_wallpaper) {
					EditorHelper.setDeviceWallpaperAsync(TEEditorActivity.this, tab);
				} else if (itemId == R.id.action_drawer_camera) {
					getToolchain().startExtra(new CameraTool(true));
				} else if (itemId == R.id.action_drawer_new_from_clipboard) {
					// Reading the clipboard or opening the image can throw; the error is printed,
					// passed to A.sendNonFatalException and shown to the user instead of ending
					// the drawer action.
					try {
						Uri clipboardUri = CB.getClipboardUri(TEEditorActivity.this);
						if (clipboardUri != null)
							EditorHelper.addTab(new ImageShare(TEEditorActivity.this, clipboardUri));
						else
							showMessage("No image in clipboard");
					}
					catch (Throwable e) {
						e.printStackTrace();
						A.sendNonFatalException(e);
						showMessage("No valid image in clipboard:\n" + e.getMessage());
					}
				}
			}
		});
	}

    protected void _addFontFromFile(Uri uri) {
        String filepath;
        try {
            // If the copy fails, the error is logged and shown, and the font is dropped.
            filepath = IS.getFileCopy(this, uri, FontFamilyListMenu.getUserAddedFontsDir(this)).getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            showMessage("Could not import the font file:\n" + e.getMessage());
            return;
        };
        D.w("filepath=" + filepath);
        // Strips only the last extension from the copied file name, so "MyFont.ttf" gives "MyFont"
        // and "a.b.otf" gives "a.b"; a name with no dot is kept whole.
        String fontName = new File(filepath).getName().replaceFirst("[.][^.]+$", "");
        FontInfo fi = new FontInfo(getAssets(), fontName, filepath);
        // The font is added only if a typeface can be loaded from the copy, and an open text tool
        // is told so its font list refreshes.
        if (fi.tryGetTypeface(this) != null) {
            getFontInfoList().add(fi);
            if (getCurrentTool() instanceof TextTool)
                ((TextTool)getCurrentTool()).notifyFontsListChanged();
            showMessage("Added to fonts list: " + fontName);
        } else {
            dialogInfo("Invalid Font", "The following file did not contain a valid font:\n\n" + filepath);
            A.sendNonFatalException("Invalid custom font, filepath=" + filepath);
        }
    }

    /**
     * Pads the right side of the tabs holder by the drawer width while the drawer is open, so a
     * 240 px drawer leaves a 240 px right padding and the tabs are not covered.
     */
    void updateLayersListAbovePadding(View drawer, boolean opened) {
        View tabsHolder = findViewById(R.id.tabsHolder);
        tabsHolder.setPadding(0, 0, opened ? drawer.getWidth() : 0, 0);
    }

	private void _setLayersBarVisibility(boolean visible)
	{
        // The list view is forced visible every time; showing and hiding the bar is done only by
        // opening or closing the drawer.
        layerTabsView.setVisibility(View.VISIBLE);

		// Opens or closes the drawer only when its visibility differs from the request, so
		// repeated calls with the same value do not restart the drawer animation.
		if (visible != isLayersDrawerVisible()) {
			if (visible)
				layersDrawerLayout.openDrawer(LAYERS_VIEW_EDGE);
			else
				layersDrawerLayout.closeDrawer(LAYERS_VIEW_EDGE);
		}

        {
            // Padding applies only when the list is not drawn above the tabs, matching
            // applySettings.
            if (! app.settLayersListAbove)
                updateLayersListAbovePadding(findViewById(R.id.layers_drawer), visible);
        }

		// menu is null until the options menu has been created.
		if (menu != null) {
            MenuItem item = menu.findItem(R.id.actionShowLayers);
            if (item != null)
                item.setChecked(visible);
        }
	}

	public LayerListView getLayersView() {
		return layerTabsView;
	}

	public LinearLayout getContainer() {
		return (LinearLayout) findViewById(R.id.container);
	}

	public FrameLayout getBottomContainer(){
		return (FrameLayout) findViewById(R.id.bottom_container);
	}

	// the view of that id in the front-most bar that has one: the tool in front fills its own bar
	public <T extends View> T findBottomBarView(int id){
		T view = null;
		// Walks the children from last to first and stops at the first match; if no bar contains
		// the id, the result is null.
		for (int i = getBottomContainer().getChildCount() - 1; view == null && i >= 0; i--)
			view = getBottomContainer().getChildAt(i).findViewById(id);
		return view;
	}

	public FrameLayout getTabsHolder(){
		return (FrameLayout) findViewById(R.id.tabsHolder);
	}


    /**
     * Declared by each concrete editor subclass.
     */
    public abstract boolean isAdvanced();

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // Installs a callback on TTexture that does nothing, replacing any previous one, and runs
        // it once.
        TTexture.onVRAMInfoChanged = new Runnable() {
			@Override
			public void run() {
			}
		};
		TTexture.onVRAMInfoChanged.run();

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v,
			final ContextMenu.ContextMenuInfo menuInfo)
	{
		// Goes through runHandled, so an exception thrown while the tool builds its menu is
		// handled there rather than escaping the framework callback.
		TEApplication.getEditor().runHandled(new Runnable() {
			@Override
			public void run() {
				getCurrentTool().onCreateContextMenu(menu, v, menuInfo);
			}
		});
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		TEApplication.getEditor().runHandled(new Runnable() {
			@Override
			public void run() {
				getCurrentTool().onContextItemSelected(item);
			}
		});
		// Always reports the item as consumed, whatever the tool did with it.
		return true;
	}

	private void _clearAllEGLObjects() {
		for(final TEApplicationTab tab: getTabs()){
			tab.getDocument().clearEGLObjects();
		}
	}

	@Override
	protected void onPause()
	{
        // Saves the id counters so onCreate can restore them, and clears the crash flag on a
        // normal pause. The flag therefore exists only between onResume and onPause.
        getSettings().edit().putInt(SETT_NEXT_TAB_ID_KEY, TEApplicationTab.nextId.get())
                .putInt(SETT_NEXT_LAYER_ID_KEY, Layer.nextId.get()).remove("editor_crash_alert").apply();
		super.onPause();
	}

	@Override
	protected void onResume()
	{
        // Set on every resume. If the process dies without passing through onPause, reload or
        // handleException, the flag stays in the settings.
        getSettings().edit().putBoolean("editor_crash_alert", true).apply();
		super.onResume();
	}

	@Override
	protected void onDestroy()
	{
		// The worker exists only if getWorker was called at some point.
		if (worker != null)
			worker.shutdown();

		// The shared static state (thumbnails, texture references and texture pools) is cleared
		// only by the instance that is still the active editor. An older instance destroyed after
		// a newer one has taken over leaves that state alone.
		if (TEApplication.getEditorIfAny() == this) {
			_clearAllEGLObjects();
			D.w(">TEApplication.activeEditor=" + TEApplication.activeEditor);
			ThumbsManager.stop();
			// Cleared while holding the list's own lock, so it does not change while other code
			// that locks on it is iterating.
			synchronized (TTexture.allTexturesRefs) {
				TTexture.allTexturesRefs.clear();
			}
			for (TStoreTexturePool pool : Painter.pools) {
				pool.clear();
			}

		}
		super.onDestroy();
	}


	@Override
	protected void onStart() {
		super.onStart();
		ThumbsManager.setPaused(false);
	}

	@Override
	protected void onStop() {
		// As in onDestroy, only the active editor pauses the shared thumbnail manager; onStart
		// resumes it unconditionally.
		if (TEApplication.getEditorIfAny() == this) {
			ThumbsManager.setPaused(true);
		}
		super.onStop();
	}

	@Override
	public void reload()
	{
		// when reloading from crash, reset the crash alert so that another one is not reported, the reload is enough
        getSettings().edit().remove("editor_crash_alert").apply();
		_clearAllEGLObjects();

		super.reload();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		// Low memory is passed to the trimmer at a fixed level of 80, which in turn calls
		// trimMemory on this activity and on any other registered trimmables.
		MemoryTrimmer.trim(80);
	}

	@Override
	public boolean trimMemory(int level)
	{
		// Skipped while finishing. Any failure while trimming tabs or thumbnails is caught, so the
		// trimmer's caller always gets true.
		if (!isFinishing())
			try {
				for (TEApplicationTab tab : getTabs())
					tab.trimMemory(level);
				ThumbsManager.trimMemory(level);
			}
			catch (Throwable e) {
				A.sendNonFatalException(new Error("Error, level=" + level + ", aa=" + TEApplication.getActiveActivityIfAny(), e));
			}
		return true;
	}

	@Override
	public void onTrimMemory(int level)
	{
		super.onTrimMemory(level);
		MemoryTrimmer.trim(level);
	}

	@Override
	public void onBackPressed()
	{
		// Back is handled in priority order: the current tool may consume it, then a zoomed or
		// panned view is reset to FIT, then the selected tab is closed. So from a zoomed view the
		// first press resets the zoom and the second closes the tab. The default back action runs
		// only when no tab is selected or the activity is finishing.
		if (!isFinishing()) {
			if(getCurrentTool().onBackPressed()) {
				return;
			}
			TEApplicationTab at = getSelectedTab();
			if (at != null) {
				Document doc = at.getDocument();
				if (!doc.hasViewMove(ScaleMode.FIT)) {
					doc.setViewUsync(ScaleMode.FIT);
					doc.requestRender();
					showMessage(R.string.t_zoom_reset_toast);
					return;
				}
			}
			if(at != null) {
				at.close();
				return;
			}
		}
		super.onBackPressed();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		D.w("keyCode=" + keyCode);
		Document doc = getSelectedDocument();
		if (doc != null) {
			Layer layer = doc.getSelectedLayer();
			Tool tool = getToolchain().getCurrentTool();

			// These shortcuts work only while the base document or layer tool is current, so they
			// never fire in the middle of another tool's edit.
			if (tool instanceof DocumentTool || tool instanceof LayerTool) {
				if (keyCode == KeyEvent.KEYCODE_0) {
					doc.setViewUsync(ScaleMode.FIT);
					doc.requestRender();
					return true;
				}
				if (keyCode == KeyEvent.KEYCODE_1) {
					doc.setViewZoom(1.0F);
					doc.requestRender();
					return true;
				}
				if (keyCode == KeyEvent.KEYCODE_MINUS) {
					// Halves the zoom, e.g. from 2.0 to 1.0; KEYCODE_EQUALS doubles it, from 2.0
					// to 4.0.
					doc.setViewZoom(doc.getViewZoomX() / 2.0F);
					doc.requestRender();
					return true;
				}
				if (keyCode == KeyEvent.KEYCODE_EQUALS) {
					doc.setViewZoom(doc.getViewZoomX() * 2.0F);
					doc.requestRender();
					return true;
				}
				// numeric keys 4/6/8/2 move the view left/right/up/down
				if (keyCode == KeyEvent.KEYCODE_4 || keyCode == KeyEvent.KEYCODE_6
						|| keyCode == KeyEvent.KEYCODE_8 || keyCode == KeyEvent.KEYCODE_2) {
					float x = doc.getViewCenterX();
					float y = doc.getViewCenterY();
					// The step is divided by the zoom, so each press moves the view by the same
					// on-screen distance: at zoom 1 the center moves 100 units, at zoom 4 only 25.
					float step = 100.0F / doc.getViewZoomX();
					if (keyCode == KeyEvent.KEYCODE_4)
						x -= step;
					if (keyCode == KeyEvent.KEYCODE_6)
						x += step;
					if (keyCode == KeyEvent.KEYCODE_8)
						y -= step;
					if (keyCode == KeyEvent.KEYCODE_2)
						y += step;
					doc.setViewCenter(x, y);
					doc.requestRender();
					return true;
				}
				if (keyCode == KeyEvent.KEYCODE_S) {
					ResizeTool.getNewInfo().open(doc);
					return true;
				}
				if (keyCode == KeyEvent.KEYCODE_C) {
					CropTool.getNewInfo().open(doc);
					return true;
				}
				if (keyCode == KeyEvent.KEYCODE_R) {
					RotateTool.getNewInfo().open(doc);
					return true;
				}
				if (keyCode == KeyEvent.KEYCODE_D) {
					DrawTool.getNewInfo().open(doc);
					return true;
				}
				if (keyCode == KeyEvent.KEYCODE_LEFT_BRACKET) {
					doc.undo();
					return true;
				}
				if (keyCode == KeyEvent.KEYCODE_RIGHT_BRACKET) {
					doc.redo();
					return true;
				}
			}

			// Layer-editing keys require the layer tool. The keys that act on one layer are
			// further limited to the case where a layer is selected.
			if (tool instanceof LayerTool) {
				LayerTool layerTool = (LayerTool) tool;
				if (keyCode == KeyEvent.KEYCODE_DEL) {
					layerTool.delete();
					return true;
				}
				if (keyCode == KeyEvent.KEYCODE_G) {
					layerTool.mergeDown();
					return true;
				}
				if (keyCode == KeyEvent.KEYCODE_V) {
					layerTool.duplicate();
					return true;
				}
				if (keyCode == KeyEvent.KEYCODE_N) {
					layerTool.duplicateInNewProject();
					return true;
				}
				if (layer != null) {
					if (keyCode == KeyEvent.KEYCODE_M) {
						final LayerPropertiesTool propertiesTool = new LayerPropertiesTool(layer);
						getToolchain().startExtra(propertiesTool);
						// The first property submenu can only be shown after the tool's bottom
						// toolbar view exists, so the call waits for the view-created callback. It
						// casts the first subitem to SeekbarsSubMenu.
						propertiesTool.bottomToolbar.setOnViewCreatedListener(new Runnable() {
							@Override
							public void run() {
								((SeekbarsSubMenu) propertiesTool.menuBuilder.subitems.get(0)).show();
							}
						});
						return true;
					}
					if (keyCode == KeyEvent.KEYCODE_A) {
						getToolchain().startExtra(new AlignTool(layer));
						return true;
					}
					if (keyCode == KeyEvent.KEYCODE_E) {
						EraserTool.getNewInfo().open(doc);
						return true;
					}
					if (keyCode == KeyEvent.KEYCODE_F) {
						getToolchain().startExtra(new FillTool(layer));
						return true;
					}
					if (keyCode == KeyEvent.KEYCODE_B) {
						getToolchain().startExtra(new EraseAreaTool(layer));
						return true;
					}
					if (keyCode == KeyEvent.KEYCODE_H) {
						doc.toggleLayerVisibility(layer);
						return true;
					}
				}
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void handleException(Throwable e, boolean uncaught)
	{
		D.wc("");
		String errorString;
		// Builds a context string for the report, e.g. "tool=DrawTool, UNCAUGHT+F-" for an
		// uncaught error while finishing but not yet destroyed. If building it throws, the string
		// is "##" plus that error's message.
		try {
			errorString = "tool=" + getCurrentTool().getClass().getSimpleName();
			if (uncaught) {
				errorString += ", UNCAUGHT" + (isFinishing() ? "+F" : "-") + (AH.isKnownDestroyed(this) ? "+D" : "-");
				// remove editor_crash_alert and prepare detection of crash on next manual run
                getSettings().edit().remove("editor_crash_alert").apply();
			}
		}
		catch	(Throwable b) {
			errorString = "##" + b.getMessage();
		}

		TEApplication.handleException(this, e, errorString, uncaught);
	}

	@Override
	protected void updateTabMenu()
	{

	}

	public TEApplicationState getAppState()
	{
		return app.getState();
	}

	/**
	 * Created on first use and then reused for the life of this activity.
	 */
	public AppsService getAppsService()
	{
		if (appsService == null)
			appsService = new AppsService(this);
		return appsService;
	}

	public Document getSelectedDocument(){
		TEApplicationTab tab = getSelectedTab();
		return tab != null? tab.getDocument() : null;
	}

	public Tool getCurrentTool(){
		return getToolchain().getCurrentTool();
	}

	public Toolchain getToolchain(){
		return getAppState().getToolchain();
	}

	/**
	 * Started only once, on first request; later calls return the same running thread until
	 * onDestroy shuts it down.
	 */
	public WorkerThread getWorker()
	{
		if (worker == null) {
			worker = new WorkerThread("TEEditorActivity.worker");
			worker.start();
		}
		return worker;
	}

	public abstract Class<?> getSearchClass();

	public List<FontInfo> getFontInfoList()
	{
		if (fontInfoList == null) {
			fontInfoList = FontFamilyListMenu.getNewFontInfoList(this);
		}
		return fontInfoList;
	}

	/**
	 * db is set in onCreate, so this throws if it is called before onCreate or if db is lost.
	 */
	public TEDB getDb(){
		if(db == null)
			throw new IllegalStateException("db should never be null");
		return db;
	}

	public MenuPresetsDB getPresetsDb()
	{
		if(presetsDb == null)
			throw new IllegalStateException("presetsDb should never be null");
		return presetsDb;
	}

	/**
	 * Builds a one-line summary of every tab, e.g. "[1080x1920:IL1080x1920+TL]": the canvas size,
	 * then one entry per layer joined by "+". A class named ImageLayer would give "IL", and a
	 * texture layer also shows its texture size.
	 */
	public String getDocumentsDebug()
	{
		StringBuilder sb = new StringBuilder();
		ArrayList<TEApplicationTab> tabs = getTabs();
		for (int i = 0; i < tabs.size(); i++) {
			if (i > 0)
				sb.append(", ");
			sb.append('[');
			Document doc = tabs.get(i).getDocument();
			sb.append(doc.getCanvasWidth() + "x" + doc.getCanvasHeight() + ":");
			List<Layer> layers = doc.getLayers();
			for (int j = 0; j < layers.size(); j++) {
				if (j > 0)
					sb.append('+');
				Layer layer = layers.get(j);
				// capital letters of the layer class name
				sb.append(layer.getClass().getSimpleName().replaceAll("[^A-Z]", ""));
				if (layer instanceof TextureLayer) {
					TTexture texture = ((TextureLayer) layer).getTexture();
					sb.append(texture.getWidth() + "x" + texture.getHeight());
				}
			}
			sb.append(']');
		}
		return sb.toString();
	}

	public ViewGroup getTopToolbarsContainer(){
		ViewGroup container = findViewById(R.id.top_toolbar_container);
		// Falls back to the general container view when the layout has no dedicated top toolbar
		// container.
		return container == null ? getContainerView() : container;
	}

	boolean isLayersDrawerVisible() {
		return layersDrawerLayout.isDrawerVisible(LAYERS_VIEW_EDGE);
	}

	/**
	 * Stores the manual choice in the app state, where it overrides the automatic rule, and
	 * re-applies visibility at once.
	 */
	public void setUserManualLayersShow(boolean show){
		getAppState().setUserManualLayersShow(show);
		updateLayersBarVisibility();
	}

    /**
     * Posted to the UI thread because layer and tool callbacks can arrive from elsewhere. A modal
     * tool always hides the bar and locks the drawer closed. Otherwise the user's manual choice
     * wins if one was made, and without one the bar shows only for a selected document with two or
     * more layers.
     */
    public void updateLayersBarVisibility()
    {
        runOnUiThreadHandled(new Runnable()
        {
            public void run()
            {
                Tool tool = getCurrentTool();
                if (layerTabsView != null) {
                    if (tool.isModal()) {
                        _setLayersBarVisibility(false);
                    } else {
                        if (getAppState().getUserManualLayersShow() != null) {
                            _setLayersBarVisibility(getAppState().getUserManualLayersShow());
                        } else {
                            Document doc = getSelectedDocument();
                            _setLayersBarVisibility(doc != null && doc.getLayers().size() >= 2);
                        }
                    }

                    if (layersDrawerLayout != null) {
                        int lockMode = tool.isModal() ? 1 : 0; // locked closed : unlocked
                        layersDrawerLayout.setDrawerLockMode(lockMode, LAYERS_VIEW_EDGE);
                    }
                } else {
                    A.sendNonFatalException("TEEditorActivity.updateLayersBarVisibility() layerTabsView=" + layerTabsView);
                }
            }
        });
    }


	// shows only the bottom bar whose view id is given
	public void showBottomBar(int id){
		// Each of the three known bars is shown only if its id matches and hidden otherwise, so an
		// id that matches none of them hides all three.
		setVisibleIfId(R.id.shortcutGroupsListView, id);
		setVisibleIfId(R.id.shortcutsLinearLayout, id);
		setVisibleIfId(R.id.presetsLinearLayout, id);
	}

	/**
	 * The view is searched through findBottomBarView, so the front-most bar's copy is the one
	 * toggled. A missing view is not an error the caller sees: it is logged, shown as a message
	 * and passed to A.sendNonFatalException.
	 */
	private void setVisibleIfId(int onRes, int id){
		View view = findBottomBarView(onRes);
		if ( view != null ) {
			view.setVisibility(onRes == id ? View.VISIBLE : View.GONE);
		} else {
			String errorString = "Error: findViewById(onRes)=" + view + " for onRes=" + AH.getResourceInfo(this, id);
			D.wc(errorString);
            AH.msg(TEApplication.getEditor(), errorString);
			A.sendNonFatalException(new Error(errorString));
		}
	}

	public void removeTopToolbar(Toolbar toolbar){
		getTopToolbarsContainer().removeView(toolbar);
	}

	public void addTopToolbar(Toolbar toolbar){
		ViewGroup container = getTopToolbarsContainer();
		boolean horizontal = container instanceof LinearLayout;
		// Each toolbar fills the container width and takes the theme's action bar height.
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AH.getCurrentThemeAttrDimensionPixelSize(this, com.solvelin.appsupport.R.attr.actionBarSize));
		AH.addViewToParent(toolbar, container, horizontal, params);
	}

	public void startFontBrowseIntent()
	{
		// Any openable file type is accepted; the font is checked only after import, in
		// _addFontFromFile.
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.setType("*/*");
		i.addCategory(Intent.CATEGORY_OPENABLE);

		try {
			startActivityForResult(Intent.createChooser(i, "Select a font file"), new StaticRequestCallback<BaseActivity>()
			{
				@Override
				public void onSuccess(BaseActivity caller, Intent data)
				{
                    Tool tool = getCurrentTool();
                    // The import needs a selected tab with the text tool current when the result
                    // comes back, since the new font is meant for that tool. Otherwise an error
                    // dialog explains that there is no image to import into.
                    if (getSelectedTab() != null && tool instanceof TextTool) {
                        if (data != null) {
                            _addFontFromFile(data.getData());
                        } else {
                            caller.showMessage("No font selected");
                        }
                    } else {
                        String msg = "There is no opened image with text tool to import the font into.\n\nThis can happen if you have run out of memory.";
                        dialogInfo("Import Error", msg);
                        A.sendNonFatalException("BEFragment._processActivityResult() text-tool font import with null current-tab, currentTool=" + tool);
                    }
				}
			});
		}
		catch (ActivityNotFoundException ex) {
			// Thrown when no activity can handle the content chooser.
			showMessage("Please install a File Manager.");
		}
	}

	public void promptUserToRenameLayer(final Layer layer){
		DialogPrompt.show(this, "Rename", "Layer name", layer.getName(), InputType.TYPE_CLASS_TEXT, new DialogPrompt.OnConfirmListener() {
			@Override
			public boolean onConfirm(String input) {
				// An empty name is refused and false is returned so the prompt does not accept the
				// input. A valid name also updates the layer tool's toolbar title when that tool
				// is current.
				if(input.length() == 0) {
					showMessage("Invalid name");
					return false;
				}
				layer.setName(input);
				Tool tool = getCurrentTool();
				if(tool instanceof LayerTool){
					tool.topToolbar.setTitle(input);
				}
				return true;
			}
		});
	}

}
