/*
 * Previews and applies a flip of the document or its selected layer. draw paints the other layers
 * unchanged, renders the target layers to a bitmap and draws it mirrored at the same surface
 * position. execute commits a FlipCommand with the same type, so the preview and the result agree.
 */
package com.zalvotec.BitmapEditor.tool;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

import com.solvelin.appsupport.graphics.Size;
import com.zalvotec.BitmapEditor.BEDocument;
import com.zalvotec.BitmapEditor.BELayer;
import com.zalvotec.BitmapEditor.BEPainter;
import com.zalvotec.BitmapEditor.commands.FlipCommand;
import com.zalvotec.BitmapEditor.utils.LogBitmap;

public class FlipTool extends Tool {
	/**
	 * Defaults to a horizontal flip; a value other than 1, 2 or 3 leaves both scales at 1, so
	 * nothing is mirrored.
	 */
	private int type = 1;

	public FlipTool(BEDocument doc) {
		super(doc);
		// Pan and zoom are disabled while this tool is active.
		allowPan = false;
		allowZoom = false;
	}
	protected void _drawFlipped(LogBitmap lb, int type, Canvas c, int left, int top) {
		// type 1 flips horizontally, 2 vertically, 3 both
		float sx = (type == 1 || type == 3) ? -1 : 1;
		float sy = (type == 2 || type == 3) ? -1 : 1;
		Matrix m = new Matrix();
		// Scaling by -1 mirrors the bitmap across that axis; drawing the copy at left and top
		// keeps it over the area it was rendered from.
		m.preScale(sx, sy);
		lb = LogBitmap.createBitmap(lb, 0, 0, lb.getWidth(), lb.getHeight(), m, false);// scale
		c.drawBitmap(LogBitmap.getBitmap(lb), left, top, EMPTY_PAINT);
	}

	@Override
	public void draw(BEDocument doc, BEDocument.DrawArgs args) {
		BEPainter painter = doc.getPainter();

		// paint all non selected layers
		args.painter.drawSurface(getNonTargetLayers(doc));
		// With a selected layer only that layer's canvas area is rendered; otherwise the render
		// covers the visible part of the whole canvas.
		if(doc.hasSelectedLayer()) {
			BELayer l = doc.getSelectedLayer();
			RectF canv_rect = l.getCanvasRectF();
			Rect surf_rect = painter.getSurfaceRect(l.getCanvasRectF());// canvas shown by surface
			LogBitmap bmp = painter.renderLayers(getTargetLayers(doc),
					canv_rect, new Size(surf_rect), new BEPainter.RenderOpts(args.type, false, false));
			_drawFlipped(bmp, type, args.surface, surf_rect.left, surf_rect.top);
		} else {
			RectF canv_rect = painter.getCanvasVisRectF(painter.getCanvasRectF());// canvas shown by surface
			Rect surf_rect = painter.getSurfaceRenderRect(canv_rect);// canvas shown by surface
			LogBitmap bmp = painter.renderLayers(getTargetLayers(doc),
					canv_rect, new Size(surf_rect), new BEPainter.RenderOpts(args.type));
			_drawFlipped(bmp, type, args.surface, surf_rect.left, surf_rect.top);
		}
	}

	@Override
	public void execute(BEDocument doc, boolean commit, Object[] data) {
		// Always records the flip with the current type; commit and data play no part.
		doc.executeCommand(new FlipCommand(doc, type));
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
