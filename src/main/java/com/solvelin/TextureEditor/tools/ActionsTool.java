/*
 * Shows a bottom panel for stored actions, each a named list of commands kept in the editor
 * database, with an undo-history entry always listed first. The field selectedActionId decides
 * what the panel shows: -1 is the actions list, 0 is the undo history, and a positive value is one
 * stored action. Checked commands can be saved as a new action from the toolbar save item, or run
 * on the document's worker after confirmation when the tool is submitted. Context menus on the
 * rows rename, paste into or delete actions, and run, copy, undo or delete commands;
 * copiedCommandItem carries a command from copy to paste. _recreateBottomView must run before the
 * other methods, because it creates every view they use.
 */
package com.solvelin.TextureEditor.tools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.activities.editor.TEEditorActivity;
import com.solvelin.TextureEditor.commands.abstracts.Command;
import com.solvelin.TextureEditor.database.TEDB;
import com.solvelin.TextureEditor.documents.history.DocumentHistory;
import com.solvelin.TextureEditor.documents.history.HistorySteps;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.widgets.CheckableItemView;
import com.solvelin.appsupport.components.ListView;
import com.solvelin.appsupport.dialogs.DialogConfirm;
import com.solvelin.appsupport.dialogs.DialogPrompt;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.LIS;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import com.zalvotec.debug.DIM;

import java.util.ArrayList;
import java.util.List;

/**
 * Manage actions.
 */
public class ActionsTool extends Tool<Layer, Tool.Info<Layer>> {
	public static final long serialVersionUID = -7064485702423804470L;

	/**
	 * Each call builds a new descriptor whose createTool ignores its target and returns a fresh
	 * ActionsTool; the constructor passes such a descriptor to the superclass.
	 */
	public static Tool.Info<Layer> getNewInfo() {
		return new Info<Layer>(R.string.t_Actions, R.drawable.baseline_align_horizontal_right_24, "Actions", "main menu") {
			public static final long serialVersionUID = 8866998258659770144L;

			@Override
			public ActionsTool createTool(Layer target) {
				return new ActionsTool();
			}
		};
	}

	/**
	 * The view fields are transient, so they are not serialized with the tool; _recreateBottomView
	 * inflates them again.
	 */
	private transient LinearLayout bottomContainerView;
	private transient ListView<CheckableItemView> actionsListView;
	private transient ListView<CommandItemView> actionCommandsListView;

	private transient ImageButton closeImageButton;
	private transient LinearLayout actionCommandsLinearLayout;

	/**
	 * -1 = actions list
	 * 0 = undo history
	 * >0 = ActionId
	 */
	private long selectedActionId = -1;

	ActionsTool() {
		super(getNewInfo());
	}

