/*
 * Tests the layer menu's commands on a small document: reorder, duplicate, merge down, delete,
 * copy and paste, rename, and duplicating a layer into a new project. Each test starts from
 * threeLayers, which adds two empty colour layers from the document menu. Most actions run through
 * stepOf, so the named command must be the history step each one records. threeLayers returns a
 * copy of the list, so assertions compare the document's live order with the starting order.
 */
package com.solvelin.TextureEditor.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.commands.AddLayerCommand;
import com.solvelin.TextureEditor.commands.DeleteCommand;
import com.solvelin.TextureEditor.commands.DuplicateCommand;
import com.solvelin.TextureEditor.commands.MergeDownCommand;
import com.solvelin.TextureEditor.commands.ReorderCommand;
import com.solvelin.TextureEditor.documents.layers.ColorLayer;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Layer commands from the layer menu, and the empty layer from the document menu */
@RunWith(RobolectricTestRunner.class)
public class LayerCommandsTest extends ToolTestBase
{
	/** Three layers: the document's own and two empty ones added from the document menu */
	private List<Layer> threeLayers()
	{
		// 60x40 white document; the empty layers added next must come out at the same size.
		newDocument(60, 40, 0xFFFFFFFF);
		for (int i = 0; i < 2; i++) {
			// Each empty layer is appended on top, at index i + 1, as a ColorLayer.
			AddLayerCommand add = stepOf(AddLayerCommand.class, () -> menu(R.id.actionEmptyLayer));
			assertTrue(add.toString(), document().getLayers().get(i + 1) instanceof ColorLayer);
		}
		Layer empty = document().getLayers().get(2);
		assertEquals(60, empty.getWidth());
		assertEquals(40, empty.getHeight());
		// Copied so that reordering the document's list leaves l holding the starting order.
		return new ArrayList<>(document().getLayers());
	}

	@Test
	public void reorderFromTheLayerMenu()
	{
		List<Layer> l = threeLayers();
		selectLayer(l.get(2));

		// From [0, 1, 2] with layer 2 selected: send to back gives [2, 0, 1], bring forward moves
		// it up one to [0, 2, 1], bring to front gives [0, 1, 2], and send backward gives [0, 2,
		// 1].
		stepOf(ReorderCommand.class, () -> layerMenu(R.id.actionSendToBack));
		assertEquals(List.of(l.get(2), l.get(0), l.get(1)), document().getLayers());
		stepOf(ReorderCommand.class, () -> layerMenu(R.id.actionBringForward));
		assertEquals(List.of(l.get(0), l.get(2), l.get(1)), document().getLayers());
		stepOf(ReorderCommand.class, () -> layerMenu(R.id.actionBringToFront));
		assertEquals(List.of(l.get(0), l.get(1), l.get(2)), document().getLayers());
		stepOf(ReorderCommand.class, () -> layerMenu(R.id.actionSendBackward));
		assertEquals(List.of(l.get(0), l.get(2), l.get(1)), document().getLayers());
	}

	@Test
	public void duplicateMergeDownAndDelete()
	{
		List<Layer> l = threeLayers();
		selectLayer(l.get(2));

		stepOf(DuplicateCommand.class, () -> layerMenu(R.id.actionDuplicate));
		List<Layer> layers = document().getLayers();
		assertEquals(4, layers.size());
		Layer copy = layers.get(3);
		assertNotSame(l.get(2), copy);
		// The copy is a new object at (50, 50), added on top as the fourth layer.
		assertEquals(50, copy.getX());
		assertEquals(50, copy.getY());

		selectLayer(copy);
		// Merging the copy into the layer beneath it leaves three layers.
		stepOf(MergeDownCommand.class, () -> layerMenu(R.id.actionMergeLayers));
		assertEquals(3, document().getLayers().size());

		selectLayer(document().getLayers().get(2));
		stepOf(DeleteCommand.class, () -> layerMenu(R.id.actionDelete));
		// Deleting the top layer, the merged one, leaves the first two original layers in their
		// order.
		assertEquals(List.of(l.get(0), l.get(1)), document().getLayers());

		// the bottom layer has nothing beneath to merge with: no step
		selectLayer(l.get(0));
		int pos = history().getCurrentPosition();
		// The bottom layer has nothing under it, so the merge records no step and the position
		// stays the same.
		layerMenu(R.id.actionMergeLayers);
		assertEquals(pos, history().getCurrentPosition());
	}

	@Test
	public void anEmptyRenameKeepsTheName()
	{
		List<Layer> l = threeLayers();
		String name = l.get(1).getName();
		selectLayer(l.get(1));
		layerMenu(R.id.actionRenameLayer);
		// An empty answer is refused: the name is kept and the prompt stays shown.
		answerPrompt("");
		assertEquals(name, l.get(1).getName());
		assertTrue("the prompt stays open", shownDialog() != null);
	}

	@Test
	public void copyPasteRenameAndDuplicateIntoANewProject()
	{
		List<Layer> l = threeLayers();
		selectLayer(l.get(1));

		layerMenu(R.id.actionCopyLayer);
		// Copy alone adds nothing; paste adds a distinct ColorLayer as a fourth layer.
		AddLayerCommand paste = stepOf(AddLayerCommand.class, () -> menu(R.id.actionPasteLayer));
		assertEquals(4, document().getLayers().size());
		assertNotSame(l.get(1), document().getLayers().get(3));
		assertTrue(paste.toString(), document().getLayers().get(3) instanceof ColorLayer);

		selectLayer(l.get(1));
		layerMenu(R.id.actionRenameLayer);
		answerPrompt("Sky");
		assertEquals("Sky", l.get(1).getName());

		int tabs = editor.getTabs().size();
		// Duplicating into a new project opens one more tab, which becomes the current one and
		// holds a single layer at x 0.
		layerMenu(R.id.actionDuplicateInNewProject);
		waitFor("a second tab", () -> editor.getTabs().size() == tabs + 1);
		waitForLoaded();
		List<Layer> newTabLayers = document().getLayers();
		assertEquals(1, newTabLayers.size());
		assertEquals(0, newTabLayers.get(0).getX());
		assertSame(editor.getTabs().get(tabs), tab());
	}
}
