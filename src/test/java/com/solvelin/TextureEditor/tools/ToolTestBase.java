package com.solvelin.TextureEditor.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;

import com.solvelin.ImageEditor.activities.editor.EditorTestBase;
import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.commands.abstracts.Command;
import com.solvelin.TextureEditor.documents.history.DocumentHistory;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.appsupport.components.menu.ButtonMenu;
import com.solvelin.appsupport.components.menu.SeekbarMenu;
import com.solvelin.appsupport.components.menu.SeekbarsSubMenu;
import com.solvelin.appsupport.components.menu.SubMenu;
import com.solvelin.tengine.views.TRendererView;

/**
 * Tool helpers: the current tool, the layer menu, a tool's bottom menu (by label), its sliders,
 * touches on the canvas and the document's history.
 */
public abstract class ToolTestBase extends EditorTestBase
{
	/** A new blank document (the "New" dialog's path) with the tool chain up */
	protected void newDocument(int width, int height, int color)
	{
		openNewImage(width, height, color);
		waitForLoaded();
		waitForTool(DocumentTool.class);
	}

	@SuppressWarnings("unchecked")
	protected <T extends Tool<?, ?>> T waitForTool(Class<T> type)
	{
		waitFor(type.getSimpleName(), () -> type.isInstance(editor.getCurrentTool())
				&& (editor.getCurrentTool() instanceof DocumentTool || editor.getCurrentTool().topToolbar != null));
		waitForWorker();
		return (T) editor.getCurrentTool();
	}

	/** Taps the layer on the canvas list: the document selects it and the layer menu opens */
	protected LayerTool selectLayer(Layer layer)
	{
		document().setSelectedLayer(layer);
		idle();
		LayerTool tool = waitForTool(LayerTool.class);
		assertEquals(layer, document().getSelectedLayer());
		return tool;
	}

	/** Clicks an item of the document menu, then lets the work finish */
	protected void menu(int itemId)
	{
		clickMenu(itemId);
		waitForWorker();
	}

	/** Clicks an item of the layer menu (top toolbar of the layer tool), then lets the work finish */
	protected void layerMenu(int itemId)
	{
		assertTrue("layer menu is open", editor.getCurrentTool() instanceof LayerTool);
		clickToolMenu(itemId);
		waitForWorker();
	}

	/** Presses the OK item (the last one) of the tool's top toolbar */
	protected static void ok(Tool<?, ?> tool)
	{
		Menu menu = tool.topToolbar.getMenu();
		menu.performIdentifierAction(menu.getItem(menu.size() - 1).getItemId(), 0);
		idle();
	}

	/** The item of the tool's bottom menu with this label, searched through its sub menus */
	@SuppressWarnings("unchecked")
	protected static <T extends ButtonMenu> T option(Tool<?, ?> tool, String label)
	{
		ButtonMenu found = find(tool.menuBuilder, label);
		assertNotNull("option " + label, found);
		return (T) found;
	}

	private static ButtonMenu find(ButtonMenu menu, String label)
	{
		if (label.equals(menu.label))
			return menu;
		if (menu instanceof SubMenu)
			for (ButtonMenu m : ((SubMenu) menu).subitems) {
				ButtonMenu found = find(m, label);
				if (found != null)
					return found;
			}
		if (menu instanceof SeekbarsSubMenu)
			for (ButtonMenu m : ((SeekbarsSubMenu) menu).subitems)
				if (label.equals(m.label))
					return m;
		return null;
	}

	/** Clicks the item with this title in the tool's bottom toolbar (its sub menus included) */
	protected static void clickBottom(Tool<?, ?> tool, String title)
	{
		waitFor("the bottom toolbar of " + tool, () -> tool.bottomToolbar != null && tool.bottomToolbar.getMenu().size() > 0);
		assertTrue("no item " + title + " in " + dump(tool.bottomToolbar.getMenu()), click(tool.bottomToolbar.getMenu(), title));
		idle();
	}

