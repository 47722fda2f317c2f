/*
 * Flips the current layers by adding a FlipCommand with the stored type when doAction runs.
 * setType only stores the type, so a new value takes effect at the next doAction. After the first
 * call, doAction updates the last command instead of adding one.
 */
package com.zalvotec.ImageEditor.tool;

import android.view.MotionEvent;

import com.zalvotec.ImageEditor.IEView;
import com.zalvotec.ImageEditor.commands.Command;
import com.zalvotec.ImageEditor.commands.FlipCommand;
import com.zalvotec.debug.D;

public class FlipTool extends Tool {
    
    /**
     * Stays 1 until setType is called.
     */
    private int type=1;
    Command lastCommand;
    private boolean createNewCommand=true;

    public FlipTool(IEView c) {
        super();
    }

    @Override
    public void touchStart(IEView ie, MotionEvent event) {
    }
    @Override
    public void touchMove(IEView ie, MotionEvent event) {
    }
    @Override
    public void touchUp(IEView ie, MotionEvent event) {
    }
    @Override
    public void doAction(IEView ie, boolean fastRender, String action, Object[] data) {
        D.i("("+ie+")");
        if (createNewCommand) {
            createNewCommand=false;
            D.w("type="+type);
            // The action string goes where the other tools pass the command label.
            lastCommand=new FlipCommand(ie, ie.getCurrLayers(), ie.isCanvasSelected(), action, type);
            ie.addCommand(lastCommand);
        } else {
            ie.updateLastCommand(type);
        }
        ie.printCommandHistory();
        ie.refreshLastAction(fastRender);
    }
    
    public void setType(int type) {
        D.w("type="+type);
        this.type=type;
        D.w("this.type="+this.type);
    }
    
    @Override
    public void onZoom(IEView c) {}

    @Override
    public void onColorChange(IEView c, int newColor) {}
}
