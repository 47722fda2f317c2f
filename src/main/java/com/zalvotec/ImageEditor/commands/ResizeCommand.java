package com.zalvotec.ImageEditor.commands;

import android.graphics.RectF;

import com.zalvotec.ImageEditor.IELayer;
import com.zalvotec.ImageEditor.IEView;
import com.zalvotec.ImageEditor.filters.image.BicubicScaleFilter;
import com.zalvotec.classes.java.awt.image.BufferedImage;
import com.zalvotec.debug.D;

import java.io.IOException;

/**
 * Scales layers either to a fixed rectangle or together with the canvas.
 */
public class ResizeCommand extends Command {
	final String TAG = "ResizeCommand";
	
	public ResizeCommand(IEView ie, IELayer[] layersToApplicateTo, boolean applyToAllCanvas, String name, Object... params) {
		super(ie, layersToApplicateTo, applyToAllCanvas, name, params);
	}
	/** 
	 * Excecute param based command
	 * @param params array, first should be a RectF with the new bounds, second Boolean relativeToCanvas
	 * @throws IllegalArgumentException
	 * @throws IOException 
	 */
	@Override
	public void execute(boolean useBuffer, Object... params) throws IOException {
		D.i("()");
		if(!(params[0] instanceof RectF)) {
			throw new IllegalArgumentException("android.graphics.RectF expected but was "+params[0].getClass());
		}
		if(!(params[1] instanceof Boolean)) {
			throw new IllegalArgumentException("Boolean expected but was "+params[1].getClass());
		}
		RectF src = (RectF) params[0];
		Boolean relativeToCanvas = (Boolean) params[1]; //Scale all layers together with the canvas
		D.i("relativeToCanvas="+relativeToCanvas);
		// Float bounds are rounded to whole pixels before any scaling.
		int left = Math.round(src.left);
		int top = Math.round(src.top);
		int w = Math.round(src.width());
		int h = Math.round(src.height());
		D.d("left="+left);
		D.d("top="+top);
		D.d("width="+w);
		D.d("height="+h);
		
		float px = 0, py = 0;
		// Canvas 1000 wide and w 500 give px 0.5, so a layer 400 wide at x 200 becomes 200 wide at
		// x 100.
		if(relativeToCanvas) {
			//scale factors
			px =  (float) w/(float) ie.ie.cCanvasWidth;
			py =  (float) h/(float) ie.ie.cCanvasHeight;
		}
		//Resize all layers bitmaps here
		//For every layer
		for(IELayer layer : layers) {
			BufferedImage bmp = layer.getBitmap();
			int iw = bmp.getWidth();
			int ih = bmp.getHeight();
			//Check if params are valid
			if(w <= 0 || h <= 0) {
				D.e("ERROR!!! crop data incorrect!");
				continue;
			}
			if(relativeToCanvas) {
				BicubicScaleFilter f = new BicubicScaleFilter((int) (iw*px), (int) (ih*py), ie.ie);
				BufferedImage newBitmap = f.filter(bmp, null);
				layer.setBitmap(newBitmap);
				layer.x = (int) (layer.x*px);
				layer.y = (int) (layer.y*py);
			} else {
				BicubicScaleFilter f = new BicubicScaleFilter(w,h, ie.ie);
				BufferedImage newBitmap = f.filter(bmp, null);
				layer.setBitmap(newBitmap);
				layer.x = left;
				layer.y = top;
			}
		}
		// The canvas size changes only after the loop, because px and py were derived from the old
		// size.
		if(relativeToCanvas) { //The canvas takes the new size
			ie.ie.cCanvasWidth = w;
			ie.ie.cCanvasHeight = h;
		}
	}
}
