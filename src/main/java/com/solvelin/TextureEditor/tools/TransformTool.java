/*
 * An interactive tool that rotates, scales, flips and moves one layer, or every layer when
 * targetLayer is null. All edits go into one TransformCommand.Changes object: the handles, drags
 * and bottom-menu options change it through _setScale and _setRotation, which also keep the menu
 * widgets in step, and then call refresh. onRefresh takes a copy of the changes and queues a
 * worker job. That job renders each targeted raster through TransformCommand.apply into a
 * power-of-two ImageLayer that is drawn in place of the real layer. onCreate must run first,
 * because it sets targetBounds and changes, builds the handles and rasterizes the targets.
 * Applying checks the result against the GL maximum image size and runs a TransformCommand unless
 * the transform is the identity.
 */
package com.solvelin.TextureEditor.tools;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MenuItem;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.commands.TransformCommand;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.layers.ImageLayer;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.documents.layers.abstracts.TextureLayer;
import com.solvelin.TextureEditor.helpers.GeomHelper;
import com.solvelin.TextureEditor.tools.abstracts.RasterizedLayerTool;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.tools.opts.ButtonOpt;
import com.solvelin.TextureEditor.tools.opts.CheckOpt;
import com.solvelin.TextureEditor.tools.opts.DegreesOpt;
import com.solvelin.TextureEditor.tools.opts.PercentXYOpt;
import com.solvelin.TextureEditor.tools.opts.PixelsXYOpt;
import com.solvelin.TextureEditor.tools.opts.SubOpt;
import com.solvelin.appsupport.components.menu.AbstractSpinnerMenu;
import com.solvelin.appsupport.components.menu.MenuBuilder;
import com.solvelin.appsupport.components.menu.SubMenu;
import com.solvelin.appsupport.helper.MH;
import com.solvelin.system.ScaleMode;
import com.solvelin.tengine.context.TEgl;
import com.solvelin.tengine.drawables.rectangleEdge.TAntSelectionDrawable;
import com.solvelin.tengine.textures.TTexture;
import com.zalvotec.debug.D;

import java.util.List;

