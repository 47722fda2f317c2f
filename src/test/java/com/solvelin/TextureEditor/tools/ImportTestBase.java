package com.solvelin.TextureEditor.tools;

import android.app.Dialog;
import android.view.Menu;
import android.view.ViewGroup;

import com.solvelin.ImageEditor.activities.editor.EditorTestBase;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.appsupport.components.ListView;


/**
 * Editor helpers of the import tests: the insertables list, a tool's OK, waiting for a dialog.
 */
public abstract class ImportTestBase extends EditorTestBase
{
	/** The list of the open stickers/frames tool: the images, then Web, then Collections */
	protected ListView<?> insertablesList()
	{
		ViewGroup bottom = editor.getBottomContainer();
		for (int i = 0; i < bottom.getChildCount(); i++)
			if (bottom.getChildAt(i) instanceof ListView)
				return (ListView<?>) bottom.getChildAt(i);
		throw new AssertionError("no insertables list");
	}

	/** Presses the OK item (the last one) of the tool's top toolbar */
	protected static void ok(Tool<?, ?> tool)
	{
		Menu menu = tool.topToolbar.getMenu();
		menu.performIdentifierAction(menu.getItem(menu.size() - 1).getItemId(), 0);
		idle();
	}

	/** Waits until a dialog shows and returns it */
	protected static Dialog waitForDialog(String what)
	{
		waitFor(what, () -> shownDialog() != null);
		return shownDialog();
	}
}
