/*
 * Checks that the layered formats keep every layer when a document is saved and opened again.
 * roundTrip builds a 40 by 30 gallery image with a colour, a shape and a text layer, each given
 * its own name, position, opacity or blend. It saves the document in the given format to a picker
 * document, opens that document in a second tab, and compares each layer's class, name, bounds,
 * opacity and blend with what was saved. save wraps the tab's asynchronous save and waits for its
 * completion result. The overwrite test uses file modification times to see which file an
 * overwrite actually writes.
 */
package com.solvelin.TextureEditor.activities.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;

import com.solvelin.ImageEditor.activities.editor.EditorTestBase;
import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.activities.editor.TEEditorActivity;
import com.solvelin.TextureEditor.commands.AddLayerCommand;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.SaveFormat;
import com.solvelin.TextureEditor.documents.layers.ColorLayer;
import com.solvelin.TextureEditor.documents.layers.ShapeLayer;
import com.solvelin.TextureEditor.documents.layers.TextLayer;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.appsupport.runnables.CompletionListener;
import com.solvelin.tengine.context.TContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The layered formats keep the layers: IEF (the serialized document and its textures) and LIM
 * (json and textures) written, then opened again.
 */
@RunWith(RobolectricTestRunner.class)
public class LayeredFilesTest extends EditorTestBase {

	@Test
	public void iefKeepsLayersNamesSizesPositionsOpacityAndBlend() throws Exception {
		roundTrip(SaveFormat.IEF, "project.ief");
	}

	@Test
	public void limKeepsLayersNamesSizesPositionsOpacityAndBlend() throws Exception {
		roundTrip(SaveFormat.LIM, "project.lim");
	}

	/** Overwrite of an opened .lim, and of an .ief that is a copy of another, writes the opened file */
	@Test
	public void overwriteWritesTheOpenedLayeredFile() throws Exception {
		openNewImage(40, 30, Color.BLUE);
		waitForLoaded();
		// mine.ief is saved first and then copied to copy.ief; only the copy and the .lim file are
		// opened and overwritten.
		File mine = new File(context().getCacheDir(), "mine.ief"), copy = new File(context().getCacheDir(), "copy.ief");
		File lim = new File(context().getCacheDir(), "mine.lim");
		save(SaveFormat.IEF, Uri.fromFile(mine));
		save(SaveFormat.LIM, Uri.fromFile(lim));
		java.nio.file.Files.copy(mine.toPath(), copy.toPath());
		// All three files get modification time 1000. Each overwrite must move its opened file
		// past 1000, while mine.ief must keep 1000, showing the copy's overwrite did not go to the
		// file it was copied from.
		assertTrue(mine.setLastModified(1000));
		for (File opened : new File[]{copy, lim}) {
			assertTrue(opened.setLastModified(1000));
			// The tab count is captured before each open so the wait knows when the new tab
			// exists; it grows by one per turn of the loop.
			int tabs = editor.getTabs().size();
			controller.newIntent(editorIntent(TEEditorActivity.ACTION_OPEN).setData(Uri.fromFile(opened)));
			waitFor("the opened file's tab", () -> editor.getTabs().size() == tabs + 1);
			waitForLoaded();
			clickMenu(R.id.actionOverwrite);
			clickDialogButton(shownDialog("the replace question"), DialogInterface.BUTTON_POSITIVE);
			waitFor("the overwrite of " + opened.getName(), () -> opened.lastModified() > 1000 && !tab().isBlocked());
		}
		assertEquals(1000, mine.lastModified());
	}

	private void save(SaveFormat format, Uri uri) {
		// A null result means the save has not finished yet; the listener stores success, the wait
		// polls until a value is set, and a false value fails the test.
		AtomicReference<Boolean> result = new AtomicReference<>();
		tab().saveAsync(format, 100, uri, new CompletionListener() {
			@Override
			public void onComplete(boolean success, Throwable error) {
				result.set(success);
			}
		});
		waitFor("the save", () -> result.get() != null);
		assertTrue(result.get());
	}

	private void roundTrip(SaveFormat format, String fileName) throws Exception {
		openImage(galleryImage("base.png", 40, 30, Color.BLUE));
		waitForLoaded();
		ColorLayer color = new ColorLayer(10, 12, 0xFF00FF00);
		color.setName("Green");
		color.setLocation(3, 4);
		color.setOpacity(0.5f);
		color.setBlendMode(TContext.BlendMode.MULTIPLY);
		ShapeLayer shape = new ShapeLayer(20, 8, ShapeLayer.Shape.ELLIPSE);
		shape.setName("Oval");
		// A negative x checks that a position left of the canvas edge is kept.
		shape.setLocation(-5, 6);
		TextLayer text = new TextLayer("Hello");
		text.setLocation(1, 2);
		for (Layer l : new Layer[]{color, shape, text}) {
			tab().executeUsync(new AddLayerCommand<>(l));
			waitForWorker(); // the state persist thread ends before the next layer's menu changes the tools
		}
		waitFor("four layers", () -> document().getLayers().size() == 4);
		waitForWorker();
		List<Layer> saved = document().getLayers();

		// The save and the later open both use this same document uri.
		Uri document = pickerDocument(externalFile("Documents/" + fileName));
		save(format, document);

		TEApplicationTab first = tab();
		controller.newIntent(editorIntent(TEEditorActivity.ACTION_OPEN).setData(document));
		waitFor("the opened file's tab", () -> editor.getTabs().size() == 2);
		waitForLoaded();
		assertNotSame(first, tab());
		// The reopened tab keeps the format it was read in, as the same enum constant.
		assertSame(format, tab().saveFormat);

		Document opened = document();
		assertEquals(40, opened.getCanvasWidth());
		assertEquals(30, opened.getCanvasHeight());
		List<Layer> layers = opened.getLayers();
		assertEquals(saved.size(), layers.size());
		// Index 0 is the image layer from base.png, followed by the green, oval and text layers in
		// the order they were added, which is what the casts below rely on.
		for (int i = 0; i < layers.size(); i++) {
			Layer a = saved.get(i), b = layers.get(i);
			String at = "layer " + i;
			assertSame(at, a.getClass(), b.getClass());
			assertEquals(at, a.getName(), b.getName());
			assertEquals(at, a.getBounds(), b.getBounds());
			// Opacity is compared within 0.001 rather than exactly.
			assertEquals(at, a.getOpacity(), b.getOpacity(), 0.001f);
			assertEquals(at, a.getBlendMode(), b.getBlendMode());
		}
		assertEquals(0xFF00FF00, ((ColorLayer) layers.get(1)).getColor());
		assertSame(ShapeLayer.Shape.ELLIPSE, ((ShapeLayer) layers.get(2)).getShape());
		assertEquals("Hello", ((TextLayer) layers.get(3)).getText());
	}
}
