/*
 * Drives the paint tools through the editor. Each editor test opens a blank document, selects its
 * only layer, picks a tool from the layer menu and acts on the canvas. It then presses OK inside
 * stepOf, which requires exactly one new history step of the named command type and returns that
 * command. The last test calls FillCommand.fillBitmap directly on two small bitmaps.
 */
package com.solvelin.TextureEditor.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.commands.DrawCommand;
import com.solvelin.TextureEditor.commands.FillCommand;
import com.solvelin.TextureEditor.documents.layers.ImageLayer;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Draw, eraser, fill area and erase area on a layer; each OK leaves its command */
@RunWith(RobolectricTestRunner.class)
public class PaintToolsTest extends ToolTestBase
{
	@Test
	@SuppressWarnings("unchecked")
	public void drawAndEraseStrokes()
	{
		newDocument(120, 80, 0xFFFFFFFF);
		Layer layer = document().getLayers().get(0);
		selectLayer(layer);

		layerMenu(R.id.actionDraw);
		DrawTool draw = waitForTool(DrawTool.class);
		assertTrue(bottomItem(draw, editor.getString(R.string.t_Color)).isVisible());
		// Two separate strokes in view pixels; the Undo item of the tool's bottom menu drops one
		// before OK, so the command must carry a single stroke.
		drag(100, 100, 150, 120);
		drag(100, 140, 150, 160);
		clickBottom(draw, editor.getString(R.string.t_Undo));
		DrawCommand cmd = stepOf(DrawCommand.class, () -> ok(draw));
		assertEquals("one stroke left after the undo", 1, ((java.util.Collection<?>) field(cmd, "strokes")).size());
		// the drawn layer is a raster copy with the same id, in the same place
		Layer drawn = document().getLayers().get(0);
		assertTrue(drawn instanceof ImageLayer);
		assertEquals(layer.getId(), drawn.getId());

		// the eraser is the draw tool with erasing strokes and no colour option
		selectLayer(drawn);
		// The eraser works on the raster copy selected just above, the object now in the layer
		// list, not on the original layer.
		layerMenu(R.id.actionEraser);
		EraserTool eraser = waitForTool(EraserTool.class);
		assertFalse(bottomItem(eraser, editor.getString(R.string.t_Color)).isVisible());
		drag(100, 100, 150, 120);
		DrawCommand erase = stepOf(DrawCommand.class, () -> ok(eraser));
		assertTrue(((java.util.Collection<DrawCommand.Stroke>) field(erase, "strokes")).iterator().next().erase);
	}

	@Test
	public void fillAndEraseAreaFromTheTappedPoint()
	{
		newDocument(120, 80, 0xFFFFFFFF);
		Layer layer = document().getLayers().get(0);
		selectLayer(layer);

		layerMenu(R.id.actionFillArea);
		FillTool fill = waitForTool(FillTool.class);
		slide(option(fill, editor.getString(R.string.t_Tolerance)), 30);
		// the middle of canvas pixel (30,20)
		float vx = document().getViewX_vv(30.5f), vy = document().getViewY_vv(20.5f);
		// The view point comes from the pixel's centre, 30.5 and 20.5, so the command is expected
		// to hold 30 and 20 as its start point.
		tap(vx, vy);
		FillCommand cmd = stepOf(FillCommand.class, () -> ok(fill));
		assertEquals(30, (int) field(cmd, "x"));
		assertEquals(20, (int) field(cmd, "y"));
		assertEquals(30, (int) field(cmd, "tolerance"));

		// The fill put a new layer object at index 0 (checked at the end), so the layer is fetched
		// from the list again before the erase-area tool opens.
		selectLayer(document().getLayers().get(0));
		layerMenu(R.id.actionEraseArea);
		EraseAreaTool eraseArea = waitForTool(EraseAreaTool.class);
		FillCommand erase = stepOf(FillCommand.class, () -> ok(eraseArea));
		assertEquals(0, (int) field(erase, "fillColor"));
		assertEquals(128, (int) field(erase, "tolerance"));
		assertNotSame(layer, document().getLayers().get(0));
	}

	@Test
	public void fillPreservingTransparencyPaintsEachPixelOnceAndKeepsTransparentOnes()
	{
		// white 4x2 with one transparent pixel; half-transparent red from the top left
		Bitmap src = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888), dst = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
		src.eraseColor(Color.WHITE);
		src.setPixel(2, 0, Color.TRANSPARENT);
		// Tolerance 0 from (0,0) matches only the white pixels joined to the corner; dst must hold
		// exactly 0x80FF0000, not a darker blend from painting a pixel twice.
		FillCommand.fillBitmap(src, dst, 0x80FF0000, 0, 0, 0, true);
		assertEquals("filled once", 0x80FF0000, dst.getPixel(0, 0));
		// With tolerance 255 the transparent pixel at (2,0) would match too, yet with the last
		// argument true its alpha stays 0.
		FillCommand.fillBitmap(src, dst, 0x80FF0000, 0, 0, 255, true);
		assertEquals("still transparent", 0, Color.alpha(dst.getPixel(2, 0)));
	}
}
