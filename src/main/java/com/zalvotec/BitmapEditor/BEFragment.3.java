package com.zalvotec.BitmapEditor;
import android.content.Intent;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.solvelin.appsupport.activity.ContentBaseActivity;
import com.solvelin.appsupport.activity.TabbedBaseContentFragment;
import com.solvelin.appsupport.components.TabsView;
import com.solvelin.appsupport.helper.AH;
import com.zalvotec.BitmapEditor.commands.LayerDepthCommand;
import com.zalvotec.BitmapEditor.tool.TransformTool;
import com.zalvotec.BitmapEditor.utils.BEA;
import com.zalvotec.BitmapEditor.utils.BEAction;
import com.zalvotec.BitmapEditor.utils.PersistentAlphaAnimation;
import com.zalvotec.BitmapEditor.widgets.CategoryFSPagerAdapter;
import com.zalvotec.BitmapEditor.widgets.LayersDrawerLayout;
import com.zalvotec.debug.D;
import java.util.ArrayList;

/**
 * Abstract base fragment for the editor screen. It binds the editor views and handles opening
 * images, layer ordering and tool menus.
 */
public abstract class BEFragment
		extends TabbedBaseContentFragment<BEDocument, BEApplication, BEActivity<BEFragment, BEDrawerFragment<ContentBaseActivity<?, ?, ?, ?>>, BEState>>
		implements SeekBar.OnSeekBarChangeListener
{
	public RelativeLayout body;
	protected LayersDrawerLayout editor_layout;
	protected ViewGroup editor_body;
	protected LinearLayout editor_body_drawer;
	protected TabsView<?> effects_list_cat;
	protected LinearLayout frames_holder, stickers_holder;
	protected RelativeLayout mainLayout;
	protected TextView statusText;

	// page offset of the first filter category in the effects list pager
	protected int filterCategoriesStartId;
	public ArrayList<Filter> allFilters;
	protected String[] frames, stickers, frames_names, stickers_names;
	protected ProgressBar statusProgress;
	protected TabsView<?> actions, saved_actions;
	public View actions_options, shape_options, text_options, no_tool_options;
	protected View align_options, browser_options,
			crop_options, effects_options, fill_options, frames_options,
			move_options, new_options, pencil_options,
			select_options, stickers_options, zoom_options;

	protected View frames_list, stickers_list;
	protected RelativeLayout toolbar_holder;
	protected EditText new_width;

	protected EditText new_height;
	public ViewPager effectsListPager;
	CategoryFSPagerAdapter categoryFSPagerAdapter;

	protected PersistentAlphaAnimation statusFader, statusProgressFader,
			statusTextFader;

	protected TransformTool toolTransform;
	protected View transform_options;

	protected FloatingActionButton fabDone;

	protected LinearLayout footer, footerBottom, layersContainer;
	protected View statusView;


	/**
	 * Wires up the Done button, the current tool's interface and the size fields. The view
	 * variables must already be bound.
	 */
	protected void _initListeners()
	{
		// The Done button may be absent from the layout, and then it gets no listener.
		if (fabDone != null)
			fabDone.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					D.w();
					try {
						BEA.sendBehaviorEvent("General", "Done", .001f);
						BEDocument tab = getCurTab();
						// An Error is still caught by the Throwable handler below, so a missing
						// tab goes to handleProcessError instead of crashing.
						if (tab == null)
							throw new Error("invalid state: getCurTab()=" + tab
									+ ", tabs.size()=" + (tabs != null ? (Object) tabs.size() : "?"));
						saveToGalleryIfChangedAndCloseCurrentDocument();
					}
					catch (Throwable e) {
						handleProcessError(e);
					}
				}
			});

		// init interface
		if (hasCurTab() && getCurTab().currentTool != null)
			getCurTab().currentTool.initInterface(false);

		prepareEditText(new_width);
		prepareEditText(new_height);
	}

	/**
	 * Binds the layout views to fields, loads the filter, frame and sticker lists, and sets up the
	 * status faders and the effects pager.
	 */
	protected void _initViewVars()
	{
		_initFabDone();
		
		actions_options = findViewById(R.id.actions_options);
		new_options = findViewById(R.id.new_options);
		move_options = findViewById(R.id.move_options);
		align_options = findViewById(R.id.align_options);
		select_options = findViewById(R.id.select_options);
		zoom_options = findViewById(R.id.zoom_options);
		transform_options = findViewById(R.id.transform_options);
		effects_options = findViewById(R.id.effects_options);
		frames_options = findViewById(R.id.frames_options);
		stickers_options = findViewById(R.id.stickers_options);
		pencil_options = findViewById(R.id.pencil_options);
		fill_options = findViewById(R.id.fill_options);
		shape_options = findViewById(R.id.shape_options);
		text_options = findViewById(R.id.text_options);
		crop_options = findViewById(R.id.crop_options);
		browser_options = findViewById(R.id.browser_options);
		new_width = (EditText) findViewById(R.id.new_width);
		footer = (LinearLayout) findViewById(R.id.footer);
		footerBottom = (LinearLayout) findViewById(R.id.footer_bottom);
		layersContainer = (LinearLayout) findViewById(R.id.layers_container);
		adHolder = (LinearLayout) findViewById(R.id.adHolder);
		toolbar_holder = (RelativeLayout) findViewById(R.id.toolbar_holder);
		no_tool_options = findViewById(R.id.no_tool_options);

		// The toolbar holder starts hidden.
		toolbar_holder.setVisibility(View.GONE);

		allFilters = Filter.getFilters(activity);

		frames = ((BEActivity<?, ?, ?>) activity).getResources()
				.getStringArray(R.array.frames_values);
		frames_names = ((BEActivity<?, ?, ?>) activity).getResources()
				.getStringArray(R.array.frames_names);
		stickers = ((BEActivity<?, ?, ?>) activity).getResources()
				.getStringArray(R.array.stickers_values);
		stickers_names = ((BEActivity<?, ?, ?>) activity).getResources()
				.getStringArray(R.array.stickers_names);

		mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);

		actions = (TabsView<?>) findViewById(R.id.actions);
		saved_actions = (TabsView<?>) findViewById(R.id.saved_actions);
		body = (RelativeLayout) findViewById(R.id.body);
		editor_layout = (LayersDrawerLayout) findViewById(R.id.editor_layout);
		editor_body = (ViewGroup) findViewById(R.id.editor_body);
		editor_body_drawer = (LinearLayout) findViewById(R.id.editor_body_drawer);
		new_height = (EditText) findViewById(R.id.new_height);


		effects_list_cat = (TabsView<?>) findViewById(R.id.effects_list_cat);
		_createEffectsPresetsList();

		frames_holder = (LinearLayout) findViewById(R.id.frames_holder);
		frames_list = findViewById(R.id.frames_list);
		stickers_holder = (LinearLayout) findViewById(R.id.stickers_holder);
		stickers_list = findViewById(R.id.stickers_list);

		statusView = findViewById(R.id.status_bar);
		statusText = (TextView) findViewById(R.id.status_text);
		statusProgress = (ProgressBar) findViewById(R.id.status_progress);
		statusFader = new PersistentAlphaAnimation(statusView);
		statusProgressFader = new PersistentAlphaAnimation(statusProgress);
		statusTextFader = new PersistentAlphaAnimation(statusText);

		effectsListPager = (ViewPager) findViewById(R.id.effects_list_pager);
		effectsListPager.setAdapter(categoryFSPagerAdapter);
		effectsListPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
			}

			@Override
			public void onPageSelected(int position)
			{
				D.w("position=" + position);
				D.w("initialised=" + initialised);
				D.w("initialisedFirstTime=" + initialisedFirstTime);
				// Page changes that arrive before the fragment is initialised are ignored, so they
				// never select a filter category.
				if (!initialised)
					return;
				// Pager positions are offset by filterCategoriesStartId, so position 5 with a
				// start id of 2 selects filter category 3.
				selectFiltersCategory(position - filterCategoriesStartId, false);
			}

			@Override
			public void onPageScrollStateChanged(int state)
			{
			}
		});

		// The cast relies on the pager's parent being a RelativeLayout. The pager is fixed at
		// 48dp, converted to pixels, and pinned to the bottom.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) effectsListPager.getLayoutParams();
		lp.height = AH.px(activity, 48f);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		effectsListPager.setLayoutParams(lp);

	}

	protected void _openImage(final Intent i, String uri, final Integer activityRequest)
	{
		final String action = i.getAction();

		final boolean newImage;
		final boolean frameMode;
		final String title;
		final boolean addTabOnNotNew = _isImportableIntent(i, activityRequest);

		BEDocument doc = isFileOpened(uri);
		// Importable intents always load, even for a uri that is already open; any other intent
		// reuses an open document for the same uri instead of loading it twice.
		if (addTabOnNotNew || doc == null) {
			show_main_toolbars();

			// An importable intent adds to the current document when a tab is open and creates a
			// new image otherwise; any other intent always creates a new image.
			newImage = !addTabOnNotNew || !hasCurTab();

			frameMode = "imageeditor.intent.action.GET_FRAME".equals(action)
					|| "imageeditor.intent.action.EDIT_WITH_FRAME".equals(action);

			// Imported content gets the Untitled title; otherwise the title is left null.
			title = addTabOnNotNew
					? t(R.string.Untitled)
					: null;

			// load
			importImage(uri, newImage, frameMode, title, new BEAction()
			{
				@Override
				public void run()
				{
					D.w("newImage=" + newImage + ", action=" + action);
					D.printCallers();
					// Only GET_BITMAP into an existing document opens the Transform tool once
					// loading has finished.
					if (!newImage && "imageeditor.intent.action.GET_BITMAP".equals(action)) {
						D.w("opening transform tool now");

						getCurTab().runOnMainThread(new Runnable()
						{
							@Override
							public void run()
							{
								// The long progress is ended before the Transform options open, on
								// the main thread, so both happen in that order.
								getCurTab().onEndLongProgress();

								doAction(BEFragment.ToolAction.OpenOptions,
										BEFragment.ToolType.Transform,
										BEFragment.MenuType.LayerMenu
								);
							}
						});
					}
				}
			});
		}
		else if (doc != null)
			selectDocument(doc);
	}

	protected boolean _isImportableIntent(Intent i, Integer activityRequest)
	{
		// The null check comes first so the Integer is never unboxed when it is null.
		return ((activityRequest != null && activityRequest == 257)
				|| "imageeditor.intent.action.GET_BITMAP".equals(i.getAction())
				|| "imageeditor.intent.action.GET_FRAME".equals(i.getAction())
				|| "imageeditor.intent.action.EDIT_WITH_STICKER".equals(i.getAction())
				|| "imageeditor.intent.action.EDIT_WITH_FRAME".equals(i.getAction())
		);
	}

	protected Runnable _layerOrderChangeAction(final LayerDepthCommand.DepthChange depthChange)
	{
		return new Runnable()
		{
			@Override
			public void run()
			{
				final BELayer layer = getCurTab().getSelectedLayer();
				// A higher index is nearer the front. With 3 layers, index 2 cannot move forward
				// and index 0 cannot move back, so those requests do nothing.
				boolean valid = layer != null &&
						((depthChange == LayerDepthCommand.DepthChange.bringForward
								|| depthChange == LayerDepthCommand.DepthChange.bringToFront)
								? getCurTab().getLayers().indexOf(layer) < getCurTab().getLayers().size() - 1
								: getCurTab().getLayers().indexOf(layer) > 0);
				if (valid) {
					getCurTab().executeCommand(new LayerDepthCommand(getCurTab(), depthChange), new Runnable()
					{
						@Override
						public void run()
						{
							// The thumbnails are rebuilt only after the command has run, so they
							// show the new order.
							recreateLayerThumbsList();
						}
					});
				}
			}
		};
	}


	/**
	 * Actions a tool can receive; they are passed to doAction together with a ToolType and a
	 * MenuType.
	 */
	public static enum ToolAction
	{
		OpenOptions, CloseOptionsOk, CloseOptionsCancel, ResetOptions;
	}


	public static enum ToolType
	{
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


	public static enum MenuType
	{
		MainMenu, LayerMenu, OptionsMenu;
	}


	MenuItem.OnMenuItemClickListener _listenTransformType(final TransformTool.TransformType transformType, final MenuItem transformTypeGroupMenuItem, final int iconResId)
	{
		return new MenuItem.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				// Sets the transform type, redraws the document, then shows that type's icon on
				// the group menu item.
				toolTransform.setTransformType(transformType);
				BEFragment.this.getCurTab().refreshFast();
				transformTypeGroupMenuItem.setIcon(themeDrw(iconResId, R.attr.drawableTintMenuAction));
				return true;
			}
		};
	}

	/**
	 * Builds the layer submenu: the order entries first, then merge, duplicate and copy.
	 */
	protected void _populateMultilayerSubmenu(SubMenu layer_multi)
	{
		_createOrderSubmenu(layer_multi);

		_setIcon(listenLayerMergeDown(layer_multi.add(R.string.Merge_layers)), R.attr.iconMerge);
		_setIcon(listenLayerDuplicate(layer_multi.add(R.string.Duplicate)), R.attr.iconCopy);// duplicate on same bitmap
		_setIcon(listenLayerDuplicateInNewProject(layer_multi.add(R.string.Duplicate_in_new_project)), R.attr.iconCopyNewProject);// create a new bitmap with only the selected layer
		_setIcon(listenLayerCopy(layer_multi.add(R.string.Copy)), R.attr.iconMark);
	}

	public void _loadSettings()
	{
		// Settings load with restarting false and no request code. Advanced effects are hidden
		// when the setting was never stored.
		_loadSettings(false, null);

		((BEApplication) app).settHideAdvancedEffects = getSettings().getBoolean("sett_hideadvancedeffects", true);
	}

	/**
	 * Empty hook that subclasses can override.
	 */
	public void _loadSettings(boolean restarting, Integer requestCode)
	{

	}
}
