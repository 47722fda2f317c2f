package com.solvelin.TextureEditor.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.commands.DrawCommand;
import com.solvelin.TextureEditor.tools.opts.PixelsOpt;
import com.solvelin.appsupport.components.menu.database.MenuPresetsDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** A tool's option presets (the More menu): save, apply, reset, delete, kept in presets.db */
@RunWith(RobolectricTestRunner.class)
public class OptionPresetsTest extends ToolTestBase
{
	@Test
	public void saveApplyResetAndDeleteAPreset()
	{
		newDocument(100, 80, 0xFFFFFFFF);
		selectLayer(document().getLayers().get(0));
		layerMenu(R.id.actionDraw);
		DrawTool tool = waitForTool(DrawTool.class);
		String size = editor.getString(R.string.t_Size);
		slide(option(tool, size), 12);

		// save: named in a prompt; the name needs quoting in SQL
		String name = "Kid's \"pen\"";
		clickBottom(tool, "Add");
		answerPrompt(name);
		MenuPresetsDB db = editor.getPresetsDb();
		long menuId = db.getMenu("DrawTool").id;
		List<MenuPresetsDB.MenuPreset> presets = db.getMenuPresets(menuId);
		assertEquals(1, presets.size());
		assertEquals(name, presets.get(0).name);
		assertEquals("12.0", db.getPresetOption(presets.get(0).id, "Size").value);

		// apply: the saved value comes back into the option and on to the tool
		slide(option(tool, size), 30);
		clickBottom(tool, "Apply");
		assertEquals(12.0, ((PixelsOpt) option(tool, size)).getValue(), 0);

		// reset: a fresh tool with the default options
		clickBottom(tool, editor.getString(R.string.t_Reset));
		DrawTool fresh = waitForTool(DrawTool.class);
		assertNotSame(tool, fresh);
		assertEquals(40.0, ((PixelsOpt) option(fresh, size)).getValue(), 0);

		// delete, after the confirmation
		clickBottom(fresh, "Delete");
		clickDialogButton(shownDialog("the delete confirmation"), DialogInterface.BUTTON_POSITIVE);
		assertTrue(db.getMenuPresets(menuId).isEmpty());
		assertTrue(db.getPresetOptions(presets.get(0).id).isEmpty());

		// the tool still draws: a stroke and OK leave one draw step
		drag(60, 60, 120, 90);
		stepOf(DrawCommand.class, () -> ok(fresh));
	}
}
