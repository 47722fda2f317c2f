/*
 * Checks that XGL's glGetIntegerv wrapper turns a pending GL error into a GLException only while
 * the static XGLH.CHECK_ALL_ERRORS flag is set. With the flag off, the error stays queued for the
 * caller's own glGetError. The flag is global, so its old value is restored in a finally block.
 */
package com.solvelin.tengine.gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.opengl.GLES20;
import android.opengl.GLException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XGLTest {

	/**
	 * Not a valid pname for glGetIntegerv, so the call raises GL_INVALID_ENUM.
	 */
	private static final int UNKNOWN_PNAME = 0x7FFF;

	@Test
	public void glErrorBecomesGLExceptionOnlyWhenCheckingIsOn() {
		boolean old = XGLH.CHECK_ALL_ERRORS;
		int[] params = new int[2];
		// glGetError clears one pending error, so the assertions below see only errors raised in
		// this test.
		GLES20.glGetError(); // an error an earlier test left on this thread
		try {
			// off: the error stays pending for the next check
			XGLH.CHECK_ALL_ERRORS = false;
			XGL.glGetIntegerv(UNKNOWN_PNAME, params, 0);
			assertEquals(GLES20.GL_INVALID_ENUM, GLES20.glGetError());

			XGLH.CHECK_ALL_ERRORS = true;
			XGL.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, params, 0);
			// A valid query must succeed without an exception while checking is on.
			assertTrue(params[0] > 0);
			try {
				XGL.glGetIntegerv(UNKNOWN_PNAME, params, 0);
				fail("GL_INVALID_ENUM not reported");
			} catch (GLException e) {
				// The message names the function and prints the unknown value as eight hex digits.
				assertTrue(e.getMessage(), e.getMessage().startsWith("GL_INVALID_ENUM on glGetIntegerv(pname: [UNKNOWN CONSTANT 0x00007FFF]"));
			}
			// The checked call has already read the error, so none is left pending.
			assertEquals(GLES20.GL_NO_ERROR, GLES20.glGetError());
		} finally {
			XGLH.CHECK_ALL_ERRORS = old;
		}
	}
}