	/** The item with this title in the tool's bottom toolbar (its sub menus included) */
	protected static MenuItem bottomItem(Tool<?, ?> tool, String title)
	{
		waitFor("the bottom toolbar of " + tool, () -> tool.bottomToolbar != null && tool.bottomToolbar.getMenu().size() > 0);
		MenuItem item = find(tool.bottomToolbar.getMenu(), title);
		assertNotNull("no item " + title, item);
		return item;
	}

	private static MenuItem find(Menu menu, String title)
	{
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (title.contentEquals(item.getTitle()))
				return item;
			if (item.hasSubMenu() && find(item.getSubMenu(), title) != null)
				return find(item.getSubMenu(), title);
		}
		return null;
	}

	/** What a command carries (commands keep their values private) */
	@SuppressWarnings("unchecked")
	protected static <T> T field(Object o, String name)
	{
		try {
			java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return (T) f.get(o);
		}
		catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static String dump(Menu menu)
	{
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			sb.append(item.getTitle());
			if (item.hasSubMenu())
				sb.append(dump(item.getSubMenu()));
			sb.append(", ");
		}
		return sb.append("]").toString();
	}

	protected static boolean click(Menu menu, String title)
	{
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (title.contentEquals(item.getTitle())) {
				menu.performIdentifierAction(item.getItemId(), 0);
				return true;
			}
			if (item.hasSubMenu() && click(item.getSubMenu(), title))
				return true;
		}
		return false;
	}

	/** Moves a slider option as the user's finger does: its seek bar reports the new progress */
	protected static void slide(SeekbarMenu option, double value)
	{
		SeekBar bar = option.getView().findViewById(R.id.menu_action_seek);
		double p = (value - option.getMinValue()) / (option.getMaxValue() - option.getMinValue());
		bar.setProgress((int) Math.round(p * bar.getMax()));
		idle();
		assertEquals(value, option.getValue(), (option.getMaxValue() - option.getMinValue()) / bar.getMax());
	}

	/** A finger drag over the canvas view, from (x0,y0) to (x1,y1) in view pixels, in a few moves */
	protected void drag(float x0, float y0, float x1, float y1)
	{
		TRendererView view = tab().getDocumentView();
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 4; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
					x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x1, y1, 0));
		idle();
		waitForWorker();
	}

	protected void tap(float x, float y)
	{
		TRendererView view = tab().getDocumentView();
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
		idle();
		waitForWorker();
	}

	/** The popup window shown last (an option's slider, colour picker, list, numpad) */
	protected static android.widget.PopupWindow latestPopup()
	{
		return org.robolectric.Shadows.shadowOf((android.app.Application) context()).getLatestPopupWindow();
	}

	/** The first view of this type in the tree under root (root included) */
	protected static <T extends View> T first(View root, Class<T> type)
	{
		if (type.isInstance(root))
			return type.cast(root);
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = first(((ViewGroup) root).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Types the text into the prompt dialog on screen and confirms it */
	protected static void answerPrompt(String text)
	{
		android.app.Dialog prompt = shownDialog("a prompt");
		((EditText) prompt.findViewById(R.id.prompt_text)).setText(text);
		clickDialogButton(prompt, DialogInterface.BUTTON_POSITIVE);
	}

	protected DocumentHistory history()
	{
		return document().getHistory();
	}

	/** The command of the current history step: the one the last action left */
	protected Command lastCommand()
	{
		DocumentHistory h = history();
		return h.getAllSteps().get(h.getCurrentPosition()).getCommand();
	}

	/** Runs an action and checks that it left exactly one new history step, of this command type */
	@SuppressWarnings("unchecked")
	protected <C extends Command> C stepOf(Class<C> type, Runnable action)
	{
		int before = history().getCurrentPosition();
		action.run();
		waitFor("a " + type.getSimpleName() + " history step", () -> {
			android.app.Dialog d = shownDialog();
			if (d != null && d.findViewById(R.id.error) != null)
				throw new AssertionError("error dialog: " + ((android.widget.TextView) d.findViewById(R.id.error)).getText());
			return history().getCurrentPosition() == before + 1;
		});
		waitForWorker();
		Command c = lastCommand();
		assertTrue("step is " + c, type.isInstance(c));
		return (C) c;
	}
}
