/*
 * Rotates target layers by an angle in degrees, either around the document center (global) or
 * around each layer's own center. getRotatedRectBoundingBox gives the axis-aligned box of a
 * rectangle rotated about a point, and execute uses it to reposition each layer before replacing
 * its bitmap with the RotateFilter output. In global mode, the rotated box of a selection-sized
 * rectangle becomes the new document size, and the painter view is shifted by the same offset as
 * the layers.
 */
package com.zalvotec.BitmapEditor.commands;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.zalvotec.BitmapEditor.BEDocument;
import com.zalvotec.BitmapEditor.BELayer;
import com.zalvotec.BitmapEditor.filters.image.RotateFilter;
import com.zalvotec.classes.java.awt.image.BufferedImage;
import com.zalvotec.helpers.Geom;

import java.io.IOException;

public class RotateCommand extends AbstractCommand {

	public static final String NAME = "rotate";

	protected Rect pSelection;
	/**
	 * parameters[1], in degrees.
	 */
	protected float pAngle;

	public RotateCommand(BEDocument doc, Object ... parameters) {
		super(doc, NAME, parameters);
		pSelection = (Rect)parameters[0];
		pAngle = (Float)parameters[1];
	}

	@Override
	public void execute(boolean preview, Object ... parameters) throws IOException {

		final PointF doccenter = new PointF(doc.getWidth()/2f, doc.getHeight()/2f);
		// A selection-sized rectangle at the origin rotated about the document center; its
		// left/top is the shift that moves globally rotated layers into the new canvas.
		final Rect selbox = getRotatedRectBoundingBox(new Rect(0,0,pSelection.width(),pSelection.height()), doccenter, pAngle);
		for(BELayer layer : getTargetLayers()) {

			final Rect layerRect = layer.getCanvasRect();

			if(applyGlobally()) {
				final Rect bounds = getRotatedRectBoundingBox(layerRect, doccenter, pAngle);
				// Subtracting selbox's origin expresses the rotated position relative to the new
				// canvas, which begins at selbox's top-left.
				layer.setX(bounds.left - selbox.left);
				layer.setY(bounds.top - selbox.top);
			} else {
				// Rotating about the layer's own center leaves that center in place; only the
				// top-left moves to the rotated box's corner.
				final PointF center = new PointF(layer.getX() + layer.getWidth()/2f, layer.getY() + layer.getHeight()/2f);
				final Rect bounds = getRotatedRectBoundingBox(layerRect, center, pAngle);
				layer.setX(bounds.left);
				layer.setY(bounds.top);
			}

			final BufferedImage bmp = layer.getBitmap();
			final RotateFilter rotate = new RotateFilter((float)Math.toRadians(pAngle), doc.worker);
			layer.setBitmap(rotate.filter(bmp, null));
		}

		// we need to transform the view offset using the same rotation that we used for the objects
		if(applyGlobally()) {
            // The view is moved by the same selbox offset as the layers so the visible content
            // stays aligned.
            doc.getPainter().setView(doc.getPainter().getViewX() - selbox.left, doc.getPainter().getViewY() - selbox.top);
            doc.setSize(selbox.width(), selbox.height());
        }
	}

	protected Rect getRotatedRectBoundingBox(Rect rect, PointF center, float angle) {
		// Uses the command's angle, negated.
		final double rad = Math.toRadians(-pAngle);
		final float cosvalue = (float)Math.cos(rad);
		final float cos = Math.abs(cosvalue);
		final float sinvalue = (float)Math.sin(rad);
		final float sin = Math.abs(sinvalue);
		final float halfWidth  = rect.width() / 2f;
		final float halfHeight = rect.height() / 2f;
		final float selCenterX = rect.left + halfWidth - center.x;
		final float selCenterY = rect.top  + halfHeight - center.y;

		// rotate the rect's center around the given center
		final float rectCenterX = selCenterX*cosvalue - selCenterY*sinvalue + center.x;
		final float rectCenterY = selCenterX*sinvalue + selCenterY*cosvalue + center.y;
		// bounding box (axially aligned bounding box)
		final float boundX = halfWidth * cos + halfHeight * sin;
		final float boundY = halfWidth * sin + halfHeight * cos;
		final Rect bounds = Geom.round(new RectF(
				rectCenterX - boundX, rectCenterY - boundY, rectCenterX + boundX, rectCenterY + boundY));
		return bounds;
	}

}
