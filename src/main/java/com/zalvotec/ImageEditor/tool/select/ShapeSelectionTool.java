package com.zalvotec.ImageEditor.tool.select;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.zalvotec.ImageEditor.IELayer;
import com.zalvotec.ImageEditor.IEThread;
import com.zalvotec.ImageEditor.IEView;
import com.zalvotec.ImageEditor.ResizeListener;
import com.zalvotec.ImageEditor.Shape;
import com.zalvotec.ImageEditor.tool.Tool;
import com.zalvotec.debug.D;

import java.io.IOException;

/**
 * Selection tool that previews a rectangle, oval or line inside the selection. It also tracks
 * which diagonal a line uses.
 */
public class ShapeSelectionTool extends AbstractSelectionTool {
	
	private static final float TOUCH_TOLERANCE = 30;
	private static int SELECTION_RECT_PAINT_COLOR = Color.BLACK;
	private static int SELECTION_RECT_FILL_COLOR = 0;
	
	/**
	 * Whether the default selection starts at the canvas bounds (no current layer) rather than
	 * at the current layer's bounds.
	 */
	public boolean relativeToCanvas = true;
	
	IEView iev;
	private float fixedHorizontalEdge, fixedVerticalEdge;
	private boolean rectVertexSelected = false;
	private boolean rectSelected = false;
	private float xStart;
	private float yStart;
	private RectF initialSelection = new RectF();
	private ResizeListener lis;
	
	private Paint shapePaint = new Paint();
	
	/**
	 * When true, the line runs from top-right to bottom-left instead of top-left to bottom-right.
	 */
	public boolean mirroredLine = false;
	/**
	 * mirroredLine as it was when the current touch began.
	 */
	boolean initMirroredLine = false;
	/**
	 * Whether the grabbed corner began to the right of, or below, the fixed corner.
	 */
	private boolean toRightOfFixed; // used to think about mirroredLine during touchMove
	private boolean toBottomOfFixed; // used to think about mirroredLine during touchMove
	
	public int color = Color.RED;
	
	public ShapeSelectionTool(IEView iev, ResizeListener newLis) {
		super(iev.getContext(), SELECTION_RECT_PAINT_COLOR, SELECTION_RECT_FILL_COLOR);
		D.i("EditRectSelectionTool(ie, newLis)");
		
		this.iev = iev;
		IEThread ie = iev.ie;
		// When relativeToCanvas is false, resetRect reads currLayer, so it then needs a current
		// layer.
		relativeToCanvas = ie.currLayer == null;
		this.lis = newLis;
		resetRect(iev);
		iev.invalidate();
	}

	public void reset(IEView ie) {
		resetRect(ie);
		ie.refresh(false,true);
	}

	/**
	 * Resets to a default rectangle bounds
	 */
	private void resetRect(IEView ie) {
		// "relativeToCanvas" determines whether the selection rect should start at the bounds of the
		// whole canvas or at the bounds of the current layer.
		if(relativeToCanvas) {
			// place rect at the canvas bounds
			canvasBounds = new RectF(0, 0, ie.ie.cCanvasWidth, ie.ie.cCanvasHeight); 
		} else {
			// place rect at the current layer's bounds
			IELayer layer = ie.ie.currLayer;
			// Layer position and size, in canvas coordinates.
			canvasBounds = new RectF(layer.x, layer.y, layer.x+layer.getW(), layer.y+layer.getH());
		}
		// Check, if the current selection rect isn't very much visible, then make it
		// visible.
		RectF imRectPadded = new RectF(canvasBounds);
		// Negative inset grows the rectangle by 10% per side: 1000x500 becomes 1200x600. A
		// rectangle that is visible but touches the view edge is still replaced.
		imRectPadded.inset(-canvasBounds.width()*.10f, -canvasBounds.height()*.10f);
		if(!ie.ie.isRectFullyVisible(imRectPadded)) {
			// modify default selection to be more useful (i.e. if zoomed in it's more helpful to be
			// smaller)
			canvasBounds = ie.ie.getVisibleScreenCanvasBounds();
			// Insetting by width/3.5 on each side keeps about 43%: 700 wide becomes 300.
			canvasBounds.inset(canvasBounds.width()/3.5f, canvasBounds.height()/3.5f);
		}
		updateSelection(ie);
	}
	
	private boolean pointsAreClose(float x1, float y1, float x2, float y2) {
		return Math.hypot(x1 - x2, y1 - y2) < TOUCH_TOLERANCE;
	}
	
