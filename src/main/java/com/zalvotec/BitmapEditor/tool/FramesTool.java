/*
 * Draws the unselected layers and, when a frame name is set, a frame bitmap on top, stretched to
 * the document's on-screen size and placed at the surface's canvas offset. setValues changes the
 * frame and refreshes.
 */
package com.zalvotec.BitmapEditor.tool;

import android.graphics.Matrix;

import com.zalvotec.BitmapEditor.BEDocument;
import com.zalvotec.BitmapEditor.commands.AbstractCommand;
import com.zalvotec.BitmapEditor.utils.LogBitmap;
import com.zalvotec.BitmapEditor.utils.LogBitmapFactory;

import java.io.IOException;

public class FramesTool extends Tool {
	private String filterName = "";
	AbstractCommand amtc;

	public FramesTool(BEDocument document) {
		super(document);
	}

	@Override
	public void draw(BEDocument document, BEDocument.DrawArgs drawArgs) throws IOException {
		drawArgs.painter.drawSurface(document.getUnselectedLayers());
		// An empty name, the initial value, draws no frame.
		if(filterName.length() > 0) {
			LogBitmap bm = LogBitmapFactory.decodeResource(document.frag.getResources(), document.frag.bigFrameR(filterName));
			Matrix m = new Matrix();
			// Scales the bitmap to document size times view zoom: a 1000-wide document at zoom 0.5
			// over a 500-wide bitmap gives an x scale of 1.0.
			m.setScale(document.getWidth()*document.getViewZoom()/bm.getWidth(), document.getHeight()*document.getViewZoom()/bm.getHeight());
			m.postTranslate(document.getPainter().getSurfaceCanvasX(), document.getPainter().getSurfaceCanvasY());
			drawArgs.surface.drawBitmap(LogBitmap.getBitmap(bm), m, EMPTY_PAINT);
		}
	}


	public void setValues(BEDocument document, String filterName) {
		this.filterName = filterName;
		document.refreshFast();
	}
}
