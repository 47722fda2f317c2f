/*
 * Rectangle selection tool that works on the selected layer, or on the whole document when no
 * layer is selected, and then crops, deletes, separates or duplicates the selected area. reset
 * sets up the layer bounds and selects the full layer. buildMenu builds the action check menus and
 * the seek bars that edit the selection's margins and size. A seek bar change recomputes the value
 * that depends on it and calls updateSelection, which sets the selection rectangle. A selection
 * change goes back through selListener, which rewrites the fields and seek bars, so the seek bar
 * menus from buildMenu must exist before the selection is changed. execute applies the chosen
 * action.
 */
package com.zalvotec.BitmapEditor.tool.select;

import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MenuItem;

import com.solvelin.appsupport.components.menu.ButtonMenu;
import com.solvelin.appsupport.components.menu.CheckMenu;
import com.solvelin.appsupport.components.menu.MenuBuilder;
import com.solvelin.appsupport.components.menu.MoreSubMenu;
import com.solvelin.appsupport.components.menu.SeekbarMenu;
import com.solvelin.appsupport.components.menu.SeekbarsSubMenu;
import com.solvelin.appsupport.components.menu.ToolbarMenu;
import com.solvelin.appsupport.helper.AH;
import com.zalvotec.BitmapEditor.BEDocument;
import com.zalvotec.BitmapEditor.BEFragment;
import com.zalvotec.BitmapEditor.BELayer;
import com.zalvotec.BitmapEditor.BEPainter;
import com.zalvotec.BitmapEditor.R;
import com.zalvotec.BitmapEditor.SelectionListener;
import com.zalvotec.BitmapEditor.commands.CropCommand;
import com.zalvotec.BitmapEditor.commands.SelectionSeparateCommand;
import com.zalvotec.BitmapEditor.menu.BeSeekbarMenu;
import com.zalvotec.BitmapEditor.tool.Tool;
import com.zalvotec.BitmapEditor.utils.LogBitmap;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Geom;

import java.io.IOException;

public class CropTool extends AbstractEditRectSelectionTool {
    /**
     * Chooses what execute does: Crop runs a CropCommand, and every other value runs a
     * SelectionSeparateCommand.
     */
    public enum SelectionType {
        Crop, Delete, Separate, Duplicate
    }

    /**
     * Action that reset restores; SelectionTool overrides it after reset.
     */
    public SelectionType defaultType = SelectionType.Crop;
    public SelectionType type;

    MenuBuilder mb;

    /**
     * Selection values are relative to the layer: left/top/right/bottom are the gaps from each
     * layer edge to the selection, and width/height are the selection size, kept so that left +
     * width + right == layerW and top + height + bottom == layerH. The layer* fields hold the
     * layer's canvas bounds. Example: layerW 100, left 10, width 50 gives right 40.
     */
    int left, top, right, bottom, width, height, layerL, layerT, layerW, layerH, layerR, layerB;
    BeSeekbarMenu widthMnu, heightMnu, leftMnu, rightMnu, topMnu, bottomMnu;
    CheckMenu cropCheckMenu, deleteCheckMenu, separateCheckMenu, duplicateCheckMenu;

    // === Constructor

    public CropTool(BEDocument doc) {
        this(doc, SelectionType.Crop);
    }

    public CropTool(BEDocument doc, final SelectionType defaultType) {
        super(doc, null);

        this.defaultType = defaultType;
        type = defaultType;

        // Turns the selection's absolute canvas bounds into layer-relative values. Example: layer
        // at x 20 and bounds.left 30 give left 10.
        selListener = new SelectionListener() {
            @Override
            public void onSelectionChanged(Rect bounds) {
                D.w("bounds=" + bounds);
                D.w("bounds.width()=" + bounds.width());
                // update values relative to the layer
                left = bounds.left - layerL;
                top = bounds.top - layerT;
                width = bounds.width();
                height = bounds.height();
                // Derived from the width invariant, so it goes negative when the selection reaches
                // past the layer's right edge.
                right = layerW - left - width;
                bottom = layerH - top - height;
                // update seek bars
                widthMnu.setValue(width);
                heightMnu.setValue(height);
                leftMnu.setValue(left);
                topMnu.setValue(top);
                rightMnu.setValue(right);
                bottomMnu.setValue(bottom);
                // refresh document
                doc.refreshFast();
            }
        };
    }

    // === BEFragment

