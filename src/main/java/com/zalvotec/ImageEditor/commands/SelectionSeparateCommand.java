package com.zalvotec.ImageEditor.commands;

import android.graphics.Color;
import android.graphics.RectF;

import com.zalvotec.ImageEditor.IELayer;
import com.zalvotec.ImageEditor.IEView;
import com.zalvotec.classes.java.awt.image.BufferedImage;
import com.zalvotec.debug.D;

import java.io.IOException;

/**
 * For each layer, copies the selected area to a new layer and/or clears it to transparency.
 */
public class SelectionSeparateCommand extends Command {
	final String TAG = "ColorsCommand";
	
	public SelectionSeparateCommand(IEView ie, IELayer[] layersToApplicateTo, boolean applyToAllCanvas, String name, Object... params) {
		super(ie, layersToApplicateTo, applyToAllCanvas, name, params);
	}
	/**
	 * Excecute param based command
	 * @param useBuffer 
	 * @param params array, first should be a RectF, second boolean deleteSelection and third boolean newFromSelection
	 * @throws IOException 
	 * @throws IllegalArgumentException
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
		if(!(params[2] instanceof Boolean)) {
			throw new IllegalArgumentException("Boolean expected but was "+params[2].getClass());
		}
		RectF selection = (RectF) params[0];
		D.w("selection="+selection);
		boolean deleteSelection = (Boolean) params[1];
		D.w("deleteSelection="+deleteSelection);
		boolean newFromSelection = (Boolean) params[2];
		D.w("newFromSelection="+newFromSelection);
		
		//Loop through layers
		for(IELayer layer: layers) {
			BufferedImage bmp = layer.getBitmap(deleteSelection);
			// Adjust selection values to match layer bitmap size and not overlap it
			RectF intersection = layer.getCanvasBounds();
			D.w("intersection="+intersection);
			// intersect shrinks intersection to the overlap with the selection and returns false
			// when there is none.
			if(!intersection.intersect(selection)) { //This does the overlap and adjust
				continue;//no overlap
			}
			D.w("after: intersection="+intersection);
			int cx = Math.round(intersection.left); //canvas pos where layer will be added
			int cy = Math.round(intersection.top);
			//Bitmap relative intersection positions, used when will apply to bitmap
			int x = Math.round(intersection.left-layer.x);
			int y = Math.round(intersection.top-layer.y);
			int w = Math.round(intersection.right-layer.x) - x;
			int h = Math.round(intersection.bottom-layer.y) - y;
			D.w("x="+x);
			D.w("y="+y);
			D.w("w="+w);
			D.w("h="+h);
			D.w("bmp.getWidth()="+bmp.getWidth());
			D.w("bmp.getHeight()="+bmp.getHeight());
			if(w <= 0 || h <= 0) {
				D.e("ERROR!!! crop data incorrect!");
				continue;//skip
			}
			
			BufferedImage selectedBitmap = null;
			
			// The copy is taken before the clear below, so the new layer holds the original
			// pixels.
			if(newFromSelection) {
				selectedBitmap = bmp.getRectangleImage(x, y, w, h);
			}
			if(deleteSelection) {
				//Fill the selection rectangle with transparency
				D.w("#deleting selection# bmp="+bmp);
				bmp.fillRect(Color.TRANSPARENT, x, y, w, h);
				
				D.w("#end: deleting selection#");
				
				// The pixels were changed in place, so the layer is told its bitmap changed.
				layer.updateBitmapChange();
			}
			
			if(newFromSelection) {
				// The new layer sits at the overlap's canvas position and keeps the source layer's
				// alpha and overlay.
				ie.addLayer(new BufferedImage(selectedBitmap, ie.ie), false, cx, cy, layer.alpha, layer.overlay, false, null);
			}
		}
	}
	
	
}
