package com.zalvotec.ImageEditor.tool;

import android.graphics.Canvas;
import android.view.MotionEvent;

import com.zalvotec.ImageEditor.IEView;

import java.io.IOException;

/**
 * Base for editing tools. The view forwards touch, zoom and color events to it.
 */
public abstract class Tool {
    /** if false, touch moves and taps do not draw */
    public boolean allowDraw = true;

	public abstract void touchStart(IEView c, MotionEvent event);

    public abstract void touchMove(IEView c, MotionEvent event);

    public abstract void touchUp(IEView c, MotionEvent event);

    /**
     * By default, a tool draws nothing.
     */
    public void draw(IEView c, Canvas canvas, State s) throws IOException {}

	//Perform this tool's action.
    public abstract void doAction(IEView iev, boolean fastRender, String actionName, Object[] params);

    public abstract void onZoom(IEView iev);

    public abstract void onColorChange(IEView c, int newColor);

    /** Implementing tools may specify their own state object which can be
     * used to hold additional internal state */
    public State getCurrentState() {
        return new State(this);
    }

    /** Implementing tools may specify their own state object which can be
     * used to hold additional internal state.  The base class just sets the tool reference. */
    public static class State {
        public Tool tool;
        public State(Tool tool) {
            this.tool = tool;
        }
    }
}
