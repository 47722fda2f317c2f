package com.zalvotec.ImageEditor.commands;

import android.graphics.RectF;

import com.zalvotec.ImageEditor.IELayer;
import com.zalvotec.ImageEditor.IEView;
import com.zalvotec.classes.java.awt.image.BufferedImage;
import com.zalvotec.debug.D;

import java.io.IOException;

public class CropCommand extends Command {

	public CropCommand(IEView ie, IELayer[] target, boolean applyToAllCanvas, String name, Object... params) {
		super(ie, target, applyToAllCanvas, name, params);
	}

	@Override
	public void execute(boolean useBuffer, Object... params) throws IOException {
		D.i("execute()");
		
		////////////////////////
		// HANDLE THE INPUT	  //
		////////////////////////
		if (!(params[0] instanceof RectF)) {
			throw new IllegalArgumentException("android.graphics.RectF expected but was "+params[0].getClass());
		}
		if (!(params[1] instanceof Boolean)) {
			throw new IllegalArgumentException("Boolean expected but was "+params[1].getClass());
		}
		// params[0] is the selection rectangle and params[1] says whether it is in canvas
		// coordinates.
		RectF selection = (RectF) params[0];
		Boolean relativeToCanvas = (Boolean) params[1];

		// Rounded to whole pixels, e.g. 10.5 becomes 11.
		int left = Math.round(selection.left);
		int top = Math.round(selection.top);
		int w = Math.round(selection.width());
		int h = Math.round(selection.height());
		D.w("relativeToCanvas="+relativeToCanvas);
		D.w("left="+left);
		D.w("top="+top);
		D.w("width="+w);
		D.w("height="+h);

		//crop size not correct!
		if (w<=0 || h<=0) {
			// Returns without change when either width or height is zero or less.
			D.e("ERROR!!! crop data incorrect!");
			return;
		}
		
		////////////////////////
		// CROP			  //
		////////////////////////
		//iterate through all layers
		for (IELayer layer : layers) {

			//crop relative to current canvas
			if (relativeToCanvas) {
				D.w("#relativeToCanvas#");

				D.w("layer.x="+layer.x);
				D.w("layer.y="+layer.y);
				D.w("layer.w="+layer.getW());
				D.w("layer.h="+layer.getH());
				RectF intersection = new RectF();
				// Each layer is cut to its overlap with the selection. Layers that miss it are
				// kept, shifted and hidden rather than deleted.
				boolean intersects = intersection.setIntersect(selection, layer.getCanvasBounds());
				
				if (intersects) {
					// left/top/w/h are overwritten for each layer here, so they describe that
					// layer's overlap, not the selection.
					left = Math.round(intersection.left);
					D.w("left="+left);
					top = Math.round(intersection.top);
					D.w("top="+top);
					w = Math.round(intersection.width());
					D.w("w="+w);
					h = Math.round(intersection.height());
					D.w("h="+h);
					
					BufferedImage bmp = layer.getBitmap();					
					//create bitmap with select size
					BufferedImage croppedBitmap = new BufferedImage(w, h, ie.ie);
					//calculate the draw position
					int dX = layer.x-left;
					int dY = layer.y-top;
					//fill it with transparent
					croppedBitmap.fillRect(0, 0, 0, w, h);
					//draw the old one to the new cropped one
					croppedBitmap.drawImageReplace(bmp, dX, dY);					
					//set the result bitmap
					layer.setBitmap(croppedBitmap);
					//calculate new layer.x
					layer.x = (int) Math.max(0f, layer.x - selection.left);
					// The position is relative to the selection origin and clamped at 0, e.g. with
					// selection.left=40 a layer at 60 goes to 20 and one at 30 goes to 0.
					layer.y = (int) Math.max(0f, layer.y - selection.top);
				} else {
					//move it way of the canvas
					layer.x -= selection.left;
					layer.y -= selection.top;
					//make it invisisble
					layer.setVisibility(false);
				}

			} else {
				D.w("#NOT relativeToCanvas#");
				// Every layer gets the same selection-sized bitmap and moves to the selection
				// origin.
				BufferedImage bmp = layer.getBitmap();
				//create bitmap with select size
				BufferedImage croppedBitmap = new BufferedImage(w, h, ie.ie);
				//calculate the draw position
				int dX = layer.x-left;
				int dY = layer.y-top;
				//fill it with transparent
				croppedBitmap.fillRect(0, 0, 0, w, h);
				//draw the old one to the new cropped one
				croppedBitmap.drawImageReplace(bmp, dX, dY);					
				//set the result bitmap
				layer.setBitmap(croppedBitmap);	
				//calculate new layer.x
				layer.x = left;
				layer.y = top;				
			}
		}
		
		if (relativeToCanvas) {
			// The canvas takes the selection size. The cast truncates, so a width of 99.7 gives
			// 99.
			ie.ie.cCanvasWidth = (int) selection.width();
			ie.ie.cCanvasHeight = (int) selection.height();
			ie.ie.scrollCanvasBy(selection.left, selection.top);			
		}

	}	

}
