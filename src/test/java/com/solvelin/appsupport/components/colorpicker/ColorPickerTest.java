package com.solvelin.appsupport.components.colorpicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.commands.AddLayerCommand;
import com.solvelin.TextureEditor.documents.layers.ShapeLayer;
import com.solvelin.TextureEditor.tools.ShapeTool;
import com.solvelin.TextureEditor.tools.ToolTestBase;
import com.solvelin.appsupport.components.colorpicker.components.ColorButton;
import com.solvelin.appsupport.components.colorpicker.components.ImgColorSelector;
import com.solvelin.appsupport.components.colorpicker.components.SVSelectorView;
import com.solvelin.appsupport.components.colorpicker.tabs.HexEditView;
import com.solvelin.appsupport.components.colorpicker.tabs.HslGridView;
import com.solvelin.appsupport.components.colorpicker.tabs.HsvSelectorView;
import com.solvelin.appsupport.components.colorpicker.tabs.ImgSelectorView;
import com.solvelin.appsupport.components.colorpicker.tabs.RgbSlidersView;
import com.solvelin.appsupport.components.menu.base.BaseMenuItem;
import com.solvelin.appsupport.components.menu.base.BaseSubMenu;
import com.solvelin.appsupport.dialogs.ColorPopupWindow;
import com.solvelin.appsupport.dialogs.NumpadPopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The colour picker, opened from a tool's colour option (the shape tool's fill colour): each
 * panel's pick reaches the tool, and the shape is added with the last one.
 */
@RunWith(RobolectricTestRunner.class)
public class ColorPickerTest extends ToolTestBase
{
	private ColorPickerView picker;
	private ShapeTool tool;

	@Test
	public void everyPanelsPickReachesTheShapeTool()
	{
		newDocument(200, 100, 0xFFFFFFFF);
		menu(R.id.actionShape);
		tool = waitForTool(ShapeTool.class);
		clickBottom(tool, editor.getString(R.string.t_Fill_color));
		PopupWindow popup = latestPopup();
		assertTrue(popup.isShowing());
		picker = (ColorPickerView) ((ColorPopupWindow) popup).getListView();

		// HSL grid: the first hue swatch
		HslGridView grid = panel(HslGridView.class, "HSL color", "Presets");
		ColorButton swatch = first(grid, ColorButton.class);
		assertTrue("swatches have a width", swatch.getWidth() > 0);
		swatch.performClick();
		idle();
		assertPicked(grid.getColor());

		// RGB sliders: one key step more red, as the arrow key moves the slider
		RgbSlidersView rgb = panel(RgbSlidersView.class, "RGB color", "Values");
		int before = rgb.getColor();
		SeekBar red = first(rgb, SeekBar.class);
		red.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		idle();
		int redder = before + (red.getKeyProgressIncrement() << 16);
		assertEquals(Integer.toHexString(redder), redder, rgb.getColor());
		assertPicked(redder);

		// HSV selector: a touch at the top right of the square is full saturation and value
		HsvSelectorView hsv = panel(HsvSelectorView.class, "HSV color", "Pick");
		SVSelectorView sv = first(hsv, SVSelectorView.class);
		touch(sv, sv.getWidth() - 1, 0);
		HSVA picked = new HSVA(hsv.getColor());
		assertEquals(1f, picked.getSaturation(), 0.05f);
		assertEquals(1f, picked.getValue(), 0.05f);
		assertPicked(hsv.getColor());

		// hex value typed on the numpad popup
		HexEditView hex = panel(HexEditView.class, "RGB color", "Hex value");
		EditText edit = first(hex, EditText.class);
		touch(edit, 5, 5);
		PopupWindow numpad = latestPopup();
		assertTrue(numpad instanceof NumpadPopupWindow && numpad.isShowing());
		for (String key : new String[]{"num_F", "num_F", "num_0", "num_0", "num_8", "num_0", "num_4", "num_0", "num_ok"})
			numpad.getContentView().findViewById(editor.getResources().getIdentifier(key, "id", editor.getPackageName())).performClick();
		idle();
		assertPicked(0xFF008040);

		// image colour: the panel asks the tool for the document's picture, a touch picks from it
		ImgSelectorView img = panel(ImgSelectorView.class, "Image color", null);
		waitFor("the document's picture", () -> img.pickerBmp != null);
		idle();
		ImgColorSelector selector = first(img, ImgColorSelector.class);
		touch(selector, selector.getWidth() / 2, selector.getHeight() / 2);
		assertPicked(img.getColor());

		// the shape is added with the colour picked last
		AddLayerCommand add = stepOf(AddLayerCommand.class, () -> ok(tool));
		ShapeLayer shape = (ShapeLayer) document().getLayers().get(document().getLayers().size() - 1);
		assertEquals(add.toString(), img.getColor(), shape.getFillColor());
	}

	/** A touch on the HSV square picks under the finger: its middle is half saturation and value */
	@Test
	public void theHsvSquarePicksUnderTheFinger()
	{
		newDocument(200, 100, 0xFFFFFFFF);
		menu(R.id.actionShape);
		tool = waitForTool(ShapeTool.class);
		clickBottom(tool, editor.getString(R.string.t_Fill_color));
		picker = (ColorPickerView) ((ColorPopupWindow) latestPopup()).getListView();
		HsvSelectorView hsv = panel(HsvSelectorView.class, "HSV color", "Pick");
		SVSelectorView sv = first(hsv, SVSelectorView.class);
		touch(sv, sv.getWidth() / 2, sv.getHeight() / 2);
		assertEquals(0.5f, sv.getSaturation(), 0.02f);
		assertEquals(0.5f, sv.getValue(), 0.02f);
		assertPicked(hsv.getColor());
	}

	/** Opens the panel from the picker's own menu (the one its drop-down shows) */
	private <T extends View> T panel(Class<T> type, String title, String subTitle)
	{
		BaseSubMenu menu = new BaseSubMenu();
		picker.populateMenu(menu);
		BaseMenuItem item = item(menu, title);
		if (subTitle != null)
			item = item((BaseSubMenu) item.getSubMenu(), subTitle);
		item.menuItemClickListener.onMenuItemClick(item);
		idle();
		View shown = picker.contentFrameLayout.getChildAt(0);
		assertTrue(title + " shows " + shown, type.isInstance(shown));
		return type.cast(shown);
	}

	private static BaseMenuItem item(BaseSubMenu menu, String title)
	{
		for (int i = 0; i < menu.size(); i++) {
			MenuItem mi = menu.getItem(i);
			if (title.contentEquals(mi.getTitle()))
				return (BaseMenuItem) mi;
		}
		throw new AssertionError("no menu item " + title);
	}

	private void assertPicked(int color)
	{
		assertEquals(Integer.toHexString(color), color, picker.getColor());
		// the new shape is previewed as the last drawn layer
		java.util.List<?> drawn = document().getDrawOverrideLayers();
		assertEquals(Integer.toHexString(color), color, ((ShapeLayer) drawn.get(drawn.size() - 1)).getFillColor());
	}

	private static void touch(View v, float x, float y)
	{
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}
}
