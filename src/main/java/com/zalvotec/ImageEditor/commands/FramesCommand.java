/*
 * Loads the frame image whose resource id ie.activity.bigFrameR gives for the frame name,
 * stretches it to the current canvas size and adds the result as a new layer at the canvas origin.
 * The useBuffer flag and the command's layers are not used.
 */
package com.zalvotec.ImageEditor.commands;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalvotec.BitmapEditor.utils.LogBitmap;
import com.zalvotec.ImageEditor.IELayer;
import com.zalvotec.ImageEditor.IEView;
import com.zalvotec.classes.java.awt.image.BufferedImage;
import com.zalvotec.debug.D;

import java.io.IOException;

public class FramesCommand extends Command {
	final String TAG = "ColorsCommand";
	
	public FramesCommand(IEView ie, IELayer[] layersToApplicateTo, boolean applyToAllCanvas, String name, Object... params) {
		super(ie, layersToApplicateTo, applyToAllCanvas, name, params);
	}
	/**
	 * Excecute param based command
	 * @param useBuffer ignored
	 * @param params : array, first object should be String frame
	 * @throws IOException 
	 */
	@Override
	public void execute(boolean useBuffer, Object... params) throws IOException {
		D.i("()");
		if(!(params[0] instanceof String)) {
			throw new IllegalArgumentException("String expected but was "+params[0].getClass());
		}
		String frame = (String) params[0];
		D.w("frame="+frame);
		// The decoded bitmap is wrapped so that it can be handed to the BufferedImage constructor.
		Bitmap bmp = BitmapFactory.decodeResource(ie.activity.getResources(), ie.activity.bigFrameR(frame));
		BufferedImage bi = new BufferedImage(LogBitmap.wrap(bmp), ie.ie);
		
		//Scale the frame to the canvas size
		BufferedImage scaledBi = bi.scaleForced(ie.ie.cCanvasWidth, ie.ie.cCanvasHeight);
		// Only scaledBi is used after this, so the unscaled source is recycled once the scaled
		// copy exists.
		bi.recycle();
		
		ie.ie.addLayer(scaledBi, false, 0, 0);
	}
}
