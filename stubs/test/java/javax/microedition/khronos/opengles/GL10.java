// Stand-in for javax.microedition.khronos.opengles.GL10 under Robolectric (ahead of android-all on the class path): the type only, not extending GL.
package javax.microedition.khronos.opengles;

/**
 * Robolectric loads javax.microedition.khronos.opengles.GL inside its sandbox but GL10 (like all
 * javax.*) outside it, where android-all's GL10 would load a second GL. Two GLs make every call to
 * EGLContext.getGL() - GLSurfaceView's GL thread, TContext - fail with a LinkageError (loader
 * constraint violation). This GL10 names no GL, so only the sandbox's GL exists. The GPU stand-in
 * has no GL object (EGLContextImpl.getGL() is null): GL10 is only a parameter type here.
 */
public interface GL10 {
}
