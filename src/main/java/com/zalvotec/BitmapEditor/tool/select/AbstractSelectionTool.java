/*
 * Base for tools that show a rectangular selection over the document, holding the selection rect
 * in canvas coordinates, the handle toggles and the paints. The three-argument constructor seeds
 * the selection from the selected layers' bounds or from the whole canvas. draw renders all
 * layers, then a dashed outline, handle circles and an optional translucent fill. Subclasses
 * change the selection and the toggles between draws.
 */
package com.zalvotec.BitmapEditor.tool.select;

import com.zalvotec.debug.DIM;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.solvelin.appsupport.helper.AH;
import com.zalvotec.BitmapEditor.BEDocument;
import com.zalvotec.BitmapEditor.BEPainter;
import com.zalvotec.BitmapEditor.tool.Tool;

import java.io.IOException;

public abstract class AbstractSelectionTool extends Tool {

    // ////////////////////////////////////////
    // DRAWING:
    // ///////////////////////
    protected boolean drawBounds = true; // draw the rect stroke
    protected boolean drawHandles = true; // draw the handle circles
    protected boolean drawLayerPreview = true; // draw the affected layers

    // CHANGEABLE PROPERTIES:
    protected boolean
            useHandleTL = true, useHandleTR = true, useHandleBL = true,
            useHandleBR = true, useHandleL = true, useHandleR = true, useHandleT = true, useHandleB = true; // visible & draggable handle toggles

    // INTERNAL STUFF
    protected Rect selection; // selection
    /**
     * fillPaint stays null when only the two-argument constructor runs, which drawHandlers checks
     * for.
     */
    protected Paint rectPaint = new Paint(), fillPaint; // paints
    protected Tool.HandleDesign defaultHandleDesign; // handle design

    // DASH
    protected int handleEdgeDashLen;

    /**
     * Leaves selection unset, so a subclass using only this constructor must assign it before
     * drawHandlers runs, since that method wraps it in a new RectF.
     */
    public AbstractSelectionTool(BEDocument _doc, int _rectStrokeColor) {
        super(_doc);

        // setting up default handle design
        this.defaultHandleDesign = new Tool.HandleDesign();

        rectPaint.setStyle(Paint.Style.STROKE);
        rectPaint.setStrokeWidth(1);
        rectPaint.setColor(_rectStrokeColor);
    }

	public AbstractSelectionTool(BEDocument _doc, int _rectStrokeColor, int _rectFillColor) {
        this(_doc, _rectStrokeColor);

        // INIT global selection
        // if any layers are selected, use their bounds; otherwise the whole canvas

		if (_doc.hasSelectedLayer())
			selection = BEPainter.getLayerBounds(_doc.getSelectedLayers());
		else
			selection = _doc.getCanvasRect();

        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(_rectFillColor);

        // Used as both the dash length and the gap length of the outline in drawHandlers.
        handleEdgeDashLen = DIM.px(_doc.getContext(), 6);
    }


    @Override public void draw(BEDocument _doc, BEDocument.DrawArgs args) throws IOException {

        args.draw(_doc.getLayers());
        // Handles are drawn after the layers so they stay on top.
        drawHandlers(_doc, args);
    }

    protected void drawDragPoint(Canvas _surface, boolean _allowed, float cX, float cY) {
        if(_allowed) defaultHandleDesign.draw(_surface, cX, cY);
    }

    public void drawHandlers(BEDocument _doc, BEDocument.DrawArgs args) throws IOException {
        final Canvas surface = args.surface;

        boolean selectedLayer = _doc.hasSelectedLayer();
        // The selection is kept in canvas units; the painter maps it to surface units so the
        // outline and handles follow the current view.
        RectF sSel = args.painter.getSurfaceRectF(new RectF(selection));

        if (drawBounds) {
            {
                rectPaint.setColor(Color.BLACK);
				// Two passes with complementary patterns: black draws on L, off L, while white
				// draws off L, on L, so with L = handleEdgeDashLen the outline alternates black
				// and white segments and stays visible on both light and dark pixels.
				rectPaint.setPathEffect(new DashPathEffect(new float[]{ handleEdgeDashLen, handleEdgeDashLen, 0, 0 }, 0));
                surface.drawRect(sSel, rectPaint);
            }
            {
                rectPaint.setColor(Color.WHITE);
				rectPaint.setPathEffect(new DashPathEffect(new float[]{ 0, handleEdgeDashLen, handleEdgeDashLen, 0 }, 0));
                surface.drawRect(sSel, rectPaint);
            }
        }
        if (drawHandles) {
            // Handles sit at the corners and side midpoints, each shown only when its toggle is
            // set; the subclass hit-tests the same positions on touch start.
            drawDragPoint(surface, useHandleTL, sSel.left, sSel.top);
            drawDragPoint(surface, useHandleTR, sSel.right, sSel.top);
            drawDragPoint(surface, useHandleBL, sSel.left, sSel.bottom);
            drawDragPoint(surface, useHandleBR, sSel.right, sSel.bottom);
            drawDragPoint(surface, useHandleL, sSel.left, (sSel.top + sSel.bottom) / 2);
            drawDragPoint(surface, useHandleR, sSel.right, (sSel.top + sSel.bottom) / 2);
            drawDragPoint(surface, useHandleT, (sSel.left + sSel.right) / 2,
                    sSel.top);
            drawDragPoint(surface, useHandleB, (sSel.left + sSel.right) / 2,
                    sSel.bottom);
        }

        // The fill is skipped while a layer is selected and when its colour is fully transparent.
        if (!selectedLayer && fillPaint != null && fillPaint.getColor() != Color.TRANSPARENT)
            surface.drawRect(sSel, fillPaint);

    }
}
