/*
 * Flips or rotates the target layers with a FlipFilter, on the fast rendering when previewing and
 * on the layer itself otherwise, then moves each layer to keep its place. When applied globally,
 * layers are placed as mirrored or rotated about the canvas, and a rotation swaps the canvas width
 * and height. Otherwise a rotated layer is recentred and an optional translation from the
 * arguments is added.
 */
package com.zalvotec.BitmapEditor.commands;

import com.zalvotec.BitmapEditor.BEDocument;
import com.zalvotec.BitmapEditor.BELayer;
import com.zalvotec.BitmapEditor.BEPainter;
import com.zalvotec.BitmapEditor.filters.image.FlipFilter;

import java.io.IOException;

public class FlipCommand extends AbstractCommand {
    public static final String NAME = "flip";
    /**
     * Flip type passed to {@link FlipFilter}.
     */
    protected int pType;
    /**
     * Set only when at least three arguments are given; otherwise no translation is added.
     */
    protected Float pTranslateX = null, pTranslateY = null;

    public FlipCommand(BEDocument document, Object... args) {
        super(document, NAME, args); // args == pArgs

        pType = (Integer) args[0];
        if (args.length >= 3) {
            pTranslateX = (Float) args[1];
            pTranslateY = (Float) args[2];
        }
    }

    @Override
    public void execute(boolean preview, Object... args) throws IOException {
        // types 4 and 5 rotate and swap width and height
        boolean doxy = (pType == 4 || pType == 5);

        int canvasWidth = doc.getWidth(), canvasHeight = doc.getHeight();
        FlipFilter filter = new FlipFilter(pType, doc.worker);
        for (BELayer layer : getTargetLayers()) {
            // Size and position are read before the filter runs, so the placement below uses the
            // pre-flip geometry.
            int w = layer.getWidth(), h = layer.getHeight(), x = layer.getX(), y = layer.getY();
            if (preview) {
                doc.getPainter().renderLayer(layer, doc.getPainter().getCanvasRectF(),
                        new BEPainter.RenderOpts(BELayer.RenderType.FAST, false, false)).setFilter(filter);
            } else
                layer.applyFilter(filter);

            if (applyGlobally()) {
                if (pType == 4) {
                    // Example for type 4 on a 400x300 canvas: a 50x30 layer at (10, 20) moves to x
                    // = 300 - 20 - 30 = 250, y = 10.
                    layer.setX(canvasHeight-y-h);
                    layer.setY(x);
                } else if (pType == 5) {
                    layer.setX(y);
                    // Type 5 with the same layer gives x = 20, y = 400 - 10 - 50 = 340.
                    layer.setY(canvasWidth-x-w);
                } else {
                    // Mirroring keeps the gap to the opposite edge: a layer whose right is 60 on a
                    // 400 wide canvas moves to x 340.
                    if (pType == 1 || pType == 3)
                        layer.setX(canvasWidth - layer.getRight());
                    if (pType == 2 || pType == 3)
                        layer.setY(canvasHeight - layer.getBottom());
                }
            } else { // code executed when small layer (or selection) is flipped:
                if (doxy) { // rotation - keep the layer around its previous center
                    // If the filter swaps the layer's size, e.g. 50x30 at x 10 becomes 30 wide, x
                    // becomes 10 - 15 + 25 = 20, keeping the centre at 35.
                    int newX = (int) (layer.getX() - layer.getWidth() / 2f + w / 2f);
                    int newY = (int) (layer.getY() - layer.getHeight() / 2f + h / 2f);
                    layer.setX(newX);
                    layer.setY(newY);
                }
                if (pTranslateX != null) { // flip layer via translation
                    layer.setX(layer.getX() + (int) pTranslateX.floatValue());
                }
                if (pTranslateY != null) {
                    layer.setY(layer.getY() + (int) pTranslateY.floatValue());
                }
            }
        }

        // Done once after all layers, so every placement above uses the original canvas size.
        if (applyGlobally() && doxy)
            doc.setSize(canvasHeight, canvasWidth, true);
    }
}
