/*
 * Trims layers to their content. With applyToAllCanvas set, it takes the box that holds every
 * layer's x, y, width and height, shifts all layers so that box starts at the origin, and sets the
 * canvas to the box's size. Otherwise each target layer's bitmap is cut down to the bounds
 * reported by getAutocropBounds, and the layer's offset moves by the cut-off left and top so the
 * kept pixels stay where they were. A layer with empty bounds is passed to deleteLayer.
 */
package com.zalvotec.ImageEditor.commands;

import android.graphics.Rect;

import com.zalvotec.ImageEditor.IELayer;
import com.zalvotec.ImageEditor.IEView;
import com.zalvotec.classes.java.awt.image.BufferedImage;
import com.zalvotec.debug.D;

import java.io.IOException;

public class AutocropCommand extends Command {

	public AutocropCommand(IEView ie, IELayer[] target, boolean applyToAllCanvas, String name, Object... params) {
		super(ie, target, applyToAllCanvas, name, params);
	}

	@Override
	public void execute(boolean useBuffer, Object... params) throws IOException {
		D.i("()");
		
		D.w("applyToAllCanvas="+applyToAllCanvas);
		if (applyToAllCanvas) {	
			D.w("#canvas#");

			// Start values let the first layer set the box. Example: a layer at (10,5) sized
			// 100x50 and one at (-20,30) sized 40x40 give x1=-20, y1=5, x2=110, y2=80, so w=130
			// and h=75.
			int x1 = Integer.MAX_VALUE;
			int y1 = Integer.MAX_VALUE;
			int x2 = Integer.MIN_VALUE;
			int y2 = Integer.MIN_VALUE;
			
			for (IELayer layer : layers) {
				D.w("layer.getCanvasBounds()="+layer.getCanvasBounds());
				if (layer.x < x1) x1 = layer.x;
				if (layer.y < y1) y1 = layer.y;
				int layer_r = layer.x + layer.getW();
				int layer_b = layer.y + layer.getH();
				if (layer_r > x2) x2 = layer_r;
				if (layer_b > y2) y2 = layer_b;
				D.w("x1="+x1);
				D.w("x2="+x2);
				D.w("y1="+y1);
				D.w("y2="+y2);
			}
			
			int w = x2 - x1;
			int h = y2 - y1;
			D.w("w="+w);
			D.w("h="+h);
			
			//move the layers to correct position by x1, y1
			for (IELayer layer : layers) {
				// This must run after the box loop has finished. With x1=-20, a layer at x=10
				// moves to 30 and one at -20 moves to 0.
				layer.x -= x1;
				layer.y -= y1;
			}
			
			ie.ie.cCanvasWidth = w;
			ie.ie.cCanvasHeight = h;

			return;
		}
		
		D.w("#layer#");
		
		for (IELayer layer : layers) {
			BufferedImage bmp = layer.getBitmap();
			Rect bounds = bmp.getAutocropBounds();
			D.w("bounds="+bounds);
			
			//completly transparent layer
			if (bounds.width()==0 || bounds.height()==0) {
				D.w("#completly transparent layer, deletig layer#");
				ie.ie.deleteLayer(layer);
				continue;
			}

			// A new bitmap is made only when the bounds are smaller than the layer. Equal bounds
			// mean there is nothing to trim.
			if (bounds.width()<layer.getW() || bounds.height()<layer.getH()) {
				BufferedImage newBmp = bmp.getRectangleImage(bounds.left, bounds.top, bounds.width(), bounds.height());
				D.w("newBmp="+newBmp);
				layer.setBitmap(newBmp);
				// The bounds are measured inside the bitmap, so they are added to the offset.
				// Bounds starting at left 12 move a layer from x=100 to x=112, so its content
				// stays put on screen.
				layer.x += bounds.left;
				layer.y += bounds.top;					
			}
		
		}

	}	

}
