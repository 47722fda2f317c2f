package com.zalvotec.ImageEditor.commands;

import android.graphics.Color;
import android.graphics.Point;

import com.zalvotec.ImageEditor.IELayer;
import com.zalvotec.ImageEditor.IEView;
import com.zalvotec.classes.java.awt.image.BufferedImage;
import com.zalvotec.debug.D;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Fills the start point's region of the one target layer with a color, on either the layer's
 * buffer or its bitmap.
 */
public class FillCommand extends Command {
	final String TAG = "ColorsCommand";
	
	public FillCommand(IEView ie, IELayer[] layersToApplicateTo, boolean applyToAllCanvas, String name, Object... params) {
		super(ie, layersToApplicateTo, applyToAllCanvas, name, params);
	}

	/**
	 * Excecute param based command
	 * @param useBuffer 
	 * @param params array, first should be a Point, second integer argb color, a float toleration and boolean preserve opacity
	 * @throws IOException 
	 * @throws IllegalArgumentException
	 */
	@Override
	public void execute(boolean useBuffer, final Object... params) throws IOException {
		D.i("(useBuffer="+useBuffer+", "+params+") params.length="+params.length);
		if(!(params[0] instanceof Point)) {
			throw new IllegalArgumentException("Point expected but was "+params[0].getClass());
		}
		if(!(params[1] instanceof Integer)) {
			throw new IllegalArgumentException("Integer expected but was "+params[1].getClass());
		}
		if(!(params[2] instanceof Float)) {
			throw new IllegalArgumentException("Float expected but was "+params[2].getClass());
		}
		if(!(params[3] instanceof Boolean)) {
			throw new IllegalArgumentException("Boolean expected but was "+params[3].getClass());
		}
		Point point = (Point) params[0];
		D.w("point="+point);
		int color = (Integer) params[1];
		D.w("color="+color);
		float toleration = (Float) params[2];
		D.w("toleration="+toleration);
		boolean preserve = (Boolean) params[3];
		D.w("preserve="+preserve);
		// Cubing makes low tolerances stricter: 0.5 becomes 0.125, so tol = (int)(0.125*255) = 31
		// per channel. A tolerance of 1 stays 1 and gives tol 255.
		toleration = (float) Math.pow(toleration, 3);
		if(applyToAllCanvas) {
			throw new IllegalArgumentException("Can not apply fill to all canvas!");
		}
		// A fill needs exactly one start pixel in one bitmap, so several layers are rejected.
		if(layers.length > 1) {
			throw new IllegalArgumentException("Can not apply fill to "+layers.length+" layers!");
		}
		final int tol = (int) (toleration*255);
		D.w("tol="+tol);
		//Loop through layers
		for(IELayer layer : layers) {
			if(useBuffer) {
				D.w("#using buffer#");
				//Use the layers current Buffer (with no effect) as input bitmap
				BufferedImage bmp = new BufferedImage(layer.getBufferWithNoEffect(), ie.ie);
				float bufZoom = layer.getBufferZoom();
				D.w("bufZoom="+bufZoom);
				// At toleration 1 every channel difference is within 255, so the flood would reach
				// every pixel anyway. fillRect gives the same result without the queue.
				if(toleration == 1 && !preserve) {
					//When toleration is 1 and no preserve, fillRect is faster
					D.w("#fillRect#");
					bmp.fillRect(color, 0, 0, bmp.getWidth(), bmp.getHeight());
				} else {
					D.w("#floodFill#");
					//Correct the point x and y with the buffer position and zoom
					Point correctedPoint = new Point((int) ((point.x-layer.getBufferX())*bufZoom), (int) ((point.y-layer.getBufferY())*bufZoom));
					// The target color is sampled once before painting, so every match is against
					// the original start color.
					floodFill(bmp, correctedPoint, bmp.getPixel(correctedPoint.x, correctedPoint.y), color, tol, preserve);
				}
				//Apply the bitmap to layers current buffer
				layer.setBuffer(bmp);
			} else {
				D.w("#NOT using buffer#");
				//Use the layers bitmap as input
				BufferedImage bmp = layer.getBitmap(true);
				if(toleration == 1 && !preserve) {
					//When toleration is 1 and no preserve, fillRect is faster
					D.w("#fillRect#");
					bmp.fillRect(color, 0, 0, bmp.getWidth(), bmp.getHeight());
				} else {
					D.w("#floodFill#");
					floodFill(bmp, point, bmp.getPixel(point.x, point.y), color, tol, preserve);
				}
				layer.setBitmap(bmp);
			}
		}
	}
	/**
	 * Compares only red, green and blue; alpha never counts. Each channel must differ by at most
	 * tol.
	 */
	private boolean matchColor(BufferedImage bmp, int x, int y, int targetColor, int tol) {
		int c = bmp.getPixel(x, y);
		int ir = Color.red(c);
		int ig = Color.green(c);
		int ib = Color.blue(c);
		int tr = Color.red(targetColor);
		int tg = Color.green(targetColor);
		int tb = Color.blue(targetColor);
		return Math.abs(tr-ir) <= tol && Math.abs(tg-ig) <= tol && Math.abs(tb-ib) <= tol;
	}

