/*
 * Adjusts brightness, contrast and saturation of the target layers with BriConSatFilter. A preview
 * only attaches the filter to each layer's fast rendering, while a full run replaces each layer's
 * bitmap with the filtered result.
 */
package com.zalvotec.BitmapEditor.commands;

import com.zalvotec.BitmapEditor.BEDocument;
import com.zalvotec.BitmapEditor.BELayer;
import com.zalvotec.BitmapEditor.BEPainter;
import com.zalvotec.BitmapEditor.filters.image.BriConSatFilter;

import java.io.IOException;

public class ColorsCommand extends AbstractCommand {

    public static final String NAME = "colors";

    protected float pBrightness;
    protected float pContrast;
    protected float pSaturation;

    public ColorsCommand(BEDocument doc, Object... params) {
        super(doc, NAME, params);

        pBrightness = (Float)params[0];
        pContrast = (Float)params[1];
        pSaturation = (Float)params[2];
    }

    @Override
    public void execute(boolean previewOnly, Object... params) throws IOException {
        // Params are offsets around zero, and adding 1 turns them into factors, so 0 gives 1 and
        // -0.5 gives 0.5.
        float brightness = pBrightness+1f;
        float contrast = pContrast+1f;
        float saturation = pSaturation+1f;

        BriConSatFilter f = new BriConSatFilter(brightness, contrast, saturation, doc.worker);
        BEPainter.FilterableRendering rendering;

        for(BELayer layer : getTargetLayers()) {
            if(previewOnly) {
                //preview: apply the filter to the fast rendering only
                rendering = doc.getLayerVisRendering(layer, BELayer.RenderType.FAST);
                // In preview, a layer without a fast rendering is skipped.
                if(rendering != null) {
                    rendering.setFilter(f);
                }
            }
            else {
                layer.setBitmap(f.filter(layer.getBitmap()));
            }
        }
    }
}
