package com.solvelin.TextureEditor.tools.opts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.commands.AddLayerCommand;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.tools.LayerPropertiesTool;
import com.solvelin.TextureEditor.tools.ToolTestBase;
import com.solvelin.TextureEditor.tools.TransformTool;
import com.solvelin.appsupport.dialogs.NumpadPopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The options' values reach the tool through their OnChanged*Listener: a percent typed on the
 * numpad as a fraction, degrees as degrees, a slider of whole numbers as an int; a value the
 * numpad can't read falls back to the option's start value.
 */
@RunWith(RobolectricTestRunner.class)
public class OptionValuesTest extends ToolTestBase
{
	@Test
	public void typedAndSlidValuesReachTheTool()
	{
		newDocument(200, 100, 0xFFFFFFFF);
		stepOf(AddLayerCommand.class, () -> menu(R.id.actionEmptyLayer));
		Layer layer = document().getLayers().get(1);
		selectLayer(layer);

		layerMenu(R.id.actionProperties);
		LayerPropertiesTool props = waitForTool(LayerPropertiesTool.class);
		PercentOpt opacity = option(props, editor.getString(R.string.t_Opacity));
		type(opacity, "25");
		assertEquals(0.25f, layer.getOpacity(), 0.0001f);
		PixelsOpt left = option(props, editor.getString(R.string.t_Left));
		slide(left, -30);
		assertEquals(-30, layer.getX());
		type(left, "-");
		assertEquals("unreadable: the start value", 0, layer.getX());
		editor.onBackPressed();
		idle();

		selectLayer(layer);
		layerMenu(R.id.actionTransform);
		TransformTool transform = waitForTool(TransformTool.class);
		slide(option(transform, editor.getString(R.string.t_Rotation_angle)), 90);
		assertEquals(90f, transform.getChanges().rotationDeg, 0.5f);

		final int[] got = {-1};
		IntOpt count = new IntOpt("Count", "Count", null, 3, 0, 10, v -> got[0] = v);
		slide(count, 7);
		assertEquals(7, got[0]);
	}

	@Test
	public void aTypedValueBeyondTheRangeIsRefused()
	{
		newDocument(200, 100, 0xFFFFFFFF);
		stepOf(AddLayerCommand.class, () -> menu(R.id.actionEmptyLayer));
		Layer layer = document().getLayers().get(1);
		selectLayer(layer);
		layerMenu(R.id.actionProperties);
		LayerPropertiesTool props = waitForTool(LayerPropertiesTool.class);
		PixelsOpt left = option(props, editor.getString(R.string.t_Left));
		type(left, "9000");
		assertEquals("the start value", 0, layer.getX());
		// the range message (a toast: the field sits in no window here, where a snackbar needs one)
		assertEquals("Value must be between -200 and 200", ShadowToast.getTextOfLatestToast());
	}

	/** A typed percent shows as typed (0.29 is no 28), so reading the field back keeps it */
	@Test
	public void aTypedPercentIsShownAndKeptAsTyped()
	{
		newDocument(200, 100, 0xFFFFFFFF);
		stepOf(AddLayerCommand.class, () -> menu(R.id.actionEmptyLayer));
		Layer layer = document().getLayers().get(1);
		selectLayer(layer);
		layerMenu(R.id.actionProperties);
		PercentOpt opacity = option(waitForTool(LayerPropertiesTool.class), editor.getString(R.string.t_Opacity));
		type(opacity, "29");
		EditText field = opacity.getView().findViewById(R.id.menu_action_edit);
		assertEquals("29", field.getText().toString());
		field.clearFocus();
		idle();
		assertEquals(0.29f, layer.getOpacity(), 0.0001f);
	}

	/** Types on the option's numpad popup (touching its value field opens it), then OK */
	private static void type(com.solvelin.appsupport.components.menu.SeekbarMenu option, String keys)
	{
		EditText field = option.getView().findViewById(R.id.menu_action_edit);
		long t = SystemClock.uptimeMillis();
		field.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		idle();
		PopupWindow numpad = latestPopup();
		assertTrue(numpad instanceof NumpadPopupWindow && numpad.isShowing());
		for (char c : keys.toCharArray()) {
			String id = c == '-' ? "num_minus" : c == '.' ? "num_dot" : "num_" + c;
			numpad.getContentView().findViewById(field.getResources().getIdentifier(id, "id", field.getContext().getPackageName())).performClick();
		}
		numpad.getContentView().findViewById(R.id.num_ok).performClick();
		idle();
	}
}
