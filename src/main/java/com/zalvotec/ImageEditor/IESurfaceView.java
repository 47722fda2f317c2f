/*
 * Turns touch, mouse-wheel and joystick input on a SurfaceView into tool strokes, zoom, pan and
 * color picks for the IEView it holds. Size changes are copied into ieView and forwarded to its
 * thread. One-finger touches are passed to the current tool. A two-finger pinch changes the zoom
 * through ieView.setZoom and pans by moving the canvas view center. Gesture state (mode, curRatio,
 * timestamps, finger spacing and midpoints) is kept across events, and every ACTION_DOWN restarts
 * curRatio from the view's actual zoom. After each lift a refresh is queued unless one of the same
 * kind is already pending.
 */
package com.zalvotec.ImageEditor;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.SurfaceView;

import com.zalvotec.debug.D;

public class IESurfaceView extends SurfaceView
{
    /**
     * When set before a size change, onSizeChanged performs one refresh and then clears it.
     */
    public boolean needsRefresh;
    public IEView ieView;

    /**
     * Gesture modes: NONE between gestures, DRAG while one finger feeds the current tool, ZOOM
     * while a two-finger pinch zooms and pans.
     */
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    /**
     * Finger spacing at the last accepted pinch step; each move's zoom step is newDist / oldDist.
     */
    private float oldDist = 0;
    /**
     * Midpoints between the first two pointers before and after a move; their difference is the
     * pan distance.
     */
    private PointF midPrev = new PointF();
    private PointF midCur = new PointF();
    /**
     * Running zoom factor that wheel notches and pinch steps multiply; each ACTION_DOWN reloads it
     * from the view zoom.
     */
    private float curRatio = 1;
    private int mode = NONE;
    /**
     * Set when any pointer lifts, so the finger left on screen neither zooms nor pans until a new
     * second pointer goes down.
     */
    private boolean zoomStopped = false;
    private boolean hasDragged = false;
    private long downTime = 0;
    private long upTime = 0;
    /**
     * In nanoseconds: a press held longer than this with no move picks a color, and a gap of twice
     * this between lift and next press clears preciseZoom.
     */
    private long longTime = 1000000000;   //one second
    private long timeDif = 0;
    /**
     * When true, pinch zoom snaps to powers of two; it survives later gestures until a press comes
     * more than two seconds after the last lift.
     */
    private boolean preciseZoom = false;


    public IESurfaceView(Context context, AttributeSet attrs, IEView _ieView) {
        super(context, attrs);
        D.i("() this="+this);
        ieView = _ieView;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Stores the new size on ieView, sends all four values to the thread, then performs a
        // pending refresh once.
        D.i("onSizeChanged("+w+","+h+","+oldw+","+oldh+")");
        super.onSizeChanged(w, h, oldw, oldh);
        ieView.screenW = w;
        ieView.screenH = h;
        ieView.sendMsgToThread(IEThread.MSG_onSizeChanged, new Object[]{w, h, oldw, oldh});
        if (needsRefresh) {
            ieView.refresh(false);
            needsRefresh = false;
        }
    }

