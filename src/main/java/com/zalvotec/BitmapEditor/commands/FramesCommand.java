/*
 * Adds a frame as a new layer: the frame named by the first execute argument is decoded from the
 * fragment's resources, scaled to the document's width and height and added at the top-left
 * corner.
 */
package com.zalvotec.BitmapEditor.commands;

import com.zalvotec.BitmapEditor.BEDocument;
import com.zalvotec.BitmapEditor.utils.LogBitmap;
import com.zalvotec.BitmapEditor.utils.LogBitmapFactory;
import com.zalvotec.classes.java.awt.image.BufferedImage;
import com.zalvotec.debug.D;

import java.io.IOException;

public class FramesCommand extends AbstractCommand {
    public static final String NAME = "frame";
    public FramesCommand(BEDocument document, Object... args) {
        super(document, NAME, args);
    }

    @Override
    public void execute(boolean preview, Object... args) throws IOException {
        D.i("()");
        // check
        if (!(args[0] instanceof String)) throw new IllegalArgumentException("String expected but was " + args[0].getClass());
        String frameName = (String) args[0];
        D.w("frame=" + frameName);

        // load
        LogBitmap bmp = LogBitmapFactory.decodeResource(doc.frag.getResources(), doc.frag.bigFrameR(frameName));

        BufferedImage res = new BufferedImage(bmp, doc.worker);
        BufferedImage scaled = res.scaleForced(doc.getWidth(), doc.getHeight());
        // The unscaled image is recycled once the scaled one exists; only the scaled image becomes
        // the layer.
        res.recycle();
        doc.worker.addLayer(scaled, false, 0, 0);
    }
}
