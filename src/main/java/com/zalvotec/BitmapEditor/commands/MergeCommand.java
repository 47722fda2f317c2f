/*
 * Flattens the target layers into one new layer. _getBounds finds the union of their canvas
 * rectangles, then execute draws each layer's bitmap into a bitmap of that size using the layer's
 * overlay mode and alpha, deleting each source layer as it goes. Finally it adds the merged bitmap
 * at the union's top-left, with progress reported through doc.worker around the work.
 */
package com.zalvotec.BitmapEditor.commands;

import android.graphics.Rect;

import com.zalvotec.BitmapEditor.BEDocument;
import com.zalvotec.BitmapEditor.BELayer;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;
import java.util.List;

public class MergeCommand extends AbstractCommand {

	public static final String NAME = "merge";

	public MergeCommand(BEDocument doc, List<Integer> layerNums) {
		super(doc, NAME, layerNums, null);
	}

	protected Rect _getBounds(Iterable<BELayer> layers) {
		// Starts at opposite extremes so the first layer sets every edge and later layers only
		// widen it; e.g. layers (10,10)-(50,40) and (30,0)-(80,20) give (10,0)-(80,40).
		Rect bounds = new Rect(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);
		for(BELayer layer : layers) {
			if(layer.getX() < bounds.left)    bounds.left   = layer.getX();
			if(layer.getY() < bounds.top)     bounds.top    = layer.getY();
			if(layer.getRight() > bounds.right) bounds.right  = layer.getRight();
			if(layer.getBottom() > bounds.bottom) bounds.bottom = layer.getBottom();
		}
		return bounds;
	}

	@Override
	public void execute(boolean preview, Object ... parameters) throws IOException {
		List<BELayer> layers = getTargetLayers();
        Rect bounds = _getBounds(layers);

		doc.worker.onStartProgress("Applying effect", 100);

		BufferedImage bmp = new BufferedImage(bounds.width(), bounds.height(), doc.worker);
		doc.worker.onProgress(50);
		for(BELayer layer : layers) {
			// Offsets are relative to the union's top-left, so a layer at x=30 with bounds.left=10
			// lands at x=20 in the merged bitmap.
			bmp.drawImage(layer.getBitmap(),
					layer.getX() - bounds.left, layer.getY() - bounds.top,
					BEDocument.getOverlayComposite(layer.getOverlay(), layer.getAlpha(), doc.worker));

			doc.worker.deleteLayer(layer);
		}

		doc.worker.onProgress(75);
		// Placed at the union's origin so merged pixels keep their canvas positions.
		doc.worker.addLayer(bmp, false, bounds.left, bounds.top);
		doc.worker.onEndProgress("Applying effect");
	}

}
