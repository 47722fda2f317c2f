/*
 * Checks that errors run through the editor's runHandled end in a dialog naming the cause: out of
 * RAM, out of device storage (an ENOSPC IOException wrapped in a RuntimeException) and a texture
 * too large.
 */
package com.solvelin.ImageEditor.activities.editor;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Color;

import com.solvelin.tengine.textures.TTexture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

/** An error in the editor shows what went wrong: out of memory, no space, texture too large */
@RunWith(RobolectricTestRunner.class)
public class ErrorDialogsTest extends EditorTestBase {

	private String dialogOf(Runnable failing) {
		editor.runHandled(failing);
		Dialog d = shownDialog("the error dialog");
		String text = dialogText(d);
		// shownDialog returns the last dialog still showing, so dismissing and idling here keeps
		// the next call from finding this one again.
		d.dismiss();
		idle();
		return text;
	}

	@Test
	public void knownErrorsExplainThemselves() {
		openNewImage(40, 30, Color.WHITE);
		waitForLoaded();

		assertTrue(dialogOf(() -> {
			throw new OutOfMemoryError();
		}).contains("Out of RAM memory"));
		assertTrue(dialogOf(() -> {
			throw new RuntimeException(new IOException("write failed: ENOSPC (No space left on device)"));
		}).contains("Out of device memory"));
		// Creating an 8192 x 16 texture is expected to fail, and the message must name the size as
		// 8192x16.
		String tooLarge = dialogOf(() -> new TTexture(8192, 16, false));
		assertTrue(tooLarge, tooLarge.contains("Texture too large") && tooLarge.contains("8192x16"));
	}
}
