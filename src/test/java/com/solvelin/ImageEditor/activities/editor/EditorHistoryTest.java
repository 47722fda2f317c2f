/*
 * Checks that the editor's Undo, Redo and Revert menu items move the history position and the
 * layer's x together, and that a new command after going back cuts off the steps ahead of it.
 */
package com.solvelin.ImageEditor.activities.editor;

import static org.junit.Assert.assertEquals;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.commands.MoveToCommand;
import com.solvelin.TextureEditor.documents.history.DocumentHistory;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Undo, redo and revert from the editor's menu */
@RunWith(RobolectricTestRunner.class)
public class EditorHistoryTest extends EditorTestBase {

	@Test
	public void undoRedoAndRevertMoveThroughTheHistory() {
		openNewImage(60, 40, 0xFFFFFFFF);
		waitForLoaded();
		DocumentHistory history = document().getHistory();
		Layer layer = document().getLayers().get(0);
		// Three moves put the layer at x 10, 20 and 30, at history positions 1, 2 and 3, and each
		// move waits for its position before the next one runs.
		for (int i = 1; i <= 3; i++) {
			final int step = i;
			tab().executeUsync(new MoveToCommand(layer, 10 * step, 0));
			waitFor("step " + step, () -> history.getCurrentPosition() == step);
		}

		clickMenu(R.id.actionUndo);
		waitFor("undo", () -> history.getCurrentPosition() == 2);
		assertEquals(20, document().getLayers().get(0).getX());

		clickMenu(R.id.actionRedo);
		waitFor("redo", () -> history.getCurrentPosition() == 3);
		assertEquals(30, document().getLayers().get(0).getX());

		clickMenu(R.id.actionRevert);
		waitFor("revert", () -> history.getCurrentPosition() == 0);
		assertEquals(0, document().getLayers().get(0).getX());
		// a new command after undoing drops the steps that could be redone
		tab().executeUsync(new MoveToCommand(layer, 5, 5));
		waitFor("a new step", () -> history.getCurrentPosition() == 1);
		// The two steps are positions 0 and 1, so the three moves that followed position 0 before
		// the revert are gone.
		assertEquals(2, history.getAllSteps().size());
	}
}
