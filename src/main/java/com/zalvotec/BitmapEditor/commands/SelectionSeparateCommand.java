/*
 * Cuts or copies the selected area out of each target layer. The selection is sorted, clipped to
 * each layer's canvas rectangle and converted to layer-local coordinates. Depending on two flags,
 * the area is then cleared in the source and/or copied into a new layer at the same canvas
 * position with the source's alpha and overlay. lastExecutionInfo records the new layer.
 */
package com.zalvotec.BitmapEditor.commands;

import android.graphics.Rect;

import com.zalvotec.BitmapEditor.BEDocument;
import com.zalvotec.BitmapEditor.BELayer;
import com.zalvotec.classes.java.awt.image.BufferedImage;
import com.zalvotec.helpers.Geom;

import java.io.IOException;
import java.util.List;

public class SelectionSeparateCommand extends AbstractCommand {

	public static final String NAME = "separate";

	protected Rect     pSelection;
	/**
	 * parameters[1]: clear the selected area from the source layer.
	 */
	protected Boolean  pDeleteSelection;
	/**
	 * parameters[2]: copy the selected area into a new layer.
	 */
	protected Boolean  pNewFromSelection;

	public class ExecutionInfo {
		public BELayer newLayer;
	}

	/**
	 * Replaced on each execute; with several target layers newLayer holds the last one created,
	 * and stays null when none is.
	 */
	public ExecutionInfo lastExecutionInfo;

	public SelectionSeparateCommand(BEDocument doc, Object ... parameters) {
		super(doc, NAME, parameters);
		pSelection        = (Rect)parameters[0];
		pDeleteSelection  = (Boolean)parameters[1];
		pNewFromSelection = (Boolean)parameters[2];
	}

	@Override
	public void execute(boolean preview, Object ... parameters) throws IOException {

		lastExecutionInfo = new ExecutionInfo();

		final List<BELayer> layers = getTargetLayers();
		for(BELayer layer : layers) {
			final BufferedImage bmp = layer.getBitmap(pDeleteSelection);
			// Sorting first lets a selection dragged right-to-left or bottom-to-top still produce
			// a positive area.
			final Rect selection = Geom.intersect(layer.getCanvasRect(), Geom.sort(pSelection));

			if(Geom.area(selection) > 0) {
				final Rect newRect = Geom.relative(selection, layer.getCanvasRect());
				BufferedImage newLayerBmp = null;
				if(pNewFromSelection) {
					// The copy is taken before clearing, so the new layer gets the original
					// pixels.
					newLayerBmp = bmp.getRectangleImage(newRect);
				}
				if(pDeleteSelection) {
					// fill area with blank content, this will effectively remove the area from the image
					bmp.fillRect(0, newRect);
					layer.setBitmap(bmp);
				}
				if(pNewFromSelection) {
					// Positioned at the clipped selection's canvas top-left, so the copied pixels
					// stay where they were.
					final BELayer newLayer = new BELayer(selection.left, selection.top, layer.getAlpha(),
							layer.getOverlay(), null, new BufferedImage(newLayerBmp, doc.worker), layer.doc);
					doc.layersHistory.addLayer(newLayer);
					lastExecutionInfo.newLayer = newLayer;
				}
			}
		}
	}
}
