/*
 * Renders a rectangle, oval or arc, or line into a new layer covering the selection. execute sorts
 * the selection and pads it so the stroke or line thickness is not clipped. It then draws into an
 * ARGB_8888 bitmap in a fill pass followed by an optional border pass, wraps the bitmap as a layer
 * at the padded rectangle's top-left, and records it in lastExecutionInfo. Preview calls create
 * nothing.
 */
package com.zalvotec.BitmapEditor.commands;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.zalvotec.BitmapEditor.BEDocument;
import com.zalvotec.BitmapEditor.BELayer;
import com.zalvotec.BitmapEditor.utils.LogBitmap;
import com.zalvotec.classes.java.awt.image.BufferedImage;
import com.zalvotec.helpers.Geom;

import java.io.IOException;

public class ShapeCommand extends AbstractCommand {

    public static final String NAME = "shape";

    /**
     * Names compared against pShape in execute; getShapeValue maps an index to one and throws
     * ArrayIndexOutOfBoundsException outside 0..2.
     */
    protected static final String []SHAPE_VALUES = {"Rectangle", "Oval", "Line"};

    protected int pStrokeWidth;
    protected String pShape;
    protected int pStartAngle;
    protected int pSweepAngle;
    protected int pColor;
    protected Rect pSelection;
    /**
     * parameters[7], a 0..1 fraction of half the shorter side; 0 gives sharp corners.
     */
    protected float pCornerRoundness;
    /**
     * parameters[8]; the transparent default disables the border pass.
     */
    protected int pStrokeColor;

    public class ExecutionInfo {
        public BELayer newLayer;
    }

    public ExecutionInfo lastExecutionInfo;

    public static String getShapeValue(int val) {
        return SHAPE_VALUES[val];
    }

    public ShapeCommand(BEDocument doc, Object ... parameters) {
        super(doc, NAME, parameters);
        pSelection = (Rect)parameters[0];
        pShape = (String)parameters[1];
        pStrokeWidth = (Integer)parameters[2];
        pStartAngle = (Integer)parameters[3];
        pSweepAngle = (Integer)parameters[4];
        pColor = (Integer)parameters[6];
        pCornerRoundness = parameters.length > 7 ? (Float)parameters[7] : 0;
        pStrokeColor = parameters.length > 8 ? (Integer)parameters[8] : Color.TRANSPARENT;
    }


    @Override
    public void execute(boolean preview, Object ... parameters) throws IOException {

        lastExecutionInfo = new ExecutionInfo();

        // no layer is created in preview mode
        if(preview) return;

        // Half the stroke, because a stroke is centered on the outline; width 9 gives 4.
        final int offset = pStrokeWidth/2;
        // Lines get no border pass: Canvas.drawLine strokes with the stroke width in the fill
        // pass, using the fill color.
        final boolean doStroke = pStrokeWidth > 0 && Color.alpha(pStrokeColor) > 0 && !pShape.equals("Line");

        final Rect selection = Geom.sort(pSelection);
        final int offsetX;
        final int offsetY;

        if(pShape.equals("Line")) {
            // add some extra width/height for drawing line with given line width
            // we must be sure to include whole line, or there would be blank space on edges
            final int w = selection.width();
            final int h = selection.height();
            // Padding perpendicular to the line: half-width over the diagonal, scaled by h for x
            // and w for y. A 300x400 selection with width 10 gives offset 5, diagonal 500 and
            // angleadj 0.01, so offsetX is ceil(4)=4 and offsetY is ceil(3)=3.
            final float angleadj = offset / (float)Math.sqrt(w*w + h*h);
            offsetX = (int)Math.ceil(h * angleadj);
            offsetY = (int)Math.ceil(w * angleadj);
        } else {
            // add some extra width/height for drawing border with given border width
            offsetX = doStroke ? offset : 0;
            offsetY = doStroke ? offset : 0;
        }

        // direction of the line as given by the unsorted selection
        final boolean swapped = (pSelection.left > pSelection.right) ^ (pSelection.top > pSelection.bottom);
        // fullRect is the layer's canvas area including padding; selRect is the shape's rectangle
        // inside the bitmap, shifted by the padding.
        final Rect fullRect = Geom.inset(selection, -offsetX, -offsetY);
        final Rect selRect  = Geom.offsetTo(selection, offsetX, offsetY);

        // A zero-area shape creates no layer.
        if(Geom.area(fullRect) > 0) {

            final LogBitmap bmp = LogBitmap.createBitmap(fullRect.width(), fullRect.height(), Bitmap.Config.ARGB_8888);
            final Canvas canvas = LogBitmap.createCanvas(bmp);
            final Paint paint = new Paint();
            paint.setStrokeWidth(pStrokeWidth);
            paint.setAntiAlias(true);

            // first pass fills the shape, second pass draws its border
            for(int i = 1; i <= 2; i++) {

                final boolean drawBorder = i == 2;
                // The second pass runs only when a border is enabled.
                if(drawBorder && !doStroke) break;

                paint.setStyle( drawBorder ? Paint.Style.STROKE : Paint.Style.FILL );
                paint.setColor( drawBorder ? pStrokeColor : pColor);

                if (pShape.equals("Rectangle")) {
                    if(pCornerRoundness > 0) {
                        // pCornerRoundness in range 0..1, tmp in range 0..min(w,h)/2
                        final float tmp = pCornerRoundness * Math.min(selRect.width(), selRect.height()) / 2f;
                        final float dx  = tmp;
                        final float dy  = tmp;
                        canvas.drawRoundRect(new RectF(selRect), dx, dy, paint);
                    } else {
                        canvas.drawRect(selRect, paint);
                    }
                }
                else if (pShape.equals("Oval")) {
                    // Angles are in degrees; useCenter true closes the arc to the center as a
                    // wedge, and a 360 sweep draws the full ellipse.
                    canvas.drawArc(new RectF(selRect), pStartAngle, pSweepAngle, true, paint);
                }
                else if (pShape.equals("Line")) {
                    if(swapped) {
                        canvas.drawLine(selRect.right, selRect.top, selRect.left, selRect.bottom, paint);
                    } else {
                        canvas.drawLine(selRect.left, selRect.top, selRect.right, selRect.bottom, paint);
                    }
                } else {
                    doc.frag.msg("Error: invalid type");
                }
            }
            // Placed at fullRect's top-left so the shape lands on the selection despite the
            // padding.
            final BELayer layer = new BELayer(fullRect.left, fullRect.top, new BufferedImage(bmp, doc.worker), doc);
            doc.layersHistory.addLayer(layer);
            lastExecutionInfo.newLayer = layer;
        }
    }
}
