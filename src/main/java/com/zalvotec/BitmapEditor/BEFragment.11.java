package com.zalvotec.BitmapEditor;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import com.solvelin.appsupport.activity.ContentBaseActivity;
import com.solvelin.appsupport.activity.TabbedBaseContentFragment;
import com.solvelin.appsupport.components.ListItem;
import com.solvelin.appsupport.components.TabButton;
import com.solvelin.appsupport.components.TabsView;
import com.zalvotec.BitmapEditor.commands.AbstractCommand;
import com.zalvotec.BitmapEditor.utils.BEA;
import com.zalvotec.BitmapEditor.utils.BEAction;
import com.zalvotec.BitmapEditor.utils.ErrorDescriptor;
import com.zalvotec.appchooser.AppChooser;
import com.zalvotec.debug.D;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

public abstract class BEFragment extends TabbedBaseContentFragment<BEDocument, BEApplication, BEActivity<BEFragment, BEDrawerFragment<ContentBaseActivity<?, ?, ?, ?>>, BEState>>
		implements SeekBar.OnSeekBarChangeListener {

	public boolean autorun_set_wallpaper = false;
	public boolean settLightTheme = true, settDarkActionBarTheme = true;
	protected SQLoh db = null;

	protected String browser_mode = "";

	protected View contextMenuView = null;

	protected Toast lastMsg;

	protected RelativeLayout mainLayout;

	protected boolean layersVisible = false;
	/** null until the user toggles the layers */
	protected Boolean userManualLayersShow = null;

	protected TabsView<?> actions, saved_actions;
	protected ProgressManager progressManager;

	/**
	 * This flag is volatile because it is checked from code that may run on other threads than the
	 * one that sets it.
	 */
	protected volatile boolean isInLongProgress;

	/** true if a loading process is runing in browser */
	protected boolean browserLoadingFile = false;

	AlertDialog progress_dialog;
	Runnable startAction;
	int curr_action = 0;
	String dlg_info_message = "";
	String dlg_info_title = "";
	ToolType prevAType = null;
	View undo_history = null;
	View curr_action_btn = null;
	TabButton renameActionBtn = null;
	AbstractCommand copyCommand = null;

	public static enum MenuType {
		MainMenu, LayerMenu, OptionsMenu,
	}

	public static enum ToolType {
		LayerProperties, Align, Zoom, Flip, Effects, Frames, Stickers, Crop, Pencil, Eraser, FillArea, EraseArea, Shapes, Text, Select, Actions, Browser, Transform, Rotate, Resize,
	}

	public static enum ToolAction {
		OpenOptions, CloseOptionsOk, CloseOptionsCancel, ResetOptions,
	}

	protected MenuItem listenRedo(MenuItem item) {
		return listenMainMenuItem(item, "Redo", new Runnable() {
			@Override
			public void run() {
				getCurTab().redo();
			}
		});
	}

	protected MenuItem listenRevert(MenuItem item) {
		return listenMainMenuItem(item, "Revert", false, new Runnable() {
			@Override
			public void run() {
				// Revert passes the whole current history position to undo, and it only runs when
				// at least one step can be undone.
				if (!getCurTab().layersHistory.canUndo(1))
					msg("Nothing to revert");
				else
					getCurTab().undo(getCurTab().layersHistory.getCurrentHistoryPosition());
			}
		});
	}

	protected MenuItem listenSave(MenuItem item) {
		return listenMainMenuItem(item, "Save", new Runnable() {
			@Override
			public void run() {
				showSaveDialog();
			}
		});
	}

	protected MenuItem listenSetWallpaper(MenuItem item) {
		return listenMainMenuItem(item, "Set_Wallpaper", new Runnable() {
			@Override
			public void run() {
				getCurTab().setAsWallpaper();
			}
		});
	}

	protected MenuItem listenShare(MenuItem item) {
		return listenMainMenuItem(item, "Share", new Runnable() {
			@Override
			public void run() {
				getCurTab().share();
			}
		});
	}

	protected MenuItem listenShowLayers(MenuItem item) {
		return listenMainMenuItem(item, "Show_layers", new Runnable() {
			@Override
			public void run() {
				toggleLayers(!layersVisible);
				// The user's choice is stored after the toggle, so it holds the new visibility.
				userManualLayersShow = layersVisible;
			}
		});
	}

	protected MenuItem listenUndo(MenuItem item) {
		return listenMainMenuItem(item, "Undo", new Runnable() {
			@Override
			public void run() {
				getCurTab().undo(1);
			}
		});
	}

	protected MenuItem listenWebsite(MenuItem item) {
		return listenMainMenuItem(item, "Website", false, new Runnable() {
			@Override
			public void run() {
				try {
					F.launchUrl(activity, "http://vendor.example/product_info.php?products_id=29");
				} catch (Throwable e) {
					msg(e.getMessage());
				}
			}
		});
	}

	protected MenuItem listenZoom(MenuItem item) {
		return listenMainMenuItem(item, "Zoom", new Runnable() {
			@Override
			public void run() {
				doAction(ToolAction.OpenOptions, ToolType.Zoom, MenuType.MainMenu);
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mainLayout = (RelativeLayout)findViewById(R.id.mainLayout);
		mainLayout.invalidate();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Theme settings are copied from the application each time the fragment attaches.
		settLightTheme = app.settLightTheme;
		settDarkActionBarTheme = app.settDarkActionBarTheme;

		progressManager = new ProgressManager(activity);

		// reattach the existing documents to the new activity
		for (BEDocument tab : tabs)
			tab.activity = (BEActivity)activity;
	}

	protected void onBeforeCloseActionMode() {
		_updateLayout();
		updateActionBar();
	}

	protected void onBuildSurfaceView(BESurfaceView msv) {}

	protected void onClosedActionMode() {
		_destroyApplyButton();

		// The tool is copied to a local and the field is cleared before reopening, so closing the
		// reopened tool's action mode does not reopen it again.
		if (prevAType != null) {
			ToolType toolReOpen = prevAType;
			prevAType = null;
			D.w("prevAType=" + prevAType);
			doAction(ToolAction.OpenOptions, toolReOpen, null);
		} else
			restartLayersActionModeIfLayerSelected();

		// cancel preview on action end
		if (hasCurTab() && getCurTab().layersHistory != null)
			getCurTab().cancelPreviewCommand();
	}

	protected void onClosedLastTab() {
		exit();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The owner list is found by walking three parents up from the long-pressed item, so this
		// depends on items sitting exactly three levels below the saved-actions or actions view.
		if (contextMenuView.getParent().getParent().getParent() == saved_actions) {
			View v = contextMenuView;
			int action_id = (Integer)v.getTag();

			if(item.getItemId() == R.id.saved_action_rename){
				renameActionBtn = (TabButton)v;
				showDialogFragment(2, "dlg_rename_title", "dlg_rename");
			}
			else if (item.getItemId() == R.id.saved_action_delete) {
				// The action row and all its commands are deleted. If the deleted action was the
				// one shown, the undo history is selected so the list does not show a removed
				// action.
				db.delete("actions", "id=" + action_id);
				db.delete(SQLoh.Tbl.commands.toString(), "action_id=" + action_id);
				refresh_saved_actions();
				if (curr_action == action_id)
					select_action(undo_history);
			}
			else if (item.getItemId() == R.id.saved_action_paste) {
				if (copyCommand == null)
					msg(t(R.string.select_copy_command_first));
				else {
					saveCommandToAction(action_id, copyCommand);
					select_action(v);
				}
			}
		} else if (contextMenuView.getParent().getParent().getParent() == actions) {
			View v = contextMenuView;
			AbstractCommand com = (AbstractCommand)v.getTag();

			if (item.getItemId() == R.id.action_run) {
				if (!noNewActionAllowed()) {
					ArrayList<AbstractCommand> commands = new ArrayList<AbstractCommand>();
					commands.add(com);
					getCurTab().runActions(commands);
				}

			}
			else if (item.getItemId() == R.id.action_delete) {
				db.delete(SQLoh.Tbl.commands.toString(), "id=" + com.id);
				select_action(curr_action_btn);
			}
			// history actions
			else if(item.getItemId() == R.id.history_action_run){
				if (!noNewActionAllowed()) {
					ArrayList<AbstractCommand> commands = new ArrayList<AbstractCommand>();
					commands.add(com);
					getCurTab().runActions(commands);
				}
			}
			else if (item.getItemId() == R.id.history_action_undo) {
				if (!noNewActionAllowed()) {
					// The count passed to undo is one more than the entry's index. For example,
					// the third entry (index 2) passes 3.
					int pos = actions.indexOfTab(v) + 1;
					getCurTab().undo(pos);
				}
			}
			else if (item.getItemId() == R.id.history_action_copy) {
				copyCommand = com;
				msg(t(R.string.command_copied));
			}
			else if (item.getItemId() == R.id.action_copy) {
				copyCommand = com;
				msg(t(R.string.command_copied));
			}
		} else
			msg("Context select error: parent not found");
		// The selection is always reported as handled, even when no branch matched.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_loadSettings();

		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		// The previous default handler is kept before this one replaces it, so every uncaught
		// exception is first reported here and then passed on to the original handler. The report
		// is wrapped in its own try so a failure while reporting cannot stop that hand-off.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				try {
					handleProcessError(ex, "UNCAUGHT");
				} catch (Throwable e) {
					e.printStackTrace();
				}

				if (mDefaultHandler != null)
					mDefaultHandler.uncaughtException(thread, ex);
			}
		});

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		contextMenuView = v;
		MenuInflater inflater = ((BEActivity)activity).getMenuInflater();
		if (v.getParent().getParent().getParent() == actions) {
			ListItem t = (ListItem)v;
			// When the undo history is the selected list, its entries get the history menu.
			// Otherwise they get the saved-action command menu.
			if (curr_action_btn != undo_history)
				inflater.inflate(R.menu.actions_context, menu);
			else
				inflater.inflate(R.menu.history_context, menu);
			menu.setHeaderTitle(t.getText());
		} else if (v.getParent().getParent().getParent() == saved_actions) {
			ListItem t = (ListItem)v;
			inflater.inflate(R.menu.saved_actions_context, menu);
			menu.setHeaderTitle(t.getText());
		} else {
			menu.setHeaderTitle("Unknown context");
			setContextListener(menu.add(0, 0, 0, "Parent not found"));
		}
	}

	protected Dialog onCreateDialog(int id) {
		try {
			switch (id) {
				case 3: {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

					View info = LayoutInflater.from(activity).inflate(R.layout.dlg_info, null);

					TextView text = (TextView)info.findViewById(R.id.info_text);
					text.setText(dlg_info_message);
					// The message is cleared once it is placed in the dialog, so a later info
					// dialog starts empty unless the caller sets a new message first.
					dlg_info_message = "";

					alertDialogBuilder.setTitle(dlg_info_title);
					alertDialogBuilder.setView(info);
					alertDialogBuilder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
					progress_dialog = alertDialogBuilder.create();
					return progress_dialog;
				}
				case 2: {
					// No dialog is built when no saved action has been chosen for renaming.
					if(renameActionBtn == null) return null;
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

					View info = LayoutInflater.from(activity).inflate(R.layout.dlg_rename, null);
					 final EditText renametext = (EditText) info.findViewById(R.id.file_name);
					renametext.setText(renameActionBtn.getText());

					alertDialogBuilder.setTitle(R.string.dlg_action_rename);
					alertDialogBuilder.setView(info);
					alertDialogBuilder.setPositiveButton(R.string.button_text_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// The action id and the new name are read when Yes is pressed,
									// not when the dialog is built.
									String action_id = String.valueOf((Integer) renameActionBtn.getTag());
									String newName = renametext.getText().toString();
									ContentValues vals = new ContentValues();
									vals.put("name", newName);
									db.update("actions", action_id, vals);
									renameActionBtn.setText(newName);
								}
							}).setNegativeButton(R.string.button_text_no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
					return alertDialogBuilder.create();
				}
				case 1001:
					return AppChooser.getOpenWithDialog(activity);
				case 1002:
					return AppChooser.getInstallExtentionDialog(activity);
				case 1003:
					return AppChooser.getExtentionsListDialog(activity);
			}
		} catch (Throwable e1) {
			handleProcessError(e1);
			return null;
		}
		// Only an unknown id reaches this line. Errors inside a known case are reported and give
		// null.
		throw new IllegalArgumentException(
				"a strange error will be raised anyway, but reason is dialog id not found: id=" + id);
	}

	protected void loadLayerFromUrl(String url, boolean newProject) {
		D.w("browserLoadingFile=" + browserLoadingFile);
		D.w("newProject=" + newProject);
		D.w("noNewActionAllowed()=" + noNewActionAllowed());
		// A new project skips the action check because it loads into a fresh document.
		if (newProject || !noNewActionAllowed()) {
			// Only one browser load may run at a time. The flag is set just before the async call
			// and cleared in its callback, on success and on failure.
			if (browserLoadingFile) {
				msg("File is stil opening. Please wait");
			} else {
				String filename = t(R.string.Untitled);

				// Only the part after the last slash is kept. For example, "a/b.png" becomes
				// "b.png".
				int pos = filename.lastIndexOf("/");
				if (pos > -1)
					filename = filename.substring(pos + 1);
				// The previously active document is kept so it can be made current again if
				// loading fails.
				final BEDocument lastActiveDoc = getCurTab();

				if (newProject) {
					setCurTab(addDoc(filename, null, false));
					getCurTab().resetTool();

				}

				browserLoadingFile = true;
				D.w("calling addLayerFromFileAsync=" + url);
				getCurTab().addLayerFromFile(url, newProject, browser_mode.equals("frame"), filename, new BEAction() {
					@Override
					public void run(Object[] params) {
						browserLoadingFile = false;
						// The callback's first parameter holds a Boolean success flag.
						boolean success = (Boolean)params[0];
						D.w("success=" + success);
						if (success) {
							doAction(ToolAction.CloseOptionsCancel, ToolType.Browser, null);
							show_main_toolbars();
							showDoc(true);
							getCurTab().resetTool();
							browser_mode = "";
						} else {
							dlg_info_title = t(R.string.Attention);
							dlg_info_message = t(R.string.alert_browser_invalid_address) + "\n\n"
									+ t(R.string.alert_browser_help_google);
							showDialogFragment(3, "dlg info title", "dlg info");
							setCurTab(lastActiveDoc);

						}

					}
				});

			}

		}
	}

	protected void logLayerMenuSelected(String item) {
		BEA.sendBehaviorEvent("layer menu", item, 0.01f);
	}

	protected void logMainMenuSelected(String item) {
		BEA.sendBehaviorEvent("main menu", item, 0.01f);
	}

	public void logOptionsMenuSelected(String item) {
		BEA.sendBehaviorEvent("options menu", item, 0.01f);
	}

	public void msg(final String message) {
		msg(message, false);
	}

	public void msg(final String message, final boolean instant) {
		D.w("message=" + message);
		// The toast is posted to the UI thread, so callers may be on any thread. When no activity
		// is attached, the message is only logged.
		if (activity != null)
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					// An instant message reuses the last toast and replaces its text, so rapid
					// messages do not queue up. If no toast exists yet, a new one is made.
					if (instant && lastMsg != null) {
						if (lastMsg != null) {
							lastMsg.setText(message);
							lastMsg.show();
						}
					} else {
						lastMsg = Toast.makeText(activity, message, Toast.LENGTH_LONG);
						lastMsg.show();
					}
				}
			});
	}

	public void msgCancelled() {
		msg("Operation cancelled", true);
	}

	/**
	 * This returns true when a new action must be refused, and it shows the reason to the user.
	 * The checks run in order: no document, no worker, not initialized, long process running.
	 */
	public boolean noNewActionAllowed() {
		Boolean error = false;
		BEDocument doc = getCurTab();
		if (doc == null) {
			msg(t(R.string.no_image_opened));
			error = true;
			BEA.sendDebugEvent("BEFragment.noNewActionAllowed() no current tab", "trace="
					+ ErrorDescriptor.getTrace());
		} else if (doc.worker == null) {
			msg(t(R.string.no_image_thread));
			error = true;
			BEA.sendDebugEvent("BEFragment.noNewActionAllowed() no worker", "trace="
					+ ErrorDescriptor.getTrace() + ", __recycleTrace=" + getCurTab().__recycleTrace);
		} else if (!doc.initialized) {
			msg(t(R.string.doc_not_initialized));
			error = true;
			BEA.sendDebugEvent("BEFragment.noNewActionAllowed() tab not initialized", "trace="
					+ ErrorDescriptor.getTrace() + ", __recycleTrace=" + getCurTab().__recycleTrace);
		} else if (isInLongProgress) {
			// a long process is still running
			error = true;
			msg(t(R.string.long_process_running));
		}
		if (error)
			D.printCallers();
		return error;
	}

	/**
	 * Serializable is checked first, so an object that is both goes through ser. For any other
	 * type, a message is shown and null is returned.
	 */
	public byte[] objectToBytes(Object data) throws IOException {
		byte[] ser = null;
		if (Serializable.class.isInstance(data))
			ser = ser(data);
		else if (Parcelable.class.isInstance(data))
			ser = parcelableToBytes((Parcelable)data);
		else
			msg("ERROR: Argument must be Serializable or Parcelable, but it is " + ((Object)data).getClass().getName());
		return ser;
	}

	public void onAddLayer(BELayer bLayer) {
		// A layer is ignored unless there is a current tab with a live worker.
		if (bLayer == null || !hasCurTab() || getCurTab().worker == null)
			return;
		showLayersBarsIfNecesary();

		// Setting the wallpaper happens once: the flag is cleared before the call.
		if (autorun_set_wallpaper) {
			autorun_set_wallpaper = false;
			getCurTab().setAsWallpaper();
		}

		// The start action runs once, for the first layer added after it was set. Otherwise the
		// layers action mode is restarted if a layer is selected.
		if (startAction != null) {
			startAction.run();
			startAction = null;
		} else
			restartLayersActionModeIfLayerSelected();

		updateTitle();
	}

	Thread.UncaughtExceptionHandler mDefaultHandler;

}
