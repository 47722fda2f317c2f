package com.zalvotec.ImageEditor.tool.select;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;

import com.zalvotec.ImageEditor.IEView;
import com.zalvotec.ImageEditor.ResizeListener;
import com.zalvotec.ImageEditor.tool.Tool;

import java.io.IOException;

/**
 * Rectangle selection tool. It keeps screenBounds (view pixels) and canvasBounds (canvas pixels)
 * in step. A touch near a corner resizes the rectangle, and a touch inside it moves it.
 */
public class SelectionTool extends AbstractSelectionTool {
	private String TAG = "EditRectSelectionTool";
	/**
	 * Radius in screen pixels around each corner. A touch closer than this grabs that corner.
	 */
	private static final float TOUCH_TOLERANCE = 30;
	private static int SELECTION_RECT_PAINT_COLOR = Color.BLACK;
	private static int SELECTION_RECT_FILL_COLOR = 0x20FFFFFF;
	
	IEView iev;
	/**
	 * The corner opposite the grabbed one. It stays put while the finger drags the other corner.
	 */
	private float fixedHorizontalEdge, fixedVerticalEdge;
	private boolean rectVertexSelected = false;
	private boolean rectSelected = false;
	private float xStart;
	private float yStart;
	private RectF initialSelection = new RectF();
	private ResizeListener lis;

	public SelectionTool(IEView iev, ResizeListener newLis) {
		super(iev.getContext(), SELECTION_RECT_PAINT_COLOR, SELECTION_RECT_FILL_COLOR);
		Log.i(TAG, "EditRectSelectionTool(ie, newLis)");
		
		this.iev = iev;
		this.lis = newLis;
		resetRect(iev);
		iev.invalidate();
	}

	
	/**
	 * Resets to a default rectangle bounds
	 */
	private void resetRect(IEView ie) {
		canvasBounds = ie.ie.getCanvasBounds();
		// modify default selection to be more useful (i.e. if zoomed in it's more helpful to be
		// smaller)
		canvasBounds = ie.ie.getVisibleScreenCanvasBounds();
		// Keeps the middle half of the visible area: an 800x600 view is inset by 200 and 150,
		// leaving a centred 400x300.
		canvasBounds.inset(canvasBounds.width()/4, canvasBounds.height()/4);
		// screenBounds is derived from the new canvasBounds, so the two stay in step.
		updateSelection(ie);
	}

	private boolean pointsAreClose(float x1, float y1, float x2, float y2) {
		Log.i(TAG, "pointsAreClose(float x1, float y1, float x2, float y2)");
		
		// Plain Euclidean distance, strictly below 30.
		return Math.hypot(x1 - x2, y1 - y2) < TOUCH_TOLERANCE;
	}
	
	@Override
	public void touchStart(IEView context, MotionEvent event) {
		Log.i(TAG, "touchStart(context, event)");
		
		float x = event.getX(), y = event.getY();
		// Assumes a corner hit; the final else clears this if no corner matched.
		rectVertexSelected = true;
		
		// Corners are tested in this order. On a rectangle smaller than the tolerance, the earlier
		// corner wins, so top-left beats top-right.
		if(pointsAreClose(x, y, screenBounds.left, screenBounds.top)) {
			fixedHorizontalEdge = screenBounds.right;
			fixedVerticalEdge = screenBounds.bottom;
		} else if(pointsAreClose(x, y, screenBounds.right, screenBounds.top)) {
			fixedHorizontalEdge = screenBounds.left;
			fixedVerticalEdge = screenBounds.bottom;
		} else if(pointsAreClose(x, y, screenBounds.right, screenBounds.bottom)) {
			fixedHorizontalEdge = screenBounds.left;
			fixedVerticalEdge = screenBounds.top;
		} else if(pointsAreClose(x, y, screenBounds.left, screenBounds.bottom)) {
			fixedHorizontalEdge = screenBounds.right;
			fixedVerticalEdge = screenBounds.top;
		} else {
			rectVertexSelected = false;
			
			// lowest priority: if an area in rectangle is selected and it can be moved, start moving it
			if(screenBounds.contains(x, y)) {
				xStart = x;
				yStart = y;
				// Keeps the starting rectangle so each move applies the total finger offset from
				// it. Deltas are never accumulated per event, so snapping does not add drift.
				initialSelection.set(screenBounds);
				rectSelected = true;
			}
		}
	}
	
