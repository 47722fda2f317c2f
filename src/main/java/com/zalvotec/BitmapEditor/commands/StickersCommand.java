/*
 * Places a sticker image as a new layer inside a target rectangle. The image is decoded from the
 * resource that doc.frag.stickerR maps pFrame to, shrunk by BEPainter.getZoomFit when it exceeds
 * the rectangle, and centered in it. The new layer is added through layersHistory and recorded in
 * lastExecutionInfo. Stickers that already fit keep their native size.
 */
package com.zalvotec.BitmapEditor.commands;

import android.graphics.RectF;

import com.zalvotec.BitmapEditor.BEDocument;
import com.zalvotec.BitmapEditor.BELayer;
import com.zalvotec.BitmapEditor.BEPainter;
import com.zalvotec.BitmapEditor.utils.LogBitmap;
import com.zalvotec.BitmapEditor.utils.LogBitmapFactory;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

public class StickersCommand extends AbstractCommand {

	public static final String NAME = "sticker";

	public class ExecutionInfo {
		public BELayer stickerLayer;
	}

	public ExecutionInfo lastExecutionInfo;

	/**
	 * parameters[0], resolved to a resource id through doc.frag.stickerR.
	 */
	protected String pFrame;
	protected RectF  pRect;

	public StickersCommand(BEDocument doc, Object ... parameters) {
		super(doc, NAME, parameters);
		pFrame = (String)parameters[0];
		pRect  = (RectF)parameters[1];
	}

	@Override
	public void execute(boolean preview, Object ... parameters) throws IOException {

		lastExecutionInfo = new ExecutionInfo();

		LogBitmap bmp = LogBitmapFactory.decodeResource(doc.frag.getResources(), doc.frag.stickerR(pFrame));
		BufferedImage newbmp = new BufferedImage(bmp, doc.worker);

		// scale the sticker down to fit the target rect
		if(newbmp.getWidth() > pRect.width() || newbmp.getHeight() > pRect.height()) {
			final float zoomfit = BEPainter.getZoomFit(newbmp.getWidth(), newbmp.getHeight(), (int)pRect.width(), (int)pRect.height());
			BufferedImage newbmp2 = newbmp.scaleForced((int)(newbmp.getWidth() * zoomfit), (int)(newbmp.getHeight() * zoomfit));
			// The unscaled bitmap is recycled once the scaled copy exists, so only the scaled one
			// is kept.
			newbmp.recycle();
			newbmp = newbmp2;
		}

		// center the sticker in the target rect
		final int x = (int)(pRect.left + (pRect.width() - newbmp.getWidth()) / 2f);
		final int y = (int)(pRect.top  + (pRect.height() - newbmp.getHeight()) / 2f);
		final BELayer sticker = new BELayer(x, y, newbmp, doc);
        doc.layersHistory.addLayer(sticker);
		lastExecutionInfo.stickerLayer = sticker;
	}
}
