/*
 * Covers layer editing on a 200x100 document with one added layer. The properties tool shows
 * position, opacity and blend mode on the layer at once, records them as one ApplyStateCommand on
 * OK, and puts them back when cancelled. The blend-function tool edits the layer's own mode and
 * leaves the shared mode constants unchanged. Align places the layer against the canvas, and drags
 * move it in canvas pixels, with fractional moves carried over between calls.
 */
package com.solvelin.TextureEditor.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.opengl.GLES20;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.commands.AddLayerCommand;
import com.solvelin.TextureEditor.commands.ApplyStateCommand;
import com.solvelin.TextureEditor.commands.MoveToCommand;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.TextureEditor.tools.opts.PixelsOpt;
import com.solvelin.tengine.context.TContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Layer properties (position, opacity, blend mode), align, and moving a layer by dragging it */
@RunWith(RobolectricTestRunner.class)
public class LayerPropertiesTest extends ToolTestBase
{
	/**
	 * Each test needs a selected layer above the background; this adds an empty one from the
	 * document menu and selects it.
	 */
	private Layer addedLayer()
	{
		newDocument(200, 100, 0xFFFFFFFF);
		stepOf(AddLayerCommand.class, () -> menu(R.id.actionEmptyLayer));
		Layer layer = document().getLayers().get(1);
		selectLayer(layer);
		return layer;
	}

	@Test
	public void propertiesApplyAsOneStepAndCancelRestores()
	{
		Layer layer = addedLayer();

		layerMenu(R.id.actionProperties);
		LayerPropertiesTool tool = waitForTool(LayerPropertiesTool.class);
		slide(option(tool, editor.getString(R.string.t_Left)), -30);
		slide(option(tool, editor.getString(R.string.t_Top)), 40);
		PercentOpt opacity = option(tool, editor.getString(R.string.t_Opacity));
		slide(opacity, 0.25);
		clickBottom(tool, editor.getString(R.string.t_Multiply));
		// The values are on the layer before OK, because the tool edits the layer while it is
		// open.
		assertEquals(-30, layer.getX());
		assertEquals(40, layer.getY());
		assertEquals(0.25f, layer.getOpacity(), 0.001f);
		assertSame(TContext.BlendMode.MULTIPLY, layer.getBlendMode());

		stepOf(ApplyStateCommand.class, () -> ok(tool));
		assertEquals(-30, layer.getX());
		assertEquals(0.25f, layer.getOpacity(), 0.001f);

		// a cancelled edit leaves no step and puts the values back
		selectLayer(layer);
		layerMenu(R.id.actionProperties);
		LayerPropertiesTool again = waitForTool(LayerPropertiesTool.class);
		slide(option(again, editor.getString(R.string.t_Opacity)), 1);
		// The history position is taken before back cancels the tool, so the check shows that no
		// step was recorded.
		int pos = history().getCurrentPosition();
		editor.onBackPressed();
		idle();
		assertEquals(pos, history().getCurrentPosition());
		// Cancelling restores the applied opacity of 0.25, not the slid value of 1.
		assertEquals(0.25f, layer.getOpacity(), 0.001f);
	}

	/** The blend function's spinners change the layer's own blend mode, never a shared one */
	@Test
	public void blendFunctionChangesTheLayersOwnMode()
	{
		Layer layer = addedLayer();
		// startExtra opens the blend-function tool directly on the layer.
		editor.getToolchain().startExtra(new __BlendFuncTool(layer));
		__BlendFuncTool tool = waitForTool(__BlendFuncTool.class);
		clickBottom(tool, editor.getString(R.string.GL_FUNC_SUBTRACT));
		assertEquals(GLES20.GL_FUNC_SUBTRACT, layer.getBlendMode().equationRGB);
		// The shared SRC_OVER constant still has GL_FUNC_ADD, so the subtract edit went only to
		// the layer's own mode.
		assertEquals(GLES20.GL_FUNC_ADD, TContext.BlendMode.SRC_OVER.equationRGB);
		editor.onBackPressed();
		idle();
		// Backing out restores the layer's earlier mode, SRC_OVER.
		assertEquals(TContext.BlendMode.SRC_OVER, layer.getBlendMode());

		// a mode picked in the properties is edited as the layer's copy
		selectLayer(layer);
		layerMenu(R.id.actionProperties);
		LayerPropertiesTool props = waitForTool(LayerPropertiesTool.class);
		clickBottom(props, editor.getString(R.string.t_Multiply));
		stepOf(ApplyStateCommand.class, () -> ok(props));
		editor.getToolchain().startExtra(new __BlendFuncTool(layer));
		clickBottom(waitForTool(__BlendFuncTool.class), editor.getString(R.string.GL_FUNC_SUBTRACT));
		assertEquals(GLES20.GL_FUNC_SUBTRACT, layer.getBlendMode().equationRGB);
		// After MULTIPLY is applied, editing the layer's mode leaves the shared MULTIPLY constant
		// at GL_FUNC_ADD.
		assertEquals(GLES20.GL_FUNC_ADD, TContext.BlendMode.MULTIPLY.equationRGB);
	}

	@Test
	public void alignAndDrag()
	{
		Layer layer = addedLayer();
		layer.setSize(50, 20);

		layerMenu(R.id.actionAlign);
		AlignTool align = waitForTool(AlignTool.class);
		clickBottom(align, editor.getString(R.string.t_align_hor_right));
		clickBottom(align, editor.getString(R.string.t_align_ver_center));
		// For the 50x20 layer on the 200x100 canvas, right alignment gives x = 200 - 50 = 150, and
		// vertical centring gives y = (100 - 20) / 2 = 40.
		assertEquals(150, layer.getX());
		assertEquals(40, layer.getY());
		stepOf(ApplyStateCommand.class, () -> ok(align));

		// dragging the selected layer moves it; the move is one step once the drag is applied
		selectLayer(layer);
		float zoom = document().getViewZoomX();
		// View distances are scaled by zoom, so this drag moves the layer by (-20, +10) canvas
		// pixels, from (150, 40) to (130, 50).
		drag(100, 100, 100 - 20 * zoom, 100 + 10 * zoom);
		assertEquals(130, layer.getX());
		assertEquals(50, layer.getY());
		// The drag alone records no step; the move becomes a MoveToCommand when the next tool
		// opens from the layer menu.
		stepOf(MoveToCommand.class, () -> layerMenu(R.id.actionProperties));
		assertEquals(130, layer.getX());
	}

	@Test
	public void aSlowDragOfTheAlignToolAddsUp()
	{
		Layer layer = addedLayer();
		layerMenu(R.id.actionAlign);
		AlignTool align = waitForTool(AlignTool.class);
		int x = layer.getX();
		// ten moves of a little over half a canvas pixel each (in view pixels at the current zoom)
		for (int i = 0; i < 10; i++)
			align.onDrag(0.55f * document().getViewZoomX(), 0);
		// Each call moves 0.55 canvas pixels and the remainder is carried between calls, so ten
		// calls add to 5.5 and the layer moves by 5.
		assertEquals(x + 5, layer.getX());
	}
}
