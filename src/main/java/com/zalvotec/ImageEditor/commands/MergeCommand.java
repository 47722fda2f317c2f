/*
 * Merges the command's layers into one new layer. It takes the union of their canvas rectangles,
 * then draws each layer's bitmap into a bitmap of that size using the layer's overlay and alpha.
 * Each source layer is deleted right after it is drawn, and the result is added at the union's
 * top-left corner.
 */
package com.zalvotec.ImageEditor.commands;

import com.zalvotec.ImageEditor.IELayer;
import com.zalvotec.ImageEditor.IEView;
import com.zalvotec.classes.java.awt.image.BufferedImage;
import com.zalvotec.debug.D;

import java.io.IOException;

public class MergeCommand extends Command {
	
	public MergeCommand(IEView ie, IELayer[] layersToApplicateTo, boolean applyToAllCanvas, String name, Object... params) {
		super(ie, layersToApplicateTo, applyToAllCanvas, name, params);
	}

	/**
	 * Excecute param based command
	 * @param useBuffer 
	 * @param params array will be ignored here
	 * @throws IOException 
	 */
	@Override
	public void execute(boolean useBuffer, Object... params) throws IOException {
		D.i("()");

		//The merged bitmap size
		int left = Integer.MAX_VALUE;//Base it on layers own x/y
		int top = Integer.MAX_VALUE;
		int right = Integer.MIN_VALUE;
		int bottom = Integer.MIN_VALUE;
		for(IELayer layer : layers) {
			if(layer.x < left) {
				left = layer.x;
			}
			if(layer.y < top) {
				top = layer.y;
			}
			if(layer.x + layer.getW() > right) {
				right = layer.x + layer.getW();
			}
			if(layer.y + layer.getH() > bottom) {
				bottom = layer.y + layer.getH();
			}
		}
		// Example: a layer at (10,20) sized 100x50 and a layer at (50,0) sized 30x30 give left 10,
		// top 0, right 110 and bottom 70, so w=100 and h=70.
		int w = right-left;
		int h = bottom-top;
		//Create destination Bitmap
		ie.ie.onStartProgress("Applying effect", 4);
		BufferedImage bi = new BufferedImage(w, h, ie.ie);
		ie.ie.onProgress(2);
		for(int i=0; i < layers.length; i++) {
			IELayer layer = layers[i];
			// Subtracting left and top places each layer relative to the union's origin. Layers
			// are drawn in array order, so later layers are composited over earlier ones.
			bi.drawImage(layer.getBitmap(), layer.x-left, layer.y-top, IEView.getOverlayCompozite(layer.overlay, layer.alpha, ie.ie));
			ie.ie.deleteLayer(layer);
		}
		ie.ie.onProgress(3);
		ie.ie.addLayer(bi, false, left, top);
		
		ie.ie.onEndProgress();
	}
	
	
	
}
