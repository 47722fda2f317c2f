/*
 * Draws freehand strokes, described by a list of PathProp, onto layers. When no target ids are
 * given, a new transparent layer the size of the document is added and becomes the only target.
 * For each stroke, only the region the stroke can touch is copied from the layer bitmap into a
 * temporary ARGB bitmap, stroked with an Android canvas and written back at the same spot. Each
 * layer gets its updated bitmap after all strokes are drawn.
 */
package com.zalvotec.BitmapEditor.commands;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.zalvotec.BitmapEditor.BEDocument;
import com.zalvotec.BitmapEditor.BELayer;
import com.zalvotec.BitmapEditor.PathProp;
import com.zalvotec.BitmapEditor.utils.LogBitmap;
import com.zalvotec.classes.java.awt.image.BufferedImage;
import com.zalvotec.helpers.Geom;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DrawPathCommand extends AbstractCommand {

    public static final String NAME = "pencil";

    public DrawPathCommand(BEDocument doc, Object... params) {
        super(doc, NAME, params);
    }

    @Override
    public void execute(boolean previewOnly, Object... params) throws IOException {

        if(!(params[0] instanceof ArrayList)) {
            throw new IllegalArgumentException("ArrayList expected but was "+ params[0].getClass());
        }

        @SuppressWarnings("unchecked")
        ArrayList<PathProp> pathProps = (ArrayList<PathProp>)params[0];

        //if applies globally, create new layer with transparency and draw on it
        List<BELayer> targetLayers = getTargetLayers();
        BELayer layer;
        if(applyGlobally()) {
            BufferedImage transpImg =
                new BufferedImage(doc.getWidth(), doc.getHeight(), doc.worker);

            layer = doc.worker.addLayer(transpImg, false);
            // If the layer cannot be added, nothing is drawn.
            if(layer == null) {
                return;
            }
            targetLayers = new ArrayList<BELayer>();
            targetLayers.add(layer);
        }

        for(BELayer l : targetLayers) {
            layer = l;

            BufferedImage img = layer.getBitmap(true);

            for(PathProp prop : pathProps) {
                // The path is copied because it gets offset below, which leaves prop.path
                // unchanged.
                Path path = new Path(prop.path);

                Paint paint = new Paint();
                paint.setDither(true);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setStrokeCap(Paint.Cap.ROUND);

                paint.setColor(prop.color);
                paint.setStrokeWidth(prop.strokeWidth);

                if(prop.erase) {
                    // CLEAR mode makes the stroked pixels transparent, which is how erasing works.
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                }
                else {
                    paint.setXfermode(null);
                }

                paint.setAntiAlias(prop.smooth); //smoothed false keeps border of the stroke hard

                //path bounds grown by the stroke width, clipped to the layer
                RectF pathBounds = new RectF();
                path.computeBounds(pathBounds, true);
                // Growing the bounds by the full stroke width on each side covers the stroke's
                // reach: path bounds from x 10 to 20 with width 4 become 6 to 24, and are then
                // clipped to the layer.
                Rect border = Geom.roundFit(Geom.inset(pathBounds, -prop.strokeWidth, -prop.strokeWidth));
                border = Geom.intersect(border, layer.getCanvasRect());

                Rect boundRelative = Geom.relative(border, layer.getCanvasRect());

                // Strokes entirely outside the layer are skipped.
                if(Geom.area(boundRelative) > 0) {
                    // Shifting by the border's corner maps path coordinates into the temporary
                    // bitmap, whose origin is that corner.
                    path.offset(-border.left, -border.top); //just map it

                    int width = boundRelative.width();
                    int height = boundRelative.height();

                    //STEP 1: copy the layer region and draw the stroke on it
                    int[] pixels = img.getRGB(boundRelative.left, boundRelative.top, width, height, null, 0, width);

                    LogBitmap tmpBitmap = LogBitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    tmpBitmap.setPixels(pixels, 0, width, 0, 0, width, height);

                    LogBitmap.createCanvas(tmpBitmap).drawPath(path, paint); //the actual stroke

                    //STEP 2: write the region back into the layer bitmap
                    BufferedImage b = new BufferedImage(tmpBitmap, doc.worker);

                    img.drawImageReplace(b, boundRelative.left, boundRelative.top);
                }
            }

            layer.setBitmap(img);
        }
    }
}