	private Integer parseIntOrNull(CharSequence text) {
		try {
			return Integer.parseInt(text.toString());
		} catch(NumberFormatException e) {
			return null;
		}
	}
	
	@Override
	public void touchStart(IEView context, MotionEvent event) {
		D.i("touchStart(context, event)");
		
		float x = event.getX(), y = event.getY();
		rectVertexSelected = true;
		
		if(pointsAreClose(x, y, screenBounds.left, screenBounds.top)) {
			fixedHorizontalEdge = screenBounds.right;
			fixedVerticalEdge = screenBounds.bottom;
			toRightOfFixed = false;
			toBottomOfFixed = false;
		} else if(pointsAreClose(x, y, screenBounds.right, screenBounds.top)) {
			fixedHorizontalEdge = screenBounds.left;
			fixedVerticalEdge = screenBounds.bottom;
			toRightOfFixed = true;
			toBottomOfFixed = false;
		} else if(pointsAreClose(x, y, screenBounds.right, screenBounds.bottom)) {
			fixedHorizontalEdge = screenBounds.left;
			fixedVerticalEdge = screenBounds.top;
			toRightOfFixed = true;
			toBottomOfFixed = true;
		} else if(pointsAreClose(x, y, screenBounds.left, screenBounds.bottom)) {
			fixedHorizontalEdge = screenBounds.right;
			fixedVerticalEdge = screenBounds.top;
			toRightOfFixed = false;
			toBottomOfFixed = true;
		} else {
			rectVertexSelected = false;
			
			// lowest priority: if an area in rectangle is selected and it can be moved, start moving it
			if(screenBounds.contains(x, y)) {
				rectSelected = true;
			}
		}
		
		// Recorded on every touch, including corner grabs, because the mirroring test in touchMove
		// compares against initialSelection.
		xStart = x;
		yStart = y;
		initialSelection.set(screenBounds);
		initMirroredLine = mirroredLine;
	}
	
	@Override
	public void touchMove(IEView ie, MotionEvent event) {
		float x = event.getX(), y = event.getY();
		
		if(rectVertexSelected) {
			screenBounds.set(fixedHorizontalEdge, fixedVerticalEdge, x, y);
			screenBounds.sort();
			
			// flip the line direction once for each axis on which the dragged corner crossed the fixed one
			mirroredLine = initMirroredLine;
			// The fixed edge equals the initial edge on the far side. Grabbing bottom-right and
			// dragging left past initialSelection.left flips once. Crossing both axes flips twice
			// and leaves the line unchanged.
			if(x > initialSelection.right && !toRightOfFixed || x < initialSelection.left && toRightOfFixed)
				mirroredLine = !mirroredLine;
			if(y > initialSelection.bottom && !toBottomOfFixed || y < initialSelection.top && toBottomOfFixed)
				mirroredLine = !mirroredLine;
			
			snapToPixels(ie);
			ie.invalidate();
			sendResize(ie);
		} else if(rectSelected) {
			screenBounds.set(initialSelection);
			// Total offset from the touch start, applied to the untouched starting rectangle.
			screenBounds.offset(x - xStart, y - yStart);
			updateRect(iev);
			snapToPixels(ie);
			ie.invalidate();
			sendResize(ie);
		}
	}
	
	private void snapToPixels(IEView ie) {
		screenBounds = new RectF(
			ie.snapX(screenBounds.left), ie.snapY(screenBounds.top),
			ie.snapX(screenBounds.right), ie.snapY(screenBounds.bottom));
		updateRect(ie);
	}
	
	/**
	 * Updates the canvasBounds based on the current screenBounds.
	 * (call after the screen bounds are changed via user interaction, but not if the screen bounds
	 * were changed due to a screen scrolling offset change. In the latter case you'd call
	 * updateSelection() instead).
	 */
	private void updateRect(IEView ie) {
		canvasBounds = new RectF(
			Math.round(ie.getX(screenBounds.left)), Math.round(ie.getY(screenBounds.top)),
			Math.round(ie.getX(screenBounds.right)), Math.round(ie.getY(screenBounds.bottom)));
	}

