/*
 * Crops the document or individual layers to their content. With no target IDs it unions all layer
 * bounds, shifts every layer so that union starts at (0, 0) and passes the union as the canvas
 * bounds; an empty document only gets a dialog. With targets, each layer becomes a writable raster
 * whose nonzero pixels getTrimmedBounds locates, and a cropped copy replaces it under the same ID
 * and position.
 */
package com.solvelin.TextureEditor.commands;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.commands.abstracts.Command;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.layers.ImageLayer;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.zalvotec.debug.D;

import java.util.List;

public class AutoCropCommand extends Command {

    private static final long serialVersionUID = -5466198109433846320L;

    @Override
    public void applyLog(Document document, Log log) {

        if (log.targetIds.length == 0) {
            // document mode: fit canvas to layers

            List<Layer> layers = document.getLayers();
            if (layers.size() > 0) {
                // Starts as an inverted rect so that the first union simply takes that layer's
                // bounds and later ones widen it; e.g. layers at (10,20)-(50,60) and
                // (30,5)-(80,40) give (10,5)-(80,60).
                Rect bounds0 = new Rect(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);
                for (Layer layer : layers)
                    bounds0.union(layer.getBounds());

                // This runs only after the whole union is known; with the union above, every layer
                // moves by (-10, -5).
                for (Layer layer : layers)
                    layer.setLocation(layer.getX() - bounds0.left, layer.getY() - bounds0.top);       // normalize the new layer bounds to (0, 0)

                document.setCanvasBounds(bounds0);

                TEApplication.getEditor().showMessage(R.string.t_tool_Autocrop_document_applied_toast);
            } else {
                TEApplication.getEditor().dialogInfo(R.string.t_tool_Autocrop_document_no_layers_dialog_title, R.string.t_tool_Autocrop_document_no_layers_dialog_message);
            }


        } else {
            // layer mode: crop layer bounds

            for (Layer l : log.getTargets(document, false)) {
                ImageLayer raster = _makeWritableRasterizedLayer(document, l);
                D.e("-- raster=" + raster);

                Bitmap pixels = raster.getTexture().readPixels(false);
                Rect bounds0 = getTrimmedBounds(pixels);

                // A fully transparent layer is cropped to a 1x1 area at its top-left corner rather
                // than to an empty layer.
                if (bounds0 == null)
                    bounds0 = new Rect(0, 0, 1, 1);

                ImageLayer rasterCropped = raster.rasterize(bounds0);
                rasterCropped.setId(l.getId());                                                 // keep layer ID the same
                // Trimmed bounds are local to the raster, so adding their left/top to the old
                // position keeps the content in place; a layer at (100, 50) trimmed from (12, 7)
                // lands at (112, 57).
                rasterCropped.setLocation(l.getX() + bounds0.left, l.getY() + bounds0.top);     // don't change layer global coordinates during crop

                document.replaceLayer(raster, rasterCropped);
                log.newSelection = rasterCropped;
            }

            TEApplication.getEditor().showMessage(R.string.t_tool_Autocrop_layer_applied_toast);

        }

    }

    @Override
    public String getDescription() {
        return getString(R.string.t_command_auto_crop);
    }

    @Override
    public int getIcon() {
        return R.drawable.baseline_fit_screen_24;
    }

    @Override
    public boolean requiresGLContext() {
        return true;
    }

    /**
     * @return rect of non-transparent area, or null if no area found
     */
    protected Rect getTrimmedBounds(Bitmap pixels) {
        int w = pixels.getWidth();
        int h = pixels.getHeight();
        int[] daPixels = new int[w * h];
        int startX = 0;
        int startY = 0;
        pixels.getPixels(daPixels, 0, w, startX, startY, w, h);
        int leftBorderX = -1;
        int rightBorderX = -1;
        int topBorderY = -1;
        int bottomBorderY = -1;
        int i, j;
        // Scans columns left to right and stops at the first column holding a pixel whose packed
        // ARGB int is nonzero; only pixels that are 0 in every channel count as empty.
        for (i = 0; i < w && leftBorderX == -1; i++) {
            for (j = 0; j < h; j++) {
                int index = j * w + i;
                int pixelColor = daPixels[index];
                if (pixelColor != 0) {
                    leftBorderX = i;
                    break;
                }
            }
        }
        // If no column has content then no row has any either, so the other three scans are
        // skipped.
        if (leftBorderX == -1)
            return null;        // no borders found
        for (i = 0; i < h && topBorderY == -1; i++) {
            for (j = 0; j < w; j++) {
                int index = i * w + j;
                int pixelColor = daPixels[index];
                if (pixelColor != 0) {
                    topBorderY = i;
                    break;
                }
            }
        }
        // Right and bottom are stored one past the last content column or row, matching Rect's
        // exclusive right and bottom; a single content pixel at (2, 3) yields Rect(2, 3, 3, 4).
        for (i = w - 1; i >= 0 && rightBorderX == -1; i--) {
            for (j = 0; j < h; j++) {
                int index = j * w + i;
                int pixelColor = daPixels[index];
                if (pixelColor != 0) {
                    rightBorderX = i + 1;
                    break;
                }
            }
        }
        for (i = h - 1; i >= 0 && bottomBorderY == -1; i--) {
            for (j = 0; j < w; j++) {
                int index = i * w + j;
                int pixelColor = daPixels[index];
                if (pixelColor != 0) {
                    bottomBorderY = i + 1;
                    break;
                }
            }
        }
        return new Rect(leftBorderX, topBorderY, rightBorderX, bottomBorderY);
    }
}
