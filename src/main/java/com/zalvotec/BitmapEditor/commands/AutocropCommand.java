/*
 * Trims transparent borders. When the command targets all layers, it can first crop each layer to
 * its content, then shrinks the document to the box enclosing all layers and shifts them so that
 * box starts at the origin. If the box already equals the document, it instead asks through a
 * dialog whether to rerun with per-layer cropping. With specific layers targeted, it only crops
 * those layers to their content. Each branch that changes the document ends with a message to the
 * user.
 */
package com.zalvotec.BitmapEditor.commands;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;

import com.zalvotec.BitmapEditor.BEDocument;
import com.zalvotec.BitmapEditor.BELayer;
import com.zalvotec.BitmapEditor.R;
import com.zalvotec.classes.java.awt.image.BufferedImage;
import com.zalvotec.debug.D;

import java.io.IOException;

public class AutocropCommand extends AbstractCommand {

    public static final String NAME = "autocrop";

    /**
     * Set from an optional first Boolean param; when true, the global run crops every layer before
     * fitting the document.
     */
    protected boolean pAutocropAndFit = false;

    public AutocropCommand(BEDocument doc, Object... params) {
        super(doc, NAME, params);

        if(params.length >= 1) {
            pAutocropAndFit = (Boolean) params[0];
        }
    }

    protected void _autocropLayers(Iterable<BELayer> layers) throws IOException {
        for(BELayer layer : layers) {
            BufferedImage b = layer.getBitmap();
            Rect r = b.getAutocropBounds();

            // A zero-width or zero-height bound means the layer has no content to keep, so the
            // layer is deleted from the document.
            if (r.width() == 0 || r.height() == 0) {
                doc.worker.deleteLayer(layer);
            }
            else if (r.width() < layer.getWidth() || r.height() < layer.getHeight()) {
                // The layer's origin moves by the crop's top-left offset so the kept pixels stay
                // where they were in the document; bounds starting at 5,8 on a layer at 100,100
                // move it to 105,108.
                layer.setBitmap(b.getRectangleImage(r));
                layer.setX(layer.getX() + r.left);
                layer.setY(layer.getY() + r.top);
            }
        }
    }

    @Override
    public void execute(boolean previewOnly, Object... params) throws IOException {

        if(applyGlobally()) {
            if(pAutocropAndFit) {
                _autocropLayers(getTargetLayers());
            }

            // Starting at the extreme int values lets the first layer set every edge.
            int
                left = Integer.MAX_VALUE,
                top = Integer.MAX_VALUE,
                right = Integer.MIN_VALUE,
                bottom = Integer.MIN_VALUE;

            //find minimum area needed to hold all images stacked
            for(BELayer layer : getTargetLayers()) {

                left = Math.min(left, layer.getX());
                top = Math.min(top, layer.getY());

                final int l = layer.getRight();
                final int t = layer.getBottom();

                right = Math.max(right, l);
                bottom = Math.max(bottom, t);

            }

            // The +1 counts right and bottom as inclusive edges, so layers spanning 0 to 99 give a
            // width of 100.
            int width = right - left+ 1;
            int height = bottom - top+ 1;

            D.e("lt="+ left +"x"+ top);
            D.e("rb="+ right +"x"+ bottom);
            D.e("wh="+ width +"x"+ height);
            D.e("doc.wh="+ doc.getWidth() +"x"+ doc.getHeight());

            // When the layers already fill the document exactly there is nothing to fit, so the
            // user is offered the crop-and-fit run instead of a resize that changes nothing.
            if(left == 0 && top == 0 && width == doc.getWidth() && height == doc.getHeight()) {
                new AlertDialog.Builder(doc.frag.activity)
                        .setTitle(t(R.string.autofit_layers_autocrop_dialog_title))
                        .setMessage(t(R.string.autofit_layers_autocrop_dialog_message))
                        .setPositiveButton(t(R.string.Ok), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //execute again with the autocrop option set
                                doc.executeCommand(new AutocropCommand(doc, true));
                                dialog.dismiss();
                            }
                        })
                        //===
                        .setNegativeButton(doc.frag.t(R.string.Cancel), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        //===
                        .show();
            }
            else {

                //move all the layers
                for(BELayer layer : getTargetLayers()) {
                    // Shifting by left and top moves the enclosing box to the origin, matching the
                    // new document size.
                    layer.setX(layer.getX()- left);
                    layer.setY(layer.getY()- top);
                }

                doc.setSize(width, height);

                if(pAutocropAndFit == true) {
                    doc.frag.msg(t(R.string.autofit_layers_cropped_and_fitted_dialog_message));
                }
                else {
                    doc.frag.msg(t(R.string.autofit_layers_fitted_dialog_message));
                }
            }
        }
        else {
            //otherwise there are specific layers selected that need to be cropped
            //within their bounds
            _autocropLayers(getTargetLayers());

            doc.frag.msg(t(R.string.autofit_layers_cropped_dialog_message));
        }
    }

    protected String t(int id) {
        return doc.frag.t(id);
    }
}