    public void buildMenu(final BEFragment frag, ToolbarMenu menu, MenuBuilder mb, boolean init) {
        final BEDocument tab = frag.getCurTab();

        this.mb = mb;

        // On first build, start from a selection that covers the whole layer.
        if (init)
            reset(tab);

        mb.add(cropCheckMenu = newTypeButtonMenu(tab, SelectionType.Crop, R.drawable.ic_crop_black_24dp, type));
        mb.add(deleteCheckMenu = newTypeButtonMenu(tab, SelectionType.Delete, R.drawable.ic_delete_black_24dp, type));
        mb.add(separateCheckMenu = newTypeButtonMenu(tab, SelectionType.Separate,
                R.drawable.abc_ic_menu_cut_mtrl_alpha, type));
        mb.add(duplicateCheckMenu = newTypeButtonMenu(tab, SelectionType.Duplicate,
                R.drawable.abc_ic_menu_copy_mtrl_am_alpha, type));

        mb.add(new MoreSubMenu()
                .add(new ButtonMenu(frag.t(R.string.Center),
                R.drawable.ic_filter_center_focus_black_24dp,
                new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        centerCropSelection(tab);
                        AH.msg(frag.activity, "Selection was centered");
                        return true;
                    }
                }, null))
                .add(new SeekbarsSubMenu(frag.t(R.string.Position),
                        R.drawable.ic_gps_fixed_black_24dp)
                        .add(leftMnu = new BeSeekbarMenu("Left",
                                R.drawable.ic_keyboard_arrow_left_black_24dp,
                                frag.activity, left, -layerW, layerW, false, 0,
                                null, new SeekbarMenu.OnChangedListener() {
                            @Override
                            public void onChanged(double value) {
                                left = (int) value;
                                width = layerW - left - right;
                                updateSelection();
                            }
                        }))
                        .add(rightMnu = new BeSeekbarMenu(frag.t(R.string.Right),
                                R.drawable.ic_keyboard_arrow_right_black_24dp,
                                frag.activity, right, -layerW, layerW, false, 0,
                                null, new SeekbarMenu.OnChangedListener() {
                            @Override
                            public void onChanged(double value) {
                                right = (int) value;
                                width = layerW - left - right;
                                updateSelection();
                            }
                        }))
                        .add(topMnu = new BeSeekbarMenu(frag.t(R.string.Top),
                                R.drawable.ic_keyboard_arrow_up_black_24dp,
                                frag.activity, top, -layerH, layerH, false, 0,
                                null, new SeekbarMenu.OnChangedListener() {
                            @Override
                            public void onChanged(double value) {
                                top = (int) value;
                                height = layerH - top - bottom;
                                updateSelection();
                            }
                        }))
                        .add(bottomMnu = new BeSeekbarMenu(frag.t(R.string.Bottom),
                                R.drawable.ic_keyboard_arrow_down_black_24dp,
                                frag.activity, bottom, -layerH, layerH, false, 0,
                                null, new SeekbarMenu.OnChangedListener() {
                            @Override
                            public void onChanged(double value) {
                                bottom = (int) value;
                                height = layerH - top - bottom;
                                updateSelection();
                            }
                        })))
                .add(new SeekbarsSubMenu(frag.t(R.string.Size),
                        R.drawable.ic_photo_size_select_large_black_24dp)
                        .add(widthMnu = new BeSeekbarMenu(frag.t(R.string.Width),
                                R.drawable.ic_swap_horiz_black_24dp,
                                frag.activity, width, -layerW * 2, layerW * 2,
                                false, 0, R.string.sign_px, new SeekbarMenu.OnChangedListener() {
                            @Override
                            public void onChanged(double value) {
                                width = (int) value;
                                right = layerW - left - width;
                                updateSelection();
                            }
                        }))
                        .add(heightMnu = new BeSeekbarMenu(frag.t(R.string.Height),
                                R.drawable.ic_swap_vert_black_24dp,
                                frag.activity, height, -layerH * 2, layerH * 2,
                                false, 0, R.string.sign_px, new SeekbarMenu.OnChangedListener() {
                            @Override
                            public void onChanged(double value) {
                                height = (int) value;
                                bottom = layerH - top - height;
                                updateSelection();
                            }
                        }))
                )
                .add(new ButtonMenu(frag.t(R.string.Reset),
                        R.drawable.ic_backspace_black_24dp,
                        new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // Reset is routed through the fragment's ResetOptions action and
                                // is not done here.
                                frag.doAction(BEFragment.ToolAction.ResetOptions, frag.curAType,
                                        BEFragment.MenuType.OptionsMenu);
                                return true;
                            }
                        }, null))
        );
    }

    /**
     * Keeps the current selection size and places it in the middle of the layer; integer division
     * puts the odd pixel on the right or bottom. Example: layerW 101, width 50 gives left 25 and
     * right 26.
     */
    protected void centerCropSelection(BEDocument tab) {
        D.w("width=" + selection.width());
        width = selection.width();
        height = selection.height();
        left = (layerW - width) / 2;
        top = (layerH - height) / 2;
        right = layerW - left - width;
        bottom = layerH - top - height;
        updateSelection();
    }

    @Override
    public void draw(BEDocument doc, BEDocument.DrawArgs args) throws IOException {
        BEPainter painter = args.painter;
        args.draw(doc.getUnselectedLayers());

        boolean hasSelectedLayer = doc.getSelectedLayer() != null;
        if (drawLayerPreview && hasSelectedLayer) {
            BELayer layer = doc.getSelectedLayer();
            // The selection goes through Geom.sort and is clipped to the layer's canvas rectangle,
            // so only the part of the layer inside the selection is previewed.
            Rect bounds = Geom.sort(selection);
            bounds = Geom.intersect(bounds, layer.getCanvasRect());
            RectF visR = painter.getCanvasVisRectF(new RectF(bounds));
            if (Geom.area(visR) > 0) {
                Rect sfRect = painter.getSurfaceRenderRect(visR);

                BEPainter.Rendering lastR = layer.getLastRendering();
                // The previous rendering of the layer is reused only when it was made at the
                // current view zoom and covers the whole visible area; the needed part is then
                // copied out of it instead of rendering again.
                boolean canUseLastR = lastR.rect != null && lastR.zoom == painter.getViewZoom();
                RectF lastRenderedRectSf = canUseLastR ? layer.getCanvasRectF(lastR.rect) : null;
                RectF vis2prevR = canUseLastR ? lastRenderedRectSf : null;

                // use fast render (from last rendering)
                if (canUseLastR && vis2prevR.contains(visR)) {
                    Rect sourceR =
                            Geom.relative(sfRect, Geom.round(painter.getSurfaceRectF(vis2prevR)));
                    args.surface.drawBitmap(LogBitmap.getBitmap(lastR.getBitmap()),
                            sourceR, sfRect, Tool.EMPTY_PAINT);
                } else {
                    // Otherwise only the visible part is rendered in FAST mode; a null rendering
                    // draws nothing.
                    BEPainter.Rendering r = painter.renderLayer(layer, visR,
                            new BEPainter.RenderOpts(BELayer.RenderType.FAST));
                    if (r != null) {
                        args.surface.drawBitmap(LogBitmap.getBitmap(r.getBitmap()),
                                sfRect.left, sfRect.top, Tool.EMPTY_PAINT);
                    }
                }
            }
        }

        drawHandlers(doc, args);
    }

    @Override
    public void rebuildViews() {

    }

    // === Tool

    public void reset(BEDocument doc) {
        BELayer layer = this.doc.getSelectedLayer();
        layerL = layer != null ? layer.getX() : 0;
        layerT = layer != null ? layer.getY() : 0;
        layerW = layer != null ? layer.getWidth() : this.doc.getWidth();
        layerH = layer != null ? layer.getHeight() : this.doc.getHeight();
        layerR = layerL + layerW;
        layerB = layerT + layerH;

        type = defaultType;
        left = 0;
        top = 0;
        right = 0;
        bottom = 0;
        width = layerW;
        height = layerH;

        setSelection(this.doc, new Rect(layerL, layerT, layerR, layerB));
    }

    // === CropTool


    protected void updateSelection() {
        setSelection(doc, new Rect(layerL + left, layerT + top, layerL + left + width,
                layerT + top + height));
    }

    /**
     * Unchecks every action menu except the current type; the current menu's checked state is left
     * as the click set it.
     */
    protected void updateTypeMenus() {
        if (type != SelectionType.Crop)
            cropCheckMenu.setChecked(doc.activity, false);
        if (type != SelectionType.Delete)
            deleteCheckMenu.setChecked(doc.activity, false);
        if (type != SelectionType.Separate)
            separateCheckMenu.setChecked(doc.activity, false);
        if (type != SelectionType.Duplicate)
            duplicateCheckMenu.setChecked(doc.activity, false);
    }

    /**
     * The label is the translated enum name. A click only changes the action when the item ends up
     * checked and the fragment allows a new action.
     */
    public CheckMenu newTypeButtonMenu(final BEDocument tab, final SelectionType selType, int iconRes,
                                   SelectionType curType) {
        return new CheckMenu(null, frag.t(selType.toString()),
                iconRes, selType == curType, new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item.isChecked() && !frag.noNewActionAllowed()) {
                            type = selType;
                            updateTypeMenus();
                            tab.refreshFast();
                        }
                        return true;
                    }
                }, null);
    }

    @Override
    public void execute(BEDocument doc, boolean asynch, Object[] options) {
        if (type == CropTool.SelectionType.Crop) {
            // Without a selected layer the crop applies to all layers.
            boolean allLayers = doc.getSelectedLayer() == null;
            doc.executeCommand(new CropCommand(doc, selection, Boolean.valueOf(allLayers)));
        } else { // delete, separate, duplicate
            // options[0] and options[1] are cast to Boolean, so callers must pass at least two
            // Boolean entries for non-crop actions.
            SelectionSeparateCommand command =
                    new SelectionSeparateCommand(doc, selection, (Boolean)options[0],
                            (Boolean)options[1]);
            doc.executeCommand(command);
            // The layer produced by the command becomes the selected layer.
            doc.layersHistory.setSelectedLayer(command.lastExecutionInfo.newLayer);
            // Asynchronous callers do their own refresh.
            if (!asynch)
                doc.refreshFull();
        }
    }
}
