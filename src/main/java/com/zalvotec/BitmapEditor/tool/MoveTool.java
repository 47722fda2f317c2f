/*
 * Drags the selected layer, scrolls the view when no layer is selected, and selects the layer
 * under a tap. touchStart records the raw touch point and the layer's starting position. touchMove
 * previews a LayerPropertiesCommand at that start plus the zoom-scaled finger offset, clamped to
 * the document. touchUp either selects by tap when nothing moved, or applies the preview when
 * executeEachMove is set.
 */
package com.zalvotec.BitmapEditor.tool;

import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.zalvotec.BitmapEditor.BEDocument;
import com.zalvotec.BitmapEditor.BELayer;
import com.zalvotec.BitmapEditor.SelectionListener;
import com.zalvotec.BitmapEditor.commands.LayerPropertiesCommand;
import com.zalvotec.BitmapEditor.utils.BEA;
import com.zalvotec.BitmapEditor.utils.ErrorDescriptor;
import com.zalvotec.helpers.Num;

public class MoveTool extends Tool {
	/**
	 * Set by touchMove and cleared by touchStart; tells a tap from a drag on touch up.
	 */
	private boolean moved = false;
	float touchStartX = 0, touchStartY = 0;
	/**
	 * The selected layer's position at touch start; offsets are always added to these, not to the
	 * current position.
	 */
	int ix, iy;
	protected boolean executeEachMove = true; // when true, the previewed move is applied on touch up
	protected SelectionListener lis;

	public MoveTool(BEDocument document) {
		super(document);
	}

	public MoveTool(BEDocument document, SelectionListener selectionListener) {
		super(document);
		this.lis = selectionListener;
	}

	protected boolean allowLayerMouseSelectionChange() {
		// Before the activity menu exists, the tap is logged as a debug event and the selection
		// stays unchanged.
		if (doc.activity.menu == null) {
			BEA.sendDebugEvent("canvas click before menu creation", "trace=" + ErrorDescriptor.getTrace());
			return false;
		}
		return true;
	}

	@Override
	public void execute(BEDocument doc, boolean isPreview, Object[] params) {
		doc.executeCommand(new LayerPropertiesCommand(doc, params));
	}

	@Override
	public String getDebugInfo() {
		return "(painter=" + (doc == null || doc.getPainter() == null ? "?" : doc.getPainter().getDebugInfo()) + ")";
	}

	@Override
	public void touchMove(BEDocument document, MotionEvent event) {
		float x = event.getRawX(), y = event.getRawY();
		BELayer layer = document.getSelectedLayer();
		if (layer != null) {
			int startX = ix;
			int startY = iy;
			// Screen pixels become document pixels: a 100 px finger move at zoom 2 gives 50, so a
			// layer that started at x 10 goes to 60.
			int xDiff = Math.round((x - touchStartX) / document.getViewZoom());
			int yDiff = Math.round((y - touchStartY) / document.getViewZoom());
			int newX = startX + xDiff,
				newY = startY + yDiff;

			int keepInCanvasMargin = 0;
			// With a zero margin a 200-wide layer on an 800-wide document stays within x -200 to
			// 800, so it cannot leave the document completely.
			newX = Num.clamp(newX, -layer.getWidth() + keepInCanvasMargin, document.getWidth() - keepInCanvasMargin);
			newY = Num.clamp(newY, -layer.getHeight() + keepInCanvasMargin, document.getHeight() - keepInCanvasMargin);

			document.previewCommand(new LayerPropertiesCommand(//
					document, newX, newY, layer.getAlpha(),
					layer.getOverlay()));

			if (lis != null)
				lis.onSelectionChanged(new Rect(newX, newY, newX, newY));
		} else {
			// Scrolling moves the start point forward after each step, so each offset is
			// incremental; in the layer branch the start stays fixed and the offset is the total.
			document.scrollSurfaceBy(x - touchStartX, y - touchStartY);
			document.refreshDraft();
			touchStartX = x;
			touchStartY = y;
		}
		moved = true;
	}

	@Override
	public void touchSingleToMultiple(BEDocument document, MotionEvent event) {
		// Going from one finger to several commits a drag already previewed, when commits are
		// enabled and a layer is selected.
		if (moved && executeEachMove && document.hasSelectedLayer())
			document.applyPreviewCommand();
	}

	@Override
	public void touchStart(BEDocument document, MotionEvent event) {
		touchStartX = event.getRawX();
		touchStartY = event.getRawY();
		if (document.getSelectedLayer() != null) {
			 ix = document.getSelectedLayer().getX();
			 iy = document.getSelectedLayer().getY();
		}
		moved = false;
	}

	@Override
	public void touchUp(BEDocument document, MotionEvent event) {
		if (!moved) {
			if(allowLayerMouseSelectionChange()) {
				// The tap is converted from view to canvas coordinates; a tap on empty canvas
				// clears an existing selection.
				BELayer l = document.getTopmostLayerContainingPoint(document.getCanvasPosition(new PointF(event.getX(), event.getY())));
				if (l != null)
					document.selectLayer(l);
				else if(document.hasSelectedLayer()) {
					document.selectLayer(null);
				}
			}
		} else if (executeEachMove && document.hasSelectedLayer()) {
			// The apply happens only when a preview command exists.
			if (document.layersHistory.lastPreviewCommand != null)
				document.applyPreviewCommand();
			touchStartX = 0L;
			touchStartY = 0L;
		}
	}
}
