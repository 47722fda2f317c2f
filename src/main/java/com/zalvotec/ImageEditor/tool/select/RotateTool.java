/*
 * Rotation tool that shows the current layer's bounds, or the whole canvas when no layer is
 * current, as a rectangle turned by angle degrees. Horizontal finger movement changes the angle.
 * The constructor fixes canvasBounds from the layer or canvas size and converts them into
 * screenBounds; setSize and onZoom redo that conversion. Each touchMove updates angle, requests a
 * redraw and reports the angle to the RotateListener. draw replaces the base drawing: it renders a
 * padded offscreen bitmap holding a preview, a dashed outline and round corner handles, then maps
 * it to the screen rotated about its center.
 */
package com.zalvotec.ImageEditor.tool.select;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;

import com.zalvotec.ImageEditor.IELayer;
import com.zalvotec.ImageEditor.IEThread;
import com.zalvotec.ImageEditor.IEView;
import com.zalvotec.ImageEditor.RotateListener;
import com.zalvotec.ImageEditor.tool.Tool;
import com.zalvotec.debug.D;

import java.io.IOException;

public class RotateTool extends AbstractSelectionTool {

	private String TAG = "EditRectSelectionTool";
	
	private static int SELECTION_RECT_PAINT_COLOR = Color.BLACK;
	/**
	 * Here the fill color only decides whether drawLayerPreview runs; draw never fills with
	 * fillPaint.
	 */
	private static int SELECTION_RECT_FILL_COLOR = 0x70ffffff;
	
	/**
	 * Angle in degrees. touchMove keeps it in [0, 360); setAngle stores any value unchanged.
	 */
	public float angle = 270;
	
    /**
	 *  Displays a rotatable selection rectangle and controls.
	 *  The tool is either relative to canvas area or layer bounds.
	 */

    float ix = 0;
	/**
	 * Last touch position; touchMove reads ix to measure horizontal movement.
	 */
	float iy = 0;
	
	IEView iev;

	private RotateListener lis;

    public boolean relativeToCanvas = true;
    
    public RotateTool(IEView iev,
    		RotateListener newLis) {
			super(iev.getContext(),
					SELECTION_RECT_PAINT_COLOR, SELECTION_RECT_FILL_COLOR);
		Log.i(TAG, "EditRectSelectionTool(ie, newLis)");
		this.iev = iev;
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
		Log.w(TAG, "imRect=" + canvasBounds);	       	       	        
		// Screen corners are rounded to whole pixels.
		updateSelection(iev);
		iev.invalidate();
    }

    
    
    /**
     * Called when the view is first touched.
     *
     * @param iev
     *            the view listening
     * @param event
     *            the touch data
     */
    @Override
    public void touchStart(IEView iev, MotionEvent event) {
       Log.i(TAG, "touchStart(context, event)");
       
       float x = event.getX();
       float y = event.getY();
       // Seeds the previous position, so the first move is measured from the touch-down point.
       ix = x;
       iy = y;
    }

    /**
     * Called when the touch moves over the view; horizontal movement changes the angle.
     *
     * @param iev
     *            the view listening
     * @param event
     *            the touch data
     */
    @Override
    public void touchMove(IEView iev, MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        
        float dx = ix - x;
        ix = x;
        iy = y;
        
        	angle = (angle - dx) % 360;
            if (angle < 0) angle = 360 + angle;
       iev.invalidate();      
       // Reports only the angle; the bounds do not change while rotating.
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
       
    }
    
    private void updateSelection(IEView ie) {
        Log.i(TAG, "updateSelection(ie)");
        screenBounds = new RectF(
              Math.round(ie.getScreenX(canvasBounds.left)),
              Math.round(ie.getScreenY(canvasBounds.top)),
              Math.round(ie.getScreenX(canvasBounds.right)),
              Math.round(ie.getScreenY(canvasBounds.bottom)));
        Log.w(TAG, "selection=" + screenBounds);
     }
    
	private void sendResize(IEView ie) {
        Log.i(TAG, "sendResize(ie)");
        lis.onRotate(this.angle); 
     }

	 /**
	 * Reset the size of the selection.
	 * @param ie the view
	 * @param bounds new bounds in canvas coordinates
	 */
   public void setSize(IEView ie, Rect bounds) {
      Log.i(TAG, "setSize(ie, " + bounds + ") this=" + this.toString());
      // Ignored once clearSelection has nulled canvasBounds.
      if (canvasBounds != null) {
 		  canvasBounds.set(bounds.left, bounds.top,
 				  bounds.right, bounds.bottom);
 		  Log.w(TAG, "imRect=" + canvasBounds);	       
 		  updateSelection(ie);
 		  Log.w(TAG, "imRect=" + canvasBounds);	       	       
 		  ie.refresh(false);
      }      
   }
   
