/*
 * Applies an android Matrix to the target layers through MatrixFilter. Each layer's bitmap is
 * replaced by the filtered one, and its new position is derived by mapping the layer's center
 * through the matrix. In global mode, the document is resized to the transformed bounding box of
 * the canvas rectangle, layers are shifted into that box, and the painter view is moved by the
 * change in center.
 */
package com.zalvotec.BitmapEditor.commands;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;

import com.zalvotec.BitmapEditor.BEDocument;
import com.zalvotec.BitmapEditor.BELayer;
import com.zalvotec.BitmapEditor.filters.image.MatrixFilter;
import com.zalvotec.classes.java.awt.image.BufferedImage;
import com.zalvotec.helpers.Geom;

import java.io.IOException;

public class TransformCommand extends AbstractCommand {

    public static final String NAME = "transform";
    protected Matrix pMatrix;

    public TransformCommand(BEDocument doc, Object ... parameters) {
        super(doc, NAME, parameters);

        // Accepts either nine matrix values, as Matrix.setValues takes, or a Matrix, which is
        // stored by reference.
        if(parameters[0] instanceof float[]) {
            final float matrix[] = (float[])parameters[0];
            pMatrix = new Matrix();
            pMatrix.setValues(matrix);
        } else {
            pMatrix = (Matrix)parameters[0];
        }
    }

    @Override
    public void execute(boolean preview, Object ... parameters) throws IOException {

        final MatrixFilter filter = new MatrixFilter(pMatrix, true, doc.worker);

        final Rect input = doc.getPainter().getCanvasRect();
        // The whole canvas after transformation; it sizes the document and offsets layers only in
        // global mode.
        final Rect output = filter.getTransformedBoundingBox(input);

        for(BELayer layer : getTargetLayers()) {
            final BufferedImage bmp = layer.getBitmap();
            final BufferedImage newbmp = filter.filter(bmp, null);
            final Rect filterCropRect = filter.getAutocropRect();
            final Rect filterUncropRect = filter.getUncroppedRect();
            // instead of using layer bounds, move the center using the matrix and read its top/left bound
            final PointF newcenter = Geom.mapMatrix(layer.getCenter(), pMatrix);
            // In global mode, positions are shifted by output's top-left so the new canvas starts
            // at 0.
            final float outboundsX = applyGlobally() ? output.left : 0;
            final float outboundsY = applyGlobally() ? output.top : 0;
            layer.setX(Math.round(newcenter.x + filterCropRect.left - filterUncropRect.width() / 2f - outboundsX));
            layer.setY(Math.round(newcenter.y + filterCropRect.top - filterUncropRect.height() / 2f - outboundsY));
            layer.setBitmap(newbmp);
        }

        if(applyGlobally()) {
            // New canvas center minus old; an 800x600 canvas at the origin transformed to 1000x700
            // gives (100,50), and the view moves by that amount.
            final PointF changecenter = Geom.substract(
                    new PointF(output.width() / 2f, output.height() / 2f),
                    Geom.center(input));
            doc.setSize(output.width(), output.height());
            doc.getPainter().setView(doc.getPainter().getViewX() + changecenter.x, doc.getPainter().getViewY() + changecenter.y);
        }

    }
}
