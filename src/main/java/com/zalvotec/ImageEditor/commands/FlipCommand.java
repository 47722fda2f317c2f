package com.zalvotec.ImageEditor.commands;

import android.util.Log;

import com.zalvotec.BitmapEditor.filters.image.FlipFilter;
import com.zalvotec.ImageEditor.IELayer;
import com.zalvotec.ImageEditor.IEView;
import com.zalvotec.classes.java.awt.image.BufferedImage;
import com.zalvotec.debug.D;

import java.io.IOException;

/**
 * Flips every given layer with FlipFilter; the type is passed on unchecked.
 */
public class FlipCommand extends Command {
	final String TAG = "ColorsCommand";
	
	public FlipCommand(IEView ie, IELayer[] layersToApplicateTo, boolean applyToAllCanvas, String name, Object... params) {
		super(ie, layersToApplicateTo, applyToAllCanvas, name, params);
	}

	/**
	 * Excecute param based command
	 * @param useBuffer 
	 * @param params array, first should be an Integer flip type
	 * @throws IOException 
	 * @throws IllegalArgumentException
	 */
	@Override
	public void execute(boolean useBuffer, final Object... params) throws IOException {
		Log.i(TAG, "execute()");
		if(!(params[0] instanceof Integer)) {
			throw new IllegalArgumentException("Integer expected but was "+params[0].getClass());
		}
		int type = (Integer) params[0];
		D.w("type="+type);
		//Loop through layers
		for(IELayer layer : layers) {
			if(useBuffer) {
				D.w("#using buffer#");
				//Use the layers current Buffer (with no effect) as input bitmap
				BufferedImage bmp = layer.getBufferWithNoEffect();
				
				// The destination matches the source size, and the filter writes into it.
				BufferedImage bi_dst = new BufferedImage(bmp.getWidth(), bmp.getHeight(), ie.ie);
				
				//Load flip filter
				FlipFilter cf = new FlipFilter(type, ie.ie);
				
				//Filter!
				cf.filter(bmp, bi_dst);
				
				D.w("fin filter, setting buffer...");
				//Apply the bitmap to layers current buffer
				layer.setBuffer(bi_dst);
			} else {
				D.w("#NOT using buffer#");
				//Use the layers bitmap as input
				BufferedImage bmp = layer.getBitmap();
				
				//Load flip filter
				BufferedImage bi_dst = new FlipFilter(type, ie.ie).filter(bmp, null);
		
				layer.setBitmap(bi_dst);
			}
		}
	}
	
	
}
