/*
 * Checks the two insertable lists of the editor menu. A sticker click adds a horizontally centred
 * image layer and switches to the transform tool. A frame is only previewed until OK, when it
 * becomes a layer the size of the canvas and the colour adjustment tool opens.
 */
package com.solvelin.TextureEditor.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.ImageLayer;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.tools.filters.HSVAdjustTool;
import com.solvelin.appsupport.components.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Stickers and frames from the editor's menu.
 */
@RunWith(RobolectricTestRunner.class)
public class InsertablesToolTest extends ImportTestBase
{
	@Test
	public void sticker_isAddedCentredAndOpensTransform() throws Exception
	{
		openNewImage(600, 400, 0xFFFFFFFF);
		waitForLoaded();

		clickMenu(R.id.actionStickers);
		ListView<?> list = insertablesList();
		String[] values = editor.getResources().getStringArray(R.array.stickers_values);
		// One row per sticker value, plus two more after them: Web and Collections.
		assertEquals(values.length + 2, list.getItemsCount());

		((View) list.getItemAt(0)).performClick();
		// The first sticker is clicked; waiting for the worker lets the layer be added before it
		// is read.
		waitForWorker();

		List<Layer> layers = document().getLayers();
		assertEquals(2, layers.size());
		Layer sticker = layers.get(1);
		assertTrue(sticker instanceof ImageLayer);
		// Centred horizontally with integer division: a 200-wide sticker on the 600-wide canvas
		// gives x = (600 - 200) / 2 = 200.
		assertEquals((600 - sticker.getWidth()) / 2, sticker.getX());
		assertTrue(editor.getCurrentTool() instanceof TransformTool);
	}

	@Test
	public void frame_isSizedToTheCanvasOnOkAndOpensTheColourAdjustment() throws Exception
	{
		openNewImage(300, 200, 0xFFFFFFFF);
		waitForLoaded();

		clickMenu(R.id.actionFrames);
		waitForWorker();
		FramesTool tool = (FramesTool) editor.getCurrentTool();
		// the first frame is previewed at once; pick the second one
		((View) insertablesList().getItemAt(1)).performClick();
		// Picking the second frame replaces the preview without adding a layer, so the count stays
		// at 1 until OK.
		waitForWorker();
		assertEquals("previewed only", 1, document().getLayers().size());

		ok(tool);
		waitForWorker();

		List<Layer> layers = document().getLayers();
		assertEquals(2, layers.size());
		// After OK the frame layer matches the 300x200 canvas.
		assertEquals(300, layers.get(1).getWidth());
		assertEquals(200, layers.get(1).getHeight());
		assertTrue(editor.getCurrentTool() instanceof HSVAdjustTool);
	}
}
