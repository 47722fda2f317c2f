/*
 * Records freehand strokes from touch events as a list of smoothed paths, each with its own width,
 * color, antialias and erase flag. It previews them over the current layer's buffer, or over a
 * blank bitmap of the visible canvas, and commits them all as one draw-path command. touchStart
 * begins an action and clears the redo list, touchMove extends it and requests a redraw, and
 * touchUp ends it. Undo and redo move whole actions between the two lists. Points are stored
 * relative to the layer when one exists, and draw maps them to the screen through the
 * canvas-to-screen matrix.
 */
package com.zalvotec.ImageEditor.tool;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;

import com.zalvotec.ImageEditor.IELayer;
import com.zalvotec.ImageEditor.IEThread;
import com.zalvotec.ImageEditor.IEView;
import com.zalvotec.ImageEditor.PathProp;
import com.zalvotec.BitmapEditor.SerializablePath;
import com.zalvotec.ImageEditor.commands.Command;
import com.zalvotec.ImageEditor.commands.DrawPathCommand;
import com.zalvotec.ImageEditor.tool.select.AbstractSelectionTool;
import com.zalvotec.debug.D;

import java.io.IOException;
import java.util.ArrayList;

public class PencilTool extends AbstractSelectionTool {

    private static int SELECTION_RECT_PAINT_COLOR = Color.BLACK;
    private static int SELECTION_RECT_FILL_COLOR = 0x70FFFFFF;
    private PointF lastPoint;
    /**
     * The constructor overwrites this, setting it true only when the editor has no current layer.
     */
    public boolean relativeToCanvas = true;//if true, this paths will be relative to the canvas onstead of the layer

    private String TAG = "EditRectSelectionTool";

    float ix = 0;
    float iy = 0;
    private int color = Color.RED;
    private int stroke_width = 1;

    /**
     * The stroke being drawn; it is appended to actions as soon as it is created, so previews and
     * undo see it before touchUp.
     */
    private PathProp curAction = null;
    ArrayList<PathProp> actions = new ArrayList<PathProp>();
    /**
     * Undone actions, most recent last; startNewAction clears this list, so a new stroke discards
     * the redo history.
     */
    ArrayList<PathProp> actionsRedo = new ArrayList<PathProp>();
    IELayer layer = null;
    IEView iev;
    private SerializablePath canvasPath = null;
    private Paint canvasPaint;
    /**
     * Lets touchUp tell a tap from a drag so that a tap still leaves a dot.
     */
    private boolean hasDragged = false;
    private boolean hasDrawn = false;

    /**
     * Shared with the redraw path only through getCurrentState, which hands out a clone so the
     * drawing flag can't change under a pending redraw.
     */
    public State state = new State(this);//the state of the tool, including drawing / active drawing

    /**
     * Constructor sets up the canvas bounds and the paint.
     * @param iev the view whose current layer or canvas is drawn on
     */
    public PencilTool(IEView iev) {
        super(iev.getContext(), SELECTION_RECT_PAINT_COLOR, SELECTION_RECT_FILL_COLOR);
        Log.i(TAG, "EditRectSelectionTool(ie, newLis)");
        this.iev = iev;
        // Bounds come from the layer when one exists, otherwise from the editor's canvas.
        layer = iev.getCurrLayer();
        if (layer != null) {
            canvasBounds = layer.getCanvasBounds();
        } else {
            canvasBounds = iev.ie.getCanvasBounds();
        }
        canvasPaint = new Paint();
        canvasPaint.setAntiAlias(true);
        canvasPaint.setDither(true);
        canvasPaint.setColor(color);
        canvasPaint.setStyle(Paint.Style.STROKE);
        canvasPaint.setStrokeJoin(Paint.Join.ROUND);
        canvasPaint.setStrokeCap(Paint.Cap.ROUND);
        relativeToCanvas = iev.ie.currLayer == null;
        Log.w(TAG, "canvasBounds=" + canvasBounds);
        // Must follow the bounds assignment, since it converts canvasBounds to screenBounds and
        // draw does nothing while screenBounds is null.
        updateSelection(iev);
        iev.invalidate();
    }

    private void startNewAction() {
        if (!hasDrawn) {
            hasDrawn = true;
        }
        boolean smooth = iev.activity.pencil_smooth.isChecked();
        boolean erase = iev.activity.pencil_erase.isChecked();
        // A color of 0 forces erase mode, so the stroke clears pixels instead of painting with a
        // fully transparent color.
        if (this.color == 0) {
            erase = true;
        }
        canvasPath = new SerializablePath();
        actionsRedo.clear();
        curAction = new PathProp(canvasPath, stroke_width, this.color, smooth, erase);
        actions.add(curAction);
    }

