package zzdebug;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class GlesProbeTest {
	@Test public void probe() throws Exception {
		System.out.println("VENDOR=" + GLES20.glGetString(GLES20.GL_VENDOR));
		GLSurfaceView v = new GLSurfaceView(RuntimeEnvironment.getApplication());
		System.out.println("SHADOW=" + Shadow.extract(v).getClass());
		System.out.println("EGL=" + javax.microedition.khronos.egl.EGLContext.getEGL().getClass() + " " + javax.microedition.khronos.egl.EGLContext.getEGL().getClass().getProtectionDomain().getCodeSource());
	}
}
