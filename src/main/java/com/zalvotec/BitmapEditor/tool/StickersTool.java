/*
 * Tool holding a selection rectangle, a command and a filter name. getBounds returns the selection
 * edges mapped through the painter and rounded; setValues stores only the filter name.
 */
package com.zalvotec.BitmapEditor.tool;

import android.graphics.RectF;

import com.zalvotec.BitmapEditor.BEDocument;
import com.zalvotec.BitmapEditor.commands.AbstractCommand;

public class StickersTool extends Tool {

	RectF selection = new RectF();
	AbstractCommand command;
	String filterName;

	public StickersTool(BEDocument doc) {
		super(doc);
	}

	/**
	 * Each edge is passed through getCanvasX or getCanvasY and rounded to a whole value.
	 */
	public Object getBounds() {
		return new RectF(Math.round(doc.getPainter().getCanvasX(selection.left)), Math.round(doc.getPainter().getCanvasY(selection.top)), Math.round(doc.getPainter().getCanvasX(selection.right)), Math.round(doc.getPainter().getCanvasY(selection.bottom)));
	}

	public void setValues(BEDocument doc, String filterName) {
		this.filterName = filterName;
	}
}
