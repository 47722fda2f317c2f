package com.solvelin.tengine.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.activities.editor.TEEditorActivity;
import com.solvelin.tengine.renderer.TRenderer;
import com.zalvotec.debug.DIM;

/**
 * Turns touch and mouse input into tap, drag and pinch callbacks on the listener. Touch events are
 * always consumed, so parents never see them.
 */
public class TRendererView extends FrameLayout {

    /**
     * Null if renderer not set yet.
     */
    protected TRenderer renderer;

    protected OnInteractionListener onInteractionListener;

    public static final float TOUCH_SLOP_DP = 6;

    /**
     * Values in "View" space.
     */
    protected float startX_vv, startY_vv, startDist_v;

    /**
     * Values in "View" space.
     */
    protected float touchSlop_v = -1;

    /**
     * DOWN starts TAP. Moving past the slop turns it into DRAG. A second finger switches to PINCH.
     * Lifting one of two fingers gives PINCH_DRAG, which pans with the finger that remains. The
     * last UP returns to NONE.
     */
    enum InteractionMode {NONE, TAP, DRAG, PINCH, PINCH_DRAG}

    protected InteractionMode interactionMode;

    public interface OnInteractionListener {

        /**
         * return true to stop any further processing (to prevent some other control handling the event)<br />
         * return false to do default processing for the event<br />
         */
        boolean onTouchEvent(MotionEvent event);

        /**
         * Can be used for both horizontal/vertical scroll, or dragging.
         *
         * @param dx_vv Value in view-space of how much it should move horizontally after this call.
         * @param dy_vv Value in view-space of how much it should move vertically after this call.
         */
        void onDrag(float dx_vv, float dy_vv);

        /**
         * Finished dragging.
         */
        void onDragEnd();

        /**
         * Zoom in or out view (with the additionay option of horizontal and/or vertical drags).<br />
         * Pinching is done using 2 fingers; mouse wheel scrolls are also sent here.<br />
         *
         * @param factor    positive non-zero value representing the zoom-in or zoom-out multiplicative factor
         *                  (in case of mouse wheel, send some constant)
         * @param shiftH_vv how much panning is done horizontally (in view-space)
         * @param shiftV_vv how much panning is done vertically (in view-space)
         */
        void onPinch(float factor, float shiftH_vv, float shiftV_vv);

        /**
         * @param x_vv X coordinate in view-space at where the tap was done in the view
         * @param y_vv Y coordinate in view-space at where the tap was done in the view
         */
        void onTap(float x_vv, float y_vv);
    }

    public TRendererView(Context context) {
        this(context, null);
    }

