package com.zalvotec.BitmapEditor;
import android.content.ContentValues;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.view.MenuItemCompat;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import com.solvelin.appsupport.activity.ContentBaseActivity;
import com.solvelin.appsupport.activity.TabbedBaseContentFragment;
import com.solvelin.appsupport.components.ListItem;
import com.solvelin.appsupport.components.TabsView;
import com.solvelin.appsupport.helper.DH;
import com.solvelin.appsupport.runnables.Runnable1;
import com.zalvotec.BitmapEditor.commands.AbstractCommand;
import com.zalvotec.BitmapEditor.commands.LayerPasteCommand;
import com.zalvotec.BitmapEditor.tool.FiltersTool;
import com.zalvotec.BitmapEditor.tool.PencilTool;
import com.zalvotec.BitmapEditor.utils.BEA;
import com.zalvotec.BitmapEditor.utils.BEAction;
import com.zalvotec.BitmapEditor.utils.ErrorDescriptor;
import com.zalvotec.BitmapEditor.widgets.ColorPickerView;
import com.zalvotec.debug.D;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class BEFragment extends TabbedBaseContentFragment<BEDocument, BEApplication, BEActivity<BEFragment, BEDrawerFragment<ContentBaseActivity<?, ?, ?, ?>>, BEState>>
	implements SeekBar.OnSeekBarChangeListener
{
	public ArrayList<Filter> allFilters;

	protected MenuItem mnu_show_more;
	protected LinearLayout effects_presets_container;
	protected TabsView<?> effects_presets_list;

	public MenuItem mnuEffectsPreview;
	protected MenuItem mnuEffectsOptions;
	protected MenuItem miOptionsReset;
	protected ViewGroup editor_body;
	protected TabsView<?> actions;
	protected TabsView<?> saved_actions;
	public FiltersTool toolFilters;
	public boolean effects_preview;
	public MenuItem mnuMainSave;
	public MenuItem mnuMainRedo;

	public TabsView<ListItem> layersView;

	protected PencilTool toolPencil;

	public ArrayList<FontInfo> fontInfos = new ArrayList<>();
	public List<String> fontNamesList;
	public ArrayAdapter<String> fontNamesListAdapter;

	public enum ToolType { LayerProperties, Align, Zoom, Flip,
		Effects, Frames, Stickers,
		Crop, Pencil, Eraser, FillArea, EraseArea, Shapes,
		Text, Select, Actions, Browser,
		Transform, Rotate, Resize };
	public enum ToolAction { OpenOptions, CloseOptionsOk, CloseOptionsCancel, ResetOptions };
	public enum MenuType { MainMenu, LayerMenu, OptionsMenu };

	public int selected_filter_id = -1;
	public int selected_filter_preset_id = -1;
	public int chosen_details_filter_id = -1;

	public ToolType curAType = null;
	public ColorPickerView activeColorPicker = null;

	protected int currColor = Color.RED;
	protected boolean filters_initilised = false;
	protected SQLoh db = null;

	protected BELayer copy_layer = null;

	/**
	 * for debugging a particular issue
	 */
	protected String __startActionModeTrace;

	AssetManager am;
	protected MenuItem mnuShowLayers = null;

	String clgDstPath;
	List<ChecksList.Item> clgItems;
	int clgIndex = -1;
	BELayer clgLayer = null;

	protected void actionPasteLayer()
	{
		if (copy_layer == null)
		{
			// nothing copied inside the editor, try the clipboard
			if (!paste())
				msg(t(R.string.select_copy_layer_first));
		}
		else
		{
			logMainMenuSelected("Paste");
			try
			{
				// The pasted layer is a clone, so copy_layer stays unchanged and can be pasted
				// again.
				final LayerPasteCommand pasteCmd = new LayerPasteCommand(getCurTab(), copy_layer.cloneLayer(true));
				getCurTab().executeCommand(pasteCmd, new Runnable()
				{
					@Override
					public void run()
					{
						// The selection runs after the command has executed, because the new layer
						// exists only then.
						getCurTab().layersHistory.setSelectedLayer(pasteCmd.lastExecutionInfo.newLayer);
					}
				});
			}
			catch (Throwable e)
			{
				handleProcessError(e);
			}
		}
	}

	protected void addAction(AbstractCommand command, boolean select)
	{
		try
		{
			final ListItem tabAction = new ListItem(ct);
			tabAction.setText(command != null ? command.name : "(invalid action)");
			// The tag holds the command so that Save can read it back from the selected rows.
			tabAction.setTag(command);
			if (select)
				tabAction.setSelected(true);
			// getDrawableId returning 0 means there is no icon named after the command, so a
			// generic brush icon is used.
			String drwName = command != null && app.getDrawableId(command.name) != 0 ? command.name : "ic_brush_magic_black_32dp";
			tabAction.setIcon(_themeDrwBkg(drwName));
			tabAction.setBackgroundResource(getThemeAttr(R.attr.selectableItemBackground));
			tabAction.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					// Clicking only toggles the row's selection, which marks it for inclusion when
					// an action is saved.
					v.setSelected(!v.isSelected());
				}
			});

			registerForContextMenu(tabAction);
			// Index 0 puts the newest command at the top of the list.
			actions.addTab(tabAction, 0);
		}
		catch (IndexOutOfBoundsException e)
		{
			throw e;
		}
	}

	protected void addActionbarTab(BEDocument doc)
	{
		tabsAdapter.notifyDataSetChanged();
	}

	protected void addCenterMenuItem(Menu menu)
	{
	}

	protected BEDocument addDoc(String title, String path, boolean select)
	{
		if (curAType != null)
		{
			if (tabs.size() == 0 && curAType != ToolType.Browser)
				BEA.sendDebugEvent(
					"unclosed tool",
					"addDoc(" + title + ", " + path + ", " + select
						+ "), info=" + ErrorDescriptor.getStandardInfo()
						+ ", tabs.size()=" + tabs.size() + ", curAType=" + curAType
						+ ", __startActionModeTrace=" + __startActionModeTrace
				);
			// An open tool is cancelled before the new document is created. With no tabs open, any
			// tool other than Browser is reported first, along with the trace stored in
			// __startActionModeTrace.
			cancelCurrentAction();
		}

		BEDocument doc = new BEDocument(ct, path, this);

		D.w();
		doc.rebuildViews(editor_body, true);

		// A document opened from a non-empty path starts out saved. A new blank document starts
		// unsaved.
		if (path != null && path.length() > 0)
		{
			doc.saved = true;
		}
		if (!select)
			doc.setVisibility(View.GONE);
		// The id is taken before the add, so it equals the document's index in tabs at the time it
		// is added.
		doc.id = tabs.size();
		doc.name = title;
		tabs.add(doc);

		addActionbarTab(doc);
		updateActionBar();

		doc.worker.setEvents(new BEViewEvents(null)
		{
			@Override
			public void onZoom(float zoom)
			{
			}

			@Override
			public void onDeleteLayer(BELayer layer)
			{
				if (layersView != null && layer != null && layer.listItem != null)
					layersView.removeTab(layer.listItem);
			}

			@Override
			public void onColorChange(int pickedColor)
			{
				if (activeColorPicker != null)
				{
					activeColorPicker.setColor(pickedColor);
					activeColorPicker.setPickerActive(false);
				}
				else
				{
					if (toolPencil != null)
					{
						currColor = pickedColor;
						toolPencil.setColor(currColor);
						if (currColor == Color.TRANSPARENT)
							msg(t(R.string.Color_changed_to) + " " + t(R.string.transparent));
						else
							msg(
								t(R.string.Color_changed_to) + " #" + Integer.toHexString(currColor).toUpperCase(Locale.US)
							);
					}
				}
			}
		});

		if (select)
			selectDocument(doc);

		// The menu is rebuilt only once the activity has created it.
		if (((BEActivity) activity).menu != null)
		{
			((BEActivity) activity).menu.clear();
			inflateMenu();
		}
		return doc;
	}

	protected void addEffectsOptionsMenuItem(Menu menu)
	{
		mnuEffectsOptions = menu.add(t(R.string.Options));
		mnuEffectsOptions.setIcon(themeDrw(R.drawable.ic_tune_black_24dp, R.attr.drawableTintMenuAction));
		MenuItemCompat.setShowAsAction(mnuEffectsOptions, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		mnuEffectsOptions.setCheckable(true);
		mnuEffectsOptions.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				if (!noNewActionAllowed())
				{
					// The options are opened only when none are open yet. They follow the filter
					// picked in the list, or an alert is shown if nothing is picked.
					if (chosen_details_filter_id == -1)
					{
						// alert no filter selected
						if (selected_filter_id == -1)
							msg(t(R.string.alert_select_desired_effect));
						else
							setChosenFilter(selected_filter_id, true);
					}
					logOptionsMenuSelected("Options");
				}
				return false;
			}
		});
	}

	protected void addEffectsPreviewMenuItem(Menu menu)
	{
		mnuEffectsPreview = menu.add(t(R.string.Preview));
		mnuEffectsPreview.setIcon(themeToggle(
			R.drawable.ic_visibility_black_24dp,
			R.drawable.ic_visibility_off_black_24dp,
			effects_preview,
			R.attr.drawableTintMenuAction
		));
		MenuItemCompat.setShowAsAction(mnuEffectsPreview, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		mnuEffectsPreview.setCheckable(true);
		mnuEffectsPreview.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				if (!noNewActionAllowed())
				{
					if (!(chosen_details_filter_id != -1 || selected_filter_id != -1))
						msg(t(R.string.alert_select_desired_effect));
					else
					{
						_toggleEffectsPreview(!effects_preview);
						getCurTab().refreshFast();
					}
					logOptionsMenuSelected("Preview");
				}
				return false;
			}
		});
		// This syncs the new item's icon and state with the current preview flag.
		_toggleEffectsPreview(effects_preview);
	}

	protected void addFontFromFile(String fontPath)
	{
		// Only the last extension is stripped, so "Sans.Bold.ttf" becomes "Sans.Bold".
		String fontName = new File(fontPath).getName().replaceFirst("[.][^.]+$", "");
		FontInfo fi = new FontInfo(am, fontName, fontPath);
		if (fi.tryGetTypeface() != null)
		{
			// fontInfos and fontNamesList are kept index-aligned, and a file whose typeface cannot
			// be loaded goes into neither.
			fontInfos.add(fi);
			fontNamesList.add(fontName);
			fontNamesListAdapter.notifyDataSetChanged();
		}
		else
		{
			dialog("The following file did not contain a valid font:\n\n" + fontPath, "Invalid font");
			BEA.sendDebugEvent("Invalid custom font", "filepath=" + fontPath);
		}
	}

	@Override
	public void addNewDocument()
	{
		super.addNewDocument();
	}

	protected void addNextImageToCollage()
	{
		// clgIndex starts at -1, so the first call handles item 0. Each call moves on by exactly
		// one item.
		clgIndex++;
		if (clgIndex < clgItems.size())
		{
			ChecksList.Item it = clgItems.get(clgIndex);
			// Every item name must contain a dot, or substring throws. "btn.9.png" gives the layer
			// name "btn" and marks it as a 9-patch.
			int dotIndex = it.name.indexOf(".");
			boolean is9patch = it.name.indexOf(".9.") > -1;
			final String layName = it.name.substring(0, dotIndex);
			final boolean fIs9patch = is9patch;
			getCurTab().addLayerFromFile(it.path, false, false, layName, new BEAction()
			{
				@Override
				public void run(Object[] args)
				{
					try
					{
						// The layer just added from the file is taken to be the last one in the
						// list.
						clgLayer = getCurTab().getLayers().get(getCurTab().getLayers().size() - 1);
						clgLayer.is9patch = fIs9patch;
						processNewCollageLayerResize();
					}
					catch (IOException e)
					{
						handleProcessError(e);
					}
				}
			});
		}
		else
		{
			// finish
			getCurTab().save(clgDstPath, null, -1, false, new Runnable1<Boolean>()
			{
				@Override
				public void run(Boolean a1)
				{
					getCurTab().selectCanvas(true);
					saveAtlas();
				}
			});
		}
	}

	protected void addOptionsMenuItem(Menu menu, boolean state)
	{
		final MenuItem mnuOptions = menu.add(t(R.string.Options));
		mnuOptions.setIcon(themeToggle(
			R.drawable.ic_tune_black_24dp,
			R.drawable.ic_tune_off_black_24dp,
			state,
			R.attr.drawableTintMenuDropdown
		));
		MenuItemCompat.setShowAsAction(mnuOptions, MenuItemCompat.SHOW_AS_ACTION_NEVER);
		mnuOptions.setCheckable(true);
		mnuOptions.setChecked(state);
		mnuOptions.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				logOptionsMenuSelected("Options");

				// This toggles the extra options panel of whichever tool is currently active.
				setMoreOptionsVisibility(curAType, !getMoreOptionsVisibility(curAType));

				return false;
			}
		});
		mnu_show_more = mnuOptions;
	}

	protected void addOptionsSubmenuItems(SubMenu mnuOverflow, boolean addSave)
	{
		mnuOverflow.getItem();

		// redo
		final MenuItem mnuRedo = mnuOverflow.add(R.string.Redo);
		MenuItem miRedo = listenRedo(mnuRedo);
		_setIcon(miRedo, R.attr.actionRedoIcon);
		mnuMainRedo = miRedo;

		// zoom listener
		_setIcon(listenZoom(mnuOverflow.add(R.string.Zoom)), R.attr.actionZoomIcon);

		// advanced
		createAdvancedSubmenu(mnuOverflow);

		// save
		if (addSave)
		{
			MenuItem miSave = listenSave(mnuOverflow.add(R.string.Save));
			_setIcon(miSave, R.attr.actionSaveIcon);
			mnuMainSave = miSave;

			// quicksave
			mnuMainSave = listenQuickSave(mnuOverflow.add(R.string.Overwrite));
		}

		// close
		MenuItem miClose = listenClose(mnuOverflow.add(R.string.Close), true);
		_setIcon(miClose, R.attr.actionCloseIcon);

		// show layers
		MenuItem mnuShowLay = listenShowLayers(mnuOverflow.add(R.string.Show_layers));
		mnuShowLay.setCheckable(true);
		mnuShowLayers = mnuShowLay;
	}

	protected SubMenu addOverflowMenuItem(Menu menu)
	{
		SubMenu mnuOverflow = menu.addSubMenu(R.string.Options);
		MenuItem mi = mnuOverflow.getItem();
		mi.setIcon(R.drawable.abc_ic_menu_moreoverflow_mtrl_alpha);
		MenuItemCompat.setShowAsAction(mi, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		return mnuOverflow;
	}

	protected void addPresetsCloseButton()
	{
		View sep = effects_presets_list.getSeparator();
		effects_presets_container.addView(sep);
		ImageButton cls = new ImageButton(activity);
		Drawable normal = ((BEActivity)activity).getResourceDrawable(R.drawable.ic_close_black_24dp);
		cls.setImageDrawable(DH.tintDrawable(normal, Color.WHITE));
		cls.setBackgroundResource(
			R.drawable.activated_background_holo_dark
		);
		cls.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				closeFilterPresetsList();
			}
		});
		// The close button is 48dp wide and fills the height of the presets bar.
		LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(pxFromDp(48), ViewGroup.LayoutParams.MATCH_PARENT);
		lllp.gravity = Gravity.CENTER;
		effects_presets_container.addView(cls, lllp);
	}

	protected void addResetMenuItem(Menu menu)
	{
		miOptionsReset = menu.add(t(R.string.Reset));
		miOptionsReset.setIcon(themeDrw(R.drawable.ic_backspace_black_24dp, R.attr.drawableTintMenuDropdown));
		MenuItemCompat.setShowAsAction(miOptionsReset, MenuItemCompat.SHOW_AS_ACTION_NEVER);
		miOptionsReset.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				doAction(ToolAction.ResetOptions, curAType, MenuType.OptionsMenu);
				return false;
			}
		});
	}


	protected void addSaveMenuItem(Menu menu)
	{
		MenuItem mnuSave = menu.add(t(R.string.Save));
		mnuSave.setIcon(themeDrw(R.drawable.ic_save_black_24dp, R.attr.drawableTintMenuAction));
		MenuItemCompat.setShowAsAction(mnuSave, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		mnuSave.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				if (!noNewActionAllowed())
				{
					logOptionsMenuSelected("Save");
					ArrayList<AbstractCommand> aa = new ArrayList<AbstractCommand>();
					View curTab;
					// Commands are collected in list order, which is newest first because
					// addAction inserts at index 0.
					for (int i = 0; i < actions.getTabCount(); i++)
					{
						curTab = actions.getTabAt(i);
						if (curTab.isSelected())
						{
							aa.add((AbstractCommand)curTab.getTag());
						}
					}
					if (aa.size() > 0)
					{
						// insert new action into database
						ContentValues cv = new ContentValues();
						// The name is numbered by the count of actions already saved, so with 3
						// saved the new one is "Action 3".
						cv.put("name", t(R.string.Action) + " " + saved_actions.getTabCount());
						// Each command row is linked to the new action through this row id.
						long actionId = db.insert("actions", cv);

						// insert each action command into database
						for (AbstractCommand command : aa)
							saveCommandToAction(actionId, command);

						msg(t(R.string.New_action_has_been_saved));

						refresh_saved_actions();
					}
					else
						msg(t(R.string.alert_select_actions_to_save));
				}
				return false;
			}
		});
	}

	public boolean allProjectsAreSaved()
	{
		boolean imsave = true;
		// A null or empty tab list counts as all saved, and null entries are skipped.
		if (tabs != null && tabs.size() > 0)
		{
			for (BEDocument doc : tabs)
			{
				if (doc != null && !doc.saved)
				{
					imsave = false;
					break;
				}
			}
		}
		return imsave;
	}

	public void appendLayerThumb(BELayer layer)
	{
		// Deleted layers get no thumbnail. Index 0 places the thumbnail at the top of the layers
		// list.
		if (!layer.isDeleted())
		{
			ListItem thumb = layer.getThumbItem();
			thumb.setStyle(ListItem.Style.Hover);
			layersView.addTab(thumb, 0);
		}
	}

	public void applyEffects()
	{
		try
		{
			interruptCurrentProgress();

			// Options opened for a filter take precedence over the filter merely picked in the
			// list.
			int selectedFilterId = chosen_details_filter_id != -1 ? chosen_details_filter_id : selected_filter_id;
			if (filters_initilised && selectedFilterId != -1)
			{
				Filter chosefilter = allFilters.get(selectedFilterId);
				// Only the first nine slots reach FiltersTool.setValues below; the remaining slots
				// are filled but not passed on.
				Object[] filterProps = new Object[17];
				boolean stillValid = false;
				if (chosen_details_filter_id != -1)
				{
					stillValid = _readChosenFilterProps(filterProps);
				}
				else
				{
					// the preset's first entry is skipped
					Object[] props = chosefilter.getPresetParams(selected_filter_preset_id);
					// Element 0 of the preset is dropped and the rest shift down one slot, so a
					// preset of n entries fills slots 0 to n-2. More than 18 entries overflow the
					// 17 slots, and an empty preset gives a length of -1. Both make arraycopy
					// throw, which lands in handleProcessError.
					System.arraycopy(props, 1, filterProps, 0, props.length - 1);
					// casting
					castChosenFilterProps(filterProps);
				}
				applyFilterZoom(chosefilter);

				// Applying an effect always leaves preview switched on.
				if (!effects_preview)
					_toggleEffectsPreview(true);

				if (toolFilters == null)
					toolFilters = new FiltersTool(getCurTab());
				toolFilters.setValues(
					getCurTab(), allFilters.get(selectedFilterId).name,
					filterProps[0], filterProps[1], filterProps[2], filterProps[3], filterProps[4],
					filterProps[5], filterProps[6], filterProps[7],filterProps[8]
				);
				// stillValid can only become true on the options path, so Reset stays disabled
				// while a preset is applied.
				if (miOptionsReset != null)
					miOptionsReset.setEnabled(stillValid);
			}
		}
		catch (Throwable e)
		{
			handleProcessError(e);
		}
	}
}
