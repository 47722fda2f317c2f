/*
 * Adds a text layer and a shape layer through their tools from the document menu, then reopens
 * each through the layer menu's edit item. Adding must leave an AddLayerCommand step and put the
 * layer at index 1. Editing must leave an ApplyStateCommand step and change that same layer
 * object. A third test feeds a font file back through the custom-font picker and looks for it in
 * the font list.
 */
package com.solvelin.TextureEditor.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.commands.AddLayerCommand;
import com.solvelin.TextureEditor.commands.ApplyStateCommand;
import com.solvelin.TextureEditor.documents.layers.ShapeLayer;
import com.solvelin.TextureEditor.documents.layers.TextLayer;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** A text layer (typed text, a font from the font list) and a shape layer, added and edited again */
@RunWith(RobolectricTestRunner.class)
public class TextAndShapeLayersTest extends ToolTestBase
{
	@Test
	public void textLayerWithAFontFromTheList()
	{
		newDocument(300, 200, 0xFFFFFFFF);
		menu(R.id.actionText);
		TextTool tool = waitForTool(TextTool.class);

		// the text is typed into the field over the canvas
		EditText field = first(tab().getDocumentView(), EditText.class);
		field.setText("Hello");
		idle();

		// a font picked from the font list
		clickBottom(tool, "Font");
		PopupWindow popup = latestPopup();
		ListView list = (ListView) popup.getContentView();
		// The row is found by the name's place in DEVICE_FONT_FAMILIES, so the list is taken to
		// show that array in its order; getView builds the row and performClick runs its click
		// handler.
		int serif = java.util.Arrays.asList(com.solvelin.appsupport.components.menu.FontFamilyListMenu.DEVICE_FONT_FAMILIES).indexOf("serif");
		list.getAdapter().getView(serif, null, list).performClick();
		idle();

		AddLayerCommand add = stepOf(AddLayerCommand.class, () -> ok(tool));
		Layer added = document().getLayers().get(1);
		assertTrue(add.toString(), added instanceof TextLayer);
		TextLayer text = (TextLayer) added;
		assertEquals("Hello", text.getText());
		assertEquals("serif", text.getFontName());
		assertTrue(text.getWidth() > 0);

		// edit from the layer menu: another text, applied as one state step
		selectLayer(text);
		layerMenu(R.id.actionEdit);
		TextTool edit = waitForTool(TextTool.class);
		first(tab().getDocumentView(), EditText.class).setText("Bye");
		idle();
		stepOf(ApplyStateCommand.class, () -> ok(edit));
		// The edit changes the layer in place: the same object stays at index 1 and now returns
		// the new text.
		assertSame(text, document().getLayers().get(1));
		assertEquals("Bye", text.getText());
	}

	/** A font file picked through "Custom font" shows in the font list of the open text tool */
	@Test
	public void aCustomFontJoinsTheFontList() throws Exception
	{
		newDocument(300, 200, 0xFFFFFFFF);
		menu(R.id.actionText);
		TextTool tool = waitForTool(TextTool.class);
		File font = new File(context().getCacheDir(), "Handmade.ttf");
		// Four bytes written to a file named Handmade.ttf in the cache directory; only the name
		// that reaches the list is checked.
		Files.write(font.toPath(), new byte[] {0, 1, 0, 0});

		clickBottom(tool, editor.getString(R.string.t_Custom_font));
		// The Custom font item starts an activity for a result; the shadow hands back that intent,
		// and receiveResult answers it with RESULT_OK and the file's URI, as a file picker would.
		ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
		shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(font)));
		idle();

		clickBottom(tool, "Font");
		Adapter fonts = ((ListView) latestPopup().getContentView()).getAdapter();
		// The new font is the last entry, named by the file name without its extension.
		assertEquals("Handmade", fonts.getItem(fonts.getCount() - 1));
	}

	@Test
	public void shapeLayerAddedAndChanged()
	{
		newDocument(300, 200, 0xFFFFFFFF);
		menu(R.id.actionShape);
		ShapeTool tool = waitForTool(ShapeTool.class);
		clickBottom(tool, editor.getString(R.string.t_Oval));
		slide(option(tool, editor.getString(R.string.t_Width)), 120);
		slide(option(tool, editor.getString(R.string.t_Height)), 80);

		stepOf(AddLayerCommand.class, () -> ok(tool));
		ShapeLayer shape = (ShapeLayer) document().getLayers().get(1);
		assertEquals(ShapeLayer.Shape.ELLIPSE, shape.getShape());
		// The layer may differ from the slider values by the stroke on both sides plus one pixel;
		// with a stroke size of 5 the width may be anywhere from 109 to 131.
		assertEquals(120, shape.getWidth(), 2 * shape.getStrokeSize() + 1);
		assertEquals(80, shape.getHeight(), 2 * shape.getStrokeSize() + 1);

		selectLayer(shape);
		layerMenu(R.id.actionEdit);
		ShapeTool edit = waitForTool(ShapeTool.class);
		clickBottom(edit, editor.getString(R.string.t_Rectangle));
		stepOf(ApplyStateCommand.class, () -> ok(edit));
		assertEquals(ShapeLayer.Shape.RECTANGLE, shape.getShape());
	}
}