    public TRendererView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // NOTE: needs context, so context MUST be set !
        touchSlop_v = DIM.px(getContext(), TOUCH_SLOP_DP);
    }

    /**
     * Reads pointer indexes 0 and 1, so the event must hold at least two pointers. Any further
     * pointers are ignored.
     */
    protected float _getCenterX_vv(MotionEvent e) {
        return (e.getX(1) + e.getX(0)) / 2;
    }

    protected float _getCenterY_vv(MotionEvent e) {
        return (e.getY(1) + e.getY(0)) / 2;
    }

    protected float _getDist_v(MotionEvent e) {
        float dx_v = e.getX(1) - e.getX(0);
        float dy_v = e.getY(1) - e.getY(0);
        return (float) Math.sqrt(dx_v * dx_v + dy_v * dy_v);
    }

    public TRenderer getRenderer() {
        return renderer;
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // Joystick moves are consumed here so they never reach the default handling.
        if ((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0 &&
                event.getAction() == MotionEvent.ACTION_MOVE) {
            return true;
        }

        if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_HOVER_MOVE:
                    // mouse button not pressed (pointer is hovering)
                    // do nothing ...
                    return true;
                // One wheel step up gives a factor of 1.1, one step down about 0.909, and zero
                // scroll gives 1, a zoom that changes nothing. No panning is sent with the wheel.
                case MotionEvent.ACTION_SCROLL: {
                    // mouse wheel
                    float factor = (float) Math.pow(1.1f, event.getAxisValue(MotionEvent.AXIS_VSCROLL));
                    if (onInteractionListener != null)
                        onInteractionListener.onPinch(factor, 0, 0);
                    return true;
                }
            }
        }

        return super.onGenericMotionEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        try {
            if (onInteractionListener != null) {
                // The listener sees every event first. Returning true skips the gesture tracking
                // below and leaves the mode unchanged.
                if (onInteractionListener.onTouchEvent(e))
                    return true;

                // Without a renderer the pinch math has no view size, so the event is swallowed.
                if (renderer == null || onInteractionListener == null)
                    return true;

                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_POINTER_DOWN: {
                        // Resets the baseline so the first pinch MOVE measures from this
                        // two-finger position, not from the single-finger start.
                        interactionMode = InteractionMode.PINCH;
                        startX_vv = _getCenterX_vv(e);
                        startY_vv = _getCenterY_vv(e);
                        startDist_v = _getDist_v(e);
                        break;
                    }
                    case MotionEvent.ACTION_POINTER_UP: {
                        interactionMode = InteractionMode.PINCH_DRAG;
                        // With two pointers, the other one is the one that stays. Its position
                        // becomes the pan baseline. In later MOVE events it is pointer 0, which
                        // e.getX() reads.
                        int remaining_idx = (e.getActionIndex() == 0) ? 1 : 0;
                        startX_vv = e.getX(remaining_idx);
                        startY_vv = e.getY(remaining_idx);
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        if (interactionMode == InteractionMode.TAP || interactionMode == InteractionMode.DRAG ||
                                interactionMode == InteractionMode.PINCH_DRAG) {
                            // Start values are reset after each reported move, so these are deltas
                            // since the last event, not totals since DOWN.
                            float dx_vv = e.getX() - startX_vv;
                            float dy_vv = e.getY() - startY_vv;
                            // The slop test compares squares to skip the square root: with a 6 px
                            // slop the threshold is 36.
                            if (interactionMode == InteractionMode.TAP) {
                                // while tapping (not yet dragging)
                                // check if we started dragging now
                                if (dx_vv * dx_vv + dy_vv * dy_vv >= touchSlop_v * touchSlop_v) {
                                    interactionMode = InteractionMode.DRAG;
                                }
                            }

                            if ((interactionMode == InteractionMode.DRAG) || (interactionMode == InteractionMode.PINCH_DRAG)) {
                                // report the offset to the listener
                                if (interactionMode == InteractionMode.DRAG)
                                    onInteractionListener.onDrag(dx_vv, dy_vv);
                                else
                                    onInteractionListener.onPinch(1, dx_vv, dy_vv);

                                // reset start point at the last event position
                                startX_vv = e.getX();
                                startY_vv = e.getY();
                            }
                        } else if (interactionMode == InteractionMode.PINCH) {
                            // This is the ratio of the current finger spread to the previous one:
                            // going from 200 to 220 px gives 1.1.
                            float factor = _getDist_v(e) / startDist_v;
                            float center_x_vv = _getCenterX_vv(e);
                            float center_y_vv = _getCenterY_vv(e);
                            float dx_vv = center_x_vv - startX_vv;
                            float dy_vv = center_y_vv - startY_vv;
                            float view_cx_v = renderer.getViewWidth_v() / 2;
                            float view_cy_v = renderer.getViewHeight_v() / 2;
                            // Folds the offset of zooming around the view centre into the pan.
                            // With a view centre of 500, a pinch centre of 300 and a factor of 2,
                            // this adds 200.
                            dx_vv += (view_cx_v - startX_vv) * (factor - 1);
                            dy_vv += (view_cy_v - startY_vv) * (factor - 1);
                            onInteractionListener.onPinch(factor, dx_vv, dy_vv);

                            // reset start values
                            startX_vv = _getCenterX_vv(e);
                            startY_vv = _getCenterY_vv(e);
                            startDist_v = _getDist_v(e);
                        }
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        // A tap is reported only if the pointer never left the slop and no second
                        // finger came down.
                        if (interactionMode == InteractionMode.TAP) {
                            onInteractionListener.onTap(e.getX(), e.getY());
                        } else if ((interactionMode == InteractionMode.DRAG) || (interactionMode == InteractionMode.PINCH_DRAG)) {
                            onInteractionListener.onDragEnd();
                        }
                        interactionMode = InteractionMode.NONE;
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL: {
                        // A cancelled gesture ends a drag but is never a tap.
                        if ((interactionMode == InteractionMode.DRAG) || (interactionMode == InteractionMode.PINCH_DRAG))
                            onInteractionListener.onDragEnd();
                        interactionMode = InteractionMode.NONE;
                        break;
                    }
                    case MotionEvent.ACTION_DOWN: {
                        interactionMode = InteractionMode.TAP;
                        startX_vv = e.getX();
                        startY_vv = e.getY();
                        break;
                    }
                }
            }
        } catch (TEApplication.NoSelectedTabFoundException noSelectedFound) {
            // ignored silently
        } catch (Throwable t) {
            // Any other failure goes to the editor if one exists. The event still counts as
            // consumed.
            TEEditorActivity act = TEApplication.getEditorIfAny();
            if (act != null)
                act.handleException(t, false);
        }

        // let the parent do nothing as we want to manage all the (touch event) inputs
        return true;
    }

    public void setOnInteractionListener(OnInteractionListener onInteractionListener) {
        this.onInteractionListener = onInteractionListener;
    }

    public void setRenderer(TRenderer renderer) {
        this.renderer = renderer;
        if (renderer != null) {
            // Each non-null call adds two more children. The plain View is added last, so it sits
            // above the GL surface.
            addView(renderer.createGLSurfaceView(getContext()));
            addView(new View(getContext()));

            // request an initial render once the views are added
            renderer.requestRender();
        }
    }
}
