package com.zalvotec.ImageEditor.tool.select;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.zalvotec.ImageEditor.IELayer;
import com.zalvotec.ImageEditor.IEThread;
import com.zalvotec.ImageEditor.IEView;
import com.zalvotec.ImageEditor.ResizeListener;
import com.zalvotec.debug.D;

/**
 * Corner handles resize the rectangle and a drag inside moves it. Each change is snapped to pixels
 * and reported in canvas coordinates to the ResizeListener.
 */
public class EditRectSelectionTool extends AbstractSelectionTool {

	private static int SELECTION_RECT_PAINT_COLOR = Color.BLACK;
	/**
	 * Translucent white (alpha 0x20).
	 */
	private static int SELECTION_RECT_FILL_COLOR = 0x20ffffff;

    /**
	 *  Displays a selection rectangle and controls.
	 *  Manages size and position of the tool, which is either
	 *  relative to canvas area or layer bounds.
	 */

    /**
     * Start x of selection.
     */
    private float xStart;

    /**
     * Start y of selection.
     */
    private float yStart;

    /**
     * Flag for making adjustments.
     */
    private boolean rectVertexSelected = false;

    /**
     * Flag for moving the rectangle.
     */
    private boolean rectSelected = false;
    
    /**
     * Snapshot taken at touch start. Moves are offset from it and handle crossings are tested
     * against it.
     */
    private RectF initialSelection = new RectF();
    
    /**
     * Screen rectangle at construction; the only source of ratio.
     */
    private RectF origSelection = new RectF();
    
    /**
     * Raw finger rectangle before the ratio is kept and before snapping.
     */
    private RectF dragSelection = new RectF();

    /**
     * In touch-event (screen) pixels.
     */
    private static final float TOUCH_TOLERANCE = 30;

    /**
     * The corner opposite the grabbed handle; it stays put while dragging.
     */
    private float fixedHorizontalEdge, fixedVerticalEdge;

    public boolean relativeToCanvas = true;
    /**
     * Flag for keeping the ratio of the rectangle.
     */
    boolean keepRatio = false;

	/**
	 * Diagonal of a rectangle of height 1 at this ratio. 400x300 gives ratio 1.333 and ratioHypot
	 * 1.667.
	 */
	float ratioHypot = 0;

	float ratio = 0;

	/**
	 * Whether the grabbed handle was right of / below the fixed corner at touch start.
	 */
	boolean toRightOfFixed = true;
	boolean toBottomOfFixed = true;
	
	public boolean mirroredX = false;
	public boolean mirroredY = false;
	
	IEView iev;

	private ResizeListener lis;

    public EditRectSelectionTool(IEView iev,
    		int type,
    		boolean keepRatio,
    		ResizeListener newLis) {
			super(iev.getContext(),
					SELECTION_RECT_PAINT_COLOR, SELECTION_RECT_FILL_COLOR);
		D.i("EditRectSelectionTool(ie, newLis)");
		this.type = type;
		this.iev = iev;
		this.keepRatio = keepRatio;
		IEThread ie = iev.ie;
		 // default editing mode = layer:
		relativeToCanvas = ie.currLayer != null ? false : true;
		lis = newLis;
		if (relativeToCanvas) {
			canvasBounds = new RectF(0, 0,
					ie.cCanvasWidth,
					ie.cCanvasHeight);
		} else {
			IELayer layer = ie.currLayer;
			canvasBounds = new RectF(layer.x, layer.y,
					layer.x + layer.getW(),
					layer.y + layer.getH());
		}
		updateSelection(iev);
		
		
		origSelection.set(screenBounds);
		D.w("origSelection=" + origSelection.width() + " x " + origSelection.height());
		
		// A zero-height rectangle makes ratio Infinity or NaN.
		ratio = origSelection.width() / origSelection.height();
		D.w("ratio=" + ratio);
		
		ratioHypot = (float) Math.hypot(ratio, 1d);
		D.w("ratioHypot=" + ratioHypot);
		iev.invalidate();
    }

    private boolean pointsAreClose(float x1, float y1, float x2, float y2) {
    	return (Math.hypot(x1 - x2, y1 - y2) < TOUCH_TOLERANCE);
    }

