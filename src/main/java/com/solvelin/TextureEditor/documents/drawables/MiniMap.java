/*
 * Draws a small map of the canvas near the bottom-right of the view, shown only when the canvas
 * does not fit inside the view. It draws two rectangles with one shared StrokeRectangleFilter:
 * first the whole canvas, scaled to fit a 70x70 box, then the visible part of the canvas, at the
 * same scale and offset by where the view is centred. The drawing is wrapped in an XGLH
 * embark/finish pair named "canvas-view-map", and every path after embark calls finish.
 */
package com.solvelin.TextureEditor.documents.drawables;

import android.opengl.Matrix;

import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.activities.editor.TEEditorActivity;
import com.solvelin.TextureEditor.filters.FilterProgram;
import com.solvelin.TextureEditor.filters.patterns.StrokeRectangleFilter;
import com.solvelin.system.ScaleMode;
import com.solvelin.tengine.drawables.TDrawable;
import com.solvelin.tengine.gl.XGLH;
import com.solvelin.tengine.renderer.TRenderer;
import com.zalvotec.debug.DIM;

public class MiniMap extends TDrawable<FilterProgram> {
    
    public static final long serialVersionUID = 6236760570125346995L;
    
    private final StrokeRectangleFilter strokeRectangleFilter = new StrokeRectangleFilter();
    
    private final static int CANVAS_FILL = 0xFFF8F8F8;
    private final static int CANVAS_STROKE = 0x00000000;
    private final static int VIEW_FILL = 0xFFE0E0E0;
    private final static int VIEW_STROKE = 0x00000000;
    
    @Override
    public void draw(final TRenderer renderer) {
        if (renderer == null)
            throw new IllegalArgumentException();
        
        // whole canvas already visible, no minimap needed
        if (renderer.getViewRect().contains(renderer.getCanvasRect()))
            return;
        
        // Each return after this point must call XGLH.finish with the same name so the pair stays
        // balanced.
        XGLH.embark("canvas-view-map");

        float dx_v = renderer.getCanvasWidth();
        float dy_v = renderer.getCanvasHeight();
        float vdx_v = renderer.getViewWidth_v();
        float vdy_v = renderer.getViewHeight_v();

                
        TEEditorActivity editor;
        try {
            // Without an active editor there is no context to convert sizes with, so the map is
            // skipped.
            editor = TEApplication.getEditor();
        } catch (final TEApplication.NoActiveEditorFoundException e) {
            XGLH.finish("canvas-view-map");
            return;
        }
        
        int dx_mm = DIM.px(editor, 70); // minimap dx dy in view px
        int dy_mm = DIM.px(editor, 70);
        int margin = DIM.px(editor, 10); // distance between view edge and minimap edge
        int corner = DIM.px(editor, 20); // extra distance in bottom corner
        int stroke = DIM.px(editor, 1); // bounds border stroke size
        
        
        // k turns canvas units into minimap pixels, so the canvas rectangle is dx_v*k by dy_v*k.
        final float k = ScaleMode.FIT.getRatio(dx_v, dy_v, dx_mm, dy_mm);
        final float viewMapWidth = dx_v * k;
        final float viewMapHeight = dy_v * k;
        // The filter is shared state: colours, stroke and transform are set and drawn under one
        // lock so another thread can't change them between the setters and draw.
        synchronized (strokeRectangleFilter) {
            float[] m = _getViewMatrixIdentity();
            // Pixel offsets times 2/viewSize become clip-space units (-1..1); with a view 1000 px
            // wide, margin 10 and dx_mm 70, x = 1 - 160*2/1000 = 0.68.
            Matrix.translateM(m, 0, 1 - (margin + dx_mm) * 2 / vdx_v, -1 + (corner + dy_mm) * 2 / vdy_v, 0);
            Matrix.scaleM(m, 0, viewMapWidth / vdx_v, viewMapHeight / vdy_v, 1);
            strokeRectangleFilter.setColors(CANVAS_FILL, CANVAS_STROKE);
            // Dividing the pixel stroke by the rectangle's size expresses it relative to that
            // rectangle, so the border keeps the same thickness for any map size.
            strokeRectangleFilter.setStrokeSize((float) stroke / viewMapWidth, (float) stroke / viewMapHeight);
            strokeRectangleFilter.setVertexTransform(m);
            strokeRectangleFilter.draw();
        }
        
        float viewMapViewWidth = renderer.getCanvasSizeX(vdx_v) * k;
        float viewMapViewHeight = renderer.getCanvasSizeY(vdy_v) * k;
        // Offset of the view centre from the canvas centre, in minimap pixels; a view centred on
        // the canvas gives 0 and lines up both rectangles' centres.
        float _vcx_v = k * (renderer.getViewCenterX() - dx_v / 2);
        float _vcy_v = k * (renderer.getViewCenterY() - dy_v / 2);
        synchronized (strokeRectangleFilter) {
            float[] m = _getViewMatrixIdentity();
            // Subtracting the offset from the fixed anchor moves the view rectangle inside the
            // canvas rectangle by the view's offset.
            Matrix.translateM(m, 0, 1 - (margin + dx_mm - _vcx_v) * 2  / vdx_v, -1 + (corner + dy_mm - _vcy_v) * 2 / vdy_v, 0);
            Matrix.scaleM(m, 0, viewMapViewWidth / vdx_v, viewMapViewHeight / vdy_v, 1);
            strokeRectangleFilter.setColors(VIEW_FILL, VIEW_STROKE);
            strokeRectangleFilter.setStrokeSize((float) stroke / viewMapViewWidth, (float) stroke / viewMapViewHeight);
            strokeRectangleFilter.setVertexTransform(m);
            strokeRectangleFilter.draw();
        }

        XGLH.finish("canvas-view-map");
    }

}
