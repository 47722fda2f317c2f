/*
 * Records a finger stroke as a path relative to the current layer and submits it as one "erase"
 * DrawPathCommand per stroke. touchStart begins a fresh path and arms createNewCommand, touchMove
 * extends the path and triggers the command, and touchUp turns a tap without movement into a short
 * segment. Only the first addEditCommand call of a stroke adds a command; later calls in that
 * stroke only print the history and refresh.
 */
package com.zalvotec.ImageEditor.tool;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;

import com.zalvotec.ImageEditor.IEView;
import com.zalvotec.ImageEditor.commands.Command;
import com.zalvotec.ImageEditor.commands.DrawPathCommand;

public class EraseTool extends Tool {

    private Path screenPath = new Path();

    private int stroke_width = 1;
    private int color = Color.RED;
    private boolean antialias = false;

    private Paint paint;
    Command lastCommand;
    private boolean createNewCommand=true;
    private boolean hasDragged=false;

    public EraseTool(IEView c) {
        super();
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.SQUARE);
        paint.setStrokeWidth(stroke_width);
    }

    @Override
    public void touchStart(IEView ie, MotionEvent event) {
    	hasDragged=false;
        float x = event.getX();
        float y = event.getY();
        screenPath = new Path();
        // Starting one pixel up and left of the touch gives a tap a segment of nonzero length when
        // touchUp draws to the touch point. Subtracting the layer offset makes the point relative
        // to the current layer.
        screenPath.moveTo(ie.getX(x - 1) - ie.getCurrLayer().x, ie.getY(y - 1) - ie.getCurrLayer().y);
        // Create a new DrawPathCommand for current line
        createNewCommand=true;
    }

    @Override
    public void touchMove(IEView ie, MotionEvent event) {
    	hasDragged=true;
        float x = event.getX();
        float y = event.getY();
        screenPath.lineTo(ie.getX(x) - ie.getCurrLayer().x, ie.getY(y) - ie.getCurrLayer().y);
        addEditCommand(ie);
    }

    @Override
    public void touchUp(IEView ie, MotionEvent event) {
        // With no move, addEditCommand has not run for this stroke, so a tap adds its dot-sized
        // segment and its command here.
        if (!hasDragged) {
            // Check if a line has been drawn - if not, draw a line 1 px length (i.e. a point)
            float x = event.getX();
            float y = event.getY();
            screenPath.lineTo(ie.getX(x) - ie.getCurrLayer().x, ie.getY(y) - ie.getCurrLayer().y);
            addEditCommand(ie);
        }
    }

    private void addEditCommand(IEView ie) {
        float w=(float)stroke_width;
        // Later calls in the same stroke skip this block, so no updateLastCommand is issued and
        // only the refresh below runs.
        if (createNewCommand) {
            // make new cmd
            createNewCommand=false;
            lastCommand=new DrawPathCommand(ie, ie.getCurrLayers(), ie.isCanvasSelected(), "erase", screenPath, w, color, antialias, true);
            ie.addCommand(lastCommand);
        }
        ie.printCommandHistory();
        ie.refreshLastAction();
    }

    @Override
    public void doAction(IEView c, boolean fastRender, String action, Object[] data) {}
    
    /**
     * Updates both the stored width, which the next command uses, and the paint.
     */
    public void setStrokeWidth(int w) {
        this.stroke_width=w;
        paint.setStrokeWidth(w);
    }

    public void setAntialias(boolean a) {
        this.antialias=a;
    }

    @Override
    public void onZoom(IEView c) {}

    @Override
    public void onColorChange(IEView c, int newColor) {}
}
