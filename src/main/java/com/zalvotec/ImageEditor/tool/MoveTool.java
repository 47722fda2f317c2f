/*
 * Drags the current layer or, when there is no current layer, scrolls the canvas. touchStart
 * records the raw touch point and the layer's starting position and clears moved. touchMove adds a
 * MoveCommand on the first move of a gesture and updates it after that. touchUp treats a gesture
 * with no move as a tap that selects the layer under the finger.
 */
package com.zalvotec.ImageEditor.tool;

import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.zalvotec.ImageEditor.IELayer;
import com.zalvotec.ImageEditor.IEView;
import com.zalvotec.ImageEditor.ResizeListener;
import com.zalvotec.ImageEditor.commands.Command;
import com.zalvotec.ImageEditor.commands.MoveCommand;
import com.zalvotec.debug.D;

public class MoveTool extends Tool {
	private float startX = 0, startY = 0;

	private ResizeListener listener;
	// initial layer position
	int initialX, initialY;
	// True if moved
	private boolean moved = false;

	public MoveTool(ResizeListener l) {
		super();
		listener = l;
	}

	public MoveTool() {
		super();
	}

	@Override
	public void doAction(IEView ie, boolean fastRender, String action, Object[] data) {

	}

	@Override
	public void touchMove(IEView ie, MotionEvent event) {
		float x = event.getRawX();
		float y = event.getRawY();

		IELayer layer = ie.getCurrLayer();
		if (layer != null) {

			D.w("layer.alpha=" + layer.alpha);

			// move selected layer (use relative placement)
			int nx = initialX;
			int ny = initialY;
			// The offset is measured in screen pixels from the touch start and divided by zoom;
			// dragging 50 pixels at zoom 2 moves a layer from x=10 to x=35.
			nx += Math.round((x - startX) / ie.getZoom());
			ny += Math.round((y - startY) / ie.getZoom());

			// The layer should not be moved completely outside the canvas
			if (nx < -layer.getW())
				nx = -layer.getW();
			if (ny < -layer.getH())
				ny = -layer.getH();
			if (nx > ie.getCanvasWidth())
				nx = ie.getCanvasWidth();
			if (ny > ie.getCanvasHeight())
				ny = ie.getCanvasHeight();

			if (!moved) {
				D.w("#new command#");
				ie.addCommand(new MoveCommand(ie, ie.getCurrLayers(), ie
						.isCanvasSelected(), "move", nx, ny, layer.alpha,
						layer.overlay));
			} else {
				D.w("#existing command#");
				ie.updateLastCommand(nx, ny, layer.alpha, layer.overlay);
			}
			if (listener != null) {
				listener.onResize(new Rect(nx, ny, nx, ny));
			}

		} else {
			// No layer - scrollBy canvas
			ie.scrollBy(startX - x, startY - y);
			// Resetting the start makes each scroll step incremental, unlike the layer branch,
			// which measures from the touch start.
			startX = x;
			startY = y;
		}

		moved = true;

		// The flag passed to refresh is false when the last redoList entry is not named "move" or
		// when the canvas is selected.
		boolean redoLastCommand = true;
		if (ie.ie.redoList.size() > 0) {
			Command cmd = ie.ie.redoList.getLast();
			if (cmd != null && !cmd.name.equals("move"))
				redoLastCommand = false;
		}
		if (ie.isCanvasSelected())
			redoLastCommand = false;
		ie.refresh(redoLastCommand);
	}

	@Override
	public void touchStart(IEView ie, MotionEvent event) {
		startX = event.getRawX();
		startY = event.getRawY();
		if (ie.getCurrLayer() != null) {
			initialX = ie.getCurrLayer().x;
			initialY = ie.getCurrLayer().y;
		}

		moved = false;
	}

	@Override
	public void touchUp(IEView ie, MotionEvent event) {
		// Select another layer
		if (!moved) {
			PointF pos = ie.getImagePosition(new PointF(event.getX(), event
					.getY()));
			D.w("pos=" + pos.x + " x " + pos.y);
			IELayer layer = ie.getLayer(pos);
			if (layer != null) {
				ie.selectLayer(layer.order, true);
			} else { // no layer on current point - keep the current layer
				if (ie.getCurrLayer() != null)
					ie.selectLayer(ie.getCurrLayer().order, false);
			}
		}
	}

	@Override
	public void onZoom(IEView c) {
	}

	@Override
	public void onColorChange(IEView c, int newColor) {
	}
}
