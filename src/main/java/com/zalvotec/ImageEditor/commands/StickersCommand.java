/*
 * Loads a sticker bitmap by name from the app resources and shrinks it to fit a target rectangle
 * when it is too large. It then adds the sticker as a new layer centred in that rectangle. params
 * must hold the sticker name as a String followed by a RectF; other types throw
 * IllegalArgumentException.
 */
package com.zalvotec.ImageEditor.commands;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;

import com.zalvotec.BitmapEditor.utils.LogBitmap;
import com.zalvotec.ImageEditor.IELayer;
import com.zalvotec.ImageEditor.IEView;
import com.zalvotec.classes.java.awt.image.BufferedImage;
import com.zalvotec.debug.D;

import java.io.IOException;

public class StickersCommand extends Command {
	final String TAG = "ColorsCommand";
	
	public StickersCommand(IEView ie, IELayer[] target, boolean applyToAllCanvas, String name, Object... params) {
		super(ie, target, applyToAllCanvas, name, params);
	}

	@Override
	public void execute(boolean useBuffer, Object... params) throws IOException{
		D.i("()");
		if (!(params[0] instanceof String))
			throw new IllegalArgumentException("String expected but was "+params[0].getClass());
		if (!(params[1] instanceof RectF))
			throw new IllegalArgumentException("android.graphics.RectF expected but was "+params[1].getClass());
		String frame = (String)params[0];
		RectF r = (RectF)params[1];
    	D.w("frame="+frame);
        // Load the sticker
        Bitmap bmp = BitmapFactory.decodeResource(ie.activity.getResources(), ie.activity.stickerR(frame));
        BufferedImage bi = new BufferedImage(LogBitmap.wrap(bmp), ie.ie);
        // Scale it down to fit inside the target rectangle
        if (bi.getWidth() > r.width() || bi.getHeight() > r.height()) {
        	// Runs only when either side exceeds the rectangle, so smaller stickers keep their
        	// size. The factor p from fitZoom scales both sides equally, and the unscaled image is
        	// recycled once the scaled copy exists.
        	float p = ie.ie.fitZoom(bi.getWidth(), bi.getHeight(), (int)r.width(), (int)r.height());
        	BufferedImage scaledBi = bi.scaleForced(
        			(int)(bi.getWidth() * p),
        			(int)(bi.getHeight() * p));
        	bi.recycle();
            bi = scaledBi;
        }
        // Now set the layer to the right position based on centering
        int x = (int)(r.left + (r.width() - bi.getWidth())/2f);
        int y = (int)(r.top + (r.height() - bi.getHeight())/2f);
        // x and y centre the sticker in the rectangle: left 10, width 200 and sticker width 100
        // give x = 10 + 50 = 60.
        ie.ie.addLayer(bi, false, x, y);
	}
}
