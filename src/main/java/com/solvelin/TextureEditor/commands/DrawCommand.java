/*
 * Renders freehand strokes into raster pixels. Each Stroke carries its paint settings and a
 * SerializablePath, which records its move, line and quad steps as control points so that a
 * serialized command can rebuild the Android Path when read back. applyLog either redraws each
 * target layer, with its current pixels copied first and the strokes shifted by the layer's
 * position, or, with no targets, draws onto a new canvas-sized layer. The Log reserves that new
 * layer's ID when it is created, so applying the same log again adds a layer with the same ID.
 */
package com.solvelin.TextureEditor.commands;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.commands.abstracts.Command;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.layers.ImageLayer;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.appsupport.helper.OH;
import com.zalvotec.helpers.Str;
import com.zalvotec.utils.MemoryTrimmer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DrawCommand extends Command<DrawCommand.Log> {

    private static final long serialVersionUID = 1900473168059414458L;

    public static class Stroke implements Serializable {

        private static final long serialVersionUID = -6517472765686294728L;

        public int color = 0xFFEC407A;              // argb
        public boolean erase = false;               // if erasing
        public float width = 40f;
        public boolean smooth = true;               // anti-aliased drawing
        public SerializablePath path = new SerializablePath();

        public Stroke() {
        }

        /**
         * Copies only the paint settings; the copy gets a fresh, empty path.
         */
        public Stroke(Stroke copyFrom) {
            this();
            color = copyFrom.color;
            erase = copyFrom.erase;
            width = copyFrom.width;
            smooth = copyFrom.smooth;
        }


        /**
         * Every paint setting, the transfer mode included, is set for each stroke because one
         * Paint is shared by all strokes of a drawBitmap call; without resetting the xfermode to
         * null, strokes after an erase stroke would also clear pixels.
         */
        public void draw(Canvas c, Paint drawPaint, float offsetX, float offsetY) {
            drawPaint.setStrokeWidth(width);
            drawPaint.setColor(color);
            drawPaint.setAntiAlias(smooth);
            if (erase)
                drawPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            else
                drawPaint.setXfermode(null);

            // save/restore keeps the translation from piling up across strokes drawn on the same
            // canvas.
            c.save();
            c.translate(offsetX, offsetY);
            c.drawPath(path, drawPaint);
            c.restore();
        }

        @Override
        public String toString() {
            return OH.format(this, "path.points.size=%d", path.getControlPoints().size()).replace("DrawCommand$", "$");
        }
    }

    /**
     * Stroke style with round joins and caps; colour, width and anti-aliasing are filled in per
     * stroke by Stroke.draw.
     */
    private static Paint _generateDrawPaint() {
        Paint drawPaint = new Paint();
        drawPaint.setAntiAlias(true);
        drawPaint.setDither(false);
        drawPaint.setStyle(Paint.Style.STROKE);
        drawPaint.setStrokeJoin(Paint.Join.ROUND);
        drawPaint.setStrokeCap(Paint.Cap.ROUND);
        return drawPaint;
    }

    /**
     * Default paint, used only to copy the base bitmap unchanged.
     */
    private static Paint EMPTY_PAINT = new Paint();

    /**
     * bmpToDrawOnTop, when given, is copied into targetBitmap at (0, 0) first; strokes go on top, and
     * erase strokes clear the copied pixels too.
     */
    public static void drawBitmap(Bitmap targetBitmap, Bitmap bmpToDrawOnTop, Collection<Stroke> strokes, float offsetX, float offsetY) {

        Canvas c = new Canvas(targetBitmap);

        if (bmpToDrawOnTop != null)
            c.drawBitmap(bmpToDrawOnTop, 0, 0, EMPTY_PAINT);

        Paint drawPaint = _generateDrawPaint();

        // Strokes are drawn in collection order, so later strokes paint over, or erase, earlier
        // ones.
        for (Stroke stroke : strokes) {
            stroke.draw(c, drawPaint, offsetX, offsetY);
        }
    }

    private Collection<Stroke> strokes;

    public DrawCommand(Collection<Stroke> strokes) {
        this.strokes = strokes;
    }

    @Override
    public void applyLog(Document document, Log log) {
        if (log.targetIds.length > 0) {
            // draw on layers

            for (Layer l : log.getTargets(document, false)) {

                ImageLayer raster = _makeWritableRasterizedLayer(document, l);
                Bitmap bmpSource = raster.getTexture().readPixels(false);

                // Drawing goes into a new bitmap of the same size, with the current pixels copied
                // in first, and the result is then written back to the layer's texture.
                Bitmap dest = MemoryTrimmer.createBitmap(bmpSource.getWidth(), bmpSource.getHeight(), Bitmap.Config.ARGB_8888);
                // Strokes are in document coordinates, so subtracting the layer position maps them
                // into layer pixels: for a layer at (100, 40) a stroke point at (130, 60) lands at
                // (30, 20).
                drawBitmap(dest, bmpSource, strokes, -l.getX(), -l.getY());     // offset the X/Y used for drawing on that layer

                raster.getTexture().setPixels(dest, true);


            }

        } else {
            // draw on the entire document; new layer

            Bitmap dest = MemoryTrimmer.createBitmap(document.getCanvasWidth(), document.getCanvasHeight(), Bitmap.Config.ARGB_8888);
            drawBitmap(dest, null, strokes, 0, 0);

            ImageLayer layer = new ImageLayer(dest);
            layer.setId(log.newLayerId);                    // use the newLayerID to ensure the layer gets added with the same ID in case of undo-redo
            document.addLayers(layer);

            log.newSelection = layer;
        }

    }

    @Override
    public Log createLog(Document document, Layer[] targetLayers) {
        return new Log(targetLayers);
    }

    @Override
    public boolean requiresGLContext() {
        return true;
    }

    @Override
    public String getDescription() {
        return getString(R.string.t_command_draw);
    }

    @Override
    public int getIcon() {
        return R.drawable.baseline_edit_24;
    }

    public static class Log extends Command.Log {

        private static final long serialVersionUID = 7337575554798990941L;

        /**
         * Set only when the log has no targets; for a targeted log it stays 0 and applyLog never
         * reads it.
         */
        int newLayerId;

        public Log(Layer[] targets) {
            super(targets);


            // The ID is taken once, when the log is created, not on each apply, so every apply of
            // this log reuses it.
            if (targets.length == 0)
                newLayerId = Layer.nextId.getAndIncrement();
        }
    }



    /**
     * Path that also records its control points in a list, so it can be serialized and rebuilt on deserialization.
     * The path should only be modified through the methods that record control points.
     */
    public static class SerializablePath extends Path implements Serializable {

        private static final long serialVersionUID = -3063986102829318678L;

        public static class ControlPoint implements Serializable {

            private static final long serialVersionUID = 4781125711295194249L;

            public enum Type {
                LINE_TO,
                MOVE_TO,
                QUAD_TO,

            }

            public float x, y;
            public Type type;

            public ControlPoint(float x, float y, Type type) {
                this.x = x;
                this.y = y;
                this.type = type;
            }

            /**
             * Straight-line distance; (0, 0) to (3, 4) gives 5.
             */
            public static float distance(ControlPoint cp1, ControlPoint cp2) {
                float dx = cp1.x - cp2.x;
                float dy = cp1.y - cp2.y;
                return (float) Math.sqrt(dx * dx + dy * dy);
            }

            @Override
            public String toString() {
                // Prefixes "-" for lines, "^" for quads and nothing for moves.
                return String.format("%s(%.2f, %.2f)", type == Type.LINE_TO ? "-" : (type == Type.QUAD_TO ? "^" : ""), x, y);
            }

            /**
             * Changes this point in place and returns it, rather than making a copy.
             */
            public ControlPoint withType(Type newType) {
                type = newType;
                return this;
            }
        }

        /**
         * This list is what gets serialized as path data, since Path itself is not Serializable;
         * readObject replays it.
         */
        private CopyOnWriteArrayList<ControlPoint> controlPoints = new CopyOnWriteArrayList<>();


        public SerializablePath() {
            super();
        }

        /**
         * Copies the geometry through Path's copy constructor, but the control-point list starts
         * empty.
         */
        public SerializablePath(SerializablePath path) {
            super(path);
        }


        // replays the recorded control points onto the underlying Path
        private void _mapActions() {

            // A QUAD_TO entry looks back at the entry before it, which quadTo ensures exists by
            // falling back to lineTo on an empty list.
            for (int i = 0; i < controlPoints.size(); i++) {
                ControlPoint cp = controlPoints.get(i);

                if (cp.type.equals(ControlPoint.Type.MOVE_TO)) {
                    super.moveTo(cp.x, cp.y);
                } else if (cp.type.equals(ControlPoint.Type.LINE_TO)) {
                    super.lineTo(cp.x, cp.y);
                } else if (cp.type.equals(ControlPoint.Type.QUAD_TO)) {
                    ControlPoint cp0 = controlPoints.get(i - 1);
                    _quadTo(cp.x, cp.y, cp0.x, cp0.y);
                }
            }

        }

        private void _quadTo(float controlPoint2X, float controlPoint2Y, float controlPointX, float controlPointY) {
            // controlPoint2: current control point; controlPoint: previous control point
            // the curve ends halfway between the two points

            float anchorPoint1X = (controlPoint2X + controlPointX) / 2;
            float anchorPoint1Y = (controlPoint2Y + controlPointY) / 2;
            // With previous (0, 0) and current (10, 4) this calls quadTo(0, 0, 5, 2), so each
            // curve stops short of the newest point and the next one starts from there.
            super.quadTo(controlPointX, controlPointY, anchorPoint1X, anchorPoint1Y);
        }

        /**
         * The default read restores controlPoints, and replaying them rebuilds the Path geometry,
         * which is not serialized.
         */
        private void readObject(ObjectInputStream inputStream) throws IOException, ClassNotFoundException {
            inputStream.defaultReadObject();

            _mapActions();
        }

        /**
         * Returns the live list, not a copy; adding to it records a point without drawing it.
         */
        public List<ControlPoint> getControlPoints() {
            return controlPoints;
        }

        @Override
        public void lineTo(float x, float y) {
            controlPoints.add(new ControlPoint(x, y, ControlPoint.Type.LINE_TO));

            super.lineTo(x, y);
        }

        @Override
        public void moveTo(float x, float y) {
            controlPoints.add(new ControlPoint(x, y, ControlPoint.Type.MOVE_TO));

            super.moveTo(x, y);
        }

        /**
         * An overload, not an override of Path.quadTo: it takes one point and derives the control
         * point from the last recorded point.
         */
        public void quadTo(float x, float y) {
            if (controlPoints.size() == 0) {                    // can't do a quadTo unless there's a previous point to align with
                lineTo(x, y);
                return;
            }

            ControlPoint cp0 = controlPoints.get(controlPoints.size() - 1);
            controlPoints.add(new ControlPoint(x, y, ControlPoint.Type.QUAD_TO));

            _quadTo(x, y, cp0.x, cp0.y);
        }

        /**
         * Replays onto the existing geometry without resetting the path first.
         */
        public void setActions(CopyOnWriteArrayList<ControlPoint> controlPoints) {
            this.controlPoints = controlPoints;

            _mapActions();
        }


        @Override
        public String toString() {
            return "{Path " + Str.join(" ", controlPoints) + "}";
        }



    }
}
