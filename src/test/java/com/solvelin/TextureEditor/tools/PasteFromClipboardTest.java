/*
 * Checks that an image on the system clipboard becomes a new layer: galleryImage makes a 30x20 red
 * PNG, its content URI is set as the primary clip, and clicking the paste item must leave one
 * AddLayerCommand step.
 */
package com.solvelin.TextureEditor.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.commands.AddLayerCommand;
import com.solvelin.TextureEditor.documents.layers.ImageLayer;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Paste an image from the clipboard as a new layer */
@RunWith(RobolectricTestRunner.class)
public class PasteFromClipboardTest extends ToolTestBase
{
	@Test
	public void clipboardImageBecomesALayer() throws Exception
	{
		newDocument(200, 100, 0xFFFFFFFF);
		Uri image = galleryImage("clip.png", 30, 20, 0xFFFF0000);
		ClipboardManager cm = (ClipboardManager) editor.getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setPrimaryClip(ClipData.newUri(editor.getContentResolver(), "image", image));

		stepOf(AddLayerCommand.class, () -> menu(R.id.actionPasteFromClipboard));
		// Index 1 is the layer above the background at index 0; it takes the image's size, not the
		// 200x100 canvas size.
		Layer pasted = document().getLayers().get(1);
		assertTrue(pasted instanceof ImageLayer);
		assertEquals(30, pasted.getWidth());
		assertEquals(20, pasted.getHeight());
	}
}
