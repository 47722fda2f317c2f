/*
 * Crops target layers to a selection rectangle. Relative to the canvas, each layer is cut to the
 * part inside the selection, layers outside it are removed, and the document takes the selection's
 * size with coordinates rebased to its corner. Otherwise each layer's bitmap is replaced by the
 * selection's area and placed at it, and the document size is unchanged.
 */
package com.zalvotec.BitmapEditor.commands;

import android.graphics.Rect;
import android.graphics.RectF;

import com.zalvotec.BitmapEditor.BEDocument;
import com.zalvotec.BitmapEditor.BELayer;
import com.zalvotec.classes.java.awt.image.BufferedImage;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Geom;

import java.io.IOException;

public class CropCommand extends AbstractCommand {

    public static final String NAME = "crop";

    protected Rect pSelection;
    protected boolean pRelativeToCanvas; //relative to canvas or as is if false


    public CropCommand(BEDocument doc, Object... params) {
        super(doc, NAME, params);

        // The selection may come as a Rect or as a RectF, which is rounded through Geom.round.
        pSelection = (params[0] instanceof Rect) ? (Rect)params[0] : Geom.round((RectF)params[0]);
        pRelativeToCanvas = (Boolean)params[1];
    }

    @Override
    public void execute(boolean previewOnly, Object... params) throws IOException {

        Rect selRect = Geom.sort(pSelection);

        D.w("selRect="+ selRect);

        // A selection with no area removes every target layer instead of cropping.
        if(Geom.area(selRect) > 0) {

            //if no layer ids specified crop all the layers
            for(BELayer layer : getTargetLayers()) {
                Rect rect = new Rect(selRect);

                if(pRelativeToCanvas) {

                    //intersect with the layer's canvas rect
                    final Rect layerCanvasRect = layer.getCanvasRect();
                    D.w("layerCanvasRect="+ layerCanvasRect);
                    // Rect.intersect shrinks rect to the overlap and returns false when there is
                    // none.
                    boolean intersectsCanvas = rect.intersect(layerCanvasRect);
                    D.w("rect="+ rect);
                    D.w("intersectsCanvas="+ intersectsCanvas);
                    if (!intersectsCanvas) {
                        doc.layersHistory.removeLayer(layer);
                        continue;
                    }
                }

                BufferedImage oldImage = layer.getBitmap();
                BufferedImage newImage = new BufferedImage(rect.width(), rect.height(), doc.worker);
                newImage.fillRect(0, 0, 0, rect.width(), rect.height());
                // The old bitmap is drawn offset so its pixels keep their document position inside
                // the new rectangle.
                newImage.drawImageReplace(oldImage, layer.getX() - rect.left, layer.getY() - rect.top);

                layer.setBitmap(newImage);
                if(pRelativeToCanvas) {
                    // Positions are rebased to the selection's corner because the document origin
                    // moves there: a selection left of 50 and an overlap left of 80 give x 30.
                    layer.setX(rect.left - selRect.left);
                    layer.setY(rect.top - selRect.top);
                }
                else {
                    layer.setX(rect.left);
                    layer.setY(rect.top);
                }
            }

            //document size only changes if cropped relative to canvas
            if(pRelativeToCanvas) {
                doc.setSize(selRect.width(), selRect.height());
                doc.getPainter().scrollCanvasBy(selRect.left, selRect.top);
            }
        }
        else {
            for(BELayer layer : getTargetLayers()) {
                doc.layersHistory.removeLayer(layer);
            }
        }
    }
}
