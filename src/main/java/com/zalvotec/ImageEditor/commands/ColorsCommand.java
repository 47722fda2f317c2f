/*
 * Changes the brightness, contrast and saturation of each target layer with BriConSatFilter. It
 * reads three Float offsets from params and adds 1 to each before building the filter. With
 * useBuffer, the source is the layer's buffer without the effect, and the result goes only to the
 * layer's buffer. Otherwise the layer's bitmap is filtered and then replaced.
 */
package com.zalvotec.ImageEditor.commands;

import com.zalvotec.ImageEditor.IELayer;
import com.zalvotec.ImageEditor.IEView;
import com.zalvotec.BitmapEditor.filters.image.BriConSatFilter;
import com.zalvotec.classes.java.awt.image.BufferedImage;
import com.zalvotec.debug.D;

import java.io.IOException;

public class ColorsCommand extends Command {

	public ColorsCommand(IEView ie, IELayer[] target, boolean applyToAllCanvas, String name, Object... params) {
		super(ie, target, applyToAllCanvas, name, params);
	}

	@Override
	public void execute(boolean useBuffer, Object... params) throws IOException {
		D.i("(useBuffer="+useBuffer+", "+params+")");
		// The first three params must be Floats, or an IllegalArgumentException is thrown before
		// any layer is touched.
		if (!(params[0] instanceof Float)) {
			throw new IllegalArgumentException("Float expected but was "+params[0].getClass());
		}
		if (!(params[1] instanceof Float)) {
			throw new IllegalArgumentException("Float expected but was "+params[1].getClass());
		}
		if (!(params[2] instanceof Float)) {
			throw new IllegalArgumentException("Float expected but was "+params[2].getClass());
		}
		
		// Adding 1 turns the offset into a factor: 0 gives 1, 0.25 gives 1.25 and -1 gives 0.
		Float bri = (Float) params[0]+1;
		D.w("bri="+bri);
		Float con = (Float) params[1]+1;
		D.w("con="+con);
		Float sat = (Float) params[2]+1;
		D.w("sat="+sat);
		
		for (IELayer layer : layers) {
			if (useBuffer) {
				D.w("#using buffer#");
				//get bmp from buffer without brightness!
				BufferedImage bmp = layer.getBufferWithNoEffect();
				//create the new buffer layer
				BufferedImage bi_dst = new BufferedImage(bmp.getWidth(), bmp.getHeight(), ie.ie);
				//now filtere bmp and store it into buffer
				BriConSatFilter cf = new BriConSatFilter(bri, con, sat, ie.ie);
				// The filter writes into a new image of the same size. The source is only read,
				// and the result is set as the buffer afterwards.
				cf.filter(bmp, bi_dst);
				D.w("fin filter, setting buffer...");
				layer.setBuffer(bi_dst);
			} else {
				D.w("#NOT using buffer#");
				BufferedImage bmp = layer.getBitmap();
				//create the new buffer layer
				BufferedImage bi_dst = new BufferedImage(bmp.getWidth(), bmp.getHeight(), ie.ie);
				BriConSatFilter cf = new BriConSatFilter(bri, con, sat, ie.ie);
				cf.filter(bmp, bi_dst);
				// The bitmap itself is replaced here, so the change is kept, not just previewed.
				layer.setBitmap(bi_dst);
			}
		}

	}

}
