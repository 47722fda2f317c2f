package com.zalvotec.ImageEditor.commands;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.zalvotec.BitmapEditor.utils.LogBitmap;
import com.zalvotec.ImageEditor.IELayer;
import com.zalvotec.ImageEditor.IEView;
import com.zalvotec.classes.java.awt.image.BufferedImage;
import com.zalvotec.debug.D;

import java.io.IOException;

/**
 * Rotates layers by an angle in degrees the way RotateTool shows it (counter-clockwise on screen
 * for a positive angle). With applyToAllCanvas the layers turn about the canvas centre and the
 * canvas takes the box of the rotated selection; otherwise each layer turns about its own centre.
 */
public class RotateCommand extends Command {

	public RotateCommand(IEView ie, IELayer[] layersToApplicateTo, boolean applyToAllCanvas, String name, Object... params) {
		super(ie, layersToApplicateTo, applyToAllCanvas, name, params);
	}

	/**
	 * @param params array, first a RectF with the selection, second a Float angle in degrees
	 */
	@Override
	public void execute(boolean useBuffer, Object... params) throws IOException {
		D.i("()");
		if (!(params[0] instanceof RectF)) {
			throw new IllegalArgumentException("android.graphics.RectF expected but was "+params[0].getClass());
		}
		if (!(params[1] instanceof Float)) {
			throw new IllegalArgumentException("Float expected but was "+params[1].getClass());
		}
		RectF selection = (RectF) params[0];
		float angle = (Float) params[1];

		PointF canvasCenter = new PointF(ie.ie.cCanvasWidth / 2f, ie.ie.cCanvasHeight / 2f);
		RectF selbox = getRotatedBounds(new RectF(0, 0, selection.width(), selection.height()), canvasCenter, angle);
		for (IELayer layer : layers) {
			RectF layerRect = layer.getCanvasBounds();
			PointF center = applyToAllCanvas ? canvasCenter : new PointF(layerRect.centerX(), layerRect.centerY());
			RectF bounds = getRotatedBounds(layerRect, center, angle);

			BufferedImage bmp = layer.getBitmap();
			int w = Math.max(1, Math.round(bounds.width()));
			int h = Math.max(1, Math.round(bounds.height()));
			LogBitmap rotated = LogBitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Matrix matrix = new Matrix();
			matrix.setRotate(-angle, bmp.getWidth() / 2f, bmp.getHeight() / 2f);
			matrix.postTranslate((w - bmp.getWidth()) / 2f, (h - bmp.getHeight()) / 2f);
			LogBitmap.createCanvas(rotated).drawBitmap(LogBitmap.getBitmap(bmp.getBitmap()), matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
			layer.setBitmap(new BufferedImage(rotated, ie.ie));

			if (applyToAllCanvas) {
				layer.x = Math.round(bounds.left - selbox.left);
				layer.y = Math.round(bounds.top - selbox.top);
			} else {
				layer.x = Math.round(bounds.left);
				layer.y = Math.round(bounds.top);
			}
		}
		if (applyToAllCanvas) {
			ie.ie.cCanvasWidth = Math.round(selbox.width());
			ie.ie.cCanvasHeight = Math.round(selbox.height());
		}
	}

	/**
	 * The axis-aligned box of rect turned by angle about center: 100x50 at 90 degrees gives a
	 * 50x100 box about the turned centre.
	 */
	private static RectF getRotatedBounds(RectF rect, PointF center, float angle) {
		double rad = Math.toRadians(-angle);
		float cos = (float) Math.cos(rad);
		float sin = (float) Math.sin(rad);
		float dx = rect.centerX() - center.x;
		float dy = rect.centerY() - center.y;
		float cx = dx * cos - dy * sin + center.x;
		float cy = dx * sin + dy * cos + center.y;
		float halfW = rect.width() / 2f * Math.abs(cos) + rect.height() / 2f * Math.abs(sin);
		float halfH = rect.width() / 2f * Math.abs(sin) + rect.height() / 2f * Math.abs(cos);
		return new RectF(cx - halfW, cy - halfH, cx + halfW, cy + halfH);
	}
}