	// <editor-fold desc="0xx create/destroy, constructor and initialization">
	@Override
	protected void _recreateBottomView(CreateReason createReason) {
		D.w();
		TEEditorActivity editor = TEApplication.getEditor();

		// Removes the previous panel first, so that recreating the view never leaves two panels in
		// the bottom container.
		if (bottomContainerView != null) {
			editor.getBottomContainer().removeView(bottomContainerView);
		}
		bottomContainerView = (LinearLayout) editor.getLayoutInflater().inflate(R.layout.tool_actions_bottom, null);
		bottomContainerView.setBackgroundColor(AH.getSurfaceContainerColor(editor));

		actionsListView = bottomContainerView.findViewById(R.id.actionsListView);
		actionsListView.setMargins(DIM.px(4.0F));

		actionCommandsLinearLayout = bottomContainerView.findViewById(R.id.actionCommandsLinearLayout);
		closeImageButton = bottomContainerView.findViewById(R.id.closeImageButton);
		actionCommandsListView = bottomContainerView.findViewById(R.id.actionCommandsListView);
		actionCommandsListView.setMargins(DIM.px(4.0F));

		closeImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showActions();
			}
		});

		// The actions list must be filled before selectAction, because a positive id is looked up
		// in actionsListView by _getActionItem, which throws if the row is missing.
		_recreateActionsTabs();
		selectAction(selectedActionId);

		editor.getBottomContainer().addView(bottomContainerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	@Override
	public void onDestroy(DestroyReason destroyReason) {
		super.onDestroy(destroyReason);

		// The check covers a tool destroyed before its bottom view was ever created.
		if (bottomContainerView != null) {
			TEApplication.getEditor().getBottomContainer().removeView(bottomContainerView);
		}
	}
	// </editor-fold>

	// <editor-fold desc="25x events">
	@Override
	public void onConclusion(final boolean isSubmitAction) {
		// A false flag means the tool is closing rather than submitting, so nothing runs.
		if (!isSubmitAction) // Close tool
			return;

		// Run commands
		final List<CommandItemView> selectedCommandItems = _getSelectedCommandItems();
		if (selectedCommandItems.size() == 0) {
			TEApplication.getEditor().showMessage(R.string.t_tool_Actions_run_no_commands);
			return;
		}
		// ask for confirmation (show all commands)
		String msg = "";
		// Newlines inside a description become spaces, so each command takes exactly one line of
		// the confirmation text.
		for (CommandItemView ci : selectedCommandItems) {
			msg += ci.getCommand().getDescription().replace("\n", " ") + "\n";
		}

		DialogConfirm.show(TEApplication.getEditor(), "Run " + selectedCommandItems.size() + " commands", msg, new LIS.OnFinishedListener() {
			@Override
			public void onFinished(boolean finishedSuccessfully) {
				// Commands run only when the dialog finishes successfully; cancelling drops the
				// selection without running anything.
				if (finishedSuccessfully) {
					runCommands(selectedCommandItems);
				}
			}
		});
	}

	@Override
	protected void onTopToolbarCreated(Toolbar toolbar) {
		MenuItem item = toolbar.getMenu().add(R.string.t_tool_Actions_save_title);
		item.setIcon(R.drawable.baseline_save_24);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				TEApplication.getEditor().runHandled(new Runnable() {
					@Override
					public void run() {
						final TEEditorActivity activity = TEApplication.getEditor();
						final TEDB db = activity.getDb();

						// get all selected commands
						final List<CommandItemView> selectedCommandItems = _getSelectedCommandItems();
						if (selectedCommandItems.size() == 0) {
							TEApplication.getEditor().showMessage(R.string.t_tool_Actions_save_no_commands);
							return;
						}
						// The default name counts every row of actionsListView, including the
						// undo-history row, so with two saved actions the count passed is 3.
						DialogPrompt.show(activity, "Save selected commands", Tool.getString(R.string.t_action_name_default, actionsListView.getItemsCount()), false, new DialogPrompt.OnConfirmListener() {
							@Override
							public boolean onConfirm(String input) {
								// An empty name is refused by returning false, and no database row
								// is written.
								if (input.length() == 0) {
									activity.showMessage("Invalid name");
									return false;
								}

								// add action
								long actionId = db.addAction(input);

								// add all commands
								for (CommandItemView selectedCommandItem : selectedCommandItems) {
									db.addActionCommand(actionId, selectedCommandItem.getCommand());
								}

								// refresh tabs and select it
								_recreateActionsTabs();
								selectAction((int) actionId);
								return true;
							}
						});
					}
				});
				// Returns false whether or not the save succeeds; the work itself runs inside
				// runHandled.
				return false;
			}
		});
	}

	@Override
	public void onContextItemSelected(MenuItem item) {
		final TEEditorActivity activity = TEApplication.getEditor();
		ContextMenu.ContextMenuInfo menuInfo = item.getMenuInfo();
		TEDB db = activity.getDb();
		// The menu is chosen by the type of row stored as the menu info. Because the undo-history
		// row is never registered for a context menu, this branch only sees stored actions.
		if (menuInfo instanceof ActionItemView) {
			final ActionItemView ai = (ActionItemView) menuInfo;
			if (item.getItemId() == R.id.actionRename) {

				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
				LayoutInflater li = LayoutInflater.from(activity);
				View promptsView = li.inflate(R.layout.tool_actions_dlg_rename, null);
				final EditText renameText = (EditText) promptsView.findViewById(R.id.file_name);
				renameText.setText(ai.getActionName());

				alertDialogBuilder.setTitle(R.string.t_tool_Actions_dlg_action_rename);
				alertDialogBuilder.setView(promptsView);
				alertDialogBuilder.setPositiveButton(R.string.t_Yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						String name = renameText.getText().toString();
						// Renames the action in the database, then rebuilds the action rows so
						// they show the new name.
						db.updateAction(ai.getActionId(), name);
						_recreateActionsTabs();
					}
				}).setNegativeButton(R.string.t_No, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				// create alert dialog
				alertDialogBuilder.create();
				// show it
				alertDialogBuilder.show();
			} else if (item.getItemId() == R.id.actionPasteCommand) {
				// Paste command
				if (copiedCommandItem != null) {
					// Appends the copied command to this action and switches to it, which rebuilds
					// the command list so the pasted command appears.
					long actionId = ai.getActionId();
					db.addActionCommand(actionId, copiedCommandItem.getCommand());
					selectAction(actionId);
				} else {
					activity.showMessage("Copy command first");
				}
			} else if (item.getItemId() == R.id.actionDelete) {
				long actionId = ai.getActionId();
				// If the deleted action is the one shown, the id is cleared. showActions then sets
				// it to -1 and returns to the actions list.
				if (actionId == selectedActionId) {
					selectedActionId = 0;
				}
				db.deleteAction(actionId);
				_recreateActionsTabs();
				showActions();
			}
		} else if (menuInfo instanceof HistoryCommandItemView) {
			final HistoryCommandItemView ci = (HistoryCommandItemView) menuInfo;
			if (item.getItemId() == R.id.historyRun) {
				executeUsync(ci.getCommand());
			} else if (item.getItemId() == R.id.historyCopyCommand) {
				copiedCommandItem = ci;
			} else if (item.getItemId() == R.id.historyUndo) {
				DocumentHistory history = getDocument().getHistory();
				// The offset moves the history to just before this step. Example: current position
				// 5 and a row at position 3 give (3 - 1) - 5 = -3, leaving position 2, so step 3
				// and every later step are undone. The callback rebuilds the list and renders the
				// result.
				history.moveUsync((ci.getHistoryPosition() - 1) - history.getCurrentPosition(), new Runnable() {
					@Override
					public void run() {
						_recreateCommandsTabs();
						requestRender();
					}
				});
			}
		} else if (menuInfo instanceof ActionCommandItemView) {
			final ActionCommandItemView ci = (ActionCommandItemView) menuInfo;
			if (item.getItemId() == R.id.commandRun) {
				executeUsync(ci.getCommand());
			} else if (item.getItemId() == R.id.commandCopy) {
				copiedCommandItem = ci;
			} else if (item.getItemId() == R.id.commandDelete) {
				db.deleteActionCommand(ci.getActionCommandId());
				_recreateCommandsTabs();
			}
		}
	}

	/**
	 * Holds the last copied history or action command row; only its command is used when pasting
	 * into an action.
	 */
	private transient CommandItemView copiedCommandItem;

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		MenuInflater menuInflater = TEApplication.getEditor().getMenuInflater();
		// Picks the menu resource by row subclass and titles the menu with the row text; other row
		// types get only the header.
		CheckableItemView ltv = (CheckableItemView) v;

		if (ltv instanceof HistoryCommandItemView) {
			menuInflater.inflate(R.menu.tool_actions_history, menu);
		} else if (ltv instanceof ActionItemView) {
			menuInflater.inflate(R.menu.tool_actions_action, menu);
		} else if (ltv instanceof ActionCommandItemView) {
			menuInflater.inflate(R.menu.tool_actions_command, menu);
		}

		menu.setHeaderTitle(ltv.getText());
	}

	// </editor-fold>

	// <editor-fold desc="4xx inner classes">
	private static class CommandItemView extends CheckableItemView {
		private final Command command;

		public CommandItemView(Context context, Command command) {
			super(context, command.getDescription());
			this.command = command;
		}

		public Command getCommand() {
			return command;
		}
	}

	private static class HistoryCommandItemView extends CommandItemView {
		/**
		 * Index of this command's step in the document history, from 1 up to the current position.
		 */
		private final int historyPosition;

		public HistoryCommandItemView(Context context, Command command, int historyPosition) {
			super(context, command);
			this.historyPosition = historyPosition;
		}

		public int getHistoryPosition() {
			return historyPosition;
		}
	}

	private static class ActionItemView extends CheckableItemView {
		private final String actionName;
		private final long actionId;

		public ActionItemView(Context context, String actionName, long actionId) {
			super(context, actionName);
			this.actionName = actionName;
			this.actionId = actionId;
		}

		public long getActionId() {
			return actionId;
		}

		public String getActionName() {
			return actionName;
		}
	}

	/**
	 * Uses action id 0, so clicking this row calls selectAction(0) and shows the undo history
	 * instead of a stored action.
	 */
	private static class HistoryActionItemView extends ActionItemView {
		public HistoryActionItemView(Context context, String actionName) {
			super(context, actionName, 0);
		}
	}

	private static class ActionCommandItemView extends CommandItemView {
		/**
		 * The database row id of this command within its action, used to delete it.
		 */
		private final long actionCommandId;

		public ActionCommandItemView(Context context, Command command, long actionCommandId) {
			super(context, command);
			this.actionCommandId = actionCommandId;
		}

		public long getActionCommandId() {
			return actionCommandId;
		}
	}

	// </editor-fold>

	// <editor-fold desc="6xx private">
	private void _addActionCommandTab(Command command, final long actionCommandId) {
		final TEEditorActivity editor = TEApplication.getEditor();

		final ActionCommandItemView item = new ActionCommandItemView(editor, command, actionCommandId);
		// Commands of a stored action start checked, so running or saving picks them all unless
		// the user unchecks some; each click toggles the check.
		item.setSelected(true);
		item.setIconResource(command.getIcon());
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				D.w("v.isSelected()=" + v.isSelected());
				v.setSelected(!v.isSelected());
			}
		});

		// Registering the row routes a long press to onCreateContextMenu and then
		// onContextItemSelected.
		editor.registerForContextMenu(item);

		actionCommandsListView.addItem(item);
	}

	private void _addActionTab(final long actionId, String actionName) {
		D.w("actionName=" + actionName);
		final TEEditorActivity editor = TEApplication.getEditor();
		final ActionItemView item = new ActionItemView(editor, actionName, actionId);
		item.setIconResource(R.drawable.baseline_settings_suggest_24);
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectAction(item.getActionId());
			}
		});

		editor.registerForContextMenu(item);

		actionsListView.addItem(item);
	}

	private void _addHistoryCommandTab(Command command, int historyPosition) {
		D.w("historyPosition=" + historyPosition);
		final TEEditorActivity editor = TEApplication.getEditor();

		// History rows, unlike action rows, start unchecked and must be picked one by one.
		final HistoryCommandItemView item = new HistoryCommandItemView(editor, command, historyPosition);
		item.setIconResource(command.getIcon());

		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				D.w("v.isSelected()=" + v.isSelected());
				v.setSelected(!v.isSelected());
			}
		});

		editor.registerForContextMenu(item);

		actionCommandsListView.addItem(item);
	}

	private void _addHistoryTab(String historyName) {
		D.w();
		final TEEditorActivity editor = TEApplication.getEditor();
		final HistoryActionItemView item = new HistoryActionItemView(editor, historyName);
		item.setIconResource(R.drawable.baseline_settings_suggest_24);
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				D.w("v=" + v);
				selectAction(item.getActionId());
			}
		});
		// This row is not registered for a context menu, so the undo history cannot be renamed or
		// deleted.
		actionsListView.addItem(item);
	}

	private ActionItemView _getActionItem(long actionId) {
		// Ids -1 and 0 stand for the actions list and the history, not for stored actions, so they
		// are rejected here.
		if (actionId <= 0)
			throw new Error("Invalid actionId=" + actionId);

		// Scans the rows in order; the history row has id 0, so it never matches a positive id.
		for (int i = 0; i < actionsListView.getItemsCount(); i++) {
			ActionItemView ai = (ActionItemView) actionsListView.getItemAt(i);
			if (ai.getActionId() == actionId)
				return ai;
		}

		throw new IllegalStateException("ActionsTool._getActionItem() could not find action with id " + actionId + ", actionsTabs.getTabCount()=" + actionsListView.getItemsCount());
	}

	/**
	 * Returns the checked rows in list order, which is the order they are confirmed, saved and
	 * run; the list is empty when nothing is checked.
	 */
	private List<CommandItemView> _getSelectedCommandItems() {
		ArrayList<CommandItemView> al = new ArrayList<CommandItemView>();
		for (int i = 0; i < actionCommandsListView.getItemsCount(); i++) {
			CommandItemView ci = actionCommandsListView.getItemAt(i);
			if (ci.isSelected()) {
				al.add(ci);
			}
		}
		return al;
	}

	private void _recreateActionsTabs() {
		D.w();
		// The history row is always added first, and the stored actions follow in the order the
		// database returns them.
		actionsListView.removeAllItems();
		_addHistoryTab(getString(R.string.t_Undo_history));

		Iterable<? extends TEDB.Action> actions = TEApplication.getEditor().getDb().getActions();
		for (TEDB.Action action : actions) {
			_addActionTab(action.id, action.name);
		}
	}

	private void _recreateCommandsTabs() {
		D.wc("selectedActionId=" + selectedActionId);
		actionCommandsListView.removeAllItems();

		if (selectedActionId == 0) { // Undo history
			DocumentHistory history = getDocument().getHistory();
			topToolbar.setTitle(getString(R.string.t_Undo_history));

			HistorySteps historySteps = history.getAllSteps();
			// Lists steps 1 through the current position inclusive, so step 0 and any redo steps
			// after the current position are not shown.
			for (int i = 1; i <= history.getCurrentPosition(); i++) {
				Command command = historySteps.get(i).getCommand();
				if (command != null) {
					_addHistoryCommandTab(command, i);
				} else {
					// A step without a command is reported and skipped, so the positions of the
					// rows that follow stay correct.
					A.sendNonFatalException("Invalid command=" + command + ", si=" + i);
				}
			}
		} else {
			// actionId>0= recreate selected action
			ActionItemView ai = _getActionItem(selectedActionId);

			topToolbar.setTitle(ai.getActionName());
			for (TEDB.ActionCommand ac : TEApplication.getEditor().getDb().getActionCommands(ai.getActionId())) {
				_addActionCommandTab(ac.command, ac.id);
			}
		}
	}

	// </editor-fold>

	// <editor-fold desc="7xx Runnables">
	void selectAction(long actionId) {
		// Stores the id first, because showCommands rebuilds the list from selectedActionId.
		selectedActionId = actionId;
		if (selectedActionId == -1) {
			showActions();
		} else {
			showCommands();
		}
	}

	void showActions() {
		// Resets the selection so that a later rebuild of the view also opens on the actions list.
		selectedActionId = -1;
		topToolbar.setTitle(info.getTitle());
		actionsListView.setVisibility(View.VISIBLE);
		actionCommandsLinearLayout.setVisibility(View.GONE);
	}

	private void showCommands() {
		actionsListView.setVisibility(View.GONE);
		actionCommandsLinearLayout.setVisibility(View.VISIBLE);
		// The command list is rebuilt each time it is shown, so it reflects the current database
		// and history.
		_recreateCommandsTabs();
	}

	void runCommands(final List<CommandItemView> selectedCommandItems) {
		// run commands
		getDocument().runInWorkerAsync(new Runnable() {
			@Override
			public void run() {
				// Runs the commands one after another on the worker in list order, then calls
				// onAfterExecute once after the last one instead of after each command.
				for (CommandItemView ci : selectedCommandItems) {
					Tool.getDocument().execute(ci.getCommand());
				}
				getTab().onAfterExecute();
			}
		});
	}
	// </editor-fold>
}
