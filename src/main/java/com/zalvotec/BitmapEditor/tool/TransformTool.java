/*
 * Holds one pending transform (translation, rotation and per-axis scale) that acts about the
 * center of a target box. The target box is the union of the target layers when the document
 * returns a selected-layer list, and the whole canvas otherwise. Touch handlers hit-test the box
 * handles, then rebuild the transform on each move from a snapshot taken at touch start plus the
 * total finger offset. Menu seekbars and buttons edit the same transform, and
 * updateTransformInputs writes its values back to them. draw renders the target layers through the
 * transform matrix, and touchUp or a second finger applies the document's pending preview command.
 * updateVisibilities needs buildMenu to have run first, because it uses the menu fields that
 * buildMenu sets.
 */
package com.zalvotec.BitmapEditor.tool;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MenuItem;
import android.view.MotionEvent;

import com.solvelin.appsupport.components.menu.ButtonMenu;
import com.solvelin.appsupport.components.menu.CheckMenu;
import com.solvelin.appsupport.components.menu.MenuBuilder;
import com.solvelin.appsupport.components.menu.MoreSubMenu;
import com.solvelin.appsupport.components.menu.SeekbarMenu;
import com.solvelin.appsupport.components.menu.SeekbarsSubMenu;
import com.solvelin.appsupport.components.menu.SpinnerMenu;
import com.solvelin.appsupport.components.menu.SubMenu;
import com.solvelin.appsupport.components.menu.ToolbarMenu;
import com.solvelin.appsupport.graphics.SolidPaint;
import com.zalvotec.BitmapEditor.BEDocument;
import com.zalvotec.BitmapEditor.BEFragment;
import com.zalvotec.BitmapEditor.BELayer;
import com.zalvotec.BitmapEditor.BEPainter;
import com.zalvotec.BitmapEditor.R;
import com.zalvotec.BitmapEditor.commands.TransformCommand;
import com.zalvotec.BitmapEditor.filters.image.MatrixFilter;
import com.zalvotec.BitmapEditor.menu.BeSeekbarMenu;
import com.zalvotec.BitmapEditor.utils.BEA;
import com.zalvotec.BitmapEditor.utils.ErrorDescriptor;
import com.zalvotec.BitmapEditor.utils.LogBitmap;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Geom;
import com.zalvotec.helpers.Num;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Transforms (rotates and scales) current image/selection/bounding box */
public class TransformTool extends Tool
{
    /**
     * When true, the scale and size seekbars keep the current scaleY/scaleX ratio, and a
     * Scale-mode handle drag is projected onto its starting direction.
     */
    public boolean scaleRatioLock = true;

    /**
     * draw takes a clone of it, so a single frame uses one consistent value even if a handler
     * replaces it meanwhile.
     */
    public Transform cTransform = new Transform(); // `c` means current, this transform to be applied each onDraw()
    /**
     * touchStart clears it and touchMove sets it. touchUp and touchSingleToMultiple act only after
     * a real move.
     */
    protected boolean moved = false;
    Matrix cTransformMatrix = new Matrix();
    Matrix cOpTransformMatrix = new Matrix();
    /**
     * touchMove derives every frame from this snapshot plus the total offset since touchStart, so
     * successive move events do not compound.
     */
    Transform cDragStartTransform; // transform at drag start
    /**
     * Null means the touch hit no active handle, and touchMove then treats the drag as a pure
     * translation.
     */
    BoxHandle draggedHandle; // box handle being currently dragged

    /**
     * Selects which handles are drawn and hit-tested through handleTypesMask, and which drag math
     * touchMove runs.
     */
    TransformType transformType = TransformType.RotateAndScale;

    MenuBuilder mb; // set by buildMenu()
    BEFragment.ToolType defaultType;
    /**
     * Shown only in Scale mode; updateVisibilities toggles it.
     */
    SubMenu resizeMnu;
    /**
     * Kept in sync with cTransform by updateTransformInputs. rotationAngleMnu doubles as the
     * marker that the menu has been built.
     */
    BeSeekbarMenu rotationAngleMnu, scaleXMnu, scaleYMnu, widthMnu, heightMnu;

    // touch start position on surface
    float sTouchStartX, sTouchStartY;

    /**
     * Converts the radian angle difference in touchMove to degrees, the unit of Transform.rotation
     * and Matrix.preRotate.
     */
    float radToDeg = 180f / (float)Math.PI;

