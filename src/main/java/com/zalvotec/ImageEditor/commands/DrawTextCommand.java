/*
 * Draws text into a bitmap sized from a selection rectangle. That bitmap then goes either into a
 * text layer among the targets or into a new layer placed at the selection's top-left corner. The
 * params must be, in order: RectF, text, font name, Integer color, Float size, bold and italic.
 * All seven are checked before any cast. Drawing happens only when useBuffer is false. With a
 * buffer, the call just checks the params and returns.
 */
package com.zalvotec.ImageEditor.commands;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.zalvotec.BitmapEditor.utils.LogBitmap;
import com.zalvotec.ImageEditor.Functions;
import com.zalvotec.ImageEditor.IELayer;
import com.zalvotec.ImageEditor.IEView;
import com.zalvotec.ImageEditor.TextProp;
import com.zalvotec.classes.java.awt.image.BufferedImage;
import com.zalvotec.debug.D;

import java.io.IOException;

public class DrawTextCommand extends Command {
	private String TAG = "DrawPathCommand";

	public DrawTextCommand(IEView ie, IELayer[] target, boolean applyToAllCanvas, String name, Object... params) {
		super(ie, target, applyToAllCanvas, name, params);
	}

	@Override
	public void execute(boolean useBuffer, Object... params) throws IOException {
		D.i("() useBuffer="+useBuffer);

		////////////////////////
		// HANDLE THE INPUT	  //
		////////////////////////
		if (!(params[0] instanceof RectF)) {
			throw new IllegalArgumentException("RectF expected but was "+params[0].getClass());
		}
		if (!(params[1] instanceof String)) {
			throw new IllegalArgumentException("String expected but was "+params[1].getClass());
		}
		if (!(params[2] instanceof String)) {
			throw new IllegalArgumentException("String expected but was "+params[2].getClass());
		}
		if (!(params[3] instanceof Integer)) {
			throw new IllegalArgumentException("Integer expected but was "+params[3].getClass());
		}
		if (!(params[4] instanceof Float)) {
			throw new IllegalArgumentException("Float expected but was "+params[4].getClass());
		}
		if (!(params[5] instanceof Boolean)) {
			throw new IllegalArgumentException("Boolean expected but was "+params[5].getClass());
		}
		if (!(params[6] instanceof Boolean)) {
			throw new IllegalArgumentException("Boolean expected but was "+params[6].getClass());
		}
		// The casts can't fail here, because each param was type-checked above.
		RectF selection = (RectF) params[0];
		String text = (String) params[1];
		String fontName = (String) params[2];
		int color = (Integer) params[3];
		float size = (Float) params[4];
		boolean bold = (Boolean) params[5];
		boolean italic = (Boolean) params[6];

		//TODO: make sure bmp isn't too big
		// if bmp is too big, it throws an error, so rather check
		// if the app throws error on bm creation

		//draw text on canvas //TODO: create a function for it, like "getTextImage"
		if (!useBuffer) {

			RectF pathBounds = selection;
			D.w("pathBounds="+pathBounds);

			// Ceiling is used for both position and size. Example: left -3.4 and width 50.2 give
			// x=-3 and w=51. The negative-x case below then makes w=48 and x=0, which drops the
			// part off the left edge.
			int x = (int) Math.ceil(pathBounds.left);
			int y = (int) Math.ceil(pathBounds.top);
			int w = (int) Math.ceil(pathBounds.width());
			int h = (int) Math.ceil(pathBounds.height());
			if (x < 0) { 
				w += x;
				x = 0;
			}
			if (y < 0) {
				h += y;
				y = 0;
			}
			// Bitmap.createBitmap throws on a zero or negative size. A selection with no width, or
			// one pushed past the edge above, would otherwise make that call fail.
			w = Math.max(w, 1);
			h = Math.max(h, 1);
			D.w("x="+x);
			D.w("y="+y);				
			D.w("w="+w);
			D.w("h="+h);
			//position of the new text layer
			int dstX = x;
			int dstY = y;

			Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888); //TODO:resize bm if got error
			Canvas canvas = new Canvas(bmp);

			// The text goes at the bitmap's own origin. Its place on the canvas comes only from
			// the layer's offset.
			ie.ie.drawText(canvas, 0, 0, text, fontName, color, size, bold, italic);

			BufferedImage bi = new BufferedImage(LogBitmap.wrap(bmp), ie.ie);
			IELayer workingLayer = null;
			// Each text layer among the targets gets the new bitmap, and the last one becomes the
			// working layer. A reused layer keeps its own x and y, so dstX and dstY are not
			// applied to it.
			if(!applyToAllCanvas) {
				//check if a text layer exists and reuse it
				for(IELayer layer : layers) {
					if (layer.isTextLayer()) {
						workingLayer = layer;
						workingLayer.setBitmap(bi);
					}
				}
			}
			//add a new layer
			if(workingLayer == null) {
				workingLayer = ie.ie.addLayer(bi, false, dstX, dstY, Functions.shrink(text, 10));
			}
			// The text settings are stored on the working layer, whether it was reused or just
			// added.
			workingLayer.textProp = new TextProp(text, fontName, color, size, bold, italic);

		}

	}	

}