	/**
	 * 
	 * @param bmp The Image to work on
	 * @param node Starting point
	 * @param target Color to replace
	 * @param replacementColor Color to replace with
	 * @param tol Tolerance per color channel when matching the target color
	 * @param preserve Keep the opacity of the replaced pixels
	 */
	void floodFill(BufferedImage bmp, Point node, int target, int replacementColor, int tol, boolean preserve) {
		
		int startX = node.x;
		int startY = node.y;
		
		int width = bmp.getWidth(), height = bmp.getHeight();
		// Pixels are marked when first tested, so none is queued twice. This costs width*height
		// ints.
		int[][] analised = new int[width][height];//0: not analysed, 1: matched/queued, 2: not matching
		for(int col = 0; col < analised.length; col++) {
            for(int row = 0; row < analised[0].length; row++) {
            	analised[col][row] = 0;
            }
        }
		
		
		Queue<Point> queue = new LinkedList<Point>();
		queue.add(new Point(startX, startY));
		
		ie.ie.onStartProgress("Filling. This might take a minute for large images", 10);
		// Breadth-first fill that ends when the queue is empty. The start pixel is always painted,
		// even if the tolerance is 0.
		while (true) {
			Point n = queue.poll();
			if (n == null) {
				ie.ie.onEndProgress();
				return;
			}
			int x = n.x;
			int y = n.y;
			if(preserve) {
				//Keep the pixel's opacity, scaled by the replacement color's alpha
				int color = bmp.getPixel(x, y);
				// Scales the existing opacity: pixel alpha 128 with replacement alpha 255 gives
				// 128, and with replacement alpha 128 gives 64.
				int alpha = Color.alpha(color)*Color.alpha(replacementColor)/255;
				int newColor = Color.argb(alpha, Color.red(replacementColor), Color.green(replacementColor), Color.blue(replacementColor));
				bmp.setPixel(x, y, newColor);
			} else {
				bmp.setPixel(x, y, replacementColor);
			}
			//If the left pixel is not analysed yet
			if (x - 1 >= 0 && analised[x - 1][y] == 0) {
				//If the left pixel matches
				if(matchColor(bmp, x - 1, y, target, tol)) {
					//Queue it
					queue.add(new Point(x - 1, y));
					//Mark as matched/queued
					analised[x - 1][y] = 1;
				} else {
					//Mark as not matching
					analised[x - 1][y] = 2;
				}
			}
			if (x + 1 < width && analised[x + 1][y] == 0) {
				if(matchColor(bmp, x + 1, y, target, tol)) {
					queue.add(new Point(x + 1, y));
					analised[x + 1][y] = 1;
				} else {
					analised[x + 1][y] = 2;
				}
			}
			if (y - 1 >= 0 && analised[x][y - 1] == 0) {
				if(matchColor(bmp, x, y - 1, target, tol)) {
					queue.add(new Point(x, y - 1));
					analised[x][y - 1] = 1;
				} else {
					analised[x][y - 1] = 2;
				}
			}
			if (y + 1 < height && analised[x][y + 1] == 0) {
				if(matchColor(bmp, x, y + 1, target, tol)) {
					queue.add(new Point(x, y + 1));
					analised[x][y + 1] = 1;
				} else {
					analised[x][y + 1] = 2;
				}
			}
		}
	}
	
}
