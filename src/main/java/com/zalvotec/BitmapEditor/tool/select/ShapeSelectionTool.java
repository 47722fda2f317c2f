/*
 * Previews a rectangle, oval arc or line inside an editable selection rectangle, and turns it into
 * a ShapeCommand when executed. buildMenu ties menu controls to the public fields, and draw reads
 * those fields on every redraw to paint the preview over the document layers. shapeTypeUpdated
 * picks which resize handles and menu entries fit the current type. The selection rectangle is
 * shared state: setSize, the width and height menus and resetRect all change it, and the selection
 * listener copies its size back into the width and height menus once they exist.
 */
package com.zalvotec.BitmapEditor.tool.select;

import com.zalvotec.debug.DIM;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MenuItem;

import com.solvelin.appsupport.helper.AH;
import com.zalvotec.BitmapEditor.BEDocument;
import com.zalvotec.BitmapEditor.BEFragment;
import com.zalvotec.BitmapEditor.R;
import com.zalvotec.BitmapEditor.SelectionListener;
import com.zalvotec.BitmapEditor.commands.ShapeCommand;
import com.zalvotec.BitmapEditor.menu.ButnMnu;
import com.zalvotec.BitmapEditor.menu.ColrMnu;
import com.zalvotec.BitmapEditor.menu.MenuBuilder;
import com.zalvotec.BitmapEditor.menu.SeekMnu;
import com.zalvotec.BitmapEditor.menu.SpinMnu;
import com.zalvotec.BitmapEditor.menu.SubMnu;
import com.zalvotec.BitmapEditor.menu.ToolbarMenu;
import com.zalvotec.helpers.Geom;

import java.io.IOException;

public class ShapeSelectionTool extends AbstractEditRectSelectionTool {
    public String type;
    public int color, strokeColor, strokeWidth, startAngle, sweepAngle;
    public double cornerRoundness;

    // vals
    boolean hasStroke;

    private Paint shapePaint = new Paint();

    private void readVals(RectF drawRect) {
        // A line is painted only in the fill pass, so it never gets a stroke pass; a zero width or
        // a fully transparent stroke color also skips that pass.
        hasStroke = strokeWidth > 0 && Color.alpha(strokeColor) > 0 && !type.equals("Line");
    }

    public void setSize(BEDocument doc, Rect size) {
        int diffW = size.width() - selection.width();
        int diffH = size.height() - selection.height();

        // The size change is split around the center, with the floor going to left/top and the
        // ceiling to right/bottom. For example, width 100 to 105 gives diffW=5, so left moves out
        // by 2 and right by 3. For diffW=-5, floor(-2.5)=-3 moves left in by 3 and ceil(-2.5)=-2
        // moves right in by 2.
        selection.left -= Math.floor(diffW / 2f);
        selection.right += Math.ceil(diffW / 2f);
        selection.top -= Math.floor(diffH / 2f);
        selection.bottom += Math.ceil(diffH / 2f);
        doc.refreshFast();
    }

    @Override
    public void draw(BEDocument doc, BEDocument.DrawArgs da) throws IOException {
        // Layers are drawn first so the shape preview and handles sit on top of them.
        da.draw(doc.getLayers());

        // shape
        Canvas surface = da.surface;
        // The selection can be inverted (left past right or top past bottom), as the line case
        // below checks, so it goes through Geom.sort before being mapped to surface coordinates.
        RectF drawRect = da.painter.getSurfaceRectF(Geom.sort(selection));
        readVals(drawRect);
        // When no surface rectangle comes back, no shape is painted, but the handles are still
        // drawn.
        if (drawRect != null) {
            shapePaint.setStrokeWidth(strokeWidth);
            shapePaint.setAntiAlias(true);
            // Pass 1 fills with color and pass 2 outlines with strokeColor; pass 2 is skipped when
            // hasStroke is false.
            for (int i = 1; i <= 2; i++) {
                boolean useStroke = i == 2;
                if (useStroke && !hasStroke)
                    break;
                shapePaint.setStyle(useStroke ? Paint.Style.STROKE : Paint.Style.FILL);
                shapePaint.setColor(useStroke ? strokeColor : color);
                if (type.equals("Rectangle")) {
                    if (cornerRoundness > 0) {
                        // The radius is cornerRoundness times half the shorter side. For example,
                        // 0.25 on a 200x100 rect gives r = 0.25*100/2 = 12.5, and 1.0 fully rounds
                        // the shorter side.
                        float r = (float) (cornerRoundness * Math.min(drawRect.width(), drawRect.height()) / 2);
                        surface.drawRoundRect(drawRect, r, r, shapePaint);
                    } else surface.drawRect(drawRect, shapePaint);
                } else if (type.equals("Oval")) surface.drawArc(drawRect, startAngle, sweepAngle, true, shapePaint);
                else if (type.equals("Line")) {
                    // When exactly one axis is inverted, the line runs top-right to bottom-left
                    // within the sorted rect. For example, if left > right but top < bottom, it
                    // goes from (right, top) to (left, bottom).
                    if (selection.left > selection.right ^ selection.top > selection.bottom) // invert x axis
                        surface.drawLine(drawRect.right, drawRect.top, drawRect.left, drawRect.bottom, shapePaint);
                    else surface.drawLine(drawRect.left, drawRect.top, drawRect.right, drawRect.bottom, shapePaint);
                } else doc.frag.msg("Error: invalid type");
            }
        }

        // Handles are drawn last so they stay visible over the shape.
        drawHandlers(doc, da);
    }

