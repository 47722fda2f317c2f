/*
 * Turns brightness, contrast and saturation values from setColors into one ColorsCommand on the
 * view's command history. The first setColors call creates and adds the command, and every later
 * call updates the last command in place, because createNewCommand is never set back to true here.
 * The touch, zoom, color and action callbacks do nothing.
 */
package com.zalvotec.ImageEditor.tool;

import android.view.MotionEvent;

import com.zalvotec.ImageEditor.IEView;
import com.zalvotec.ImageEditor.commands.ColorsCommand;
import com.zalvotec.ImageEditor.commands.Command;
import com.zalvotec.debug.D;

public class ColorsTool extends Tool {
    private float brightness=0;
    private float contrast=0;
    private float saturation=0;
    Command lastCommand;
    /**
     * Starts true and is cleared when the first command is made; nothing in this class sets it
     * again.
     */
    private boolean createNewCommand=true;
    
    public ColorsTool(IEView c) {
        super();
    }

    @Override
    public void touchStart(IEView c, MotionEvent event) {}

    @Override
    public void touchMove(IEView c, MotionEvent event) {}

    @Override
    public void touchUp(IEView c, MotionEvent event) {}
    
    // The first call creates a ColorsCommand with the current colors and adds it;
    // later calls update the last command with the current colors.
    private void addEditCommand(IEView iev) {
        D.i("("+iev+")");
        if (createNewCommand) {
            createNewCommand=false;
            lastCommand=new ColorsCommand(iev, iev.getCurrLayers(), iev.isCanvasSelected(), "colors", brightness, contrast, saturation);
            iev.addCommand(lastCommand);
        } else {
            // Update existing command
            iev.updateLastCommand(brightness, contrast, saturation);
        }
        iev.refreshLastAction();
    }

    @Override
    public void doAction(IEView c, boolean fastRender, String action, Object[] data) {}
    
    /**
     * All three values are stored before addEditCommand, so the command gets the new set together.
     */
    public void setColors(IEView c, float newBri, float newCon, float newSat) {
    	D.i("(c, "+newBri+", "+newCon+", "+newSat+")");
        brightness=newBri;
        contrast=newCon;
        saturation=newSat;
        addEditCommand(c);
    }

    @Override
    public void onZoom(IEView c) {}

    @Override
    public void onColorChange(IEView c, int newColor) {}
}
