package com.solvelin.TextureEditor.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Pan and zoom the view (finger drag, keys, the zoom tool); none of it touches the history */
@RunWith(RobolectricTestRunner.class)
public class PanZoomTest extends ToolTestBase
{
	@Test
	public void dragKeysAndZoomToolMoveOnlyTheView()
	{
		newDocument(400, 300, 0xFFFFFFFF);
		Document doc = document();
		int steps = history().getCurrentPosition();

		// keys: 1 = 100%, = doubles, - halves, 6 moves right by 100 view pixels
		key(KeyEvent.KEYCODE_1);
		assertEquals(1f, doc.getViewZoomX(), 0f);
		key(KeyEvent.KEYCODE_EQUALS);
		assertEquals(2f, doc.getViewZoomX(), 0f);
		float cx = doc.getViewCenterX(), cy = doc.getViewCenterY();
		key(KeyEvent.KEYCODE_6);
		assertEquals(cx + 50, doc.getViewCenterX(), 0.01f);

		// a finger drag of 40 view pixels to the left pans by 20 canvas pixels at zoom 2
		cx = doc.getViewCenterX();
		drag(200, 150, 160, 150);
		assertEquals(cx + 20, doc.getViewCenterX(), 0.5f);
		assertEquals(cy, doc.getViewCenterY(), 0.5f);

		// the zoom tool's slider sets the zoom, its 100% button resets it, cancel restores the start
		menu(R.id.actionZoom);
		ZoomTool zoom = waitForTool(ZoomTool.class);
		PercentOpt slider = option(zoom, getString(R.string.t_Zoom));
		slide(slider, 4);
		assertEquals(4f, doc.getViewZoomX(), 0.01f);
		// the label goes through Tool.getString, which formats: "100%%" shows as "100%"
		clickBottom(zoom, Tool.getString(R.string.t_Zoom_100));
		assertEquals(1f, doc.getViewZoomX(), 0f);
		editor.onBackPressed();
		idle();
		assertEquals(2f, doc.getViewZoomX(), 0f);
		assertTrue(editor.getCurrentTool() instanceof DocumentTool);

		// back on the document resets the view to fit
		editor.onBackPressed();
		waitForWorker();
		assertTrue(doc.getViewZoomX() < 2f);

		assertEquals("view changes leave no history step", steps, history().getCurrentPosition());
	}

	private void key(int keyCode)
	{
		assertTrue(editor.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode)));
		idle();
	}

	private String getString(int res)
	{
		return editor.getString(res);
	}
}