    /**
     * defaultType picks the starting mode and preset transform in reset.
     */
    public TransformTool(BEDocument doc, BEFragment.ToolType defaultType)
    {
        super(doc);
        this.defaultType = defaultType;

        // Box positions are fractions of the target box, with {0,0} at top-left and {1,1} at
        // bottom-right. Array order is the iteration order of draw and touchStart, so when handles
        // overlap the earlier one wins the hit test.
        this.handles = new BoxHandle[]{
                handleTL = new BoxHandle(BoxHandleType.TL, 0f, 0f),
                handleTR = new BoxHandle(BoxHandleType.TR, 1f, 0f),
                handleBL = new BoxHandle(BoxHandleType.BL, 0f, 1f),
                handleBR = new BoxHandle(BoxHandleType.BR, 1f, 1f),
                handleL = new BoxHandle(BoxHandleType.L, 0f, 0.5f),
                handleT = new BoxHandle(BoxHandleType.T, 0.5f, 0f),
                handleR = new BoxHandle(BoxHandleType.R, 1f, 0.5f),
                handleB = new BoxHandle(BoxHandleType.B, 0.5f, 1f),
                handleCenter = new BoxHandle(BoxHandleType.Center, 0.5f, 0.5f)
        };
    }

    /**
     * On the first build it resets the tool, which sets the mode and preset. The seekbars then
     * start from the current transform.
     */
    public void buildMenu(final BEFragment frag, ToolbarMenu mainMenu, final MenuBuilder mb, boolean first)
    {
        final BEDocument tab = frag.getCurTab();

        this.mb = mb;
        if(first)
            reset(tab);

        // The safe transform clamps degenerate scales, so the initial pixel sizes are never zero,
        // NaN or infinite.
        Transform safeT = getSafeTransform();
        Rect trb = getTargetBoundingBox();
        // Visible size is the unscaled box width times the scale, rounded up. For example, a 300
        // px box at scaleX 0.5 gives 150, and the width seekbar then ranges from -300 to 300.
        int sw = (int)Math.ceil(trb.width() * safeT.scaleX); // visual representation values
        int sh = (int)Math.ceil(trb.height() * safeT.scaleY);
        mb.add(resizeMnu = new SubMenu(frag.t(R.string.Resize), R.drawable.ic_photo_size_select_large_black_24dp)
                .add(new CheckMenu(null, frag.t(R.string.Aspect_Ratio), R.drawable.ic_aspect_ratio_black_24dp, scaleRatioLock, new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        scaleRatioLock = item.isChecked();
                        return false;
                    }
                }, null)
                )
                .add(new SeekbarsSubMenu(frag.t(R.string.Scale), R.drawable.ic_photo_size_select_large_black_24dp)
                        .add(scaleXMnu = new BeSeekbarMenu(frag.t(R.string.Scale_X), R.drawable.ic_swap_horiz_black_24dp, frag.activity,
                                cTransform.scaleX, -2, 2, true, 0, null, new SeekbarMenu.OnChangedListener() {
                            @Override
                            public void onChanged(double value) {
                                // A zero scale would make the ratio in updateScaleXLocked infinite
                                // or NaN on the next change. updateScaleXLocked also raises the
                                // value to at least one pixel (1/width).
                                value = (value != 0 ? value : 1f / 10000); // prevent zero scale
                                updateScaleXLocked((float) value);
                                // Passing the seekbar itself keeps its own value from being
                                // rewritten while the user drags it.
                                updateTransformInputs(scaleXMnu);
                            }
                        }))
                        .add(scaleYMnu = new BeSeekbarMenu(frag.t(R.string.Scale_Y), R.drawable.ic_swap_vert_black_24dp, frag.activity,
                                cTransform.scaleY, -2, 2, true, 0, null, new SeekbarMenu.OnChangedListener() {
                            @Override
                            public void onChanged(double value) {
                                value = (value != 0 ? value : 1f / 10000); // prevent zero scale
                                updateScaleYLocked((float) value);
                                updateTransformInputs(scaleYMnu);
                            }
                        }))
                )
                .add(new SeekbarsSubMenu(frag.t(R.string.Size), R.drawable.ic_photo_size_select_large_black_24dp)
                        .add(widthMnu = new BeSeekbarMenu(frag.t(R.string.Width), R.drawable.ic_swap_horiz_black_24dp, frag.activity,
                                sw, -sw * 2, sw * 2, false, 0, R.string.sign_px, new SeekbarMenu.OnChangedListener() {
                            @Override
                            public void onChanged(double value) {
                                // Converts pixels back to scale against the unscaled box. For
                                // example, 200 px on a 400 px box gives scaleX 0.5.
                                Rect trb = getTargetBoundingBox();
                                updateScaleXLocked((float)(value / trb.width()));
                                updateTransformInputs(widthMnu);
                            }
                        }))
                        .add(heightMnu = new BeSeekbarMenu(frag.t(R.string.Height), R.drawable.ic_swap_vert_black_24dp, frag.activity,
                                sh, -sh * 2, sh * 2, false, 0, R.string.sign_px, new SeekbarMenu.OnChangedListener() {
                            @Override
                            public void onChanged(double value) {
                                Rect trb = getTargetBoundingBox();
                                updateScaleYLocked((float)(value / trb.height()));
                                updateTransformInputs(heightMnu);
                            }
                        }))
                )
                .add(new ButtonMenu(frag.t(R.string.Rotate_90_CW), R.drawable.ic_rotate_90_degrees_cw_black_24dp, new MenuItem.OnMenuItemClickListener() {
                    @Override
					public boolean onMenuItemClick(MenuItem paramMenuItem) {
                        // Rotation is not wrapped here. The seekbar shows it reduced to the 0–360
                        // range by updateTransformInputs.
                        cTransform.rotation += 90f;
                        updateTransformInputs();
                        tab.refreshFast();
                        return false;
                    }
                }, null)
                )
                .add(rotationAngleMnu = new BeSeekbarMenu(frag.t(R.string.Rotation_Angle), R.drawable.ic_rotate_left_black_24dp, frag.activity,
                        cTransform.rotation, 0, 360.0, false, 0, R.string.sign_degrees, new SeekbarMenu.OnChangedListener() {
                            @Override
                            public void onChanged(double value) {
                                // Only sets the rotation. Unlike the buttons, it refreshes neither
                                // the other inputs nor the document.
                                cTransform.rotation = (float) value;
                            }
                        })
                )
                .add(new ButtonMenu(frag.t(R.string.Flip_horizontally), R.drawable.ic_flip_black_24dp, new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        // Negating the scale mirrors about the box center, because
                        // getTransformMatrix scales around that center.
                        cTransform.scaleX *= -1;
                        updateTransformInputs();
                        tab.refreshFast();
                        return false;
                    }
                }, null)
                )
                .add(new ButtonMenu(frag.t(R.string.Flip_vertically), R.drawable.ic_flip_vert_black_24dp, new MenuItem.OnMenuItemClickListener() {
                    @Override
					public boolean onMenuItemClick(MenuItem paramMenuItem) {
                        cTransform.scaleY *= -1;
                        updateTransformInputs();
                        tab.refreshFast();
                        return false;
                    }
                }, null)
                )
                .add(new SpinnerMenu(frag.t(R.string.Transform), getTransformType(frag, transformType))
                                .add(frag.getString(R.string.Rotate_and_scale), R.drawable.transform_rotate_and_scale_black_32dp)
                                .add(frag.getString(R.string.Rotate), R.drawable.ic_action_rotate_right_black_32dp)
                                .add(frag.getString(R.string.Scale), R.drawable.ic_action_full_screen_black_32dp)
                                .setOnItemSelectedListener(new SpinnerMenu.OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(int pos, String value) {
                                        // Ignores the selection while the fragment forbids
                                        // starting a new action.
                                        if (frag.noNewActionAllowed()) return;
                                        // The spinner reports the localized label, which is mapped
                                        // back to the enum. setTransformType also resizes the BR
                                        // handle.
                                        setTransformType(getTransformType(frag, value));
                                        updateVisibilities();
                                        tab.refreshFast();
                                    }
                                })
                )
                .add(new MoreSubMenu()
                                .add(new ButtonMenu(frag.t(R.string.Reset), R.drawable.ic_backspace_black_24dp, new MenuItem.OnMenuItemClickListener() {
                                    @Override
                                    public boolean onMenuItemClick(MenuItem menuItem) {
                                        // Delegates to the fragment's ResetOptions action instead
                                        // of calling reset directly.
                                        frag.doAction(BEFragment.ToolAction.ResetOptions, frag.curAType, BEFragment.MenuType.OptionsMenu);
                                        return true;
                                    }
                                }, null)
                                )
                )
        );
        // Hides the controls that do not belong to the current mode.
        updateVisibilities();
    }

    @Override
    public void draw(BEDocument doc, BEDocument.DrawArgs args) throws IOException
    {
        BEPainter painter = args.painter;
        Canvas canvas = args.surface;

        // A local copy keeps the matrix and the handle positions consistent for this frame.
        Transform t = cTransform.clone();
        Matrix tm = getTransformMatrix(t); // draw target layers with transformation applied

        // Draw unselected layers which are never moved/transformed
        painter.drawSurface(getNonTargetLayers(doc));

        // Draw transformed target layers / selections
        Matrix baseMatrix = new Matrix();
        // Starts from canvas-to-surface mapping so that the transform below works in canvas
        // coordinates.
        painter.applyCanvasToSurfaceMatrix(baseMatrix); // baseMatrix takes canvas zoom/move into account
        // preConcat makes the transform act first, in canvas space, before zoom and pan are
        // applied.
        baseMatrix.preConcat(tm); // add our transformation on top of that
        for(BELayer l : getTargetLayers()) {
            BEPainter.RenderOpts opts = new BEPainter.RenderOpts(args.type, false, false);
            BEPainter.FilterableRendering r = null;
            LogBitmap bitmap;
            try
            {
                // Layers that produce no rendering are skipped.
                r = painter.renderLayer(l, l.getCanvasRectF(), opts);
                if(r == null) continue;
                bitmap = r.getBitmap();
            }
            catch(NullPointerException e) {
                BEA.sendDebugEvent("TransformTool.draw() empty rendering", "layer=" + l + ", layer.getCanvasRectF()=" +(l != null ? l.getCanvasRectF() : "?") + ", layer.isLastRenderingAvailable()=" +
                        (l != null ? l.isLastRenderingAvailable() : "?") + ", getDebugInfo()=" +getDebugInfo() + ", rendering.getMemoryInfo()=" + (r != null ? r.getMemoryInfo() : "?") +
                        ", trace=" + ErrorDescriptor.getExceptionInfo(e));
                throw e;
            }

            // A fresh copy per layer keeps one layer's offset from leaking into the next.
            Matrix m = new Matrix(baseMatrix);
            l.applyLayerToCanvasMatrix(m); // map layer coordinates to canvas
            // The rendering may be smaller than the layer, and this factor stretches it back. For
            // example, a 1000 px layer rendered at 500 px gives 2.
            float mul_x = (float) l.getWidth() / bitmap.getWidth(), mul_y = (float) l.getHeight() / bitmap.getHeight();
            m.preScale(mul_x, mul_y);
            canvas.drawBitmap(LogBitmap.getBitmap(bitmap), m, EMPTY_PAINT);
        }

        // This case is the whole canvas being transformed, so its outline is drawn to show the
        // result.
        if(!doc.hasSelectedLayer())
        {
            // Draw transformed canvas box
            canvas.drawRect(new MatrixFilter(baseMatrix, true, doc.worker).getTransformedBoundingBox(painter.getCanvasRect()), new SolidPaint(0xff888888).setStroke(1).antialiased());

            // Draw transformed canvas outline
            int w = painter.getCanvasWidth(), h = painter.getCanvasHeight();
            // Four segments as x0,y0,x1,y1 pairs: the top edge, left edge, right edge and bottom
            // edge of the canvas.
            float[] src = new float[] {
                    0, 0, w, 0,
                    0, 0, 0, h,
                    w, h,     w, 0,
                    w, h, 0, h
            };
            // Maps all eight endpoints in place into surface coordinates.
            baseMatrix.mapPoints(src);
            canvas.drawLines(src, new SolidPaint(0xff33b5e5).antialiased());
        }

        // Draw handles showing current transformation
        Map<BoxHandle, PointF> tHandles = getHandlesTransformPos(painter, t);
        // Only handles in the current mode's mask are drawn. Their canvas positions are converted
        // to surface points.
        for(int i=0; i<handles.length; i++)
        {
            BoxHandle handle = handles[i];
            if((handle.type.bit & transformType.handleTypesMask) != 0)
                handle.design.draw(canvas, painter.getSurfacePointF(tHandles.get(handle)));
        }
    }

    @Override
    public void execute(BEDocument doc, boolean isPreview, Object[] params) 
    {
    	// Passes params unchanged to a TransformCommand that the document executes.
    	doc.executeCommand(new TransformCommand(doc, params));
    }

    @Override
    public String getDebugInfo()
    {
        return "(" + "type=" + transformType + ", painter=" + doc.getPainter().getDebugInfo() + ")";
    }

    protected class BoxHandle
    {
        public HandleDesign design = new HandleDesign();
        public BoxHandleType type;
        public PointF boxPos; // position on box, between {0 0} and {1 1}
        /**
         * touchStart sets this for every handle, including inactive ones. Scale math reads TL, TR
         * and BL, and rotation reads Center.
         */
        public PointF cDragStartPos; // current canvas position when start dragging

        public BoxHandle(BoxHandleType type, float boxPosX, float boxPosY)
        {
            this.type = type;
            boxPos = new PointF(boxPosX, boxPosY);
        }

        public String toString()
        {
            return String.format(Locale.ENGLISH, "{HandlePoint (%.2f, %.2f)}", boxPos.x, boxPos.y);
        }
    }

    public enum TransformType
    {
        /**
         * These modes expose only the BR handle. A drag that starts anywhere else moves the
         * target.
         */
        RotateAndScale(BoxHandleType.BR),
        Rotate(BoxHandleType.BR),
        /**
         * Center is in no mask, so it is never drawn or hit-tested. Its stored position serves
         * only as the rotation pivot.
         */
        Scale(BoxHandleType.TL, BoxHandleType.TR, BoxHandleType.BL, BoxHandleType.BR, BoxHandleType.L, BoxHandleType.T, BoxHandleType.R, BoxHandleType.B);

        public int handleTypesMask;

        /**
         * ORs the bits of the listed types. Scale yields 255 (bits 0–7), and the other two modes
         * yield 8.
         */
        TransformType(BoxHandleType ... types)
        {
            for(BoxHandleType type : types)
                this.handleTypesMask |= type.bit;
        }
    }

    public enum BoxHandleType
    {
        /**
         * Each type owns a distinct bit, so a set of types fits in one int mask.
         */
        TL(1 << 0), TR(1 << 1), BL(1 << 2), BR(1 << 3), L(1 << 4), T(1 << 5), R(1 << 6), B(1 << 7), Center(1 << 8);

        public int bit;

        BoxHandleType(int bit)
        {
            this.bit = bit;
        }
    }

    BoxHandle[] handles;
    BoxHandle handleL, handleT, handleR, handleB, handleCenter, handleTL, handleTR, handleBL, handleBR;
    @Override
    public void touchStart(BEDocument doc, MotionEvent me)
    {
        // Raw surface coordinates. touchMove measures the total offset against them.
        sTouchStartX = me.getX();
        sTouchStartY = me.getY();
        draggedHandle = null;

        Map<BoxHandle, PointF> tHandles = getHandlesTransformPos(doc.getPainter(), cTransform);
        for(int i=0; i<handles.length; i++)
        {
            BoxHandle handle = handles[i];
            PointF tHandle = tHandles.get(handle);
            // Stores the canvas-space position under the current transform for all handles.
            // touchMove measures against these fixed points.
            handle.cDragStartPos = new PointF(tHandle.x, tHandle.y); // store drag start positions
            // Picks the first active handle whose surface distance from the touch is within its
            // outer radius. Comparing in surface pixels keeps the hit area the same at any zoom.
            if(draggedHandle == null && (handle.type.bit & transformType.handleTypesMask) != 0)
            {
                float sx = doc.getPainter().getSurfaceX(tHandle.x), sy = doc.getPainter().getSurfaceY(tHandle.y);
                float dx = sx - sTouchStartX, dy = sy - sTouchStartY;
                if(dx * dx + dy * dy <= handle.design.sOuterRadius * handle.design.sOuterRadius)
                    draggedHandle = handle;
            }
        }
        // All drag math is relative to this copy.
        cDragStartTransform = cTransform.clone();
        moved = false;
    }

    @Override
    public void touchMove(BEDocument doc, MotionEvent me)
    {
        float tptX, tptY;
        tptX = me.getX();
        // Converts the total finger offset from surface pixels to canvas length, so transforms
        // stay in canvas units at any zoom.
        tptX = doc.getPainter().getCanvasLength(tptX - sTouchStartX);
        tptY = me.getY();
        tptY = doc.getPainter().getCanvasLength(tptY - sTouchStartY);
        PointF tpt = new PointF(tptX, tptY);

        Transform t = cTransform.clone();

        // Covers a move event that arrives without a preceding touchStart.
        if(cDragStartTransform == null)
            cDragStartTransform = cTransform.clone();

        if(transformType == TransformType.RotateAndScale || transformType == TransformType.Rotate)
        {
            if(draggedHandle == handleBR)
            {
                // v0 runs from the pivot to BR at drag start. v1 is where BR would be after the
                // finger offset.
                PointF v0 = Geom.substract(handleBR.cDragStartPos, handleCenter.cDragStartPos);
                PointF v1 = Geom.add(v0, tpt);
                // calculate clockwise angle (same as view rotation)
                float rotAngleDelta = -((Geom.atan2(v1) - Geom.atan2(v0)) * radToDeg);
                t.rotation = cDragStartTransform.rotation + rotAngleDelta;
                if(transformType == TransformType.RotateAndScale)
                {
                    // The length ratio scales both axes equally. For example, v0=(100,0) and
                    // v1=(100,100) give 141.4/100 ≈ 1.414.
                    float scaleDelta = (Geom.length(v1) / Geom.length(v0));
                    t.scaleX = cDragStartTransform.scaleX * scaleDelta;
                    t.scaleY = cDragStartTransform.scaleY * scaleDelta;
                }
            }
        }
        else if(transformType == TransformType.Scale)
        {
            BoxHandle oppositeHandle = null;
            // dv runs along the top edge (TL to TR) and dh along the left edge (TL to BL) at drag
            // start. The branches below negate them so each points away from the opposite handle.
            PointF dv = Geom.substract(handleTR.cDragStartPos, handleTL.cDragStartPos), dh = Geom.substract(handleBL.cDragStartPos, handleTL.cDragStartPos);
            if(draggedHandle == handleTL)
            {
                oppositeHandle = handleBR;
                dv = Geom.negate(dv);
                dh = Geom.negate(dh);
            }
            else if(draggedHandle == handleTR)
            {
                oppositeHandle = handleBL;
                dh = Geom.negate(dh);
            }
            else if(draggedHandle == handleBL)
            {
                oppositeHandle = handleTR;
                dv = Geom.negate(dv);
            }
            else if(draggedHandle == handleBR)
                oppositeHandle = handleTL;
            else if(draggedHandle == handleL)
            {
                // Side handles null the other axis so that its factor stays 1. L and R change only
                // scaleX, and T and B change only scaleY.
                oppositeHandle = handleR;
                dh = null;
            }
            else if(draggedHandle == handleR)
            {
                oppositeHandle = handleL;
                dh = null;
            }
            else if(draggedHandle == handleT)
            {
                oppositeHandle = handleB;
                dv = null;
            }
            else if(draggedHandle == handleB)
            {
                oppositeHandle = handleT;
                dv = null;
            }

            if(oppositeHandle != null)
            {
                Map<BoxHandle, PointF> tHandles = getHandlesTransformPos(doc.getPainter(), t);

                PointF hlDragStartPos = oppositeHandle.cDragStartPos;
                PointF hDragStartPos = draggedHandle.cDragStartPos;
                // v0 runs from the fixed opposite handle to the dragged handle at drag start, and
                // v1 is the same vector after the offset.
                PointF v0 = Geom.substract(hDragStartPos, hlDragStartPos);
                PointF v1 = Geom.add(v0, tpt);
                if(scaleRatioLock)
                {
                    // if scale lock on, project v1 onto v0 to keep the aspect ratio
                    float length_v0 = Geom.length(v0);
                    // Projects v1 onto v0, so both axes change by one factor. For example,
                    // v0=(100,50) and v1=(120,50) give 14500/12500 = 1.16, so v1 becomes (116,58).
                    v1 = Geom.scale(v0, Geom.dot(v1, v0) / (length_v0 * length_v0));
                }

                // Each factor compares the projections onto an edge direction before and after.
                // For example, with BR, v0=(200,100), dh=(0,100) and offset (0,50), kh =
                // 15000/10000 = 1.5.
                float kh = dh == null ? 1 : Geom.dot(v1, dh) / Geom.dot(v0, dh);
                float kv = dv == null ? 1 : Geom.dot(v1, dv) / Geom.dot(v0, dv);
                // dv's factor drives scaleX and dh's factor drives scaleY, matching the edges they
                // were taken from.
                t.scaleX = cDragStartTransform.scaleX * kv;
                t.scaleY = cDragStartTransform.scaleY * kh;

                // re-adjust translation so the opposite handle stays in place
                Transform tt = cDragStartTransform.clone().withScale(t);
                tHandles = getHandlesTransformPos(doc.getPainter(), tt);
                PointF dd = Geom.substract(tHandles.get(oppositeHandle), oppositeHandle.cDragStartPos);
                t.translateX = cDragStartTransform.translateX - dd.x;
                t.translateY = cDragStartTransform.translateY - dd.y;
            }
        }

        // Drag whole document if no box handle grabbed
        if(draggedHandle == null)
        {
            // Pure translation by the total offset since touchStart.
            t.translateX = cDragStartTransform.translateX + tptX;
            t.translateY = cDragStartTransform.translateY + tptY;
        }

        // Replaces the transform as a whole, so a frame always sees a complete value. refreshDraft
        // then redraws.
        cTransform = t;
        updateTransformInputs();

        doc.refreshDraft();
        moved = true;
    }

    @Override
    public void touchSingleToMultiple(BEDocument doc, MotionEvent me)
    {
        // When a second finger lands after a move with a layer selected, the pending preview
        // command is applied.
        if(moved && doc.hasSelectedLayer())
            doc.applyPreviewCommand();
    }

    @Override
    public void touchUp(BEDocument doc, MotionEvent me)
    {
        // Nothing is applied, and the touch state is kept, when there was no move or when no layer
        // is selected.
        if(!moved || !doc.hasSelectedLayer()) return;

        // Applies the preview only if one exists, then clears the start point and dragged handle
        // for the next gesture.
        if(doc.layersHistory.lastPreviewCommand != null)
            doc.applyPreviewCommand();

        sTouchStartX = 0;
        sTouchStartY = 0;
        draggedHandle = null;
    }

    public Rect getTargetBoundingBox()
    {
        // Returns the canvas rect when the document returns no selected-layer list, and otherwise
        // the union of the target layers.
        return doc.getSelectedLayers() == null ? doc.getPainter().getCanvasRect() : getLayersBoundingBox(getTargetLayers());
    }

    /**
     * Maps each handle's unit-box position to canvas coordinates under transform t.
     */
    protected Map<BoxHandle, PointF> getHandlesTransformPos(BEPainter painter, Transform t)
    {
        float[] src = new float[handles.length * 2];
        for(int i=0; i<handles.length; i++)
        {
            src[i * 2 + 0] = handles[i].boxPos.x;
            src[i * 2 + 1] = handles[i].boxPos.y;
        }

        Matrix boxDimentionsMatrix = new Matrix();
        Rect trb = getTargetBoundingBox();
        // With FILL, {0,0} maps to the box's top-left and {1,1} to its bottom-right. For example,
        // with a box of (100,100,300,200), BR lands at (300,200).
        boxDimentionsMatrix.setRectToRect(new RectF(0, 0, 1, 1), new RectF(trb), Matrix.ScaleToFit.FILL); // map unit box to target bounding box

        Matrix m = new Matrix();
        // The box mapping is pre-concatenated after the transform, so it acts on points first and
        // t acts on the result.
        m.preConcat(getTransformMatrix(t)); // apply current transformation
        m.preConcat(boxDimentionsMatrix);
        m.mapPoints(src);

        Map<BoxHandle, PointF> res = new HashMap<>();
        for(int i=0; i<handles.length; i++)
            res.put(handles[i], new PointF(src[i * 2 + 0], src[i * 2 + 1]));
        return res;
    }

    public float[] getTransformMatrixValues()
    {
        float[] v = new float[9];
        // Uses the clamped transform, so the nine values never contain NaN or infinity from a
        // degenerate scale.
        getTransformMatrix(getSafeTransform()).getValues(v);
        return v;
    }

    Matrix getTransformMatrix(Transform t)
    {
        // All rotation and scaling pivot on the target box center.
        PointF center2D = Geom.center(getTargetBoundingBox());

        Matrix m = new Matrix();
        // Pre-operations act on a point in reverse order: move the center to the origin, scale,
        // rotate, then move back plus the translation. Neutral rotation and scale are skipped.
        m.preTranslate(center2D.x +t.translateX, center2D.y +t.translateY);
        if(t.rotation != 0) m.preRotate(t.rotation);
        if(t.scaleX != 1 || t.scaleY != 1) m.preScale(t.scaleX, t.scaleY);
        m.preTranslate(-center2D.x, -center2D.y);

        return m;
    }

    public Transform getSafeTransform()
    {
        Transform t = cTransform.clone();
        Rect trb = getTargetBoundingBox();
        // A scale below one pixel of the box counts as too small. For example, a 200 px box needs
        // |scaleX| ≥ 0.005.
        boolean isScaleXTinyForCrop = (Math.abs(t.scaleX) < 1f / trb.width());
        boolean isScaleYTinyForCrop = (Math.abs(t.scaleY) < 1f / trb.height());
        boolean isScaleXInvalid = isScaleXTinyForCrop || Float.isInfinite(t.scaleX) || Float.isNaN(t.scaleX);
        boolean isScaleYInvalid = isScaleYTinyForCrop || Float.isInfinite(t.scaleY) || Float.isNaN(t.scaleY);
        if(isScaleXInvalid || isScaleYInvalid)
        {
            // Too-small scales are raised to exactly one pixel, and infinite or NaN scales fall
            // back to 1.
            if(isScaleXInvalid) t.scaleX = isScaleXTinyForCrop ? 1f / trb.width() : 1;
            if(isScaleYInvalid) t.scaleY = isScaleYTinyForCrop ? 1f / trb.height() : 1;
        }
        return t;
    }

    protected Rect getLayersBoundingBox(List<BELayer> layers)
    {
        Rect tr = null;
        // Returns null for a null or empty list. Otherwise it returns the smallest rect that
        // covers every layer's canvas rect.
        if(layers != null && layers.size() != 0)
        {
            int l, t, r, b;
            l = t = Integer.MAX_VALUE;
            r = b = Integer.MIN_VALUE;
            for(BELayer cLayer : layers)
            {
                tr = cLayer.getCanvasRect();
                l = Math.min(l, tr.left);
                t = Math.min(t, tr.top);
                r = Math.max(r, tr.right);
                b = Math.max(b, tr.bottom);
            }
            tr = new Rect(l, t, r, b);
        }
        return tr;
    }

    public class Transform
    {
        /**
         * The default values describe the identity transform. getTransformMatrix skips rotation
         * and scale while they hold these values.
         */
        public float translateX = 0, translateY = 0, rotation = 0, scaleX = 1, scaleY = 1;

        /**
         * Returns an independent copy. Handlers rely on this to snapshot the transform without
         * aliasing cTransform.
         */
        public Transform clone()
        {
            Transform t = new Transform();
            t.translateX = translateX;
            t.translateY = translateY;
            t.rotation = rotation;
            t.scaleX = scaleX;
            t.scaleY = scaleY;
            return t;
        }

        public boolean isIdentity()
        {
            return translateX == 0 && translateY == 0 && rotation == 0 && scaleX == 1 && scaleY == 1;
        }

        public void reset()
        {
            translateX = 0;
            translateY = 0;
            rotation = 0;
            scaleX = 1;
            scaleY = 1;
        }

        public String toString()
        {
            return String.format(Locale.ENGLISH, "{Transform T(%.2f, %.2f) R(%.2f) S(%.2f, %.2f)}", translateX, translateY, rotation, scaleX, scaleY);
        }

        /**
         * Copies only the two scales, and mutates and returns this so the call can be chained
         * after clone.
         */
        public Transform withScale(Transform t)
        {
            scaleX = t.scaleX;
            scaleY = t.scaleY;
            return this;
        }
    }

    /**
     * Compares against the localized labels and returns null for an unknown label.
     */
    TransformType getTransformType(BEFragment frag, String transName)
    {
        return (frag.getString(R.string.Rotate_and_scale).equals(transName)) ? TransformType.RotateAndScale :
                (frag.getString(R.string.Rotate).equals(transName)) ? TransformType.Rotate :
                        (frag.getString(R.string.Scale).equals(transName)) ? TransformType.Scale : null;
    }

    /**
     * Inverse of the label lookup above; it returns null for a null type.
     */
    String getTransformType(BEFragment frag, TransformType type)
    {
        return (type == TransformType.RotateAndScale) ? frag.getString(R.string.Rotate_and_scale) :
                (type == TransformType.Rotate) ? frag.getString(R.string.Rotate) :
                        (type == TransformType.Scale) ? frag.getString(R.string.Scale) : null;
    }

    public void reset(BEDocument doc)
    {
        // The Rotate tool type starts in Rotate mode with a 90° turn, Resize starts in Scale mode,
        // and Flip keeps RotateAndScale with a horizontal mirror.
        transformType = TransformType.RotateAndScale;
        if(defaultType == BEFragment.ToolType.Rotate)
            transformType = TransformType.Rotate;
        if(defaultType == BEFragment.ToolType.Resize)
            transformType = TransformType.Scale;

        cTransform.reset();
        if(defaultType == BEFragment.ToolType.Rotate)
            cTransform.rotation += 90f;
        else if(defaultType == BEFragment.ToolType.Flip)
            cTransform.scaleX *= -1;
        // This does nothing until buildMenu has created the seekbars. The document redraw still
        // happens.
        updateTransformInputs();

        doc.refreshFast();
    }

    public void setTransformType(TransformType tt)
    {
        transformType = tt;
        // Only BR's hit radius changes here: 16 dp in Scale mode and 20 dp otherwise.
        handleBR.design.sOuterRadius = doc.frag.pxFromDp(transformType == TransformType.Scale ? 16f : 20f);
    }

    public void updateScaleXLocked(float value)
    {
        // The ratio is taken before the change. For example, with scaleX 1 and scaleY 2, a new
        // value of 0.5 sets scaleY to 1.
        float ratio = cTransform.scaleY / cTransform.scaleX; // when scaleRatioLock on, tools calculate ratio at first and apply it to value
        Rect trb = getTargetBoundingBox();
        // The minimum is one pixel of the unscaled box width. For example, a 250 px box gives
        // 0.004.
        if(Math.abs(value) < 1f / trb.width())
            value = 1f / trb.width(); // don't allow a scale smaller than one pixel
        cTransform.scaleX = value;
        if(scaleRatioLock)
            cTransform.scaleY = value * ratio;
    }

    public void updateScaleYLocked(float value)
    {
        // Mirrors updateScaleXLocked with the axes swapped, using the box height for the one-pixel
        // floor.
        float ratio = cTransform.scaleX / cTransform.scaleY; // when scaleRatioLock on, tools calculate ratio at first and apply it to value
        Rect trb = getTargetBoundingBox();
        if(Math.abs(value) < 1f / trb.height())
            value = 1f / trb.height(); // don't allow a scale smaller than one pixel
        cTransform.scaleY = value;
        if(scaleRatioLock)
            cTransform.scaleX = value * ratio;
    }

    public void updateTransformInputs() { updateTransformInputs(null); }
    /**
     * skipView is the seekbar that triggered the update. It is left untouched so the drag is not
     * overwritten.
     */
    public void updateTransformInputs(ButtonMenu skipView)
    {
        D.w("skipView=" + skipView);
        D.printCallers(3);
        // Returns early until buildMenu has assigned the seekbars.
        if(rotationAngleMnu == null) return; // menu wasn't built yet

        Transform safeT = getSafeTransform();
        // The rotation is truncated to whole degrees and reduced with Num.mod so it fits the 0–360
        // seekbar.
        int scaleRotationAngle = Num.mod((int) safeT.rotation, 360);

        Rect trb = getTargetBoundingBox();

        rotationAngleMnu.setValue(scaleRotationAngle);
        if(skipView != scaleXMnu)
            scaleXMnu.setValue(safeT.scaleX);
        if(skipView != scaleYMnu)
            scaleYMnu.setValue(safeT.scaleY);
        // Uses the same rounding-up as buildMenu, so the initial and updated pixel values agree.
        if(skipView != widthMnu)
            widthMnu.setValue((int)Math.ceil(trb.width() * safeT.scaleX));
        if(skipView != heightMnu)
            heightMnu.setValue((int)Math.ceil(trb.height() * safeT.scaleY));
    }

    // -------------------------------------- UI ------------------------------------

    protected void updateVisibilities()
    {
        // The angle seekbar is shown only in Rotate mode and the resize submenu only in Scale
        // mode. RotateAndScale shows neither.
        rotationAngleMnu.setVisible(transformType == TransformType.Rotate);
        resizeMnu.setVisible(transformType == TransformType.Scale);
        // Makes the menu builder re-lay out after the visibility changes.
        mb.updateAfterItemsToggledVisibility();
    }
}