   @Override
public void draw(IEView context, Canvas canvas, State state) throws IOException {
	     if (screenBounds != null) {
	         D.w("selection.left" + screenBounds.left);
	     }
	     D.i("onDraw(context, canvas) selection=" + screenBounds);			
		if (screenBounds != null) {			
			// The width and height are truncated to ints for the bitmap size and the handle
			// positions.
			int w = (int)screenBounds.width();
			int h = (int)screenBounds.height();
		    Matrix matrix = new Matrix();
		    // preRotate applies the rotation before the translation. The bitmap turns about its
		    // own center, with integer halves w/2+rad and h/2+rad, and is then placed so its
		    // padded corner sits rad above and to the left of the selection. Negating angle makes
		    // a larger angle turn counter-clockwise on screen.
		    matrix.setTranslate(screenBounds.left - rad, screenBounds.top - rad);
		    matrix.preRotate(-angle, w / 2 + rad, h / 2 + rad);
			
			// The bitmap is padded by rad on every side so the corner circles are not clipped;
			// w=200, h=100 and rad=14 give 228×128. A new bitmap is allocated on every draw.
			Bitmap bmpGraphs = Bitmap.createBitmap(rad * 2 + w, rad * 2 + h, Bitmap.Config.ARGB_8888);
			Canvas canvasGraphs = new Canvas(bmpGraphs);
			Rect rectGraphs = new Rect(rad, rad, rad + w, rad + h);
		    if (fillPaint != null && fillPaint.getColor() != 0) {
		    	// The full padded rectangle is passed with padding rad, so drawLayerPreview insets
		    	// it back to rectGraphs.
		    	drawLayerPreview(canvasGraphs, new RectF(0, 0, w + rad * 2, h + rad * 2), rad);
		    }

		    rectPaint.setColor(Color.BLACK);
		    // Uses fixed 10-pixel dashes, not the inherited dash value.
		    rectPaint.setPathEffect(new DashPathEffect(new float[]{10, 10, 0, 0},0));		    
		    canvasGraphs.drawRect(rectGraphs, rectPaint);
		    rectPaint.setColor(Color.WHITE);
		    rectPaint.setPathEffect(new DashPathEffect(new float[]{0,10, 10, 0},0));
		    canvasGraphs.drawRect(rectGraphs, rectPaint);

		    drawDragPoint(canvasGraphs, rad, rad); // top left
		    drawDragPoint(canvasGraphs, rad + w, rad); // top right
		    drawDragPoint(canvasGraphs, rad, rad + h); // bottom left
		    drawDragPoint(canvasGraphs, rad + w, rad + h); // bottom right

			canvas.drawBitmap(bmpGraphs, matrix, new Paint());
		}
	}

   /**
    * In canvas mode it asks renderCanvas for the full canvas area at the size of the inset
    * rectangle. In layer mode it draws the layer buffer unscaled, shifted by the buffer offset
    * times the view zoom.
    */
   public void drawLayerPreview(Canvas canvas, RectF r, int padding) throws IOException {
	    if (relativeToCanvas) {
	    	RectF r1 = new RectF(r);
	    	r1.inset(padding, padding);
	    	Bitmap preview = iev.ie.renderCanvas(0, 0,
	    			iev.ie.cCanvasWidth, iev.ie.cCanvasHeight,
	    			(int)r1.width(), (int)r1.height(), 0, 0, true);
		    Matrix matrix = new Matrix();
		    float transX = (r1.left);
		    float transY = (r1.top);
			matrix.postTranslate(transX, transY);
		    Paint paint = new Paint();
		    canvas.drawBitmap(preview, matrix, paint);
	    } else {
	    	IELayer layer = iev.ie.currLayer;
	    	RectF r1 = new RectF(r);
	    	r1.inset(padding, padding);
	    	Bitmap preview = layer.getBuffer();
		    Matrix matrix = new Matrix();
			float transX = (r1.left + layer.getBufferX() * layer.iet.getZoom());
			float transY = (r1.top + layer.getBufferY() * layer.iet.getZoom());
			matrix.postTranslate(transX, transY);
			Paint paint = new Paint();
			canvas.drawBitmap(preview, matrix, paint);
	    }
	}

	@Override
	protected void drawDragPoint(Canvas canvas, float x, float y) {
		rectPaint.setPathEffect(null);
		canvas.drawCircle(x, y, rad, rectPaint);
	}



	@Override
	public void onZoom(IEView ie) {
		Log.i(TAG, "onZoom(ie)");
		Log.w(TAG, "imRect=" + canvasBounds);	       	       	        
		updateSelection(ie);
		Log.w(TAG, "imRect=" + canvasBounds);	       	       	        		
	}



	@Override
	public void onColorChange(IEView context, int newColor) {
	}

	/**
	 * Does not normalize the angle, notify the listener or redraw.
	 */
	public void setAngle(float angle) {
		this.angle  = angle;
	}
}
