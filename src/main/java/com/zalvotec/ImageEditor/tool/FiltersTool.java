/*
 * Applies a named filter with up to nine parameters as a FiltersCommand on the current layers.
 * setValues stores the filter name and all nine values. addEditCommand then adds a new command on
 * the first call and updates the last command on every later call, because createNewCommand is
 * never set back to true here. Any error from building or applying the command is caught and shown
 * as a message.
 */
package com.zalvotec.ImageEditor.tool;

import android.view.MotionEvent;

import com.zalvotec.ImageEditor.IEView;
import com.zalvotec.ImageEditor.commands.Command;
import com.zalvotec.ImageEditor.commands.FiltersCommand;
import com.zalvotec.debug.D;

public class FiltersTool extends Tool {
    private String filterName; // name of selected filter
    // filter parameters
    private Object filterValue0 = 0;
    private Object filterValue1 = 0;
    private Object filterValue2 = 0;
    private Object filterValue3 = 0;
    private Object filterValue4 = 0;
    private Object filterValue5 = 0;
    private Object filterValue6 = 0;
    private Object filterValue7 = 0;
    private Object filterValue8 = 0;
    Command lastCommand;
    private boolean createNewCommand=true;
    public FiltersTool(IEView c) {
        super();
    }

    @Override
    public void touchStart(IEView c, MotionEvent event) {}

    @Override
    public void touchMove(IEView c, MotionEvent event) {}

    @Override
    public void touchUp(IEView c, MotionEvent event) {}
    
    private void addEditCommand(IEView ie) {
        D.i("("+ie+")");
        try {
            if (createNewCommand) {
                createNewCommand=false;
                // filterName is passed twice: once where the other tools pass a label such as
                // "erase", and once as the filter itself.
                lastCommand=new FiltersCommand(ie, ie.getCurrLayers(), ie.isCanvasSelected(), filterName, filterName,
                        filterValue0, filterValue1, filterValue2, filterValue3, filterValue4, filterValue5, filterValue6, filterValue7, filterValue8);
                ie.addCommand(lastCommand);
            } else {
                ie.updateLastCommand(filterName,
                        filterValue0, filterValue1, filterValue2, filterValue3, filterValue4, filterValue5, filterValue6, filterValue7, filterValue8);
            }
            ie.printCommandHistory();
            ie.refreshLastAction();
        } catch (Throwable t) {
        	t.printStackTrace();
        	ie.ie.msg("Error: "+t.getMessage());
        }
    }

    @Override
    public void doAction(IEView c, boolean fastRender, String action, Object[] data) {}

    public void setValues(IEView c, String filterName,
            Object newFilterVal0, Object newFilterVal1, Object newFilterVal2,
            Object newFilterVal3, Object newFilterVal4, Object newFilterVal5,
            Object newFilterVal6, Object newFilterVal7, Object newFilterVal8) {
        this.filterName=filterName;
        this.filterValue0=newFilterVal0;
        this.filterValue1=newFilterVal1;
        this.filterValue2=newFilterVal2;
        this.filterValue3=newFilterVal3;
        this.filterValue4=newFilterVal4;
        this.filterValue5=newFilterVal5;
        this.filterValue6=newFilterVal6;
        this.filterValue7=newFilterVal7;
        this.filterValue8=newFilterVal8;
        addEditCommand(c);
    }

    @Override
    public void onZoom(IEView c) {
    }

    @Override
    public void onColorChange(IEView c, int newColor) {
    }
}