	/**
	 * Updates the screenBounds based on the current canvasBounds.
	 * (call after the user sets the canvas bounds to a different value, or if the screen shifts
	 * without a user interaction)
	 */
	private void updateSelection(IEView ie) {
		D.i("updateSelection(ie)");
		// round to ensure that if updateSelection causes subsequent updateRect() calls, then the
		// canvas bounds should be the same number of pixels in width/height. 
		screenBounds = new RectF(Math.round(ie.getScreenX(canvasBounds.left)), Math.round(ie.getScreenY(canvasBounds.top)),
			Math.round(ie.getScreenX(canvasBounds.right)), Math.round(ie.getScreenY(canvasBounds.bottom)));
		D.w("selection=" + screenBounds);
	}

	private void sendResize(IEView ie) {
		D.i("sendResize(ie)");
		// No null check here, so a listener must be supplied before any drag.
		lis.onResize(new Rect((int)canvasBounds.left, (int)canvasBounds.top,
			(int)canvasBounds.right, (int)canvasBounds.bottom));
	}
	
	/**
	 * @param bounds Canvas bounds
	 */
	public void setSize(IEView iev, Rect bounds) {
		D.i("setSize(ie, " + bounds + ") this=" + toString());
		if(canvasBounds != null) {
			canvasBounds.set(bounds.left,bounds.top,bounds.right,bounds.bottom);
			D.w("imRect=" + canvasBounds);
			updateSelection(iev);
			D.w("imRect=" + canvasBounds);
			iev.refresh(false);
		}
	}
	
	@Override
	public void touchUp(IEView context, MotionEvent event) {
		D.i("touchUp(ie, event)");
		rectVertexSelected = false;
		rectSelected = false;
	}
	
	@Override
	public void draw(IEView context, Canvas canvas, Tool.State state) throws IOException {
		Integer stroke_value = screenBounds == null ? null : parseIntOrNull(iev.activity.shape_stroke_width_edit.getText());
		if(stroke_value != null) {
			// Stroke width scales with zoom, and the cast truncates: 4 at zoom 1.3 gives 5.
			// Non-numeric text skips the shape preview.
			int stroke_width = (int)(stroke_value * context.ie.getZoom());
			shapePaint.setStrokeWidth(stroke_width);
			shapePaint.setColor(color);
			boolean outline;
			String shape = Shape.getShapeValue(iev.activity.shape_type.getSelectedItemPosition());
			String type = shape; // shape type without fill specifiers of "fill" or "outline"
			// The type is the part before the first space. With no space, the whole string is the
			// type.
			int p = shape.indexOf(" ");
			if(p > -1)
				type = type.substring(0,p);
			outline = shape.indexOf("outline") > -1;
			shapePaint.setStyle(outline ? Paint.Style.STROKE : Paint.Style.FILL);
			if(type.equals("Rectangle")) {
				// An outlined rectangle already traces the selection edges, so the frame is drawn
				// only for filled ones.
				drawBounds = !outline;
				canvas.drawRect(screenBounds, shapePaint);
			} else if(type.equals("Oval")) {
				drawBounds = true;
				Integer start_angle = parseIntOrNull(iev.activity.shape_start_angle_edit.getText());
				Integer sweep_angle = parseIntOrNull(iev.activity.shape_sweep_angle_edit.getText());
				// useCenter=true draws a pie wedge. Angles are in degrees, clockwise from 3
				// o'clock; a 0 start with a 360 sweep gives a full oval.
				if(start_angle != null && sweep_angle != null)
					canvas.drawArc(screenBounds, start_angle, sweep_angle, true, shapePaint);
			} else if(type.equals("Line")) {
				drawBounds = false;
				if(mirroredLine)
					canvas.drawLine(screenBounds.right, screenBounds.top, screenBounds.left, screenBounds.bottom, shapePaint);
				else // default
					canvas.drawLine(screenBounds.left, screenBounds.top, screenBounds.right, screenBounds.bottom, shapePaint);
			} else
				context.ie.msg("Error: invalid type");
		}
		// Drawn after the shape so the selection frame stays on top.
		super.draw(context, canvas, state);
	}
	
	@Override
	public void onZoom(IEView ie) {
		D.i("onZoom(ie)");
		D.w("imRect=" + canvasBounds);
		updateSelection(ie);
		D.w("imRect=" + canvasBounds);
	}

	@Override
	public void onColorChange(IEView iev, int newColor) {
		D.i("(iev, " + newColor + ")");
		color = newColor;
		iev.refresh(false);
	}
	
	/**
	 * Sets the drawing color and refreshes the view.
	 */
	public void setColor(IEView iev, int newColor) {
		D.i("(iev, " + newColor + ")");
		color = newColor;
		iev.refresh(false);
	}
}