    private void resetRect(BEDocument doc) {
        if (!doc.hasSelectedLayer()) {
            selection = doc.getPainter().getCanvasRect();
            // With no selected layer, the canvas rect is inset by 10% of its shorter side on each
            // edge, so a 1000x600 canvas gives m=60 and an 880x480 selection.
            int m = Math.round(Math.min(selection.width(), selection.height()) * 0.1f);
            selection.inset(m, m);
        } else selection = doc.getSelectedLayer().getCanvasRect();

        RectF selF = new RectF(selection);
        // The rect is grown by 10% of its size per side, and if that grown box does not fit inside
        // the canvas surface rect, the selection becomes the middle half of the surface rect.
        selF.inset(-selection.width() * 0.1f, -selection.height() * 0.1f);
        if (!doc.getPainter().getCanvasSurfaceRectF().contains(selF)) {
            selection = Geom.round(doc.getPainter().getCanvasSurfaceRectF());
            selection.inset(selection.width() / 4, selection.height() / 4);
        }
        // Notifying the listener keeps the size menus and the view in step with the new rect.
        if (selListener != null)
            selListener.onSelectionChanged(selection);
    }

    /**
     * Restores the default options; type is set before shapeTypeUpdated because that method reads
     * it.
     */
    public void reset(BEDocument doc) {
        type = "Rectangle";
        color = Color.parseColor("#88FFFFFF");
        cornerRoundness = 0.25;
        strokeColor = Color.parseColor("#FFAAAAAA");
        // The 3 dp default stroke is converted to pixels for the current display.
        strokeWidth = DIM.px(frag.activity, 3);
        startAngle = 0;
        sweepAngle = 360;
        resetRect(doc);
        shapeTypeUpdated();
        doc.refreshFast();
    }

    public ShapeSelectionTool(BEDocument doc) {
        super(doc, null);
        // The listener only updates the width and height menus after buildMenu has created them;
        // it always requests a refresh.
        selListener = new SelectionListener() {
            @Override
            public void onSelectionChanged(Rect newSelection) {
                if (widthMnu != null) {
                    widthMnu.setValue(newSelection.width());
                    heightMnu.setValue(newSelection.height());
                }
                doc.refreshFast();
            }
        };
        // A transparent fill and drawBounds=false leave the preview shape as the only content
        // inside the selection.
        fillPaint.setColor(Color.TRANSPARENT);
        // Runs after selListener is set, so the first rect already notifies it.
        resetRect(doc);
        doc.invalidateSurfaceView();
        drawBounds = false;
    }

    MenuBuilder mb;
    ButnMnu strokeColorMnu;
    ButnMnu marginMnu, cornerRoundnessMnu, strokeWidthMnu, sweepMnu, sweepAngleMnu, startAngleMnu;
    SeekMnu widthMnu, heightMnu;

    @Override
    public void initInterface(boolean showMore) {

    }