public class TransformTool
        extends RasterizedLayerTool {

    public static final long serialVersionUID = -9147667335388645513L;

    // Transient

    private transient DegreesOpt degreesOpt;
    /**
     * Holds the scale as a ratio. It is created in onCreateBottomMenu and must exist before
     * _setScale or resetTransform run, since both write to it.
     */
    private transient PercentXYOpt scaleOpt;
    /**
     * Holds the same scale in pixels, which is targetBounds size times the scale.
     */
    private transient PixelsXYOpt sizeOpt;
    private transient SubMenu resizeMnu;
    private transient ButtonOpt rotate90CWButtonOpt;

    /**
     * Bounds of the target when the tool is created. _pos maps handle coordinates into it, and
     * every pixel-to-ratio conversion divides by its width and height.
     */
    private transient Rect targetBounds;
    /**
     * Created only when targetLayer is null. It outlines the transformed canvas rectangle.
     */
    private transient TAntSelectionDrawable changedDocumentBox;
    /**
     * Indexed like the document's layer list. Slots for layers that are not transformed stay null.
     */
    private transient TextureLayer[] targetRasters;

    // Saved

    private Mode mode;
    /**
     * Read only in onCreate, and only when the tool is not being recreated.
     */
    private final boolean
            startCenteredFit;

    // If true modifying scaleX modifies scaleY and vice-versa
    private boolean scaleRatioLock = true;

    /**
     * Not transient, so it survives interface recreation. That is why onCreate keeps it in that
     * case.
     */
    private TransformCommand.Changes changes;

    /**
     * The pending render task. It is removed before a new one is posted, so only the newest
     * snapshot gets rendered.
     */
    private transient Runnable lastRenderJob = null;


    /////////////////////////////////
    // Constructors
    /////////////////////////////////

    public TransformTool(Layer target) {
        // Uses the combined rotate-and-scale handle and starts from the identity transform.
        this(getNewInfo(), target, Mode.ROTATE_AND_SCALE, false);
    }

    /**
     * The flag becomes startCenteredFit, which shrinks the target into the canvas when the tool
     * first opens.
     */
    public TransformTool(Layer target, boolean startCenteredSmaller) {
        this(getNewInfo(), target, Mode.ROTATE_AND_SCALE, startCenteredSmaller);
    }

    /**
     * mode decides which handles are built and which menu options are shown.
     */
    protected TransformTool(Info<Layer> info, Layer target, Mode mode, boolean startCenteredFit) {
        super(info, target);
        this.mode = mode;
        this.startCenteredFit = startCenteredFit;
    }


    /////////////////////////////////
    // Protected Methods
    /////////////////////////////////

    @Override
    public void onCreate(Tool.CreateReason createReason) {
        Document doc = getDocument();
        // Recomputed on every create, including interface recreation.
        targetBounds = _getTargetBounds();

        // No target layer means the whole document is transformed, so a box shows the new canvas
        // area.
        if (targetLayer == null)
            changedDocumentBox = new TAntSelectionDrawable();
        // On interface recreation the saved changes are kept, so the user's edits are not lost.
        if (createReason != CreateReason.INTERFACE_RECREATION) {
            // The target's centre becomes the starting point of the Changes object.
            int cx = targetBounds.centerX();
            int cy = targetBounds.centerY();
            changes = new TransformCommand.Changes(cx, cy);

            if (startCenteredFit) {
                int cw = doc.getCanvasWidth();
                int ch = doc.getCanvasHeight();
                // Fit into 80% of the canvas
                float ratio = ScaleMode.FIT_IF_LARGER.getRatio(targetBounds.width(), targetBounds.height(),
                        (int) (cw * 0.8f), (int) (ch * 0.8f));
                changes.scale(ratio);
                // Moves the target's centre onto the canvas centre. Example: on a 1000x800 canvas
                // with the target centred at (1000,500), the translation is (500-1000, 400-500) =
                // (-500,-100). The halving uses integer division.
                changes.translate(cw / 2 - cx, ch / 2 - cy);
            }
        }
        // changes and targetBounds are assigned before this because onCreateBottomMenu reads both.
        super.onCreate(createReason);

        // Handles are placed with _pos, which needs changes to exist.
        _recreateHandles();

        // Do a first refresh as soon as possible

        doc.runInWorkerAsync(new Runnable() {
            @Override
            public void run() {
                Document doc = Tool.getDocument();

                List<Layer> layers = doc.getLayers();

                // Cleared so a second create does not append duplicates and shift indices away
                // from the layer list.
                drawOverrideLayers.clear();

                targetRasters = new TextureLayer[layers.size()];

                for (int i = 0; i < layers.size(); i++) {
                    Layer layer = layers.get(i);
                    Layer drawOverrideLayer = layer;
                    if (targetLayer == null || layer == targetLayer) {

                        TextureLayer targetLayer = layer instanceof TextureLayer ? (TextureLayer) layer :
                                layer.rasterize(); // Rasterize the layer if necessary, so we can transform it
                        // The slot index matches the layer index, and the render loop in onRefresh
                        // relies on that.
                        targetRasters[i] = targetLayer;

                        drawOverrideLayer = new ImageLayer(_nextPOTSizeSafe(layer.getWidth(), layer.getHeight()));
                        drawOverrideLayer.setLocation(layer.getX(), layer.getY());
                        drawOverrideLayer.setBlendMode(layer.getBlendMode());
                    }

                    // Untargeted layers are added as themselves, so drawOverrideLayers stays
                    // aligned with the layer list.
                    drawOverrideLayers.add(drawOverrideLayer);
                }
                // Renders the first transformed preview once the rasters exist.
                refresh();
            }
        });
    }

    @Override
    protected void _recreateBottomView(Tool.CreateReason createReason) {
        // Passing null always builds a fresh menu, so the option fields point at live widgets.
        super._recreateBottomView(null); // Ignore createReason, as to always create a new menu
        // Change item visibility according to mode, because some properties are shown only for certain modes
        _updateMenuItemsVisibility();
    }

    @Override
    public MenuBuilder onCreateBottomMenu(MenuBuilder bottomMenuBuilder) {
        // Until GL capabilities are read, sizes are left unbounded.
        Point maxImageSize = TEgl.CAPABILITIES_READ ? TEgl.getMaxImageSize() : new Point(Integer.MAX_VALUE, Integer.MAX_VALUE);

        // The pixel range is twice the target size, capped by the GL limit. Example: a 3000 px
        // wide target with a 4096 limit allows min(6000, 4096) = 4096.
        float maxSizeX = Math.min(targetBounds.width() * 2, maxImageSize.x), maxSizeY = Math.min(targetBounds.height() * 2, maxImageSize.y);
        // Float division: a 4096 px limit over a 3000 px target gives about 1.36. The negative
        // lower bounds let the scale option go below zero, which mirrors the layer.
        float MAX_SCALE_RATIO_X = Math.min(2, maxImageSize.x / (float) targetBounds.width()), MAX_SCALE_RATIO_Y = Math.min(2, maxImageSize.y / (float) targetBounds.height());

        return bottomMenuBuilder
                .add(resizeMnu =
                        new SubOpt(R.string.t_Resize, R.drawable.baseline_photo_size_select_large_24)
                                .add(new CheckOpt("Aspect ratio", getString(R.string.t_Aspect_ratio), R.drawable.baseline_aspect_ratio_24,
                                        scaleRatioLock, new MenuItem.OnMenuItemClickListener() {

                                    @Override
                                    public boolean onMenuItemClick(MenuItem item) {
                                        // Only records the flag. Both scale listeners and the
                                        // scale handles read it on their next change.
                                        scaleRatioLock = item.isChecked();
                                        return false;
                                    }
                                }))
                                .add(scaleOpt = new PercentXYOpt("Scale", getString(R.string.t_Scale), R.drawable.baseline_photo_size_select_large_24,
                                                changes.scaleX, -MAX_SCALE_RATIO_X, MAX_SCALE_RATIO_X, changes.scaleY, -MAX_SCALE_RATIO_Y, MAX_SCALE_RATIO_Y,
                                                         new PercentXYOpt.OnChange() {

                                    @Override
                                    public void onChange(float scaleX, float scaleY, PercentXYOpt.ChangeSource changeSource) {
                                        // A scale of zero would collapse the layer, so a tiny
                                        // value is used instead.
                                        if (scaleX == 0)
                                            scaleX = 0.000001f;
                                        if (scaleY == 0)
                                            scaleY = 0.000001f;
                                        // Presets restore both axes as given, so the aspect lock
                                        // is skipped while one is being applied.
                                        if (scaleRatioLock && ! menuBuilder.isApplyingPreset) {
                                            // Keeps the current X:Y ratio. Example: with changes
                                            // at 1.0 by 0.5, setting X to 2 gives Y = 2 * 0.5 /
                                            // 1.0 = 1.0.
                                            if (changeSource == PercentXYOpt.ChangeSource.USER_X_CHANGE)
                                                scaleY = scaleX * changes.scaleY / changes.scaleX;
                                            else if (changeSource == PercentXYOpt.ChangeSource.USER_Y_CHANGE)
                                                scaleX = scaleY * changes.scaleX / changes.scaleY;
                                        }
                                        // _setScale also writes back to both widgets, so the
                                        // locked axis updates on screen.
                                        _setScale(scaleX, scaleY);
                                        refresh();
                                    }
                                }))
                                .add(sizeOpt = new PixelsXYOpt("Size", getString(R.string.t_Size), R.drawable.baseline_photo_size_select_large_24,
                                        targetBounds.width(), -maxSizeX, maxSizeX,
                                        targetBounds.height(), -maxSizeY, maxSizeY, new PixelsXYOpt.OnChange() {

                                    @Override
                                    public void onChange(float scaleX, float scaleY, PixelsXYOpt.ChangeSource changeSource) {
                                        if (scaleX == 0)
                                            scaleX = 0.000001f;
                                        if (scaleY == 0)
                                            scaleY = 0.000001f;
                                        if (scaleRatioLock && ! menuBuilder.isApplyingPreset) {
                                            // Multiplies the other axis by the ratio of the new X
                                            // size to the current X size. Example: for a 100x50
                                            // target at scale 1, typing 200 for X gives Y = 50 *
                                            // (200/100) = 100.
                                            if (changeSource == PixelsXYOpt.ChangeSource.USER_X_CHANGE)
                                                scaleY = scaleY * (scaleX / (targetBounds.width() * changes.scaleX));
                                            else if (changeSource == PixelsXYOpt.ChangeSource.USER_Y_CHANGE)
                                                scaleX = scaleX * (scaleY / (targetBounds.height() * changes.scaleY));
                                        }
                                        // Converts pixels back to ratios. In the example above
                                        // this gives 200/100 and 100/50, so a scale of 2 by 2.
                                        _setScale(scaleX / targetBounds.width(), scaleY / targetBounds.height());
                                        refresh();
                                    }
                                })))
                .add(rotate90CWButtonOpt = new ButtonOpt(R.string.t_Rotate_90_CW, R.drawable.baseline_rotate_90_degrees_ccw_24,
                        new MenuItem.OnMenuItemClickListener() {

                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // Adds 90 degrees to the current angle rather than snapping to a
                                // multiple of 90.
                                _setRotation(changes.rotationDeg + 90);
                                refresh();
                                return false;
                            }
                        }))
                .add(degreesOpt = new DegreesOpt("Rotation angle", getString(R.string.t_Rotation_angle), R.drawable.baseline_rotate_left_24,
                        changes.rotationDeg, new DegreesOpt.OnChangedDegreesListener() {

                    @Override
                    public void onChanged(float newDegrees, float velocityDegreesPerSecond) {
                        // The wheel gives an absolute angle, which replaces the stored one.
                        _setRotation(newDegrees);
                        refresh();
                    }
                }))
                .add(new ButtonOpt(R.string.t_Flip_horizontally, R.drawable.baseline_flip_24, new MenuItem.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Negating one axis mirrors the layer, and a second press restores it.
                        _setScale(-changes.scaleX, changes.scaleY);
                        refresh();
                        return true;
                    }
                }))
                .add(new ButtonOpt(R.string.t_Flip_vertically, R.drawable.baseline_flip_vertically_24, new MenuItem.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        _setScale(changes.scaleX, -changes.scaleY);
                        refresh();
                        return true;
                    }
                }))
                .add(new ButtonOpt(R.string.t_Match_canvas, R.drawable.baseline_fit_screen_24, new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // resetTransform updates the widgets, then setCanvasSize replaces changes
                        // with a canvas-filling transform.
                        resetTransform();
                        setCanvasSize();
                        refresh();
                        return true;
                    }
                }))
                .add(new ButtonOpt(R.string.t_Scale_to_100, R.drawable.baseline_photo_size_select_small_24, new MenuItem.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Resets rotation and translation as well as scale.
                        resetTransform();
                        refresh();
                        return true;
                    }
                }))
                .add(new AbstractSpinnerMenu("Transform", getString(R.string.t_Transform), mode)
                        .add("Rotate and scale", getString(R.string.t_Rotate_and_scale), Mode.ROTATE_AND_SCALE, R.drawable.baseline_transform_24)
                        .add("Rotate", getString(R.string.t_Rotate), Mode.ROTATE, R.drawable.baseline_rotate_right_24)
                        .add("Scale", getString(R.string.t_Scale), Mode.SCALE, R.drawable.baseline_zoom_out_map_24)
                        .setOnItemSelectedListener(new AbstractSpinnerMenu.OnItemSelectedListener<Mode>() {

                            @Override
                            public void onItemSelected(int position, Mode mode) {
                                // Selecting the mode that is already active does nothing.
                                if (mode != TransformTool.this.mode) {
                                    TransformTool.this.mode = mode;
                                    // Visibility is updated first, then the handle set for the new
                                    // mode is built, then the preview is refreshed.
                                    _updateMenuItemsVisibility();
                                    _recreateHandles();
                                    refresh();
                                }
                            }
                        }));
    }

    @Override
    public void onConclusion(boolean apply) {
        // An unchanged transform is not turned into a command. Otherwise only a render is
        // requested.
        if (apply && !changes.isIdentity()) {
            executeUsync(new TransformCommand(changes));
        } else {
            requestRender();
        }
    }

    @Override
    public void onDrag(float deltaX, float deltaY) {
        Document doc = getDocument();
        // The drag deltas pass through the document's canvas-size conversion before being added to
        // the translation.
        changes.translate(
                doc.getCanvasSizeX(deltaX),
                doc.getCanvasSizeY(deltaY));
        refresh();
    }

    @Override
    public void onRefresh(ToolHandle triggerHandle) {
        Document doc = getDocument();
        // Duplicate these in case they change under our nose
        final TransformCommand.Changes cc = changes.copy();

        if (changedDocumentBox != null) {
            // The box takes the canvas rectangle mapped through the transform and rounded outward
            // to whole pixels.
            changedDocumentBox.setRect(GeomHelper.roundOut(changes.getTransformedBoundsF(getDocument().getCanvasRect())));
        }

        // Drops a render that has not started yet, so fast drags do not queue a backlog of stale
        // frames.
        if (lastRenderJob != null)
            doc.getWorker().removeTask(lastRenderJob);

        lastRenderJob = doc.runInWorkerAsync(new Runnable() {
            @Override
            public void run() {
                // Render the transformed textures into the draw override layers
                Document doc = Tool.getDocument();

                List<Layer> layers = doc.getLayers();

                for (int i = 0; i < layers.size(); i++) {
                    Layer layer = layers.get(i);

                    // 1. Render

                    if (targetLayer == null || layer == targetLayer) {
                        // Same index as in onCreate, where every targeted layer got an ImageLayer.
                        ImageLayer drawOverrideLayer = (ImageLayer) drawOverrideLayers.get(i);

                        // Final bounds are computed from the snapshot, so values changed later on
                        // the UI thread cannot mix into this frame.
                        Rect finalBounds = cc.getInfo(layer.getBounds(), doc).getFinalBounds();

                        // Cut the final bounds to the maximum supported image size
                        Point maxFinalBounds = TEgl.getCutMaxImageSize(finalBounds.width(), finalBounds.height());

                        TTexture tex = drawOverrideLayer.getTexture();
                        // The existing texture is reused when it is large enough. Example: a
                        // 700x300 result with a 512x256 texture allocates 1024x512.
                        if (tex.getWidth() < maxFinalBounds.x || tex.getHeight() < maxFinalBounds.y) {
                            tex = new TTexture(_nextPOTSizeSafe(maxFinalBounds.x, maxFinalBounds.y), true);
                        }

                        tex = TransformCommand.apply(targetRasters[i], cc, finalBounds, tex);
                        drawOverrideLayer.setTexture(tex);

                        // 2. Reposition the layer

                        drawOverrideLayer.setLocation(finalBounds.left, finalBounds.top);
                    }
                }

                TransformTool.super.onRefresh(triggerHandle);
            }
        });
    }


    /////////////////////////////////
    // Private Handle Methods
    /////////////////////////////////

    private void _addRotateAndScaleHandles() {
        // A single handle sits on the transformed corner at _pos(1,1). Dragging it around the
        // centre rotates, and dragging it towards or away from the centre scales both axes evenly.
        addHandle(new ToolHandle() {
            private static final long serialVersionUID = -8319410032281526287L;

            @Override
            public void onApplyConstraints() {
                PointF handlePos = _pos(1, 1);
                _setXY(handlePos);
            }

            @Override
            public void onUpdateConstraints(float toX, float toY) {
                PointF center = _pos(0, 0);
                float dX1 = getX() - center.x, dY1 = getY() - center.y;
                float dX2 = toX - center.x, dY2 = toY - center.y;
                // The rotation is the change in angle of the handle vector around the centre.
                // Example: moving from 100 px right of the centre to 200 px below it gives
                // atan2(200,0) - atan2(0,100) = 90 degrees.
                float deltaDegrees = (float) MH.degFromRad(Math.atan2(dY2, dX2) - Math.atan2(dY1, dX1));
                // The scale factor is the ratio of the new distance to the old one, which is 2 in
                // the example above. Both axes are multiplied, so mirroring is kept.
                float deltaScale = GeomHelper.length(dX2, dY2) / GeomHelper.length(dX1, dY1);
                _setRotation(changes.rotationDeg + deltaDegrees);
                _setScale(changes.scaleX * deltaScale, changes.scaleY * deltaScale);
            }
        });
    }

    private void _addRotateHandles() {
        // Same handle as the combined mode, but only the angle is used, so distance from the
        // centre is ignored.
        addHandle(new ToolHandle() {
            private static final long serialVersionUID = 6042940336947971826L;

            @Override
            public void onApplyConstraints() {
                PointF handlePos = _pos(1, 1);
                _setXY(handlePos);
            }

            @Override
            public void onUpdateConstraints(float toX, float toY) {
                PointF center = _pos(0, 0);
                float dX1 = getX() - center.x, dY1 = getY() - center.y;
                float dX2 = toX - center.x, dY2 = toY - center.y;
                float deltaDegrees = (float) MH.degFromRad(Math.atan2(dY2, dX2) - Math.atan2(dY1, dX1));
                _setRotation(changes.rotationDeg + deltaDegrees);
            }
        });
    }

    private void _addScaleHandles() {
        // Adds eight handles: the four corners and four edge midpoints. Each is given -1, 0 or 1
        // per axis in the -1..1 box.
        for (float x = -1; x <= 1; x += 1)
            for (float y = -1; y <= 1; y += 1) {
                if (x == 0 && y == 0) continue; // center
                final float _x = x, _y = y;
                addHandle(new ToolHandle() {
                    private static final long serialVersionUID = -2222372741826299123L;

                    // Gives the projection of vec1 onto vec2 as a fraction of vec2's length. It is
                    // 1 when vec1 equals vec2.
                    float _dotRatio(PointF vec1, PointF vec2) {
                        return GeomHelper.dot(vec1, vec2) / GeomHelper.sqr(GeomHelper.length(vec2));
                    }

                    float _dotRatio(PointF projected, PointF limit, PointF origin) {
                        return _dotRatio(GeomHelper.sub(projected, origin), GeomHelper.sub(limit, origin));
                    }

                    // Returns the point at fraction scale of the way from origin to limit. A scale
                    // of 0.5 gives the midpoint.
                    PointF _scale(PointF limit, PointF origin, float scale) {
                        return new PointF(origin.x + (limit.x - origin.x) * scale, origin.y + (limit.y - origin.y) * scale);
                    }

                    @Override
                    public void onApplyConstraints() {
                        _setXY(_pos(_x, _y));
                    }

                    @Override
                    public void onUpdateConstraints(float toX, float toY) {
                        // The anchor is the opposite handle, which should stay fixed while this
                        // one moves.
                        PointF center = _pos(-_x, -_y);
                        PointF to = new PointF(toX, toY);
                        // When the ratio is locked, or the handle is on an edge, the drag point is
                        // projected onto the anchor-to-handle line. This keeps corners on their
                        // diagonal and edges on their normal.
                        if (scaleRatioLock || _x == 0 || _y == 0) {
                            PointF limit = _pos(_x, _y);
                            float dotRatio = _dotRatio(to, limit, center);
                            to = _scale(limit, center, dotRatio);
                        }
                        // Now calculate the ratio of this new point in each of the 2 axis-projected limits
                        float scaleX = _x != 0 ? _dotRatio(to, _pos(_x, -_y), center) : 1;
                        // Each axis is measured against the corner sharing the handle's X or Y.
                        // Example: if that edge is 100 px and the projected drag is 150 px along
                        // it, the factor is 1.5.
                        float scaleY = _y != 0 ? _dotRatio(to, _pos(-_x, _y), center) : 1;
                        _setScale(changes.scaleX * scaleX, changes.scaleY * scaleY);

                        // Offset the position so the opposite corner stays in place while the dragged one moves to "to"
                        PointF oldCenter = _pos(0, 0);
                        PointF newCenter = _scale(to, center, 0.5f); // midpoint between "to" and the opposite corner
                        // Shifting the translation keeps the anchor where it was after the scale
                        // changed.
                        changes.translateX_c += newCenter.x - oldCenter.x;
                        changes.translateY_c += newCenter.y - oldCenter.y;
                    }

                });
            }
    }


    /////////////////////////////////
    // Private Methods
    /////////////////////////////////

    private boolean _isFinite(float f) {
        // Infinity and NaN can come from the divisions in the handles and listeners.
        return !Float.isInfinite(f) && !Float.isNaN(f);
    }

    /**
     * Spreads the highest set bit of v-1 into every lower bit, then adds one. Example: 300 becomes
     * 299 (100101011 in binary), which fills to 511, so the result is 512. Powers of two map to
     * themselves, 0 gives 0, and inputs above 2^30 overflow.
     */
    private int _nextPOT(int v) {
        v--;
        v |= v >> 1;
        v |= v >> 2;
        v |= v >> 4;
        v |= v >> 8;
        v |= v >> 16;
        return v + 1;
    }

    private Point _nextPOTSizeSafe(int w, int h) {
        w = _nextPOT(w);
        h = _nextPOT(h);
        // Each axis is rounded up on its own, then the pair is capped by the engine.
        return TEgl.getCutMaxImageSize(w, h);
    }

    /**
     * Maps the -1..1 box onto targetBounds, with -1 at the left or top, 0 at the centre and 1 at
     * the right or bottom, then applies the current transform. Example: left 10 and width 200 give
     * x = 1 -> 10 + 200 * 2 / 2 = 210.
     */
    private PointF _pos(float x, float y) {
        Rect br = targetBounds;
        x = br.left + br.width() * (x + 1) / 2;
        y = br.top + br.height() * (y + 1) / 2;
        return changes.getTransformedPoint(x, y);
    }

    private void _recreateHandles() {
        // This also removes the box, so it is added back below.
        _removeAllHandles();

        if (changedDocumentBox != null) {
            getDocument().addDrawables(changedDocumentBox);
        }

        // Exactly one handle set is built for the current mode.
        if (mode == Mode.ROTATE_AND_SCALE)
            _addRotateAndScaleHandles();
        else if (mode == Mode.ROTATE)
            _addRotateHandles();
        else if (mode == Mode.SCALE)
            _addScaleHandles();
    }

    @Override
    protected void _removeAllHandles() {
        // The box is taken off together with the handles, and _recreateHandles adds it back when
        // needed.
        getDocument().removeDrawables(changedDocumentBox);
        super._removeAllHandles();
    }

    private void _setRotation(float degrees) {
        if (degrees != changes.rotationDeg) {
            // A non-finite angle is stored as 0, so the transform stays usable.
            changes.rotationDeg = _isFinite(degrees) ? degrees : 0;
            // The wheel shows the angle reduced modulo 360 and rounded. Example: 450.4 shows as
            // 90.
            degreesOpt.setValue(Math.round(GeomHelper.posMod(degrees, 360)));
        }
    }

    private void _setScale(float scaleX, float scaleY) {
        // Skipping equal values avoids writing back into a widget whose own listener called this.
        if (scaleX != changes.scaleX || scaleY != changes.scaleY) {
            // A zero or non-finite scale is stored as Float.MIN_NORMAL, so later divisions by
            // changes.scaleX or changes.scaleY stay defined. The widgets still receive the raw
            // values.
            changes.scaleX = scaleX == 0 || !_isFinite(scaleX) ? Float.MIN_NORMAL : scaleX;
            changes.scaleY = scaleY == 0 || !_isFinite(scaleY) ? Float.MIN_NORMAL : scaleY;
            scaleOpt.setValue(scaleX, scaleY);
            sizeOpt.setValue(targetBounds.width() * scaleX, targetBounds.height() * scaleY);
        }
    }

    private void _updateMenuItemsVisibility() {
        // The angle wheel shows only in ROTATE mode, the resize submenu only in SCALE mode, and
        // the 90 degree button in both rotating modes.
        degreesOpt.setVisible(mode == Mode.ROTATE);
        resizeMnu.setVisible(mode == Mode.SCALE);
        rotate90CWButtonOpt.setVisible(mode == Mode.ROTATE || mode == Mode.ROTATE_AND_SCALE);
        // Lays the menu out again after items were shown or hidden.
        menuBuilder.updateAfterItemsToggledVisibility();
    }


    /////////////////////////////////
    // Public static Methods
    /////////////////////////////////

    public static Info<Layer> getNewInfo() {
        // Registers the tool under the transform label and icon. Each createTool call builds a
        // default-mode tool for the given layer.
        return new Info<Layer>(R.string.t_Transform, R.drawable.baseline_transform_24, "Transform", "layer menu") {
            private static final long serialVersionUID = 4793218470325413961L;

            @Override
            public Tool createTool(Layer target) {
                return new TransformTool(target);
            }
        };
    }


    /////////////////////////////////
    // Public Methods
    /////////////////////////////////

    @Override
    public void conclude(boolean apply) {
        if (apply) {
            // Refuse to apply a transform whose result exceeds the maximum image size
            Rect finalBounds = changes.getInfo(targetBounds, null).getFinalBounds();
            Point maxImageSize = TEgl.getMaxImageSize();
            if (finalBounds.width() > maxImageSize.x || finalBounds.height() > maxImageSize.y) {
                TEApplication.getEditor().dialogInfo(getString(R.string.t_tool_Transform_too_large_title),
                        getString(R.string.t_tool_Transform_too_large_message, finalBounds.width(),
                                finalBounds.height(), maxImageSize.x, maxImageSize.y));
                // Returning here skips super.conclude, so the tool stays open and the user can
                // shrink the result.
                return;
            }
        }
        super.conclude(apply);
    }

    public TransformCommand.Changes getChanges() {
        // Returns the live object, so callers see and share later edits.
        return changes;
    }


    /////////////////////////////////
    // Private Methods
    /////////////////////////////////

    /**
     * Resets scale, rotation and translation to the identity transform.
     */
    private void resetTransform(){
        // Writes the fields and widgets directly instead of going through _setScale, so the
        // equality and finite checks there are skipped.
        changes.scaleX = 1;
        changes.scaleY = 1;
        scaleOpt.setValue(1, 1);
        sizeOpt.setValue(targetBounds.width(), targetBounds.height());
        changes.rotationDeg = 0;
        degreesOpt.setValue(0.0);
        changes.translateX_c = 0;
        changes.translateY_c = 0;
    }

    private void setCanvasSize(){
        Document doc = getDocument();
        // Bounds are taken again, because the target may have changed since the tool was created.
        targetBounds = _getTargetBounds();

        // In whole-document mode the box drawable is replaced, keeping it registered with the
        // document.
        if (targetLayer == null) {
            doc.removeDrawables(changedDocumentBox);
            changedDocumentBox = new TAntSelectionDrawable();
            doc.addDrawables(changedDocumentBox);
        }

        int cx = targetBounds.centerX();
        int cy = targetBounds.centerY();
        // A new Changes object drops every earlier edit before the canvas fit is applied.
        changes = new TransformCommand.Changes(cx, cy);
        int cw = doc.getCanvasWidth();
        int ch = doc.getCanvasHeight();
        // Each axis is stretched to fill the canvas on its own. Example: a 500x250 target on a
        // 1000x1000 canvas gives ratios of 2 and 4.
        float canvasRatioX = cw / (float) targetBounds.width();
        float canvasRatioY = ch / (float) targetBounds.height();
        D.w("sx="+canvasRatioX+", sy="+canvasRatioY);
        changes.scale(canvasRatioX, canvasRatioY);
        scaleOpt.setValue(canvasRatioX, canvasRatioY);
        sizeOpt.setValue(targetBounds.width() * canvasRatioX, targetBounds.height() * canvasRatioY);
        // Moves the target's centre onto the canvas centre, as the centred start in onCreate does.
        changes.translate(cw/2 - cx, ch/2 - cy);
    }

    /**
     * Chooses which handle set _recreateHandles builds and which menu items are visible.
     */
    protected enum Mode {
        ROTATE_AND_SCALE, ROTATE, SCALE;
    }
}
