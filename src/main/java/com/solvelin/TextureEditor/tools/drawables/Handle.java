/*
 * Provides a round, draggable on-canvas handle that the user moves with touch. It draws itself as
 * an ellipse shape filter whose size is set in view pixels, so it keeps the same size on screen at
 * any zoom. onTouchEvent runs a small state machine. ACTION_DOWN near the handle starts a drag,
 * MOVE adds canvas-space deltas and reports them through onDragged, and UP or CANCEL ends the
 * drag. A NaN anchorLastX means no drag is in progress. The static setup() swaps the colours for
 * the theme's; the constructor reads the normal colours, and touch handling reads them again at
 * drag start and end.
 */
package com.solvelin.TextureEditor.tools.drawables;

import android.graphics.Color;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.filters.FilterProgram;
import com.solvelin.TextureEditor.filters.shapes.EllipseShapeFilter;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.tengine.drawables.TDrawable;
import com.solvelin.tengine.renderer.TRenderer;

public class Handle extends TDrawable<FilterProgram> {
	/** Shape of the handle, for drawing with TEngine */
	private EllipseShapeFilter shapeFilter;
	private float radius_v;
	/**
	 * Only anchorLastX is tested and reset as the "dragging" flag, so anchorLastY keeps a stale
	 * value between drags and is not checked.
	 */
	private float anchorLastX = Float.NaN, anchorLastY, dragX, dragY, x, y;
	/**
	 * Not final: setup() overwrites these at runtime.
	 */
	private static int INNER_COLOR = 0xff33b5e5, OUTER_COLOR = 0x4433b5e5;
	private static int INNER_COLOR_DRAGGING = 0xff348ce5, OUTER_COLOR_DRAGGING = 0x8833b5e5;
	public final static long serialVersionUID = 8212726476088472303L;

	protected final static float OUTER_RADIUS_DP = 16f; // dips

	public Handle(float x, float y, float radius_v) {
		shapeFilter = new EllipseShapeFilter(INNER_COLOR);
		shapeFilter.setStrokeColor(OUTER_COLOR);
		// The ring width is three quarters of the radius, so a handle of radius 16 gets a 12-unit
		// stroke.
		shapeFilter.setStrokeSize(radius_v * .75f);
		// The diameter rounded to a whole number, for example radius 10.3 gives 21, passed as a
		// square starting at the origin.
		float size = Math.round(radius_v + radius_v);
		shapeFilter.setResAlias(0f, 0f, size, size);
		setLocation(x, y);

		this.radius_v = radius_v;
	}

	/**
	 * Euclidean distance, used for the circular hit test on touch down.
	 */
	private float _length(float x, float y) {
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * Needs an active activity to resolve the theme attribute. Afterwards the fill is white both
	 * at rest and while dragging, so only the ring colour shows the state.
	 */
	public static void setup() {
		INNER_COLOR_DRAGGING = Color.WHITE;
		INNER_COLOR = Color.WHITE;

		OUTER_COLOR = OUTER_COLOR_DRAGGING = AH.getCurrentThemeAttrColor(TEApplication.getActiveActivity(), R.attr.colorPrimary);
	}

	protected void _setXY(float x, float y) {
		this.x = x;
		this.y = y;
	}

	protected void _setXY(PointF p) {
		_setXY(p.x, p.y);
	}

	@Override
	public void draw(TRenderer renderer) {
		// radius_v is in view pixels; dividing by zoom turns it into canvas units, e.g. 24 px at
		// zoom 2 spans 12 canvas units. A null renderer leaves it unscaled.
		float vv_x = radius_v;
		if(renderer != null)
			vv_x /= renderer.getViewZoomX();
		float vv_y = radius_v;
		if(renderer != null)
			vv_y /= renderer.getViewZoomY();

		// Setting the transform and drawing happen under the filter's lock, so code that also
		// locks it cannot change the transform between the two steps.
		synchronized(shapeFilter) {
			// The quad starts one radius left of and above the centre and is two radii wide and
			// tall, so it is centred on (x, y).
			shapeFilter.setVertexTransform(_createViewMatrix(renderer, x - vv_x, y - vv_y, vv_x + vv_x, vv_y + vv_y));
			shapeFilter.draw();
		}
	}

	// Getters
	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public void onDragStart() {

	}

	public void onDragEnd() {

	}

	/**
	 * The default response moves the handle to the new spot; overriding this replaces that move.
	 */
	public void onDragged(float x, float y) {
		setLocation(x, y);
	}

	public boolean onTouchEvent(Document d, MotionEvent event) {
		float v_x = event.getX();
		float v_y = event.getY();
		// Canvas coordinates drive the drag maths; the raw view coordinates are kept for the hit
		// test.
		float c_x = d.getCanvasX(v_x);
		float c_y = d.getCanvasY(v_y);

		int action = event.getActionMasked();
		switch(action) {
			case MotionEvent.ACTION_DOWN: {
				// Check if in range
				if(_length(v_x - d.getViewX_vv(x), v_y - d.getViewY_vv(y)) <= radius_v) {
					// The drag starts from the handle's own position, not the finger's, so the
					// handle keeps its offset from the finger.
					dragX = x;
					dragY = y;
					anchorLastX = c_x;
					anchorLastY = c_y;
					shapeFilter.setFillColor(INNER_COLOR_DRAGGING);
					shapeFilter.setStrokeColor(OUTER_COLOR_DRAGGING);

					onDragStart();
					return true;
				}
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				if(!Float.isNaN(anchorLastX)) {
					// Adding each move's delta keeps that offset, e.g. handle at 100 touched at
					// 104, then a move to 110 gives dragX 106.
					dragX += c_x - anchorLastX;
					dragY += c_y - anchorLastY;
					anchorLastX = c_x;
					anchorLastY = c_y;

					onDragged(dragX, dragY);
					return true;
				}
				break;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {
				if(!Float.isNaN(anchorLastX)) {
					// Setting the anchor back to NaN ends the drag, so later MOVE events are
					// ignored until a new hit.
					anchorLastX = dragX = dragY = Float.NaN;
					shapeFilter.setFillColor(INNER_COLOR);
					shapeFilter.setStrokeColor(OUTER_COLOR);

					onDragEnd();
					return true;
				}
				break;
			}
		}

		// Returning false leaves events that started no drag and belong to none for other
		// handlers.
		return false;
	}

	// Extra setters
	public void setLocation(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
