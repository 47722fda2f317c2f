package com.zalvotec.ImageEditor.commands;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import com.zalvotec.BitmapEditor.utils.LogBitmap;
import com.zalvotec.ImageEditor.IELayer;
import com.zalvotec.ImageEditor.IEView;
import com.zalvotec.ImageEditor.PathProp;
import com.zalvotec.classes.java.awt.image.BufferedImage;
import com.zalvotec.debug.D;

import java.io.IOException;
import java.util.ArrayList;

public class DrawPathCommand extends Command {

	public DrawPathCommand(IEView iev, IELayer[] target, boolean applyToAllCanvas, String name, Object... params) {
		super(iev, target, applyToAllCanvas, name, params);
	}

	@Override
	public void execute(boolean useBuffer, Object... params) throws IOException {

		// params[0] must be a list of PathProp; its elements are not checked.
		if (!(params[0] instanceof ArrayList<?>)) {
			throw new IllegalArgumentException(
					"ArrayList expected but was "+params[0].getClass());
		}
		ArrayList<PathProp> actions = (ArrayList<PathProp>) params[0];

		// In canvas mode the paths go onto a new blank canvas-sized layer that replaces the
		// targets. If addLayer yields null, nothing is drawn.
		if (applyToAllCanvas) {
			//add a new layer
			BufferedImage bi = new BufferedImage(ie.ie.cCanvasWidth, ie.ie.cCanvasHeight, ie.ie);
			IELayer layer = ie.ie.addLayer(bi, false);
			if (layer==null) return;
			layers = new IELayer[] {layer};
		}

		for (IELayer layer : layers) {			
			//get the layer bitmap
			BufferedImage layerBmp = layer.getBitmap(true);
			//now that we know we got a bitmap, and got the path, draw it
			for (PathProp pathProp : actions) {
				// A copy is made so the offset below leaves the stored path unchanged.
				Path path = new Path(pathProp.path);

				Paint paint = new Paint();					
				paint.setDither(true);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeJoin(Paint.Join.ROUND);					
				paint.setStrokeCap(Paint.Cap.ROUND);

				paint.setColor(pathProp.color);
				paint.setStrokeWidth(pathProp.strokeWidth);
				//if erase is checked CLEAR all previous drawn colors on the current path
				if (pathProp.erase) paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
				else paint.setXfermode(null);
				paint.setAntiAlias(pathProp.smooth);

				//get the bounds, floats so if path is near next pixel, it'll crop as pixel intended to
				//TODO: see if bitmap size crops this!
				RectF pathBounds = new RectF();
				// These are the geometric bounds only, without the stroke width, which is added
				// below.
				path.computeBounds(pathBounds, true);

				D.w("pathBounds="+pathBounds);
				//draw only what intersects, the rest is useless
				if (!pathBounds.intersects(0, 0, layer.getW(), layer.getH())) {
					continue;
				}

				// Ceil rounds the origin inward, e.g. left=10.2, width=5.5 and stroke 3 give
				// x=11-3=8 and w=6+6=12.
				int x = (int) Math.ceil(pathBounds.left);
				D.w("x="+x);
				int y = (int) Math.ceil(pathBounds.top);
				D.w("y="+y);
				int w = (int) Math.ceil(pathBounds.width());
				D.w("w="+w);
				int h = (int) Math.ceil(pathBounds.height());
				D.w("h="+h);
				//add 2*strokeWidth for correct boundries
				x -= pathProp.strokeWidth;
				y -= pathProp.strokeWidth;
				w += pathProp.strokeWidth*2;
				h += pathProp.strokeWidth*2;
				//dont go out of boundry
				if (x < 0) { 
					// Clipping to the layer shrinks the size by the overshoot, e.g. x=-4 with w=12
					// becomes x=0 with w=8.
					w += x;
					x = 0;
				}
				if (y < 0) {
					h += y;
					y = 0;
				}
				if (x+w > layer.getW()) {
					// The right and bottom clips keep getRGB and createBitmap inside the layer
					// bitmap.
					w = layer.getW() - x;
				}
				if (y+h > layer.getH()) {
					h = layer.getH() - y;
				}

				D.w("x="+x);
				D.w("y="+y);
				D.w("w="+w);
				D.w("h="+h);
				//offset path!
				path.offset(-x, -y); //movet to x=0, y=0				

				//get the part of the image to copy
				int dstX = x;
				int dstY = y;
				int[] cropPixels = layerBmp.getRGB(dstX, dstY, w,
						h, null, 0, w);

				// The scratch bitmap has the region's size, and setPixels uses stride w to match
				// the getRGB array.
				Bitmap bmp = Bitmap
						.createBitmap(
								w,
								h, 
								Bitmap.Config.ARGB_8888);
				bmp.setPixels(
						cropPixels,
						0,
						w, //width
						0, //x
						0, //y
						w, //width
						h); //height
				Canvas canvas = new Canvas(bmp);
				canvas.drawPath(path, paint);
				//draw the altered bitmap
				BufferedImage bi = new BufferedImage(LogBitmap.wrap(bmp), ie.ie);
				//draw the image
				layerBmp.drawImageReplace(bi, dstX, dstY);

			}		

			//set the result bitmap
			layer.setBitmap(layerBmp);
		}

	}	

}
