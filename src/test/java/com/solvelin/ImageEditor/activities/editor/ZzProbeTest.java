package com.solvelin.ImageEditor.activities.editor;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = ZzProbeShadow.class)
public class ZzProbeTest extends EditorTestBase {
	static void dump(View v, String ind) {
		String id = "";
		try { if (v.getId() != View.NO_ID) id = v.getResources().getResourceEntryName(v.getId()); } catch (Throwable t) {}
		System.out.println("PROBE " + ind + v.getClass().getSimpleName() + " " + id + " " + v.getWidth() + "x" + v.getHeight() + " vis=" + v.getVisibility());
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
	}
	@Test
	public void probe() throws Exception {
		Object egl = javax.microedition.khronos.egl.EGLContext.getEGL();
		System.out.println("PROBE egl=" + egl.getClass() + " from " + egl.getClass().getProtectionDomain().getCodeSource());
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> { System.out.println("PROBE uncaught in " + t.getName()); e.printStackTrace(System.out); });
		grantStoragePermissions();
		android.net.Uri u = galleryImage("p.png", 40, 30, Color.BLUE);
		controller = org.robolectric.Robolectric.buildActivity(IEEditorActivity.class, editorIntent(com.solvelin.TextureEditor.activities.editor.TEEditorActivity.ACTION_NEW).setData(u)).create();
		editor = controller.get();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> { System.out.println("PROBE uncaught3 in " + t.getName()); e.printStackTrace(System.out); });
		controller.start().postCreate(null).resume().visible();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> { System.out.println("PROBE uncaught2 in " + t.getName()); e.printStackTrace(System.out); });
		for (int i = 0; i < 30; i++) { idle(); Thread.sleep(100); }
		for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			System.out.println("PROBE thread " + e.getKey().getName() + " " + e.getKey().getState());
			if (e.getKey().getName().contains("GL") || e.getKey().getName().contains("TRenderer")) for (StackTraceElement st : e.getValue()) System.out.println("PROBE    " + st);
		}
		System.out.println("PROBE dialog=" + org.robolectric.shadows.ShadowDialog.getLatestDialog());
		android.view.View gl = editor.findViewById(com.solvelin.TextureEditor.R.id.renderer);
		System.out.println("PROBE gl attached=" + gl.isAttachedToWindow());
		android.opengl.GLSurfaceView sv = (android.opengl.GLSurfaceView) ((ViewGroup) gl).getChildAt(0);
		for (String f : new String[]{"mGLThread","mDetached","mRenderer"}) { java.lang.reflect.Field fl = android.opengl.GLSurfaceView.class.getDeclaredField(f); fl.setAccessible(true); Object o = fl.get(sv); System.out.println("PROBE sv." + f + "=" + o + (o instanceof Thread ? " alive=" + ((Thread) o).isAlive() + " state=" + ((Thread) o).getState() : "")); }
		Object th = null; { java.lang.reflect.Field fl = android.opengl.GLSurfaceView.class.getDeclaredField("mGLThread"); fl.setAccessible(true); th = fl.get(sv); }
		for (java.lang.reflect.Field f : th.getClass().getDeclaredFields()) { f.setAccessible(true); if (f.getType().isPrimitive()) System.out.println("PROBE th." + f.getName() + "=" + f.get(th)); }
		System.out.println("PROBE shadow=" + org.robolectric.shadow.api.Shadow.extract(sv).getClass());
		System.out.println("PROBE tabs=" + editor.getTabs().size() + " sel=" + editor.getSelectedTab());
		if (editor.getSelectedTab() != null) System.out.println("PROBE ctx=" + document().getContext() + " layers=" + document().getLayers() + " blocked=" + tab().isBlocked());
	}
}
