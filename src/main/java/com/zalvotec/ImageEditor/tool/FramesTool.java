/*
 * Shows a frame preview over the image without adding any command. setValues stores the frame name
 * and refreshes the view, and draw paints the matching frame bitmap scaled to the on-screen image.
 * The empty name set in the constructor draws nothing.
 */
package com.zalvotec.ImageEditor.tool;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.MotionEvent;

import com.zalvotec.ImageEditor.IEView;
import com.zalvotec.ImageEditor.commands.Command;
import com.zalvotec.debug.D;

public class FramesTool extends Tool {
    private String filterName; // name of selected filter
    Command lastCommand;
    private boolean createNewCommand=true;
    
    public FramesTool(IEView c) {
        super();
        filterName="";
    }

    @Override
    public void touchStart(IEView c, MotionEvent event) {}

    @Override
    public void touchMove(IEView c, MotionEvent event) {}

    @Override
    public void touchUp(IEView c, MotionEvent event) {}
    
    @Override
    public void draw(IEView c, Canvas canvas, State state) {
        D.w("() filterName="+filterName);
        if (filterName.length()>0) {
            // Draw big frame of the image (if any)
            Bitmap bmp = BitmapFactory.decodeResource(c.activity.getResources(), c.activity.bigFrameR(filterName));
            Matrix mtx = new Matrix();
            // Scales the frame to the canvas size times zoom; for an 800-pixel-wide canvas at zoom
            // 0.5 and a 400-pixel bitmap, the x scale is 800*0.5/400 = 1.
            mtx.setScale((float)c.ie.cCanvasWidth*c.getZoom()/(float)bmp.getWidth(), (float)c.ie.cCanvasHeight*c.getZoom()/(float)bmp.getHeight());
            mtx.postTranslate(c.ie.screenImgLeft, c.ie.screenImgTop);
            canvas.drawBitmap(bmp, mtx, new Paint());
        }
    }

    @Override
    public void doAction(IEView c, boolean fastRender, String action, Object[] data) {}
    
    public void setValues(IEView c, String newFilterName) {
        D.i("()");
        this.filterName=newFilterName;
        c.refresh(false, true);
    }
    
    @Override
    public void onZoom(IEView c) {}

    @Override
    public void onColorChange(IEView c, int newColor) {}
}