    public void buildMenu(BEFragment frag, ToolbarMenu main, MenuBuilder mb, boolean resetOpts) {
        BEDocument doc = frag.getCurTab();
        this.mb = mb;
        // Resetting first means the menus below are built from the default values.
        if (resetOpts)
            reset(doc);

        mb.add(
                new SpinMnu("Shape", type)
                        .add("Rectangle", R.drawable.ic_crop_16_9_black_24dp)
                        .add("Oval", R.drawable.ic_data_usage_black_24dp)
                        .add("Line", R.drawable.ic_line_black_24dp)
                        .setOnItemSelectedListener(new SpinMnu.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(int index, String name) {
                                // Selections made while the fragment blocks new actions are
                                // ignored, and the type stays the same.
                                if (frag.noNewActionAllowed())
                                    return;
                                // The spinner labels are the same strings that draw and
                                // shapeTypeUpdated compare against.
                                type = name;
                                shapeTypeUpdated();
                                doc.refreshFast();
                            }
                        })
        ).add(
                new ColrMnu("Fill Color", R.drawable.ic_format_color_fill_black_24dp, color, frag, new ColrMnu.OnColorChangedListener() {
                    public void onChanged(int newColor) {
                        // Like the other option listeners, this only stores the value, which the
                        // preview shows on its next redraw.
                        color = newColor;
                    }
                })
        ).add(marginMnu = new SubMnu("Margin", R.drawable.ic_corner_black_24dp)
                .add(cornerRoundnessMnu = new SeekMnu("Round Corner", R.drawable.ic_corner_black_24dp, frag, cornerRoundness,
                        0., 1., true, 0, null, new SeekMnu.OnChangedListener() {
                    @Override
                    public void onChanged(double newRoundness) {
                        cornerRoundness = newRoundness;
                    }
                }))
                .add(strokeColorMnu = new ColrMnu("Stroke Color", R.drawable.ic_border_color_black_24dp, strokeColor, frag, new ColrMnu.OnColorChangedListener() {
                    public void onChanged(int newStrokeColor) {
                        strokeColor = newStrokeColor;
                    }
                }))
                .add(strokeWidthMnu = new SeekMnu("Stroke Width", R.drawable.ic_view_array_black_24dp, frag, strokeWidth, 0, 100
                        , false, 0, null, new SeekMnu.OnChangedListener() {
                    @Override
                    public void onChanged(double newVal) {
                        strokeWidth = (int) newVal;
                    }
                }))
        ).add(sweepMnu = new SubMnu("Sweep", R.drawable.ic_data_usage_black_24dp)
                .add(sweepAngleMnu = new SeekMnu("Sweep Angle", R.drawable.ic_rotate_left_black_24dp, frag, sweepAngle, 0, 360, false, 0, null, new SeekMnu.OnChangedListener() {
                    @Override
                    public void onChanged(double newVal) {
                        sweepAngle = (int) newVal;
                    }
                }))
                .add(startAngleMnu = new SeekMnu("Start Angle", R.drawable.ic_replay_black_24dp, frag, startAngle, 0, 360, false, 0, null, new SeekMnu.OnChangedListener() {
                    @Override
                    public void onChanged(double newVal) {
                        startAngle = (int) newVal;
                    }
                }))
        ).add(new SubMnu("Size", R.drawable.ic_photo_size_select_large_black_24dp)
                .add(widthMnu = new SeekMnu("Width", R.drawable.ic_swap_horiz_black_24dp, frag, selection.width(),
                        1, doc.getPainter().getCanvasRect().width() * 2, false, 0, null, new SeekMnu.OnChangedListener() {
                    @Override
                    public void onChanged(double newVal) {
                        // The left edge stays fixed and only the right edge moves to match the new
                        // width.
                        selection.right = selection.left + (int) newVal;
                    }
                }))
                .add(heightMnu = new SeekMnu("Height", R.drawable.ic_swap_vert_black_24dp, frag, selection.height(),
                        1, doc.getPainter().getCanvasRect().height() * 2, false, 0, null, new SeekMnu.OnChangedListener() {
                    @Override
                    public void onChanged(double newVal) {
                        // The top edge stays fixed and only the bottom edge moves to match the new
                        // height.
                        selection.bottom = selection.top + (int) newVal;
                    }
                }))
        ).add(
                new SubMnu("More", R.drawable.ic_more_vert_black_24dp)
                        .add(new ButnMnu("Reset", R.drawable.ic_backspace_black_24dp, new MenuItem.OnMenuItemClickListener() {
                                                 @Override
                                                 public boolean onMenuItemClick(MenuItem item) {
                                                     // Reset goes through the fragment's ResetOptions
                                                     // action rather than calling reset directly.
                                                     frag.doAction(BEFragment.ToolAction.ResetOptions, frag.curAType, BEFragment.MenuType.OptionsMenu);
                                                     return true;
                                                 }
                                             },
                                null
                        ))
        );
    }


    public void shapeTypeUpdated() {
        // All handles are cleared first so no handle from the previous type stays enabled.
        useHandleTL = useHandleTR = useHandleBL = useHandleBR = useHandleT = useHandleR = useHandleB = useHandleL = false;

        if ("Line".equals(type)) {
            // A line is edited by its two endpoints, which are the top-left and bottom-right
            // corners.
            useHandleTL = useHandleBR = true;
        } else if (type.startsWith("Oval")) {
            // An oval gets only the four edge-midpoint handles, and a rectangle gets all eight.
            useHandleT = useHandleB = useHandleR = useHandleL = true;
        } else
            useHandleTL = useHandleTR = useHandleBL = useHandleBR = useHandleT = useHandleR = useHandleB = useHandleL = true;

        // Menu entries exist only after buildMenu, so visibility is toggled only then, followed by
        // a layout update.
        if (marginMnu != null) {
            marginMnu.setVisible(!type.equals("Line"));
            cornerRoundnessMnu.setVisible(type.equals("Rectangle"));
            strokeColorMnu.setVisible(!type.equals("Line"));
            strokeWidthMnu.setVisible(!type.equals("Line"));
            sweepMnu.setVisible(type.equals("Oval"));
            sweepAngleMnu.setVisible(type.equals("Oval"));
            startAngleMnu.setVisible(type.equals("Oval"));
            mb.updateAfterItemsToggledVisibility();
        }
    }

    @Override
    public void execute(BEDocument doc, boolean useRect, Object[] params) {
        // The params are positional and cast to fixed types, so callers must pass at least eight
        // values of these types in this order, or a cast or index exception is thrown.
        ShapeCommand cmd = new ShapeCommand(doc, selection, (String) params[0], (Integer) params[1], (Integer) params[2]
                , (Integer) params[3], (Boolean) params[4], (Integer) params[5], (Float) params[6], (Integer) params[7]);
        doc.executeCommand(cmd);
        // The layer that the command created becomes the selected layer.
        doc.layersHistory.setSelectedLayer(cmd.lastExecutionInfo.newLayer);
    }
}
