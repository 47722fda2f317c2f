/*
 * Draws a rectangle, oval arc or line into a new transparent bitmap the size of the selection and
 * adds it as a new layer at the selection's rounded canvas position. The first word of the shape
 * name picks the figure, and the word "outline" anywhere in the name switches the paint from fill
 * to stroke. Drawing happens only when useBuffer is false.
 */
package com.zalvotec.ImageEditor.commands;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.zalvotec.BitmapEditor.utils.LogBitmap;
import com.zalvotec.ImageEditor.IELayer;
import com.zalvotec.ImageEditor.IEView;
import com.zalvotec.classes.java.awt.image.BufferedImage;
import com.zalvotec.debug.D;

import java.io.IOException;

public class ShapeCommand extends Command {
	final String TAG = "ColorsCommand";
	
	public ShapeCommand(IEView ie, IELayer[] layersToApplicateTo, boolean applyToAllCanvas, String name, Object... params) {
		super(ie, layersToApplicateTo, applyToAllCanvas, name, params);
	}

	/**
	 * Excecute param based command
	 * @param useBuffer if will use buffer
	 * @param params array, first should be a RectF, second a String type, third int stroke_width, fourth int start_angle, fift int sweep_angle, sixt boolean mirroredLine, seventh int color
	 * @throws IOException 
	 * @throws IllegalArgumentException
	 */
	@Override
	public void execute(boolean useBuffer, Object... params) throws IOException {
		D.i("() useBuffer="+useBuffer);
		if(!(params[0] instanceof RectF)) {
			throw new IllegalArgumentException("android.graphics.RectF expected but was "+params[0].getClass());
		}
		if(!(params[1] instanceof String)) {
			throw new IllegalArgumentException("String expected but was "+params[1].getClass());
		}
		if(!(params[2] instanceof Integer)) {
			throw new IllegalArgumentException("Integer expected but was "+params[2].getClass());
		}
		if(!(params[3] instanceof Integer)) {
			throw new IllegalArgumentException("Integer expected but was "+params[3].getClass());
		}
		if(!(params[4] instanceof Integer)) {
			throw new IllegalArgumentException("Integer expected but was "+params[4].getClass());
		}
		if(!(params[5] instanceof Boolean)) {
			throw new IllegalArgumentException("Boolean expected but was "+params[5].getClass());
		}
		
		RectF selection = (RectF) params[0];
		String shape = (String) params[1];
		D.w("type="+shape);
		int stroke_width = (Integer) params[2];
		int start_angle = (Integer) params[3];
		int sweep_angle = (Integer) params[4];
		boolean mirroredLine = (Boolean) params[5];
		// Unlike params 0 to 5, this value is not checked first: a non-Integer throws
		// ClassCastException here, and an array shorter than seven elements throws
		// ArrayIndexOutOfBoundsException.
		int color = (Integer) params[6];
		// The position is read before the selection is moved to the origin below, so the layer
		// still lands where the selection was on the canvas.
		int x = Math.round(selection.left); //canvas pos where layer will be added
		int y = Math.round(selection.top);
		int w = Math.round(selection.width());
		int h = Math.round(selection.height());
		// With useBuffer true, the parameters are only validated and nothing is drawn or added.
		if(!useBuffer) {
			Bitmap newBmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Paint shapePaint = new Paint();
			shapePaint.setStrokeWidth(stroke_width);
			//our bitmap begins in 0,0
			selection.offsetTo(0, 0);
			Canvas canvas = new Canvas(newBmp);
			//The type is the first word of the shape name
			String type = shape;
			int p;
			// Example: "Oval outline" has its space at index 4, so type becomes "Oval".
			// "Rectangle" has no space and stays whole.
			p = shape.indexOf(" ");
			if(p > -1) {
				type = type.substring(0, p);
			}
			// The full name is searched, so "Rectangle outline" gives STROKE and plain "Rectangle"
			// gives FILL.
			p = shape.indexOf("outline");
			shapePaint.setStyle(p > -1 ? Paint.Style.STROKE : Paint.Style.FILL);
			shapePaint.setColor(color);
			if(type.equals("Rectangle")) {
				canvas.drawRect(selection, shapePaint);
			} else if(type.equals("Oval")) {
				// useCenter true closes a partial sweep into a wedge to the center. A 0 start with
				// a 360 sweep gives the full oval.
				canvas.drawArc(selection, start_angle, sweep_angle, true, shapePaint);
			} else if(type.equals("Line")) {
				if(mirroredLine) {
					// Mirrored lines run from top-right to bottom-left instead of from top-left to
					// bottom-right.
					canvas.drawLine(selection.right, selection.top, selection.left, selection.bottom, shapePaint); //mirrored
				} else {
					canvas.drawLine(selection.left, selection.top, selection.right, selection.bottom, shapePaint);
				}
			} else {
				//Should never happen
				ie.ie.msg("Error: invalid type");
			}
			ie.addLayer(new BufferedImage(LogBitmap.wrap(newBmp), ie.ie), false, x, y);
		}
	}
	
	
	
}
