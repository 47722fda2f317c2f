package com.zalvotec.BitmapEditor.tool.select;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.solvelin.appsupport.runnables.Runnable2;
import com.zalvotec.BitmapEditor.BEDocument;
import com.zalvotec.BitmapEditor.BELayer;
import com.zalvotec.BitmapEditor.SelectionListener;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Geom;

/*
 * A tool for editing a selection rect:
 * selection format:
 * Rect {
 *   topLeft: p;
 *   bottomRight: p2; // exclusive => The pixel to the right of the selection is not selected!
 * }
 */
public abstract class AbstractEditRectSelectionTool extends AbstractSelectionTool {

	private static int
			SELECTION_RECT_PAINT_COLOR = Color.rgb(0,0,0),
			SELECTION_RECT_FILL_COLOR = Color.argb(32,255,255,255);

	// STUFF

	Rect origSelection = new Rect();

	SelectionListener selListener;
	// MULTI TOUCH DRAG HANDLERS
	float sXStart, sYStart;
	Rect cDragSelection = new Rect();

	Runnable2<Integer, Integer> dragUpdate;


	public AbstractEditRectSelectionTool(BEDocument _doc, SelectionListener _selListener) {
		super(_doc, SELECTION_RECT_PAINT_COLOR, SELECTION_RECT_FILL_COLOR);
		selListener = _selListener;

		// Keeps a copy of the selection the super constructor computed, so later edits don't
		// change it.
		origSelection.set(selection);
	}

	private boolean pointsAreClose(boolean _allow, float cX, float cY, float dX, float dY) {
		// Distances are in surface pixels, so the hit radius stays the same on screen at any zoom.
		// A disabled handle never matches.
		return _allow && Math.hypot(cX - dX, cY - dY) < defaultHandleDesign.sOuterRadius;
	}

	public void setSelection(BEDocument _doc, Rect nSel) {

		if (doc.hasSelectedLayer()) {
			BELayer sLayer = doc.getSelectedLayer();
			// Example: layer at (10,20) and rect (0,0,5,5) give the absolute rect (10,20,15,25).
			nSel = Geom.offset(nSel, sLayer.getX(), sLayer.getY()); // rect is specified relative to layer. convert it to absolute rect
		}
		selection.set(nSel.left, nSel.top, nSel.right, nSel.bottom);
		_doc.refreshFast();
	}

	////////////////////////////////////////////////////////////
	// TOUCH HANDLING:
	////////////////////////////////////////////////

