package com.zalvotec.BitmapEditor;

import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import com.solvelin.appsupport.activity.ContentBaseActivity;
import com.solvelin.appsupport.activity.TabbedBaseContentFragment;
import com.solvelin.appsupport.components.ListItem;
import com.zalvotec.BitmapEditor.commands.LayerDeleteCommand;
import com.zalvotec.BitmapEditor.commands.LayerDepthCommand;
import com.zalvotec.BitmapEditor.commands.LayerDuplicateCommand;
import com.zalvotec.BitmapEditor.commands.MergeCommand;
import com.zalvotec.BitmapEditor.tool.MoveTool;
import com.zalvotec.BitmapEditor.utils.BEA;
import com.zalvotec.BitmapEditor.utils.BEAction;
import com.zalvotec.appchooser.App;
import com.zalvotec.appchooser.IFilter;
import com.zalvotec.helpers.Str;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This abstract fragment hosts one tab per open document and also listens to seek bar changes.
 */
abstract public class BEFragment extends TabbedBaseContentFragment<BEDocument, BEApplication, BEActivity<BEFragment, BEDrawerFragment<ContentBaseActivity<?, ?, ?, ?>>, BEState>>
        implements SeekBar.OnSeekBarChangeListener {



	public enum ToolType {
		LayerProperties, Align, Zoom, Flip, Effects, Frames, Stickers, Crop, Pencil, Eraser, FillArea, EraseArea, Shapes, Text, Select, Actions,
		Browser, Transform, Rotate, Resize,
	}

	public enum Screen {
		Editor, Browser,
	}

	public enum ToolAction {
		OpenOptions, CloseOptionsOk, CloseOptionsCancel, ResetOptions,
	}

	public enum MenuType {
		MainMenu, LayerMenu, OptionsMenu,
	}

	/**
	 * The flag is volatile because it is read and written across threads.
	 */
	protected volatile boolean isInLongProgress;
	protected ProgressManager progressManager;

	/**
	 * Steps are interrupted only if any are queued. The long-progress end hook runs only while the
	 * flag is set, so both kinds of progress are stopped independently.
	 */
	protected void interruptCurrentProgress() {
		if (progressManager.hasSteps())
			progressManager.interrupt();
		if (isInLongProgress)
			onEndLongProgress();
	}
	/**
	 * Only queued progress steps count here; isInLongProgress is not consulted.
	 */
	public boolean isInProgress() {
		return progressManager.hasSteps();
	}



	protected Screen curScreen = Screen.Editor;
	protected boolean isEffectsBarAlwaysVisible() {
		return true;
	}
	/**
	 * By default the bottom bar follows the effects bar, so overriding isEffectsBarAlwaysVisible
	 * also changes this result.
	 */
	protected boolean isBottomBarAlwaysVisible() {
		return isEffectsBarAlwaysVisible();
	}

	protected LinearLayout stickers_holder;

	protected boolean stickers_initilised = false;

	protected String[] stickers;
	protected String[] stickers_names;

	/**
	 * stickers and stickers_names are parallel arrays, so stickers_names needs at least as many
	 * entries as stickers. The flag is set before any view is added. The two fixed entries,
	 * collections and open url, are always appended after the stickers.
	 */
	protected void initStickers() {
		stickers_initilised = true;
		int i = -1;
		for (final String sticker : stickers) {
			++i;
            final ListItem view = new ListItem(activity);

            stickers_holder.addView(view);
            view.setText(stickers_names[i]);

			// The tag holds the sticker index as a decimal string, and the click listener parses
			// it back with Integer.parseInt. Changing the tag type breaks selectSticker.
			view.setTag(String.valueOf(i));
			view.setIcon(resizedDrawable(app.getResourceDrawable(stickerR(sticker)), pxFromDp(getThumbWidthDp()),
					pxFromDp(getThumbHeightDp()), null));
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int sticker_id = Integer.parseInt((String) v.getTag());
					selectSticker(sticker_id);
				}
			});
		}

		ListItem collections = new ListItem(activity);
		stickers_holder.addView(collections);
		collections.setText(t(R.string.Collections));
		collections.setIcon(app.getResourceDrawable(R.drawable.stickers_collections_128));
		collections.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the views and the flag makes the next opening of the sticker bar
				// rebuild it from scratch.
				stickers_holder.removeAllViews();
				stickers_initilised = false;
				show_main_toolbars();
				getCurTab().setTool(new MoveTool(getCurTab()));
                actionModeCompat.closeActionMode();
				openStickerCollections();
			}
		});

		ListItem open_url = new ListItem(activity);
		stickers_holder.addView(open_url);
		open_url.setText(t(R.string.Open_url));
		open_url.setIcon(app.getResourceDrawable(R.drawable.ic_search_black_24dp));
		open_url
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						stickers_holder.removeAllViews();
						stickers_initilised = false;
						// browser_mode is set before the browser tool opens, so it is already in
						// place when the browser starts.
						browser_mode = "sticker";
						// The browser opens with a fixed image search. Its query and filters are
						// built by string concatenation here.
						doAction(ToolAction.OpenOptions, ToolType.Browser, null,
								new Object[] {
								false,
								"https://www.google.com/search?tbm=isch&q=" + "hat|cap"
										+ "&tbs=ift:png,isz:ex,iszw:512,iszh:512,"
										+ "imgo:1", });
					}
				});
	}

	protected String browser_mode = "";

	protected List<App> apps;

	/**
	 * Each call replaces the list, so earlier entries are dropped. Sticker collections register
	 * GET_BITMAP and frame collections register GET_FRAME.
	 */
	protected void init_integrated_apps() {
        apps = new ArrayList<>();
        this.apps.add(new App("Computer File Explorer", "app_computer", "com.zalvotec.Computer",
                "com.zalvotec.Apps.Computer_Activity", new IFilter[]{
                new IFilter("android.intent.action.GET_CONTENT", "android.intent.category.DEFAULT", "*/*"), new IFilter(
                "android.intent.action.POST_CONTENT", "android.intent.category.DEFAULT", "*/*")}));

        this.apps.add(new App("Masks Stickers", "app_stickers_masks",
                "com.zalvotec.ImageEditor.stickers.masks", "com.zalvotec.collections.MainActivity",
                new IFilter[]{new IFilter("imageeditor.intent.action.GET_BITMAP",
                        "android.intent.category.DEFAULT", "*/*")}));

        this.apps.add(new App("Scarves Stickers", "app_stickers_scarves",
                "com.zalvotec.ImageEditor.stickers.scarves", "com.zalvotec.collections.MainActivity",
                new IFilter[]{new IFilter("imageeditor.intent.action.GET_BITMAP",
                        "android.intent.category.DEFAULT", "*/*")}));

        this.apps.add(new App("Job Hats Stickers", "app_stickers_job_hats",
                "com.zalvotec.ImageEditor.stickers.jobhats", "com.zalvotec.collections.MainActivity",
                new IFilter[]{new IFilter("imageeditor.intent.action.GET_BITMAP",
                        "android.intent.category.DEFAULT", "*/*")}));

        this.apps.add(new App("Girl Hats Stickers", "app_stickers_girl_hats",
                "com.zalvotec.ImageEditor.stickers.girlhats", "com.zalvotec.collections.MainActivity",
                new IFilter[]{new IFilter("imageeditor.intent.action.GET_BITMAP",
                        "android.intent.category.DEFAULT", "*/*")}));

        this.apps.add(new App("Baby Hats Stickers", "app_stickers_baby_hats",
                "com.zalvotec.ImageEditor.stickers.babyhats", "com.zalvotec.collections.MainActivity",
                new IFilter[]{new IFilter("imageeditor.intent.action.GET_BITMAP",
                        "android.intent.category.DEFAULT", "*/*")}));

        this.apps.add(new App("Boy Hats Stickers", "app_stickers_boy_hats",
                "com.zalvotec.ImageEditor.stickers.boyhats", "com.zalvotec.collections.MainActivity",
                new IFilter[]{new IFilter("imageeditor.intent.action.GET_BITMAP",
                        "android.intent.category.DEFAULT", "*/*")}));

        this.apps.add(new App("Flowers Frames", "app_frames_flowers",
                "com.zalvotec.ImageEditor.frames.flowers", "com.zalvotec.collections.MainActivity",
                new IFilter[]{new IFilter("imageeditor.intent.action.GET_FRAME",
                        "android.intent.category.DEFAULT", "*/*")}));

        this.apps.add(new App("Hearts Frames", "app_frames_hearts",
                "com.zalvotec.ImageEditor.frames.hearts", "com.zalvotec.collections.MainActivity",
                new IFilter[]{new IFilter("imageeditor.intent.action.GET_FRAME",
                        "android.intent.category.DEFAULT", "*/*")}));

        this.apps.add(new App("Photo Frames", "app_frames_photo",
                "com.zalvotec.ImageEditor.frames.photo", "com.zalvotec.collections.MainActivity",
                new IFilter[]{new IFilter("imageeditor.intent.action.GET_FRAME",
                        "android.intent.category.DEFAULT", "*/*")}));

	}

	/**
	 * Returns the open document whose file path equals the given one, or {@code null} if none.
	 */
	protected BEDocument isFileOpened(String filepath) {
		// Documents with a null worker or a null filepath are skipped. A null argument never
		// matches, and the first matching document wins.
		for (BEDocument document : tabs) {
			if (document != null && document.worker != null && document.filepath != null
					&& document.filepath.equals(filepath))
				return document;
		}
		return null;
	}

	// -----------------------------
	// #section TOOLS
	// -----------------------------

	boolean isPencilTool(ToolType type) {
		return type == ToolType.Pencil || type == ToolType.Eraser;
	}

	boolean isFillAreaTool(ToolType type) {
		return type == ToolType.FillArea || type == ToolType.EraseArea;
	}


	boolean isTransformToolType(ToolType toolType) {
		return toolType == ToolType.Transform || toolType == ToolType.Rotate || toolType == ToolType.Resize
				|| toolType == ToolType.Flip;
	}

	boolean isBrowserMode() {
		return curScreen == Screen.Browser;
	}

	boolean isSelectionToolType(ToolType toolType) {
		return toolType == ToolType.Crop || toolType == ToolType.Select;
	}


	/**
	 * Copy stores the selected layer and its document at that moment. Both stay null until the
	 * first copy, and the layer may be null if nothing was selected.
	 */
	protected BELayer copy_layer = null;
	protected BEDocument copy_layer_doc = null;

	protected ArrayList<String> __menuTraces = new ArrayList<>();
	/**
	 * The value -1 means no menu group has been recorded yet.
	 */
	protected int __menuGroupId = -1;

	protected MenuItem listenActions(MenuItem item) {
		return listenMainMenuItem(item, "Actions", new Runnable() {
			@Override
			public void run() {
				doAction(ToolAction.OpenOptions, ToolType.Actions, MenuType.MainMenu);
			}
		});
	}

	protected MenuItem listenAutocrop(MenuItem item) {
		return listenMainMenuItem(item, "Autocrop", new Runnable() {
			@Override
			public void run() {
				actionAutocrop();
			}
		});
	}

	protected MenuItem listenClose(MenuItem item, final boolean safely) {
		// checkAllow is false, so closing stays possible while loading or saving.
		return listenMainMenuItem(item, "Close", false, new Runnable() {
			@Override
			public void run() {
				closeWithSafetyIfRequired(safely);
			}
		});
	}

	protected MenuItem listenDone(MenuItem item) {
		return listenMainMenuItem(item, "Done", new Runnable() {
			@Override
			public void run() {
			    try {
                    // A missing current tab raises an Error, which the catch below routes to
                    // handleProcessError like any save failure.
                    final BEDocument doc = getCurTab();
                    if (doc == null)
                        throw new Error("invalid state: getCurTab()=" + doc);
                    saveToGalleryIfChangedAndCloseCurrentDocument();
                } catch (Throwable e) {
                    handleProcessError(e);
                }
			}
		});
	}

	protected MenuItem listenLayerAlign(MenuItem item) {
		// Opening tool options passes checkAllow false, so it is not blocked by
		// noNewActionAllowed. No event label is sent.
		return listenLayerMenuItem(item, null, false, new Runnable() {
			@Override
			public void run() {
				doAction(ToolAction.OpenOptions, ToolType.Align, MenuType.LayerMenu);
			}
		});
	}

	protected MenuItem listenLayerChangeText(MenuItem item) {
		return listenLayerMenuItem(item, null, false, new Runnable() {
			@Override
			public void run() {
				if (getCurTab().getSelectedLayer() != null && getCurTab().getSelectedLayer().isTextLayer())
					doAction(ToolAction.OpenOptions, ToolType.Text, MenuType.LayerMenu);
				else
					msg(t(R.string.alert_not_text_layer));
			}
		});
	}

	protected MenuItem listenLayerCopy(MenuItem item) {
		return listenLayerMenuItem(item, "Copy", new Runnable() {
			@Override
			public void run() {
				final BELayer layer = getCurTab().getSelectedLayer();
				copy_layer = layer;
				copy_layer_doc = getCurTab();
				msg(t(R.string.layer_copied_select_paste));
			}
		});
	}

	protected MenuItem listenLayerCrop(MenuItem item) {
		return listenLayerMenuItem(item, null, false, new Runnable() {
			@Override
			public void run() {
				doAction(ToolAction.OpenOptions, ToolType.Crop, MenuType.LayerMenu);
			}
		});
	}

	protected MenuItem listenLayerDelete(MenuItem item) {
		return listenLayerMenuItem(item, "Delete", new Runnable() {
			@Override
			public void run() {
                // The delete command executes on the document's worker thread, not on the UI
                // thread.
                getCurTab().runOnWorkerThreadHandled(new BEAction() {
                    @Override
                    public void run(Object[] state) {
                        doc.executeCommand(new LayerDeleteCommand(doc));
                    }
                });
			}
		});
	}

	protected MenuItem listenLayerDuplicate(MenuItem item) {
		return listenLayerMenuItem(item, "Duplicate", new Runnable() {
			@Override
			public void run() {
				try {
					// cloneLayer can throw IOException, which is reported through
					// handleProcessError. The new layer is selected only in the callback, after
					// the command has run.
					final LayerDuplicateCommand dupCmd = new LayerDuplicateCommand(getCurTab(),
							getCurTab().getSelectedLayer().cloneLayer(true));
					getCurTab().executeCommand(dupCmd, new Runnable() {
						@Override
						public void run() {
							getCurTab().layersHistory.setSelectedLayer(dupCmd.lastExecutionInfo.newLayer);
						}
					});
				} catch (IOException e) {
					handleProcessError(e);
				}
			}
		});
	}

	protected MenuItem listenLayerDuplicateInNewProject(MenuItem item) {
		return listenLayerMenuItem(item, "Duplicate_in_new_project", new Runnable() {
			@Override
			public void run() {
				createNew(getCurTab().getSelectedLayer());
			}
		});
	}

	/**
	 * Action is disabled while loading or saving ({@link #noNewActionAllowed()}).
	 * 
	 * @see #listenLayerMenuItem(MenuItem, String, boolean, Runnable)
	 */
	protected MenuItem listenLayerMenuItem(MenuItem item, final String eventLabel, final Runnable action) {
		return listenLayerMenuItem(item, eventLabel, true, action);
	}

	/**
	 * If checkAllow is {@code true}, the action does not run while {@link #noNewActionAllowed()} returns
	 * {@code true}.
	 * 
	 * @see #listenMenuItem(MenuItem, String, String, boolean, Runnable, float)
	 */
	protected MenuItem listenLayerMenuItem(MenuItem item, final String eventLabel, final boolean checkAllow,
			final Runnable action) {
		// Layer menu clicks report behavior events at a sampling frequency of .01f.
		return listenMenuItem(item, "layer menu", eventLabel, checkAllow, action, .01f);
	}

	protected MenuItem listenMenuItem(MenuItem item, final String eventAction, final String eventLabel,
			final boolean checkAllow, final Runnable action, final float eventSamplingFrequency) {
		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// report a click in menu group 2 while the current tab has no layers history
				if (__menuGroupId == 2 && (!hasCurTab() || getCurTab().layersHistory == null)) {
					// Menu traces are joined while holding the list's own lock; other writers must
					// lock on it as well.
					synchronized (__menuTraces) {
						BEA.sendDebugEvent("missing tab layers-history",
								"getCurTab()=" + getCurTab() + ", getCurTab().layersHistory="
										+ (hasCurTab() ? getCurTab().layersHistory : "?")
										+ ", getCurTab().isRecycled()="
										+ (hasCurTab() ? getCurTab().isRecycled() : "?") + ", docs="
										+ _getDocsMemoryInfo() + ", __menuTraces=" + Str.join(";", __menuTraces));
					}
				}
				try {
					// With checkAllow false, the action runs even while loading or saving. The
					// behavior event is sent only when the action actually runs, and only if
					// eventAction is not null.
					if (!checkAllow || !noNewActionAllowed()) {
						if (eventAction != null)
							BEA.sendBehaviorEvent(eventAction, eventLabel, eventSamplingFrequency);
						action.run();
					}
				} catch (Throwable e) {
					handleProcessError(e);
				}
				// return false so that the default menu handling still runs
				return false;
			}
		});
		return item;
	}

	/**
	 * Action is disabled while loading or saving ({@link #noNewActionAllowed()}).
	 * 
	 * @see #listenMainMenuItem(MenuItem, String, boolean, Runnable)
	 */
	protected MenuItem listenMainMenuItem(MenuItem item, final String eventLabel, final Runnable action) {
		return listenMainMenuItem(item, eventLabel, true, action);
	}

	/**
	 * If checkAllow is {@code true}, the action does not run while {@link #noNewActionAllowed()} returns
	 * {@code true}.
	 * 
	 * @see #listenMenuItem(MenuItem, String, String, boolean, Runnable, float)
	 */
	protected MenuItem listenMainMenuItem(MenuItem item, final String eventLabel, final boolean checkAllow,
			final Runnable action) {
		return listenMenuItem(item, "main menu", eventLabel, checkAllow, action, .01f);
	}

    protected MenuItem listenMergeAllLayers(MenuItem item) {
		return listenMainMenuItem(item, "Merge_layers", false, new Runnable() {
			@Override
			public void run() {
				// check there are at least two visible layers
				int visibleLayers = 0;
				// When layers are selected, only those are counted; otherwise all layers of the
				// document are. The merge needs more than one visible layer in that set.
				for (BELayer layer : (getCurTab().getSelectedLayers() != null ? getCurTab().getSelectedLayers()
						: getCurTab().getLayers())) {
					if (layer.isVisible())
						visibleLayers++;
				}

				if (visibleLayers > 1) {
					if (getCurTab().hasSelectedLayer()) {
						// The canvas is deselected before the merge, which then takes its layer
						// ids from the layers history.
						getCurTab().selectCanvas(false);
					}
					getCurTab().executeCommand(new MergeCommand(getCurTab(), getCurTab().layersHistory.getSelectedLayerIds()));
				} else {
					msg(t(R.string.alert_merge_no_layers));
				}
			}
		});
	}

	protected MenuItem listenLayerMergeDown(MenuItem item) {
		return listenLayerMenuItem(item, "Merge_down", new Runnable() {
			@Override
			public void run() {
				final BELayer layer = getCurTab().getSelectedLayer();
				// Merge down joins the selected layer with the one below it. For example, a layer
				// at index 2 merges the ids [1, 2]. An index of 0 (the bottom layer) or -1 (not
				// found) is rejected with the same alert as a single-layer document.
				if (getCurTab().getLayers().size() > 1) {
					int i = getCurTab().getLayers().indexOf(layer);

					if (i >= 1) {
						getCurTab().executeCommand(new MergeCommand(getCurTab(), Arrays.asList(new Integer[] { i - 1, i })));
					} else {
						msg(t(R.string.alert_merge_no_layers));
					}
				} else {
					msg(t(R.string.alert_merge_no_layers));
				}
			}
		});
	}

	protected MenuItem listenLayerOrderBF(MenuItem item) {
		return listenLayerMenuItem(item, "Bring_forward", _layerOrderChangeAction(LayerDepthCommand.DepthChange.bringForward));
	}


	protected MenuItem listenLayerOrderBTF(MenuItem item) {
		return listenLayerMenuItem(item, "Bring_to_front",
				_layerOrderChangeAction(LayerDepthCommand.DepthChange.bringToFront));
	}


	protected MenuItem listenLayerOrderSB(MenuItem item) {
		return listenLayerMenuItem(item, "Send_backward", _layerOrderChangeAction(LayerDepthCommand.DepthChange.sendBackward));
	}

	protected MenuItem listenLayerOrderSTB(MenuItem item) {
		return listenLayerMenuItem(item, "Send_to_back", _layerOrderChangeAction(LayerDepthCommand.DepthChange.sendToBack));
	}


	protected MenuItem listenLayerProperties(MenuItem item) {
		return listenLayerMenuItem(item, null, false, new Runnable() {
			@Override
			public void run() {
				doAction(ToolAction.OpenOptions, ToolType.LayerProperties, MenuType.LayerMenu);
			}
		});
	}

	protected MenuItem listenLayerToggleVisibility(MenuItem item) {
		return listenLayerMenuItem(item, "Toggle_visibility", new Runnable() {
			@Override
			public void run() {
				final BELayer layer = getCurTab().getSelectedLayer();
				// Visibility is changed directly on the layer, not through a command, and
				// refreshFast then redraws.
				layer.setVisibility(!layer.isVisible());
				getCurTab().refreshFast();
			}
		});
	}

   

	protected MenuItem listenLayerTransform(MenuItem item) {
		return listenLayerMenuItem(item, null, false, new Runnable() {
			@Override
			public void run() {
				doAction(ToolAction.OpenOptions, ToolType.Transform, MenuType.LayerMenu);
			}
		});
	}

	protected MenuItem listenQuickSave(MenuItem item) {
		return listenMainMenuItem(item, "Quick_save", new Runnable() {
			@Override
			public void run() {
				quickSave();
			}
		});
	}

}