	private void offset(float dx, float dy) {
		Log.i(TAG, "offset(dx, dy)");
		
		screenBounds.offset(dx, dy);
		updateRect(iev);
	}

	@Override
	public void touchMove(IEView ie, MotionEvent event) {
		float x = event.getX(), y = event.getY();
		
		if(rectVertexSelected) {
			// sort() swaps edges when the finger crosses the fixed corner, keeping left <= right
			// and top <= bottom.
			screenBounds.set(fixedHorizontalEdge, fixedVerticalEdge, x, y);
			screenBounds.sort();
			snapToPixels(ie);
			ie.invalidate();
			sendResize(ie);
		} else if(rectSelected) {
			screenBounds.set(initialSelection);
			float dx, dy;
			dx = x - xStart;
			dy = y - yStart;
			offset(dx, dy);
			snapToPixels(ie);
			ie.invalidate();
			sendResize(ie);
		}
	}
	
	private void snapToPixels(IEView ie) {
		Log.i(TAG, "snapToPixels(ie)");
		// Snaps the view rectangle, then recomputes canvasBounds from it.
		screenBounds = new RectF(
				ie.snapX(screenBounds.left), ie.snapY(screenBounds.top),
				ie.snapX(screenBounds.right), ie.snapY(screenBounds.bottom));
		Log.w(TAG, "selection=" + screenBounds);
		updateRect(ie);
		Log.w(TAG, "imRect=" + canvasBounds);
	}
	
	/**
	 * Updates the canvasBounds based on the current screenBounds.
	 * (call after the screen bounds are changed via user interaction, but not if the screen bounds
	 * were changed due to a screen scrolling offset change. In the latter case you'd call
	 * updateSelection() instead).
	 */
	private void updateRect(IEView ie) {
		Log.i(TAG, "updateRect(ie)");
		// Canvas bounds are always whole pixels, so the int casts in sendResize are exact.
		canvasBounds = new RectF(
			Math.round(ie.getX(screenBounds.left)), Math.round(ie.getY(screenBounds.top)),
			Math.round(ie.getX(screenBounds.right)), Math.round(ie.getY(screenBounds.bottom)));
		Log.w(TAG, "imRect=" + canvasBounds);
	}

	/**
	 * Updates the screenBounds based on the current canvasBounds.
	 * (call after the user sets the canvas bounds to a different value, or if the screen shifts
	 * without a user interaction)
	 */
	private void updateSelection(IEView ie) {
		Log.i(TAG, "updateSelection(ie)");
		// round to ensure that if updateSelection causes subsequent updateRect() calls, then the
		// canvas bounds should be the same number of pixels in width/height. 
		screenBounds = new RectF(Math.round(ie.getScreenX(canvasBounds.left)), Math.round(ie.getScreenY(canvasBounds.top)),
			Math.round(ie.getScreenX(canvasBounds.right)), Math.round(ie.getScreenY(canvasBounds.bottom)));
		Log.w(TAG, "selection=" + screenBounds);
	}

	private void sendResize(IEView ie) {
		Log.i(TAG, "sendResize(ie)");
		// The listener is optional; with null, resizes are not reported.
		if(lis != null)
			lis.onResize(new Rect((int)canvasBounds.left, (int)canvasBounds.top,
				(int)canvasBounds.right, (int)canvasBounds.bottom));
	}
	
	/**
	 * @param bounds Canvas bounds
	 */
	public void setSize(IEView ie, Rect bounds) {
		Log.i(TAG, "setSize(ie, " + bounds + ") this=" + toString());
		// Ignored while canvasBounds is null.
		if(canvasBounds != null) {
			canvasBounds.set(bounds.left,bounds.top,bounds.right,bounds.bottom);
			Log.w(TAG, "imRect=" + canvasBounds);
			updateSelection(ie);
			Log.w(TAG, "imRect=" + canvasBounds);
			ie.invalidate();
		}
	}
	
	@Override
	public void touchUp(IEView context, MotionEvent event) {
		Log.i(TAG, "touchUp(ie, event)");
		rectVertexSelected = false;
		rectSelected = false;
	}
	
	@Override
	public void draw(IEView context, Canvas canvas, Tool.State state) throws IOException {
		Log.i(TAG, "onDraw(context, canvas)");
		Log.w(TAG, "imRect=" + canvasBounds);
		super.draw(context, canvas, state);
		Log.w(TAG, "imRect=" + canvasBounds);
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

	public void reset(IEView ie) {
		resetRect(ie);
		ie.refresh(false,true);
	}
}
