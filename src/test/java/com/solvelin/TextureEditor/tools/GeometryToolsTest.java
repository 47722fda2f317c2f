package com.solvelin.TextureEditor.tools;

import static org.junit.Assert.assertEquals;

import android.graphics.Rect;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.commands.AddLayerCommand;
import com.solvelin.TextureEditor.commands.ApplyStateCommand;
import com.solvelin.TextureEditor.commands.AutoCropCommand;
import com.solvelin.TextureEditor.commands.SelectCommand;
import com.solvelin.TextureEditor.commands.TransformCommand;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Transform, resize, rotate, flip, crop, select and auto-crop, each ending in its command */
@RunWith(RobolectricTestRunner.class)
public class GeometryToolsTest extends ToolTestBase
{
	/** A 40x30 layer at (20,10) on a 200x100 canvas, selected */
	private Layer smallLayer()
	{
		newDocument(200, 100, 0xFFFFFFFF);
		stepOf(AddLayerCommand.class, () -> menu(R.id.actionEmptyLayer));
		Layer layer = document().getLayers().get(1);
		selectLayer(layer);
		layerMenu(R.id.actionProperties);
		LayerPropertiesTool props = waitForTool(LayerPropertiesTool.class);
		slide(option(props, editor.getString(R.string.t_Left)), 20);
		slide(option(props, editor.getString(R.string.t_Top)), 10);
		stepOf(ApplyStateCommand.class, () -> ok(props));
		layer.setSize(40, 30);
		selectLayer(layer);
		return layer;
	}

	@Test
	public void rotateFlipResizeAndTransformALayer()
	{
		Layer layer = smallLayer();

		// rotate turns by 90° around the centre: 30x40 at the same centre
		layerMenu(R.id.actionRotate);
		RotateTool rotate = waitForTool(RotateTool.class);
		stepOf(TransformCommand.class, () -> ok(rotate));
		layer = document().getLayers().get(1);
		assertEquals(new Rect(25, 5, 55, 45), layer.getBounds());

		// flip mirrors in place
		selectLayer(layer);
		layerMenu(R.id.actionFlip);
		FlipTool flip = waitForTool(FlipTool.class);
		assertEquals(-1f, flip.getChanges().scaleX, 0f);
		stepOf(TransformCommand.class, () -> ok(flip));
		layer = document().getLayers().get(1);
		assertEquals(new Rect(25, 5, 55, 45), layer.getBounds());

		// resize to 50% around the centre
		selectLayer(layer);
		layerMenu(R.id.actionResize);
		ResizeTool resize = waitForTool(ResizeTool.class);
		PercentOpt scale = option(resize, editor.getString(R.string.t_Scale) + " x");
		slide(scale, 0.5);
		stepOf(TransformCommand.class, () -> ok(resize));
		layer = document().getLayers().get(1);
		// half size; the anti-alias margin may add a pixel
		assertEquals(15, layer.getWidth(), 1);
		assertEquals(20, layer.getHeight(), 1);
		assertEquals(25, layer.getBounds().centerY(), 1);

		// transform: a drag moves it
		selectLayer(layer);
		layerMenu(R.id.actionTransform);
		TransformTool transform = waitForTool(TransformTool.class);
		int x = layer.getX();
		float zoom = document().getViewZoomX();
		drag(150, 150, 150 + 30 * zoom, 150);
		stepOf(TransformCommand.class, () -> ok(transform));
		assertEquals(x + 30, document().getLayers().get(1).getX(), 1);
	}

	@Test
	public void flipAndRotateTheDocumentMoveAnOffCentreLayer()
	{
		newDocument(200, 100, 0xFFFFFFFF);
		menu(R.id.actionShape);
		ShapeTool shapeTool = waitForTool(ShapeTool.class);
		stepOf(AddLayerCommand.class, () -> ok(shapeTool));
		Layer shape = document().getLayers().get(1);
		shape.setSize(40, 40);
		shape.setLocation(10, 10);
		editor.onBackPressed();
		waitForTool(DocumentTool.class);

		// flip mirrors it across the canvas, a second flip brings it back
		for (Rect expected : new Rect[]{new Rect(150, 10, 190, 50), new Rect(10, 10, 50, 50)}) {
			menu(R.id.actionFlip);
			FlipTool flip = waitForTool(FlipTool.class);
			stepOf(TransformCommand.class, () -> ok(flip));
			assertEquals(expected, document().getLayers().get(1).getBounds());
		}

		// a quarter turn: the 100x200 canvas starts at the turned image's top left
		menu(R.id.actionRotate);
		RotateTool rotate = waitForTool(RotateTool.class);
		stepOf(TransformCommand.class, () -> ok(rotate));
		assertEquals(new Rect(50, 10, 90, 50), document().getLayers().get(1).getBounds());
	}

	@Test
	public void cropSelectAndAutoCropTheDocument()
	{
		Layer layer = smallLayer();
		// move the small layer partly off the canvas, to the top left
		layerMenu(R.id.actionProperties);
		LayerPropertiesTool props = waitForTool(LayerPropertiesTool.class);
		slide(option(props, editor.getString(R.string.t_Left)), -30);
		slide(option(props, editor.getString(R.string.t_Top)), -5);
		stepOf(ApplyStateCommand.class, () -> ok(props));
		editor.onBackPressed();
		waitForTool(DocumentTool.class);

		// auto-crop: the canvas becomes the union of the layers, moved to start at (0,0)
		stepOf(AutoCropCommand.class, () -> menu(R.id.actionAutoCrop));
		assertEquals(230, document().getCanvasWidth());
		assertEquals(105, document().getCanvasHeight());
		Layer background = document().getLayers().get(0);
		assertEquals(new Rect(30, 5, 230, 105), background.getBounds());
		assertEquals(new Rect(0, 0, 40, 30), layer.getBounds());

		// select with "duplicate": the selected area of each layer it touches is copied into a new layer
		menu(R.id.actionSelect);
		SelectTool select = waitForTool(SelectTool.class);
		clickBottom(select, editor.getString(R.string.t_Duplicate));
		slide(option(select, editor.getString(R.string.t_Width)), 30);
		slide(option(select, editor.getString(R.string.t_Height)), 20);
		stepOf(SelectCommand.class, () -> ok(select));
		assertEquals(3, document().getLayers().size());
		assertEquals(new Rect(0, 0, 30, 20), document().getLayers().get(2).getBounds());

		// crop with no layer selected (back closes the copy's layer menu): the canvas becomes the
		// selection, the layers are cut to it and move with it
		assertEquals(document().getLayers().get(2), document().getSelectedLayer());
		editor.onBackPressed();
		waitForTool(DocumentTool.class);
		menu(R.id.actionCrop);
		CropTool crop = waitForTool(CropTool.class);
		slide(option(crop, editor.getString(R.string.t_Left)), 10);
		slide(option(crop, editor.getString(R.string.t_Top)), 5);
		slide(option(crop, editor.getString(R.string.t_Right)), -90);
		stepOf(SelectCommand.class, () -> ok(crop));
		assertEquals(130, document().getCanvasWidth());
		assertEquals(100, document().getCanvasHeight());
		assertEquals(new Rect(20, 0, 130, 100), document().getLayers().get(0).getBounds());
		assertEquals(new Rect(0, 0, 30, 25), document().getLayers().get(1).getBounds());
	}
}
