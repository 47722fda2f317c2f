package com.zalvotec.ImageEditor.tool;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.zalvotec.ImageEditor.IEView;
import com.zalvotec.ImageEditor.commands.Command;
import com.zalvotec.debug.D;

/**
 * Only stores a filter name. Touch handling, doAction and draw make no changes.
 */
public class StickersTool extends Tool {
    Command amtc;
    private String filterName = "";

    /** The selection relative to the unzoomed image. */
    RectF selection = new RectF();
    IEView ie;

    /**
     * @param c the view used to convert the selection coordinates
     */
    public StickersTool(IEView c) {
        this.ie = c;
    }

    @Override
    public void touchStart(final IEView c, MotionEvent event) {
    }

    @Override
    public void touchMove(final IEView c, MotionEvent event) {
    }

    @Override
    public void touchUp(final IEView c, MotionEvent event) {
    }

    @Override
    public void draw(IEView c, Canvas canvas, State state) {
        D.w("() filterName=" + filterName);
    }

    @Override
    public void doAction(IEView iev, boolean fastRender, String actionName, Object[] params) {
    }

    /*
     * Set the name of the filter to apply.
     * @param iev
     * @param filterName the filter name
     */
    public void setValues(IEView iev, String filterName) {
        D.i("()");
        this.filterName = filterName;
    }

    @Override
    public void onColorChange(IEView context, int newColor) {
    }

    @Override
    public void onZoom(IEView context) {
    }

    /**
     * Each edge is converted through the view and then rounded, so 10.6 becomes 11.0.
     */
    public Object getBounds() {
        return new RectF(Math.round(ie.getX(selection.left)), Math.round(ie.getY(selection.top)),
                Math.round(ie.getX(selection.right)), Math.round(ie.getY(selection.bottom)));
    }
}