    @Override
    @TargetApi(12)
    public boolean onGenericMotionEvent(MotionEvent event) {
        // Joystick moves are consumed and ignored; pointer scrolls go to onScroll; hover moves are
        // consumed; anything else goes to the superclass.
        if ((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0) {
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                //--- joystick move - ignore
                return true;
            }
        }
        if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_SCROLL:
                    return onScroll(event);
                case MotionEvent.ACTION_HOVER_MOVE:
                    return true; // mouse moved
                default:
                    // Ignore other actions.
                    break;
            }
        }
        return super.onGenericMotionEvent(event);
    }

    /**
     * Each wheel notch multiplies curRatio by 1.25 when scrolling up or 0.8 when scrolling down,
     * e.g. 1.0 becomes 1.25, then 1.5625. Below 1 the ratio is raised so the zoomed canvas stays
     * at least 10 pixels wide and high: a 200-pixel-wide canvas at 0.04 would be 8 pixels, so
     * curRatio becomes 0.05. Height is checked after width with the possibly raised ratio.
     */
    @TargetApi(12)
    boolean onScroll(MotionEvent event) {
        //---mouse scroll
        float z_axis_value = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
        float ratio = 1.25f;
        if (z_axis_value < 0) ratio = 1 / ratio;
        curRatio *= ratio;
        if (curRatio < 1) {
            if (ieView.ie.cCanvasWidth > 0 && ieView.ie.cCanvasHeight > 0) {
                //--- keep the zoomed canvas at least 10 pixels wide and high
                float newZoomedCanvasW = ieView.ie.cCanvasWidth * curRatio;
                if (newZoomedCanvasW < 10) curRatio = 10f / ieView.ie.cCanvasWidth;
                float newZoomedCanvasH = ieView.ie.cCanvasHeight * curRatio;
                if (newZoomedCanvasH < 10) curRatio = 10f / ieView.ie.cCanvasHeight;
            }
        }
        // setZoom is only called when the ratio changed and is positive.
        if (curRatio != ieView.ie.getZoom()) {
            D.w("changing zoom");
            if (curRatio > 0) {
                ieView.setZoom(curRatio, true);
            }
        }
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            // While a long process runs, every touch is swallowed.
            if (ieView.longProcessRunning) return true;

            // In static view mode, down, move and up go straight to the tool, with no zoom, pan,
            // color pick or refresh.
            if (ieView.activity.staticView) {
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        if (ieView.ie.currentTool != null) ieView.ie.currentTool.touchStart(ieView, event);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (ieView.ie.currentTool != null) ieView.ie.currentTool.touchMove(ieView, event);
                        break;
                    case MotionEvent.ACTION_UP:
                        if (ieView.ie.currentTool != null) ieView.ie.currentTool.touchUp(ieView, event);
                        break;
                }
                return true;
            }

            switch (event.getAction() & MotionEvent.ACTION_MASK) {  //--- important to use this AND
                //for multitouch !!!
                case MotionEvent.ACTION_DOWN:
                    if (ieView.ongoingProgress) break;

                    mode = DRAG;
                    // Restarting from the real zoom makes pinch steps build on what is shown, not
                    // on a stale ratio.
                    curRatio = ieView.getZoom();
                    hasDragged = false;
                    if (System.nanoTime() - upTime > 2 * longTime) {
                        preciseZoom = false;
                    }
                    downTime = System.nanoTime();
                    timeDif = 0;
                    if (ieView.ie.currentTool != null) ieView.ie.currentTool.touchStart(ieView, event);
	                break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    if (ieView.ongoingProgress) break;

                    // Zoom mode starts only if the fingers are more than 10 pixels apart, which
                    // keeps the later ratio away from division by a tiny spacing; otherwise the
                    // gesture stays in DRAG.
                    oldDist = spacing(event);
                    if (oldDist > 10f) {
                        midPoint(midPrev, event);
                        midPoint(midCur, event);
                        mode = ZOOM;
                        zoomStopped = false;
                    }
                    break;
                case MotionEvent.ACTION_POINTER_UP: {
                    zoomStopped = true;
                    break;
                }
                case MotionEvent.ACTION_UP:
                    boolean fastRender = true;
                    // A lift during a running process only asks for a refresh when that process
                    // ends, provided a gesture was active and no drawing is ongoing.
                    if (ieView.ongoingProgress) {
                        D.w("ie.lastAction="+ieView.ie.lastAction);
                        if (mode != NONE && !ieView.ongoingDrawing) {
                            //--- trigger refresh on end of process if mode!=NONE
                            D.e("set refreshOnEndProcess: TRUE");
                            ieView.refreshOnEndProcess = true;
                        }
                        mode = NONE;
                        D.w("ongoingProgress=true, return");
                        break;
                    }
                    upTime = System.nanoTime();
                    // Zoom or drag gestures end with a full refresh; a plain tap ends with a fast
                    // one.
                    if (mode == ZOOM) fastRender = false;
                    if (mode != ZOOM) {
                        timeDif = System.nanoTime() - downTime;
                        boolean pickColor = false;
                        // A press held over one second without any move picks the color under the
                        // finger. The tool still gets touchUp, but with drawing disabled for that
                        // one call only.
                        if (!hasDragged && timeDif > longTime) pickColor = true;
    					if (pickColor && ieView.ie != null) {
    						ieView.ie.pickColor((int)event.getX(), (int)event.getY());
    					}
    					if (ieView.ie.currentTool != null) {
    						ieView.ie.currentTool.allowDraw = !pickColor;    //--- do NOT draw on color pick  |  setting this here (further above in touchUp event) woudn' work, because
    						ieView.ie.currentTool.touchUp(ieView, event);    //--- if picking color, only thing to do is disable drawing on FIRST tap, we
                            ieView.ie.currentTool.allowDraw = true;          //--- do NOT want to disable drawing on following taps.
                        }
                        if (hasDragged) fastRender = false;
                    }
                    mode = NONE;
                    // Skipping when a refresh of the same kind is already queued keeps rapid taps
                    // from piling up redraws.
                    if (fastRender) {
                        //--- only refresh if we are NOT in zoom juggling mode/etc
                        if (!ieView.ie.threadHandler.hasMessages(IEThread.MSG_refreshScreenFast)) {
                            ieView.refresh(false, fastRender);
                        } else {
                            D.w("! there are other MSG_refreshScreenFast messages pending, will NOT send");
                        }
                    } else {
                        if (!ieView.ie.threadHandler.hasMessages(IEThread.MSG_refreshScreen)) {
                            ieView.refresh(false, fastRender);
                        } else {
                            D.w("! there are other MSG_refreshScreen messages pending, will NOT send");
                        }
                    }
    				break;
                case MotionEvent.ACTION_MOVE:
                    if (ieView.ongoingProgress) break;

                    // Two fingers held still for over a second after the first press turn on
                    // power-of-two snapping for this pinch.
                    if (!hasDragged && mode != DRAG && !zoomStopped) {
                        timeDif = System.nanoTime() - downTime;
                        if (timeDif > longTime) {
                            preciseZoom = true;
                        }
                    }
                    // Any move, however small, counts as a drag, so a long-press color pick needs
                    // no move events at all.
                    hasDragged = true;
                    if (mode == DRAG) {   // a pointer tool
                        if (ieView != null && ieView.ie != null && ieView.ie.currentTool != null) {
                            ieView.ie.currentTool.touchMove(ieView, event);
                        }
	                }
                    else if (!zoomStopped){   // mode == ZOOM, pinch zooming
                        float newDist = spacing(event);
                        float explicitRatio = (newDist / oldDist);
                        // Steps outside 0.2 to 2 are treated as jumps and dropped, and oldDist is
                        // kept, so the next move compares with the last accepted spacing. Spacing
                        // going from 100 to 150 multiplies curRatio by 1.5.
                        if (explicitRatio > 0.2f && explicitRatio < 2f) {
                            oldDist = newDist;
                            if (explicitRatio > 0) {
                                curRatio *= explicitRatio;  //--- makes zooming faster
                                if (preciseZoom) {
                                    //--- snap zoom to a power of two
                                    double pow = getPower(curRatio, 2);
                                    D.w("pow="+pow);
                                    pow = Math.round(pow);
                                    D.w("pow="+pow);
                                    float newRatio = (float) Math.pow(2, pow);
                                    // Breaking here leaves the switch, so this move also skips the
                                    // pan below.
                                    if (newRatio <= 0) break;
                                    curRatio = newRatio;
                                    D.w("curRatio="+curRatio);
                                }
                                D.w("curRatio="+curRatio);
                                D.w("getZoom()="+ieView.getZoom());
                                // Same 10-pixel minimum canvas clamp as in onScroll.
                                if (curRatio < 1) {
                                    if (ieView.ie.cCanvasWidth > 0 && ieView.ie.cCanvasHeight > 0) {
                                        float newZoomedCanvasW = ieView.ie.cCanvasWidth * curRatio;
                                        if (newZoomedCanvasW < 10) curRatio = 10f / ieView.ie.cCanvasWidth;
                                        float newZoomedCanvasH = ieView.ie.cCanvasHeight * curRatio;
                                        if (newZoomedCanvasH < 10) curRatio = 10f / ieView.ie.cCanvasHeight;
                                    }
                                }
                                if (curRatio != ieView.ie.getZoom()) {
                                    D.w("changing zoom");
                                    if (curRatio <= 0) break;
                                    ieView.setZoom(curRatio, true);
                                }
                            }
                        }

                        //--- pan
                        midPoint(midCur, event);
                        float dx = midCur.x - midPrev.x;
                        float dy = midCur.y - midPrev.y;
                        // The screen-pixel midpoint shift is divided by viewZoom to get canvas
                        // units. Subtracting it moves the center against the fingers so the
                        // content follows them; restrictPan then applies its bounds, and midPrev
                        // is updated for the next move.
                        ieView.ie.cViewCenterX = ieView.ie.cViewCenterX - dx / ieView.ie.viewZoom;
                        ieView.ie.cViewCenterY = ieView.ie.cViewCenterY - dy / ieView.ie.viewZoom;
                        ieView.ie.restrictPan();
                        midPoint(midPrev, event);
	                }
            }
        } catch (Throwable t) {
            // Any error goes to the activity's handler, and the event is still reported as
            // consumed.
            ieView.activity.handle_process_error(t);
        }
        return true;
    }

    /**
     * Logarithm of target in the given base, e.g. (8, 2) gives 3; a zero target gives negative
     * infinity and a negative one gives NaN.
     */
    public static double getPower(double target, double base){
        return Math.log(target) / Math.log(base);
    }

    /**
     * Distance between pointers 0 and 1. It returns 0 if reading them throws, which fails the
     * 10-pixel zoom check.
     */
    private float spacing(MotionEvent event) {
        float f = 0;
        try {
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            f= (float) Math.sqrt(x * x + y * y);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return f;
    }

    /**
     * Writes the average of pointers 0 and 1 into point, and leaves point unchanged if reading
     * them throws.
     */
    private void midPoint(PointF point, MotionEvent event) {
        try {
	        float x = event.getX(0) + event.getX(1);
	        float y = event.getY(0) + event.getY(1);
	        point.set(x / 2, y / 2);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