    /**
     * Maps the touch to image coordinates, then subtracts the layer offset; a touch at image (120,
     * 80) on a layer at (100, 50) gives (20, 30).
     */
    private PointF getPoint(IEView iev, MotionEvent event) {
        float x = 0;
        float y = 0;
        x = iev.ie.getX(event.getX());
        y = iev.ie.getY(event.getY());
        if (layer != null) {//make the point relative to the layer
            x -= layer.x;
            y -= layer.y;
        }
        return new PointF(x, y);
    }

    @Override
    public void touchStart(final IEView iev, MotionEvent event) {
        // The action must exist before moveTo, because it creates the canvasPath that moveTo
        // writes into.
        startNewAction();
        state.drawing = true;
        hasDragged = false;
        PointF pc = getPoint(iev, event);
        lastPoint = pc;
        canvasPath.moveTo(pc.x, pc.y);
    }

    @Override
    public void touchMove(final IEView iev, MotionEvent event) {
        if (state.drawing && allowDraw) {
            hasDragged = true;
            PointF pc = getPoint(iev, event);
            addPoint(pc);
            // Requests a redraw with a snapshot of the state; the flag passed is false only for
            // erasing strokes.
            iev.refresh(new IEThread.RedrawState(getCurrentState(), curAction.erase ? false : true));
        }
    }

    @Override
    public void touchUp(final IEView iev, MotionEvent event) {
        if (!hasDragged) {
            //support user tapping the screen to draw
            if (canvasPath != null && allowDraw) {
                // A tap becomes a segment of length about 1.4 to the diagonal neighbour, which the
                // round cap renders as a dot.
                canvasPath.lineTo(lastPoint.x + 1, lastPoint.y + 1);//draw a small line to simulate a dot
            }
        }
        state.drawing = false;
        updateButtonEnabled();
    }

    protected void addPoint(PointF p){
        if (canvasPath != null) {
            // Midpoint smoothing: the last raw point is the control point and the curve ends
            // halfway to the new point, so from (0,0) to (10,4) it adds quadTo(0,0,5,2). The curve
            // therefore trails the finger by half a segment.
            canvasPath.quadTo(lastPoint.x, lastPoint.y, (p.x + lastPoint.x)/2, (p.y + lastPoint.y)/2);
            lastPoint = p;
        }
    }

    private void updateSelection (IEView iev) {
        // Recomputed on zoom and on every draw so the screen rectangle follows the current pan and
        // zoom.
        screenBounds = iev.ie.getCanvasToScreenRect(canvasBounds);
    }

    /**
     * Fix our rectangle or handles.
     * @param iev the view to update the screen bounds from
     * @param imRect the new selection in image-relative coordinates
     */
    public void setSize(IEView iev, Rect imRect) {
        Log.i(TAG, "setSize(ie, " + imRect + ") this=" + toString());
        if (canvasBounds == null) return;//no selection
        canvasBounds.set(imRect.left, imRect.top, imRect.right, imRect.bottom);
        Log.w(TAG, "imRect=" + canvasBounds);
        updateSelection(iev);
        Log.w(TAG, "imRect=" + canvasBounds);
        iev.refresh(false);
    }

    @Override
    public void draw(IEView iev, Canvas canvas, Tool.State drawState) throws IOException {
        D.i("");
        // The cast relies on the state coming from getCurrentState.
        State pencilState = (State)drawState;
        if (screenBounds == null) {
            return;
        }
        IELayer layer = iev.ie.currLayer;
        Matrix matrix = iev.ie.getCanvasToScreenMatrix();
        Bitmap bmpLayer = null;
        float screenX;
        float screenY;
        if (layer != null) {
            D.w("layer.getBufferX()=" + layer.getBufferX());
            D.w("layer.getBufferY()=" + layer.getBufferY());
            D.w("iev.getZoom()=" + iev.getZoom());
            D.w("selection=" + screenBounds);
            updateSelection(iev);
            // The layer buffer extends beyond the layer by a buffer offset; scaling it by zoom
            // gives its screen-pixel shift.
            float diffX = layer.getBufferX() * iev.getZoom();
            float diffY = layer.getBufferY() * iev.getZoom();
            screenX = screenBounds.left + diffX;
            screenY = screenBounds.top + diffY;
            // Points are layer-relative, so adding the layer position scaled by zoom places them
            // on screen, and subtracting the bitmap origin (screenBounds plus the buffer shift)
            // makes them relative to bmp.
            matrix.postTranslate(layer.x * iev.getZoom() - diffX - screenBounds.left,
                    layer.y * iev.getZoom() - diffY - screenBounds.top);
            bmpLayer = layer.getBuffer();
        } else {
            updateSelection(iev);
            // With no layer, strokes go onto a transparent bitmap covering only the visible part
            // of the canvas, and the translation moves its top-left to 0,0.
            RectF bounds = iev.ie.getVisibleScreenRectBounds(screenBounds);
            screenX = bounds.left;
            screenY = bounds.top;
            matrix.postTranslate(
                    - bounds.left,
                    - bounds.top);
            bmpLayer = Bitmap.createBitmap((int)bounds.width(), (int)bounds.height(), Bitmap.Config.ARGB_8888);
        }
        // The preview is composed on a copy, so erase strokes clear pixels in bmp and never in the
        // layer buffer itself.
        Bitmap bmp = Bitmap.createBitmap(bmpLayer.getWidth(), bmpLayer.getHeight(),Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);

        Paint paint = new Paint();
        // A full replay is needed when idle, when there is no stroke, or when erasing, because
        // clearing only shows against the layer pixels and earlier strokes beneath it. Otherwise
        // only the live stroke is drawn, on a transparent bitmap.
        if (!pencilState.drawing
                || curAction == null
                || curAction.erase) {
            //draw everything
            c.drawBitmap(bmpLayer, 0, 0, paint);

            for (int i=0; i<actions.size(); i++) {
                PathProp action = actions.get(i);
                drawAction(c, action, matrix, iev.getZoom());
            }
            canvas.drawBitmap(bmp, screenX, screenY, paint);
        } else {
            //only draw the active drawing
            drawAction(c, curAction, matrix, iev.getZoom());
            canvas.drawBitmap(bmp, screenX, screenY, paint);
        }
    }