    /**
     * Called when the view is first touched.
     *
     * @param ie
     *            the view listening
     * @param event
     *            the touch data
     */
    @Override
    public void touchStart(IEView ie, MotionEvent event) {
       D.i("touchStart(context, event)");
       // Starts from the shown, already snapped, rectangle.
       dragSelection.set(screenBounds);
       D.w("## dragSelection=" + dragSelection.width() + " x " + dragSelection.height());
       float x = event.getX();
       float y = event.getY();
       
       // Handles are tested top-left, top-right, bottom-right, bottom-left. On a small rectangle
       // the first one within tolerance wins.
       rectVertexSelected = true;
       // TODO: overlapping controls
       if (pointsAreClose(x, y, dragSelection.left, dragSelection.top)) { // top left handle
    	   fixedHorizontalEdge = dragSelection.right;
    	   fixedVerticalEdge = dragSelection.bottom;
    	   toRightOfFixed = false;
    	   toBottomOfFixed = false;
       } else {
  	     if (pointsAreClose(x, y, dragSelection.right, dragSelection.top)) { // top right handle
  	    	 fixedHorizontalEdge = dragSelection.left;
      	   fixedVerticalEdge = dragSelection.bottom;
      	   toRightOfFixed = true;
      	   toBottomOfFixed = false;
  	     } else {
  	    	 if (pointsAreClose(x, y, dragSelection.right, dragSelection.bottom)) { // bottom right handle
  	    		 fixedHorizontalEdge = dragSelection.left;
  	    		 fixedVerticalEdge = dragSelection.top;
  	    		 toRightOfFixed = true;
  	    		 toBottomOfFixed = true;
  	    	 } else {
  	    		 if (pointsAreClose(x, y, dragSelection.left, dragSelection.bottom)) { // bottom left handle
  	    			 fixedHorizontalEdge = dragSelection.right;
  	    			 fixedVerticalEdge = dragSelection.top;
  	    			 toRightOfFixed = false;
  	    			 toBottomOfFixed = true;
  	    		 } else {
  		    	     // A touch outside both handles and the rectangle sets neither flag, so
  		    	     // touchMove only reapplies the current rectangle.
  		    	     rectVertexSelected = false;
  		    	     if (dragSelection.contains(x, y)) { // move all
  		    	    	 xStart = x;
  		    	    	 yStart = y;
  		    	    	 rectSelected = true;
  		    	     }
  	    	    }
  	    	}
  	      }
       }

       initialSelection.set(dragSelection);

    }

    /**
     * Called when the touch moves over the view.
     *
     * @param ie
     *            the view listening
     * @param event
     *            the touch data
     */
    @Override
    public void touchMove(IEView ie, MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        D.i("event=" + x + ", " + y + ")");
        if (rectVertexSelected) {
        	// Spans from the fixed corner to the finger; sort() normalises it when the finger
        	// crosses the fixed edges.
        	dragSelection.set(fixedHorizontalEdge, fixedVerticalEdge, x, y);
    	     dragSelection.sort();
    	     // calculate mirroring:
    	     mirroredX = false;
    	     mirroredY = false;
    	     // 1. left point is to the right of fixed:
    	     if (x > initialSelection.right && !toRightOfFixed) {
    	    	 mirroredX = true;
    	     } else if (x < initialSelection.left && toRightOfFixed) {
    	    	 // 2. right point is to the left of fixed:
    	    	 mirroredX = true;
    	     }
    	     // 3. top point is below of fixed:
    	     if (y > initialSelection.bottom && !toBottomOfFixed) {
    	    	 mirroredY = true;
    	     } else if (y < initialSelection.top && toBottomOfFixed) {
    	    	 // 4. bottom point is above fixed:
    	    	 mirroredY = true;
    	     }	 
        } else if (rectSelected) {
           dragSelection.set(initialSelection);
           // Offset from the start point, not per event, so rounding does not accumulate.
           dragSelection.offset(x - xStart, y - yStart);
        }
       updateFromDraggedSelection();
    }

