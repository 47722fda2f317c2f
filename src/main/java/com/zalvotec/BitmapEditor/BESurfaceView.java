package com.zalvotec.BitmapEditor;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.SurfaceView;

import com.solvelin.appsupport.helper.AH;
import com.zalvotec.debug.D;
import com.zalvotec.debug.DIM;

/**
 * Routes touches to the document's current tool. Outside the static view it also handles drag,
 * two-finger pan and zoom, and long-press color picking.
 */
public class BESurfaceView extends SurfaceView {
	private final static int ACTION_NONE = 0;
	private final static int ACTION_DRAG = 1;
	private final static int ACTION_ZOOM = 2;

	/**
	 * Static, so every constructor call overwrites these for all instances.
	 */
	private static float ZOOM_MIN_PIXELS; // minimum zoomed image size, in pixels
	private static float ZOOM_MAX;
	public BEDocument doc; // owner document reference
	private float startDist = -1;
	private float startZoom = -1;
	private PointF midPrev = new PointF();
	private PointF midCur = new PointF();
	private float curRatio = 1; // current image zoom ratio
	private int currentAction = ACTION_NONE; // 0 = nothing, 1 = drag, 2 = zoom
	private boolean zoomStopped = false;
	private boolean hasDragged = false; // true if user has performed a drag after press
	private long downTime = 0;
	private long upTime = 0;
	/**
	 * In nanoseconds, so 1000000000 is 1 s. It is the long-press threshold, and twice it (2 s) is
	 * the window for keeping precise zoom.
	 */
	private long longTime = 1000000000L;
	private long timeDif = 0;
	private boolean preciseZoom = false;

	private int touchSlopDp = 6;
	private float touchDownX, touchDownY;
	private boolean touchSlopOvercome = false;

	public boolean drawingAvailable = false;
	/** Set when a refresh came while the view had no size; the first nonzero size refreshes */
	public boolean needsRefresh = false;

	/**
	 * Change of base: log(8, 2) = 3.
	 */
	public static double log(double x, double base) {
		return (Math.log(x) / Math.log(base));
	}

	/**
	 * Return the middle point between two fingers of a touches.
	 *
	 * @param point the point to hold the result
	 * @param event the touches
	 */
	private void midPoint(PointF point, MotionEvent event) {
		// With fewer than two pointers getX(1) throws, and the point keeps its previous value.
		try {
			float x = event.getX(0) + event.getX(1);
			float y = event.getY(0) + event.getY(1);
			point.set(x / 2, y / 2);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Return the distance between two fingers in coordinates of a touches. The
	 * return value will be always greater or equal to zero.
	 *
	 * @param event the touches, which can be also a mouse event or other tool
	 * @return the distance between two fingers
	 */
	private float spacing(MotionEvent event) {
		float dx = 0F;
		float dy = 0F;
		// Returns 0 when no second pointer exists, which the pinch check treats as too small.
		try {
			dx = event.getX(0) - event.getX(1);
			dy = event.getY(0) - event.getY(1);
			return (float) Math.sqrt(dx * dx + dy * dy);
		} catch (Throwable e) {
			e.printStackTrace();
			return 0F;
		}
	}

	/**
	 * Touches that start within 20dp of the left edge start neither a drag nor a zoom.
	 */
	protected boolean isValidDragStartPoint(MotionEvent event) {
		float thresh = DIM.px(getContext(), 20);
		return event.getX() > thresh;
	}


	public BESurfaceView(Context context, AttributeSet attrs,	BEDocument doc) {
		super(context, attrs);
		this.doc = doc;
		setWillNotDraw(false);
		ZOOM_MIN_PIXELS = doc.frag.pxFromDp(10);
		ZOOM_MAX = doc.frag.pxFromDp(100);
	}

	public void onDrawingAvailable() {
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The hook runs once, on the first size change.
		if (drawingAvailable == false) {
			onDrawingAvailable();
			drawingAvailable = true;
		}
		if (needsRefresh && w > 0 && h > 0) {
			needsRefresh = false;
			doc.refreshFast();
		}
	}

	@TargetApi(12)
	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		// Consume joystick movement.
		if ((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0
				&& event.getAction() == MotionEvent.ACTION_MOVE)
			return true;
		// Check that the event came from a pointing device.
		if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_HOVER_MOVE:
					return true;
				case MotionEvent.ACTION_SCROLL:
					// Process the scroll wheel movement...
					return onScroll(event);
			}
		}
		// Handle unrecognized events on base class.
		return super.onGenericMotionEvent(event);
	}

