/*
 * Checks the layers panel. It stays closed with one layer and opens once a second is added. It
 * lists the layers top first, selects a layer on a tap, hides it on a long press and loads a
 * thumbnail for each row. The drawer's slide advances only through isOpen, one step per call while
 * waitFor polls it.
 */
package com.solvelin.ImageEditor.activities.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.commands.AddLayerCommand;
import com.solvelin.TextureEditor.documents.layers.ColorLayer;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.widgets.LayerListView;
import com.solvelin.TextureEditor.widgets.LayerThumbView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The layers panel lists the layers with thumbnails; a tap selects, a long press hides */
@RunWith(RobolectricTestRunner.class)
public class LayersPanelTest extends EditorTestBase {

	@Test
	public void layersPanelListsSelectsAndHidesLayers() {
		openNewImage(40, 30, 0xFFFFFFFF);
		waitForLoaded();
		LayerListView panel = editor.getLayersView();
		assertFalse("one layer: the panel stays closed", isOpen());

		ColorLayer red = new ColorLayer(10, 10, 0xFFFF0000);
		red.setName("Red");
		tab().executeUsync(new AddLayerCommand<>(red));
		// The added red layer reaches the panel asynchronously, so the item count is polled.
		waitFor("two layers in the panel", () -> panel.getItemsCount() == 2);
		waitFor("the panel to open", this::isOpen);

		// the top layer is listed first
		com.solvelin.appsupport.components.ListView<?> items = panel;
		LayerThumbView top = (LayerThumbView) items.getItemAt(0);
		LayerThumbView bottom = (LayerThumbView) items.getItemAt(1);
		// Item 0 is the layer added last, Red, and item 1 is the background.
		assertEquals("Red", top.getText().toString());
		Layer background = document().getLayers().get(0);

		bottom.performClick();
		idle();
		assertSame(background, document().getSelectedLayer());

		bottom.performLongClick();
		idle();
		// The long press hides the layer without changing it as the selection, and the row's
		// visibleOverlay view turns visible to mark it hidden.
		assertFalse(background.getVisible());
		assertEquals(View.VISIBLE, bottom.findViewById(R.id.visibleOverlay).getVisibility());

		ImageView thumb = top.findViewById(R.id.thumbView);
		// The thumbnail is set after the row appears, so the view is polled until it holds a
		// bitmap drawable.
		waitFor("the layer's thumbnail", () -> thumb.getDrawable() instanceof BitmapDrawable);
		Bitmap b = ((BitmapDrawable) thumb.getDrawable()).getBitmap();
		assertTrue(b.getWidth() > 0 && b.getHeight() > 0);
	}

	/** The panel's slide runs on frames, which nothing draws here: each call draws one */
	private boolean isOpen() {
		androidx.drawerlayout.widget.DrawerLayout drawers = editor.findViewById(R.id.layers_drawer_layout);
		drawers.computeScroll();
		return drawers.isDrawerOpen(android.view.Gravity.RIGHT);
	}
}