    protected void updateFromDraggedSelection() {
  	     if (type == TYPE_RESIZE && keepRatio) {
	    	   D.w("## dragSelection=" + dragSelection.width() + " x " + dragSelection.height());
	    	   // Keeps the dragged diagonal and restores the ratio. At ratio 1.333, a 300x400 drag
	    	   // has diagonal 500, giving h = 300 and w = 400.
	    	   float h = (float) (Math.hypot(dragSelection.width(), dragSelection.height()) / ratioHypot);
	    	   float w = h * ratio;
	    	   D.w("h=" + h);
	    	   D.w("w=" + w);
	    	   float x = dragSelection.left;
	    	   float y = dragSelection.top;
	    	   // Anchors to the fixed corner: a handle left of it, or a right handle that has been
	    	   // mirrored, grows leftwards from dragSelection.right.
	    	   if (!toRightOfFixed ^ mirroredX) {
	    		   x = dragSelection.right - w;
	    	   }

	    	   if (!toBottomOfFixed ^ mirroredY) {
	    		   y = dragSelection.bottom - h;
	    	   }
	    	   screenBounds.set(x, y, x + w, y + h);
	       } else {
	         screenBounds.set(dragSelection);
	       }
            screenBounds.sort();
            // Order matters: snapToPixels replaces screenBounds and recomputes canvasBounds, which
            // sendResize then reports.
            snapToPixels(iev);
           iev.invalidate();
           sendResize(iev);
    }

    /**
     * Called at the end of each touch event.
     *
     * @param ie
     *            the view listening
     * @param event
     *            the touch data
     */
    @Override
    public void touchUp(IEView ie, MotionEvent event) {
       D.i("touchUp(ie, event)");
       rectVertexSelected = false;
       rectSelected = false;
    }

    /**
     * Help function which snaps float RectF values to integers.
     *
     * @param ie
     *            the view with the box
     */
    private void snapToPixels(IEView ie) {
       D.i("snapToPixels(ie)");
       // Assigns a new object, so earlier references to screenBounds keep the unsnapped values.
       screenBounds = new RectF((ie.snapX(screenBounds.left)), (ie
             .snapY(screenBounds.top)), (ie
             .snapX(screenBounds.right)),
             (ie.snapY(screenBounds.bottom)));
       D.w("selection=" + screenBounds);
       updateRect(ie);
       D.w("imRect=" + canvasBounds);
    }

    private void updateRect(IEView ie) {
       D.i("updateRect(ie)");
       canvasBounds = new RectF(
             Math.round(ie.getX(screenBounds.left)),
             Math.round(ie.getY(screenBounds.top)),
             Math.round(ie.getX(screenBounds.right)),
             Math.round(ie.getY(screenBounds.bottom)));
       D.w("imRect=" + canvasBounds);
    }

    private void updateSelection(IEView ie) {
      screenBounds = new RectF(
            Math.round(ie.getScreenX(canvasBounds.left)),
            Math.round(ie.getScreenY(canvasBounds.top)),
            Math.round(ie.getScreenX(canvasBounds.right)),
            Math.round(ie.getScreenY(canvasBounds.bottom)));
    }

    private void sendResize(IEView ie) {
       D.i("sendResize(ie)");
       // Values are already whole numbers from updateRect, so the int casts lose nothing.
       lis.onResize(new Rect((int) canvasBounds.left, (int) canvasBounds.top,
             (int) canvasBounds.right, (int) canvasBounds.bottom));
    }

	/**
	 * Reset the size of the selection.
	 * @param ie the view
	 * @param bounds new bounds in canvas coordinates
	 */
    public void setSize(IEView ie, Rect bounds) {
       D.i("setSize(ie, " + bounds + ") this=" + this.toString());
       // Ignored after clearSelection. dragSelection is not updated here; setKeepRatio
       // rebuilds from the shown rectangle.
       if (canvasBounds != null) {
 		  canvasBounds.set(bounds.left, bounds.top,
 				  bounds.right, bounds.bottom);
 		  D.w("imRect=" + canvasBounds);	       
 		  updateSelection(ie);
 		  D.w("imRect=" + canvasBounds);	       	       
 		  ie.refresh(false);
       }
       
    }

	@Override
	public void onColorChange(IEView context, int newColor) {
	}

	public void setKeepRatio(boolean keepRatio) {
		this.keepRatio  = keepRatio;
		// Takes effect at once: it re-derives the bounds from the shown rectangle and
		// notifies the listener.
		dragSelection.set(screenBounds);
		updateFromDraggedSelection();
	}

	@Override
	public void onZoom(IEView ie) {
		// canvasBounds is kept and only its screen projection changes.
		updateSelection(ie);
	}
}