    /**
     * Returns a copy of the current drawing state.
     */
    @Override
    public Tool.State getCurrentState() {
        return state.clone();
    }

    public void drawAction(Canvas c, PathProp action, Matrix matrix, float zoomStroke) {
        // The path is copied so that transforming it to screen space leaves the stored coordinates
        // unchanged.
        SerializablePath visiblePath = new SerializablePath(action.path);
        visiblePath.transform(matrix);
        // Stroke width scales with zoom; width 5 at zoom 2 draws 10 pixels. Each property,
        // including the transfer mode, is set on every call because the paint is shared between
        // actions.
        canvasPaint.setStrokeWidth(action.strokeWidth * zoomStroke);
        canvasPaint.setColor(action.color);
        canvasPaint.setAntiAlias(action.smooth);
        if (action.erase) {
            canvasPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        } else {
            canvasPaint.setXfermode(null);
        }

        c.drawPath(visiblePath, canvasPaint);
    }

    @Override
    protected void drawDragPoint(Canvas canvas, float x, float y) {
        //remove line effect for dragging
        rectPaint.setPathEffect(null);
        canvas.drawCircle(x, y, rad, rectPaint);
    }

    @Override
    public void onZoom(IEView ie) {
        Log.i(TAG, "onZoom(ie)");
        Log.w(TAG, "imRect=" + canvasBounds);
        // Clearing the drawing flag makes the next draw replay every action at the new zoom.
        state.drawing = false;
        updateSelection(ie);
        Log.w(TAG, "imRect=" + canvasBounds);
    }

    @Override
    public void onColorChange(IEView context, int newColor) {
    }

    public void setColor(int newColor) {
        D.i("(newColor=" + newColor + ")");
        // Only strokes started afterwards use the new color, since each action keeps its own.
        this.color = newColor;
    }

    public void setStrokeWidth(int newWidth) {
        stroke_width = newWidth;
    }

    /**
     * Adds and runs a command that draws the recorded paths on the current layers.
     * @param iev
     * @param fastRender
     * @param actionName
     * @param params
     */
    @Override
    public void doAction(IEView iev, boolean fastRender, String actionName, Object[] params) {
        ArrayList<Command> commands = new ArrayList<Command>();
        // The command receives the tool's own actions list; actionName and params are not used.
        Command command = new DrawPathCommand(iev, iev.getCurrLayers(), iev.isCanvasSelected(), "pencil", actions);
        iev.addCommand(command);
        commands.add(command);
        iev.printCommandHistory();
        iev.runActions(commands);
    }

    public boolean hasDrawn() {
        return hasDrawn;
    }

    public void undo() {
        if (actions.size() > 0) {
            // The most recently recorded stroke moves to the redo list and the view is refreshed
            // so it disappears from the preview.
            actionsRedo.add(actions.remove(actions.size()-1));
            iev.refresh(true, true);
        }
        updateButtonEnabled();
    }

    public void redo() {
        if (actionsRedo.size() > 0) {
            actions.add(actionsRedo.remove(actionsRedo.size()-1));
            iev.refresh(true, true);
        }
        updateButtonEnabled();
    }

    public void updateButtonEnabled() {
        // Undo is enabled only while strokes remain and redo only while undone strokes remain.
        iev.activity.mnuOptionsUndo.setEnabled(actions.size() > 0);
        iev.activity.mnuOptionsRedo.setEnabled(actionsRedo.size() > 0);
    }

    class State extends Tool.State {
        public boolean drawing = false;//if the tool is currently drawing something

        public State(Tool tool) {
            super(tool);
        }

        @Override
        public State clone() {
            // The clone copies the drawing flag and shares the tool reference.
            State newState = new State(tool);
            newState.drawing = drawing;
            return newState;
        }

        @Override
        public String toString() {
            return String.format("{PencilTool.State: drawing=%s}", drawing);
        }
    }
}