	/**
	 * Updates the dragged selection from the touch position, using the drag mode chosen on touch start
	 */
	@Override public void touchMove(BEDocument _doc, MotionEvent ev) {
		// Screen coordinates are converted to canvas pixels and rounded, because the selection
		// Rect is integer.
		int cX = Math.round(_doc.getPainter().getCanvasX(ev.getX()));
		int cY = Math.round(_doc.getPainter().getCanvasY(ev.getY()));

		// Relies on touchStart having set dragUpdate. touchUp clears it again.
		dragUpdate.run(cX, cY);
		updateFromDraggedSelection();
	}
	@Override public void touchStart(BEDocument doc, MotionEvent ev) {
		float sX = ev.getX(), sY = ev.getY();

		// Every drag mode edits this working copy. selection only changes through
		// updateFromDraggedSelection.
		cDragSelection.set(selection);

		// apply one of the possible drag modes, depending on which region touch was triggered
		// check if the user touched one of the corners
		RectF sSelection = doc.getPainter().getSurfaceRectF(selection);
		// Corners are tested before edge midpoints. Where handles overlap on a small on-screen
		// selection, the corner wins.
		if (pointsAreClose(useHandleTL, sX, sY, sSelection.left, sSelection.top)) {
			dragUpdate = new Runnable2<Integer, Integer>() {
				@Override public void run(Integer cX, Integer cY) {
					// Only the edges of the grabbed handle move. The rect is not sorted, so
					// dragging past the opposite edge leaves left > right or top > bottom.
					cDragSelection.set(cX, cY, cDragSelection.right, cDragSelection.bottom);
				}
			};
		}
		else if (pointsAreClose(useHandleTR, sX, sY, sSelection.right, sSelection.top)) {
			dragUpdate = new Runnable2<Integer, Integer>() {
				@Override public void run(Integer cX, Integer cY) {
					cDragSelection.set(cDragSelection.left, cY, cX, cDragSelection.bottom);
				}
			};
		}
		else if (pointsAreClose(useHandleBR, sX, sY, sSelection.right, sSelection.bottom)) {
			dragUpdate = new Runnable2<Integer, Integer>() {
				@Override public void run(Integer cX, Integer cY) {
					cDragSelection.set(cDragSelection.left, cDragSelection.top, cX, cY);
				}
			};
		}
		else if (pointsAreClose(useHandleBL, sX, sY, sSelection.left, sSelection.bottom)) {
			dragUpdate = new Runnable2<Integer, Integer>() {
				@Override public void run(Integer cX, Integer cY) {
					cDragSelection.set(cX, cDragSelection.top, cDragSelection.right, cY);
				}
			};
		}
		// check if the user touched in the middle of one of the sides:
		else if (pointsAreClose(useHandleL, sX, sY, sSelection.left,
				(sSelection.top + sSelection.bottom) / 2)) {
			dragUpdate = new Runnable2<Integer, Integer>() {
				@Override public void run(Integer cX, Integer cY) {
					cDragSelection.set(cX, cDragSelection.top, cDragSelection.right, cDragSelection.bottom);
				}
			};
		}
		else if (pointsAreClose(useHandleR, sX, sY, sSelection.right,
				(sSelection.top + sSelection.bottom) / 2)) {
			dragUpdate = new Runnable2<Integer, Integer>() {
				@Override public void run(Integer cX, Integer cY) {
					cDragSelection.set(cDragSelection.left, cDragSelection.top,
							cX, cDragSelection.bottom);
				}
			};
		}
		else if (pointsAreClose(useHandleT, sX, sY, (sSelection.left
				+ sSelection.right) / 2, sSelection.top)) {
			dragUpdate = new Runnable2<Integer, Integer>() {
				@Override public void run(Integer cX, Integer cY) {
					cDragSelection.set(cDragSelection.left, cY, cDragSelection.right, cDragSelection.bottom);
				}
			};
		}
		else if (pointsAreClose(useHandleB, sX, sY, (sSelection.left
				+ sSelection.right) / 2, sSelection.bottom)) {
			dragUpdate = new Runnable2<Integer, Integer>() {
				@Override public void run(Integer cX, Integer cY) {
					cDragSelection.set(cDragSelection.left, cDragSelection.top, cDragSelection.right, cY);
				}
			};
		}

		// user probably wants to move the position of the selection - if dragging within the selection:
		else {
			final Rect initialSelection = new Rect(selection);

			dragUpdate = new Runnable2<Integer, Integer>() {
				@Override public void run(Integer cX, Integer cY) {
					// user probably wants to move the position of the selection
					// => move cDragSelection (which is the active dragged selection)
					// relative to the dx,dy dragged, starting at selection position
					// (NOT relatively to cDragSelection (as that would result in huge snowballing as the cDS grows very fast relative to dragged distance))
					cDragSelection.set(initialSelection);
					// The offset is the canvas distance from the touch-start point. Example: start
					// at canvas x 100, now at 130, so the rect moves 30 from initialSelection.
					cDragSelection.offset(Math.round(cX - doc.getPainter().getCanvasX(sX)), Math.round(cY - doc.getPainter().getCanvasY(sY)));
				}
			};
		}
	}
	@Override public void touchUp(BEDocument _doc, MotionEvent ev) {
		dragUpdate = null;
	}


	/*
	 * Updates the selection attribute from the dragged one
	 */
	protected void updateFromDraggedSelection() {
		D.w("cDragSelection=" + cDragSelection);
		// A zero-area drag is ignored and the last non-empty selection stays, so listeners are not
		// notified.
		if (Geom.area(cDragSelection) == 0) return; // don't fully remove the rect from the screen!

		// set selection to the dragged rect
		selection.set(cDragSelection);

		if (selListener != null)
			selListener.onSelectionChanged(selection);
	}
}
