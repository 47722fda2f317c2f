/*
 * Checks that the whole app state survives being written and read back. openEditedImage builds a
 * known state: one 40 by 30 gallery image with a green colour layer added and moved to 5,6, which
 * leaves history at position 2. Each test then takes a different path. It either writes and reads
 * that state directly through BaseApplicationState, recreates the editor as if the process had
 * ended, or reloads the editor. persisting() lets a test wait until the background persist
 * threads, found by their names, have finished before it trusts the state file.
 */
package com.solvelin.TextureEditor.activities.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;

import com.solvelin.ImageEditor.activities.editor.EditorTestBase;
import com.solvelin.TextureEditor.commands.AddLayerCommand;
import com.solvelin.TextureEditor.commands.MoveToCommand;
import com.solvelin.TextureEditor.documents.SaveFormat;
import com.solvelin.TextureEditor.documents.layers.ColorLayer;
import com.solvelin.TextureEditor.documents.layers.ImageLayer;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.appsupport.activity.state.BaseApplicationState;

import com.solvelin.TextureEditor.tools.LayerPropertiesTool;
import com.solvelin.TextureEditor.tools.LayerTool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

/**
 * The whole app state (tabs, documents, layers, history, tools) is kept in a file through Parcel
 * and Java serialization, and open images come back from it after the app restarts.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStatePersistenceTest extends EditorTestBase {

	private void openEditedImage() throws Exception {
		openImage(galleryImage("kept.png", 40, 30, Color.BLUE));
		waitForLoaded();
		ColorLayer green = new ColorLayer(10, 12, 0xFF00FF00);
		green.setName("Green");
		tab().executeUsync(new AddLayerCommand<>(green));
		tab().executeUsync(new MoveToCommand(green, 5, 6));
		// Both commands are queued through executeUsync, so the test waits for history position 2
		// to know both have run before going on.
		waitFor("two steps", () -> document().getHistory().getCurrentPosition() == 2);
		waitForWorker();
	}

	/**
	 * Scans every live thread for the two persisting thread names; it returns true while either
	 * still runs, so callers can wait until the state file is no longer being written.
	 */
	private static boolean persisting() {
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("TabPersistThread") || t.getName().equals("PersistStateThread"))
				return true;
		return false;
	}

	@Test
	public void theWholeStateIsWrittenAndReadBack() throws Exception {
		openEditedImage();
		TEApplicationState state = editor.getAppState();
		File file = new File(context().getCacheDir(), "state.parcel");
		// The write and read go through a file in the cache directory; the result must be a new
		// object with the same content.
		BaseApplicationState.writeStateToFile(state, file);
		TEApplicationState read = BaseApplicationState.readStateFromFile(file);

		assertNotSame(state, read);
		assertEquals(1, read.getTabs().size());
		TEApplicationTab tab = read.getTabs().get(0);
		assertSame(tab, read.getSelectedTab());
		assertEquals("kept.png", tab.getName());
		assertSame("formats stay the same constants", SaveFormat.PNG, tab.saveFormat);
		List<Layer> layers = tab.getDocument().getLayers();
		assertEquals(2, layers.size());
		assertTrue(layers.get(0) instanceof ImageLayer);
		assertEquals("Green", layers.get(1).getName());
		assertEquals(5, layers.get(1).getX());
		assertEquals(2, tab.getDocument().getHistory().getCurrentPosition());
		// Three recorded steps with the current position at 2 after the two commands.
		assertEquals(3, tab.getDocument().getHistory().getAllSteps().size());
		// the open tools too (the new layer's menu is open)
		assertSame(state.getToolchain().getCurrentTool().getClass(), read.getToolchain().getCurrentTool().getClass());
	}

	@Test
	public void openImagesAreRecoveredAfterARestart() throws Exception {
		openEditedImage();
		controller.pause().stop();
		// The wait needs both no live persist thread and an existing state file, so destroy does
		// not overlap a write still in progress.
		waitFor("the state to be written", () -> !persisting() && TEApplication.getApp().getStateFile().exists());
		controller.destroy();
		idle();
		// The tab and layer id counters are reset to 1 to start from a fresh process; the
		// recovered state must put the tab counter back to its saved value.
		int nextTabId = TEApplicationTab.nextId.get();
		TEApplicationTab.nextId.set(1);
		Layer.nextId.set(1);

		// the process ends: the next start reads the state from its file
		ReflectionHelpers.setField(TEApplication.getApp(), "state", null);
		// A MAIN intent with no data, so the only tab can come from the recovered state.
		start(editorIntent(Intent.ACTION_MAIN));
		assertEquals("the tab ids go on where they were", nextTabId, TEApplicationTab.nextId.get());
		waitFor("the recovered tab", () -> editor.getTabs().size() == 1);
		waitForLoaded();

		assertEquals("kept.png", tab().getName());
		assertEquals(40, document().getCanvasWidth());
		List<Layer> layers = document().getLayers();
		assertEquals(2, layers.size());
		assertEquals("Green", layers.get(1).getName());
		assertEquals(6, layers.get(1).getY());
		ImageLayer image = (ImageLayer) layers.get(0);
		// The image layer's texture is again 40 wide, so its pixel data was restored along with
		// the layer list.
		assertEquals(40, image.getTexture().getWidth());
		assertTrue("still changed since it was opened", tab().isChanged());
	}

	@Test
	public void aReloadKeepsTheImagesAndClosesTheToolsOverTheLayerMenu() throws Exception {
		openEditedImage();
		// Opens a layer properties tool on top of the layer's tool; after the reload, the tool
		// shown must be the layer tool again.
		clickToolMenu(com.solvelin.TextureEditor.R.id.actionProperties); // a tool over the layer's menu
		waitFor("the layer properties", () -> editor.getCurrentTool() instanceof LayerPropertiesTool);
		// reload() finishes the editor and starts a reload intent, which the test replays in a new
		// editor after destroying the old one.
		editor.reload();
		Intent reload = shadowOf(editor).getNextStartedActivity();
		assertTrue(editor.isFinishing());

		controller.destroy();
		start(reload);
		waitFor("the tab", () -> editor.getTabs().size() == 1);
		waitForLoaded();
		assertEquals("kept.png", tab().getName());
		waitFor("the layer's menu", () -> editor.getCurrentTool() instanceof LayerTool);
	}
}
