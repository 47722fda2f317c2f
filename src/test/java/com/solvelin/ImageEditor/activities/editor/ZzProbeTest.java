package com.solvelin.ImageEditor.activities.editor;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZzProbeTest extends EditorTestBase {
	static void dump(View v, String ind) {
		String id = "";
		try { if (v.getId() != View.NO_ID) id = v.getResources().getResourceEntryName(v.getId()); } catch (Throwable t) {}
		System.out.println("PROBE " + ind + v.getClass().getSimpleName() + " " + id + " " + v.getWidth() + "x" + v.getHeight() + " vis=" + v.getVisibility());
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
	}
	@Test
	public void probe() throws Exception {
		openImage(galleryImage("p.png", 40, 30, Color.BLUE));
		for (int i = 0; i < 30; i++) { idle(); Thread.sleep(100); }
		dump(editor.getWindow().getDecorView(), "");
		System.out.println("PROBE tabs=" + editor.getTabs().size() + " sel=" + editor.getSelectedTab());
		if (editor.getSelectedTab() != null) System.out.println("PROBE ctx=" + document().getContext() + " layers=" + document().getLayers() + " blocked=" + tab().isBlocked());
	}
}