	/**
	 * Process a scroll action to zoom the display.
	 *
	 * @param event the scroll event to process
	 */
	@TargetApi(12)
	boolean onScroll(MotionEvent event) {
		float factor;
		// Check the scroll direction.
		if ((event.getAxisValue(MotionEvent.AXIS_VSCROLL) < 0.0f)) {
			// Zoom out.
			factor = 1 / 1.25F;
		} else {
			// Zoom in.
			factor = 1.25F;
		}
		// Each wheel step multiplies the zoom by 1.25 or 0.8, so two steps in give 1.5625.
		curRatio *= factor;

		if (curRatio < 1 && doc.getWidth() > 0 && doc.getHeight() > 0) {
			if (curRatio * doc.getWidth() < 10)
				curRatio = 10 / doc.getWidth();
			// The height check runs second, so its value wins when both limits apply.
			if (curRatio * doc.getHeight() < 10)
				curRatio = 10 / doc.getHeight();
		}

		// A zero or negative ratio is never applied.
		if (curRatio != doc.getViewZoom() && curRatio <= 0 == false) {
			doc.setZoom(curRatio, true);
		}
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// All touches are consumed while the document is invalid or busy.
		if (BEDocument.hasInvalidState(doc) || doc.frag.isInProgress())
			return true;

		// The static view forwards raw down, up and move events only, with no slop, pan or zoom
		// handling.
		if (doc.frag.staticView) {
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					if (doc.currentTool != null)
						doc.currentTool.touchStart(doc, event);
					break;
				case MotionEvent.ACTION_UP:
					if (doc.currentTool != null)
						doc.currentTool.touchUp(doc, event);
					break;
				case MotionEvent.ACTION_MOVE:
					D.w();
					if (doc.currentTool != null)
						doc.currentTool.touchMove(doc, event);
					break;
			}
		} else {
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					if (doc.frag.isInProgress() || !isValidDragStartPoint(event))
						break;
					currentAction = ACTION_DRAG;
					curRatio = doc.getViewZoom();
					hasDragged = false;
					// Precise zoom survives a new touch that starts within 2 s of the last
					// release.
					if ((System.nanoTime() - upTime) > longTime * 2)
						preciseZoom = false;
					downTime = System.nanoTime();
					timeDif = 0;
					touchDownX = event.getX(); touchDownY = event.getY();
					touchSlopOvercome = false;
					if (doc.currentTool != null)
						doc.currentTool.touchStart(doc, event);
					break;
				case MotionEvent.ACTION_UP:
					if (currentAction == ACTION_NONE)
						break;
					if (!doc.frag.isInProgress()) {
						upTime = System.nanoTime();
						if (currentAction != ACTION_ZOOM) {
							timeDif = System.nanoTime() - downTime;
							// A color is picked on a release without drag held over 1 s, or
							// whenever a picker is active. Drawing is suppressed for that touchUp
							// and restored afterwards.
							boolean pickColor = (hasDragged == false && timeDif > longTime)
									|| doc.frag.activeColorPicker != null && doc.frag.activeColorPicker.isPickerActive();
							if (pickColor)
								doc.pickColorOnNextDraw((int)event.getX(), (int)event.getY());
							if (doc.currentTool != null)
							{
								doc.currentTool.allowDraw = !pickColor;
								doc.currentTool.touchUp(doc, event);
								// A click requires release at exactly the down coordinates.
								if (event.getX() == touchDownX && event.getY() == touchDownY)
									doc.currentTool.click(doc, event);
								doc.currentTool.allowDraw = true;
							}
						}
						if ((currentAction == ACTION_ZOOM || currentAction == ACTION_DRAG) && doc.currentTool != null) {
							doc.currentTool.endPanAndZoom(doc);
						}
					}
					currentAction = ACTION_NONE;
					break;
				case MotionEvent.ACTION_MOVE:
					if (currentAction == ACTION_NONE || doc.frag.isInProgress())
						break;
					// A zoom that starts before any drag and continues past 1 s after down
					// switches to power-of-two steps.
					if (hasDragged == false && currentAction != ACTION_DRAG && !zoomStopped) {
						timeDif = System.nanoTime() - downTime;
						if (timeDif > longTime)
							preciseZoom = true;
					}
					// Movement within touchSlopDp of the down point is ignored. Once exceeded, it
					// is not checked again for this gesture.
					if (!touchSlopOvercome)
					{
						float dx = event.getX() - touchDownX; // horizontal difference
						float dy = event.getY() - touchDownY; // vertical difference
						float slop = DIM.px(getContext(), touchSlopDp);
						if (dx * dx + dy * dy <= slop * slop)
							break;
						touchSlopOvercome = true;
					}
					hasDragged = true;
					if (currentAction == ACTION_DRAG) {
						if (doc != null)
						{
							if (doc.currentTool != null)
							{
								doc.currentTool.touchMove(doc, event);
							}
						}
					} else { // zoom (2 touchpoints)
						// drag/zoom should stop only for the current touch (when one const is
						// released), but the second pointer should still count
						// as a drag when released
						if (!zoomStopped) {
							float pinchDiff = spacing(event);
							// The ratio scales with finger spacing: 1.0 * 300 / 200 = 1.5. Precise
							// mode rounds log2 to an integer, so 1.5 becomes 2.
							float newRatio = startZoom * pinchDiff / startDist;
							if (preciseZoom)
								newRatio = (float) Math.pow(2, Math.round(log(newRatio, 2)));
							// Below 1 the ratio cannot fall under the smaller of the two side
							// ratios for ZOOM_MIN_PIXELS. ZOOM_MAX caps it above.
							if (newRatio < 1 && doc.getWidth() > 0 && doc.getHeight() > 0)
								newRatio = Math.max(newRatio, Math.min(ZOOM_MIN_PIXELS / doc.getWidth(), ZOOM_MIN_PIXELS / doc.getHeight()));
							newRatio = Math.min(newRatio, ZOOM_MAX);
							if (newRatio > 0) {
								// use the center point between both fingers as a center for the zooming
								midPoint(midCur, event);
								// Pans by how far the finger midpoint moved since the last move,
								// then stores the new midpoint.
								float dx = midCur.x - midPrev.x;
								float dy = midCur.y - midPrev.y;
								if (doc.currentTool != null)
									doc.currentTool.panAndZoom(doc, dx, dy, newRatio);
								midPoint(midPrev, event);
							} // calculate zoom
						} // !zoomstopped
					} // zoom
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					if (doc.frag.isInProgress() || !isValidDragStartPoint(event))
						break;
					float pinchDistance = spacing(event);
					// if the spacing is big enough, then start zooming
					if (pinchDistance > 10f) {
						startDist = pinchDistance;
						startZoom = doc.getViewZoom();
						if (currentAction == ACTION_DRAG) {
							if (doc.currentTool != null)
								doc.currentTool.touchSingleToMultiple(doc, event);
						}
						midPoint(midPrev, event);
						midPoint(midCur, event);
						currentAction = ACTION_ZOOM;
						zoomStopped = false;
					}
					break;
				case MotionEvent.ACTION_POINTER_UP:
					// After any pointer lifts, zoom and two-finger pan stay frozen until the next
					// pointer goes down.
					zoomStopped = true;
					break;
			}
		} // not static view
		return true;
	}

}
