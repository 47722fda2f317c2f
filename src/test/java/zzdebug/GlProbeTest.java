package zzdebug;

import android.view.View;
import android.view.ViewGroup;
import com.solvelin.ImageEditor.activities.editor.EditorTestBase;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GlProbeTest extends EditorTestBase {
	static void dump(View v, String ind) {
		System.out.println(ind + v.getClass().getName() + " " + v.getWidth() + "x" + v.getHeight() + " vis=" + v.getVisibility());
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
	}
	@Test public void probe() throws Exception {
		openNewImage(60, 40, 0xFFFFFFFF);
		for (int i = 0; i < 50; i++) { idle(); Thread.sleep(50); }
		System.out.println("tab=" + editor.getSelectedTab());
		dump(editor.getWindow().getDecorView(), "");
		for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			System.out.println("THREAD " + e.getKey().getName());
			for (int k = 0; k < Math.min(8, e.getValue().length); k++) System.out.println("   " + e.getValue()[k]);
		}
	}
}
