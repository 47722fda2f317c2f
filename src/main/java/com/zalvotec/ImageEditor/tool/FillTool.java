/*
 * Flood-fill tool. A tap inside the current layer sets the start point and adds a new "fill"
 * FillCommand, and later changes to color, tolerance, erase or preserve update that command. Every
 * path goes through addEditCommand, which also writes the start point into the activity's
 * fill_info text and reads the erase and preserve checkboxes. The start point defaults to the
 * layer center, so option changes made before any tap create a command at that point.
 */
package com.zalvotec.ImageEditor.tool;

import android.graphics.Color;
import android.graphics.Point;
import android.view.MotionEvent;
import android.widget.TextView;

import com.zalvotec.ImageEditor.IELayer;
import com.zalvotec.ImageEditor.IEView;
import com.zalvotec.ImageEditor.R;
import com.zalvotec.ImageEditor.commands.Command;
import com.zalvotec.ImageEditor.commands.FillCommand;
import com.zalvotec.debug.D;

public class FillTool extends Tool {

    private int color = Color.CYAN;// default and start color
    private float toleration;
    private IEView ieView;
    Point point = null; // start point - null means none is set
    Command lastCommand;
    private boolean createNewCommand=true;
    public FillTool(IEView c) {
        super();
        ieView=c;
        // default start point is in the middle of the image
        point=new Point(ieView.ie.currLayer.getW()/2, ieView.ie.currLayer.getH()/2);
    }
    
    @Override
    public void touchStart(IEView iev, MotionEvent event) {
        // Set start point - must align with clicks when zoomed in
        D.i("event="+event);

        // Taps are ignored while the activity reports that no new action is allowed.
        if (!iev.activity.noNewActionAllowed()) {
        
	        D.w("event.getX()="+event.getX());
	        D.w("event.getY()="+event.getY());
	        D.w("screenImgLeft="+iev.ie.screenImgLeft);
	        D.w("screenX - screenImgLeft="+(event.getX() - iev.ie.screenImgLeft));
	        D.w("viewZoom="+iev.ie.viewZoom);
	        D.w(" iev.ie.getX(event.getX())="+ iev.ie.getX(event.getX()));
	        D.w("iev.ie.currLayer.x="+iev.ie.currLayer.x);
	        // The tap is converted with getLayerX and getLayerY, truncated to int, and then
	        // checked against the layer bounds.
	        int x=(int) iev.getLayerX(event.getX());
	        int y=(int) iev.getLayerY(event.getY());
	        D.w("x="+x);
	        D.w("y="+y);
	        Point newPoint = new Point(x, y);
	        D.w("newPoint="+newPoint);
	        D.w("iev.ie.pointInside(newPoint)="+pointInsideLayer(newPoint, iev.ie.currLayer));
	        
	        if(pointInsideLayer(newPoint, iev.ie.currLayer)) {
		        point=newPoint;
		        // Each accepted tap starts a new command instead of updating the previous fill, so
		        // every tap becomes a separate history entry.
		        createNewCommand=true;
	            addEditCommand(iev);
	        }
        }
    }
    
    public boolean pointInsideLayer(Point p, IELayer layer) {
        if (layer == null)
            return false;
        // Bounds are inclusive from 0 to size minus one: for a 100-pixel-wide layer, x=99 passes
        // and x=100 fails. A null layer counts as outside.
        return (p.x >= 0 && p.y >= 0 && p.x <= layer.getW() - 1 && p.y <= layer.getH() - 1);
    }
    
    @Override
    public void touchMove(IEView c, MotionEvent event) {}
    @Override
    public void touchUp(IEView c, MotionEvent event) {}
    
    @Override
    public void doAction(IEView c, boolean fastRender, String action, Object[] data) {}
    
    /**
     * Looks up a string resource and replaces each placeholder $i with the i-th argument in order;
     * for the text "$0 of $1" with arguments "3" and "5", the result is "3 of 5".
     */
    public String t(int code, String ... s) {
    	String ss = ieView.activity.getResources().getString(code);
    	for (int i=0; i<s.length; i++)
    		ss = ss.replace("$"+i, s[i]);
    	return ss;
    }

    private void addEditCommand(IEView iev) {
        // Must pass pos relative to bitmap to commands
        D.i("()");

        if (point != null) {
        	
        	/** Update status **/
        	TextView tv = iev.activity.fill_info;
    
        	String txt = t(R.string.Start_point)+": "+point.x+"x"+point.y+". "+t(R.string.alert_click_image_to_change)+".";
        	tv.setText(txt);
        	
        	/** set color - 0 if erasing **/
            int useColor=this.color;
            // When erase is checked, the fill uses Color.TRANSPARENT, whose value is 0, whatever
            // color is chosen.
            if (iev.activity.fill_erase.isChecked())
            	useColor = Color.TRANSPARENT;

            /** set preserve trasparency **/
            boolean preserve = iev.activity.fill_preserve.isChecked();
        	
            // After the first command for a start point, option changes reuse it through
            // updateLastCommand with the same point.
            if (createNewCommand) {
                // make new cmd
                createNewCommand=false;
                lastCommand=new FillCommand(iev, iev.getCurrLayers(), iev.isCanvasSelected(), "fill", point, useColor, toleration, preserve);
                iev.addCommand(lastCommand);
            } else {
                // update existing cmd
                iev.updateLastCommand(point, useColor, toleration, preserve);
            }
            iev.refreshLastAction();
        } else {
        	/* No start point selected */
        	iev.activity.fill_info.setText("No start point selected!");
        }
    }

    @Override
    public void onZoom(IEView c) {}

    @Override
    public void onColorChange(IEView c, int newColor) {
        this.color=newColor;
        // Uses the view stored at construction, not the c argument.
        addEditCommand(ieView);
    }
    
    // Erase button clicked
    public void onEraseChange() {
    	addEditCommand(ieView); // puts 0 instead of color
    }
    
    public void setColor(int color) {
    	this.color = color;
    	addEditCommand(ieView);
    }
    
    public void setToleration(float tol) {
    	toleration = tol;
    	addEditCommand(ieView);
    }
    
    public void onPreserveChange() {
    	addEditCommand(ieView);
    }
}
