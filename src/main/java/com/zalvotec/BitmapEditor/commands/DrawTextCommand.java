/*
 * Renders multiline text into a new bitmap sized to the selection plus room for a shadow, then
 * puts it into a layer: the first text layer among the targets is reused, otherwise a new layer is
 * added. The layer is placed so the text area lands on the selection, and all text settings are
 * stored in its textProp. Preview runs do nothing.
 */
package com.zalvotec.BitmapEditor.commands;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.zalvotec.BitmapEditor.BEDocument;
import com.zalvotec.BitmapEditor.BELayer;
import com.zalvotec.BitmapEditor.F;
import com.zalvotec.BitmapEditor.TextProp;
import com.zalvotec.BitmapEditor.utils.LogBitmap;
import com.zalvotec.classes.java.awt.image.BufferedImage;
import com.zalvotec.helpers.Geom;

import java.io.IOException;
import java.util.List;

public class DrawTextCommand extends AbstractCommand {

    public static final String NAME = "text";

    protected Rect pSelection;
    protected String pText;

    protected String pFontName;
    protected int pColor;
    protected float pSize;
    protected boolean pBold;
    protected boolean pItalic;

    protected boolean pStrikethru;
    protected boolean pUnderline;
    protected int pAlignment;
    protected boolean pAutofit;

    protected float pLineSpacing;

    protected boolean pShadowCast;
    protected float pShadowRadius;
    protected float pShadowOffsetX;
    protected float pShadowOffsetY;
    protected int pShadowColor;

    /**
     * Params 0 to 6 are required. Params 7 to 16 are optional and default to no strike-through or
     * underline, alignment 3, no autofit, line spacing 1 and no shadow; each is read by position,
     * so they must appear in order.
     */
    public DrawTextCommand(BEDocument doc, Object... params) {
        super(doc, NAME, params);

        pSelection = (Rect)params[0];

        pText = (String)params[1];

        pFontName = (String)params[2];
        pColor = (Integer)params[3];
        pSize = (Float)params[4];

        pBold = (Boolean)params[5];
        pItalic = (Boolean)params[6];

        pStrikethru = (params.length > 7) ? (Boolean)params[7] : false;
        pUnderline = (params.length > 8) ? (Boolean)params[8] : false;
        pAlignment = (params.length > 9) ? (Integer)params[9] : 3;
        pAutofit = (params.length > 10) ? (Boolean)params[10] : false;
        pLineSpacing = (params.length > 11) ? (Float)params[11] : 1f;
        pShadowCast = (params.length > 12) ? (Boolean)params[12] : false;
        pShadowRadius = (params.length > 13) ? (Float)params[13] : 0f;
        pShadowOffsetX = (params.length > 14) ? (Float)params[14] : 0f;
        pShadowOffsetY = (params.length > 15) ? (Float)params[15] : 0f;
        pShadowColor = (params.length > 16) ? (Integer)params[16] : 0;
    }


    /**
     * Each side's padding is how far the shadow reaches past the text on that side: the radius
     * plus the offset toward that side, never below zero, scaled by dpSize and rounded up. With
     * size 10, radius 2, dx 3 and dy -1 the result is left 0, top 30, right 50 and bottom 10.
     */
    public static Rect getTextExtendedPadding(float dpSize, float shadowRadius, float shadowDx, float shadowDy) {

        final int left = (int)Math.ceil(Math.max(-shadowDx + shadowRadius, 0f) * dpSize);
        final int top = (int)Math.ceil(Math.max(-shadowDy + shadowRadius, 0f) * dpSize);
        final int right = (int)Math.ceil(Math.max(shadowDx + shadowRadius, 0f) * dpSize);
        final int bottom = (int)Math.ceil(Math.max(shadowDy + shadowRadius, 0f) * dpSize);

        return new Rect(left, top, right, bottom);
    }

    @Override
    public void execute(boolean previewOnly, Object... params) throws IOException {

        if(!previewOnly) {

            Rect normalRect = Geom.sort(pSelection);

            //extended padding for the layer (left, top, right, bottom) to fit the shadow;
            //it depends on the size as well
            Rect padding = getTextExtendedPadding(
                    pSize, pShadowRadius, pShadowOffsetX, pShadowOffsetY);

            LogBitmap lb = LogBitmap.createBitmap(
                    padding.left + normalRect.width() + padding.right,
                    padding.top + normalRect.height() + padding.bottom,
                    Bitmap.Config.ARGB_8888);

            // destRect is the text area inside the padded bitmap, which leaves room for the shadow
            // around it.
            Rect destRect = new Rect(
                padding.left,
                padding.top,
                padding.left + normalRect.width(),
                padding.top + normalRect.height()
            );

            // Autofit is passed to drawMultilineText negated.
            doc.worker.drawMultilineText(null, lb, destRect,
                pText, pFontName, pColor, pSize, pBold, pItalic, pStrikethru, pUnderline,
                pAlignment, !pAutofit, pLineSpacing,
                pShadowCast, pShadowRadius, pShadowOffsetX, pShadowOffsetY, pShadowColor);

            BufferedImage img = new BufferedImage(lb, doc.worker);
            BELayer layer = null;

            if(applyGlobally() == false) {
                List<BELayer> targetLayers = getTargetLayers();
                // The first text layer among the targets gets the bitmap, is
                // repositioned and gets textProp.
                for(BELayer l : targetLayers) {

                    //reuse a text layer that's been created before
                    if(l.isTextLayer()) {
                        layer = l;
                        // Only the first matching layer is used, and the other targets stay
                        // unchanged.
                        layer.setBitmap(img);
                        break;
                    }
                }
            }

            // Whether new or reused, the layer's origin is shifted up and left by the padding so
            // destRect sits exactly over the selection: a selection at 100,100 with padding left 0
            // and top 30 places the layer at 100,70.
            if(layer == null) {
                //no text layer to reuse, create a new one
                layer = doc.worker.addLayer(img, false,
                        normalRect.left - padding.left,
                        normalRect.top - padding.top, F.shrink(pText, 10));
            }
            else {
                layer.setX(normalRect.left - padding.left);
                layer.setY(normalRect.top - padding.top);
            }

            // destRect is stored in bitmap coordinates, not document coordinates.
            layer.textProp = new TextProp(
                    destRect, pText, pFontName, pColor, pSize, pBold, pItalic, pStrikethru, pUnderline,
                    pAlignment, pAutofit, pLineSpacing, pShadowCast, pShadowRadius,
                    pShadowOffsetX, pShadowOffsetY, pShadowColor);
        }
    }
}
