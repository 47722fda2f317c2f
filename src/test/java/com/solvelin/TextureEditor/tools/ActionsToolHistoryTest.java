/*
 * Builds a two-step undo history of layer moves, saves both steps as a named action in the
 * editor's database, then replays that action and checks that the history and the layer position
 * advance. Control runs from commands executed on the tab, through the actions tool's two list
 * views and the name prompt, to reads of the database and a run confirmation dialog. The order
 * matters: the OK press runs the commands the tool shows after saving, so the save must come
 * first.
 */
package com.solvelin.TextureEditor.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.commands.MoveToCommand;
import com.solvelin.TextureEditor.database.TEDB;
import com.solvelin.TextureEditor.documents.history.DocumentHistory;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.appsupport.components.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The undo-history list and saved actions (macros kept in TEDB), run again on the image */
@RunWith(RobolectricTestRunner.class)
public class ActionsToolHistoryTest extends ToolTestBase {

	@Test
	public void historyCommandsSavedAsAnActionRunAgain() {
		openNewImage(60, 40, 0xFFFFFFFF);
		waitForLoaded();
		DocumentHistory history = document().getHistory();
		Layer layer = document().getLayers().get(0);
		// The two moves end at (7, 9); replaying both leaves y at 9, which the last assertion
		// reads.
		tab().executeUsync(new MoveToCommand(layer, 7, 0));
		tab().executeUsync(new MoveToCommand(layer, 7, 9));
		// Position 2 means both commands are recorded; the replay later adds two more, giving 4.
		waitFor("two steps", () -> history.getCurrentPosition() == 2);

		clickMenu(R.id.actionActions);
		waitFor("the actions tool", () -> editor.getCurrentTool() instanceof ActionsTool);
		ListView<?> actions = editor.findViewById(R.id.actionsListView);
		// Item 0 of the actions list opens the undo history, whose commands then fill the commands
		// list.
		actions.getItemAt(0).performClick(); // the undo history
		idle();
		ListView<?> commands = editor.findViewById(R.id.actionCommandsListView);
		assertEquals(2, commands.getItemsCount());
		// Each click selects one row, so both moves go into the saved action.
		for (int i = 0; i < 2; i++)
			commands.getItemAt(i).performClick(); // select both

		// save them as an action named "Shift"
		clickToolItem(editor.getString(R.string.t_tool_Actions_save_title));
		answerPrompt("Shift");

		// Filtering by name allows other actions to be in the database already, while exactly one
		// named "Shift" must exist.
		TEDB db = editor.getDb();
		List<TEDB.Action> saved = new ArrayList<>();
		for (TEDB.Action a : db.getActions())
			if (a.name.equals("Shift"))
				saved.add(a);
		assertEquals(1, saved.size());
		int count = 0;
		for (TEDB.ActionCommand ac : db.getActionCommands(saved.get(0).id)) {
			assertTrue(ac.command instanceof MoveToCommand);
			count++;
		}
		assertEquals(2, count);

		// the saved action is shown with its commands selected: OK runs them after a confirmation
		assertEquals(View.VISIBLE, commands.getVisibility());
		clickToolItem(editor.getString(R.string.t_Ok));
		clickDialogButton(shownDialog("the run confirmation"), DialogInterface.BUTTON_POSITIVE);
		// The replay records two new steps after the existing two, so the position reaches 4.
		waitFor("the two commands to run again", () -> history.getCurrentPosition() == 4);
		assertEquals(9, document().getLayers().get(0).getY());
	}
}
