package com.solvelin.ImageEditor.activities.editor;

import android.opengl.GLSurfaceView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GLSurfaceView.class)
public class ZzProbeShadow extends com.solvelin.tengine.gpu.ShadowGLSurfaceViewWindow {
	@Implementation
	@Override
	protected void onPause() {
		new Throwable("PROBE onPause").printStackTrace(System.out);
		super.onPause();
	}
	@Implementation
	@Override
	protected void onAttachedToWindow() {
		System.out.println("PROBE attach " + Thread.currentThread().getName());
		super.onAttachedToWindow();
	}
	@Implementation
	@Override
	protected void onDetachedFromWindow() {
		new Throwable("PROBE detach").printStackTrace(System.out);
		super.onDetachedFromWindow();
	}
}
