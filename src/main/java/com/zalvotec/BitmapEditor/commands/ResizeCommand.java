/*
 * Scales the target layers with a bicubic filter in one of two modes chosen by the second
 * constructor parameter. Relative to the canvas, every layer's size and position are scaled by the
 * ratio of the selection size to the document size, and the document takes the selection's size.
 * Otherwise each layer is stretched to exactly the selection rectangle and moved to its top-left.
 */
package com.zalvotec.BitmapEditor.commands;

import android.graphics.Rect;

import com.zalvotec.BitmapEditor.BEDocument;
import com.zalvotec.BitmapEditor.BELayer;
import com.zalvotec.BitmapEditor.filters.image.BicubicScaleFilter;
import com.zalvotec.classes.java.awt.image.BufferedImage;
import com.zalvotec.debug.D;

import java.io.IOException;

public class ResizeCommand extends AbstractCommand {

    public static final String NAME = "resize";

    /**
     * parameters[0]: the target size and, in the absolute mode, also the target position.
     */
    protected Rect pSelection;
    /**
     * parameters[1]: true scales everything proportionally and resizes the document.
     */
    protected boolean pRelativeToCanvas;

    public ResizeCommand(BEDocument doc, Object ... parameters) {
        super(doc, NAME, parameters);
        pSelection = (Rect)parameters[0];
        pRelativeToCanvas = (Boolean)parameters[1];
    }

    @Override
    public void execute(boolean preview, Object ... parameters) throws IOException {

        int x = pSelection.left;
        int y = pSelection.top;
        int width  = pSelection.width();
        int height = pSelection.height();

        float scaleX = 0;
        float scaleY = 0;

        if(pRelativeToCanvas) {
            // Ratio of new to old canvas size; a 400x300 selection on an 800x600 document gives
            // 0.5 on both axes.
            scaleX = ((float)width / doc.getWidth());
            scaleY = ((float)height / doc.getHeight());
        }

        for(BELayer layer : getTargetLayers()) {

            BufferedImage bmp = layer.getBitmap();
            int layerW = bmp.getWidth();
            int layerH = bmp.getHeight();

            // A selection with no area leaves every layer unchanged, since this check fails
            // identically for each one.
            if(width  <= 0 || height <= 0) {
                D.e("ERROR!!! crop data incorrect!");
                continue;
            }

            if(pRelativeToCanvas) {
                // Layer size times the ratio, truncated: a 250-wide layer at scaleX 0.5 becomes
                // 125 wide, and its x of 100 becomes 50 below.
                BicubicScaleFilter resize = new BicubicScaleFilter((int)(layerW * scaleX), (int)(layerH * scaleY), doc.worker);
                layer.setBitmap(resize.filter(bmp, null));
                layer.setX((int) (layer.getX() * scaleX));
                layer.setY((int) (layer.getY() * scaleY));
            } else {
                BicubicScaleFilter resize = new BicubicScaleFilter(width, height, doc.worker);
                layer.setBitmap(resize.filter(bmp, null));
                layer.setX(x);
                layer.setY(y);
            }
        }

        // Only the relative mode changes the document size; the absolute mode keeps the canvas as
        // it is.
        if(pRelativeToCanvas) {
            // relative resize (resizes all pixels on canvas.. ie. up, down or global zoom of image)
            doc.setSize(width, height);
        }

    }

}
