/*
 * Lets the user edit a ShapeLayer (rectangle, ellipse or line) by keeping its geometry as four
 * integer canvas edges and writing them into the layer on each refresh. onCreate derives the edges
 * from the layer's bounds. _recreateHandles installs the drag handles that suit the current shape,
 * and each handle, drag or size slider rewrites the edges before calling refresh. onRefresh turns
 * the edges back into layer location, size and line slope, and shows or hides the menu options
 * that apply to the shape. onRefresh reads menu fields assigned in onCreateBottomMenu, so that
 * menu must be built before onRefresh runs.
 */
package com.solvelin.TextureEditor.tools;

import android.view.MenuItem;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.layers.ShapeLayer;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.tools.abstracts.EditCustomLayerTool;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.tools.opts.ButtonOpt;
import com.solvelin.TextureEditor.tools.opts.ColorOpt;
import com.solvelin.TextureEditor.tools.opts.DegreesOpt;
import com.solvelin.TextureEditor.tools.opts.PixelsOpt;
import com.solvelin.TextureEditor.tools.opts.listeners.OnChangedFloatListener;
import com.solvelin.appsupport.components.menu.AbstractSpinnerMenu;
import com.solvelin.appsupport.components.menu.ColorMenu;
import com.solvelin.appsupport.components.menu.MenuBuilder;
import com.solvelin.appsupport.components.menu.SeekbarsSubMenu;
import com.solvelin.appsupport.components.menu.SubMenu;

public class ShapeTool extends EditCustomLayerTool<ShapeLayer, ShapeLayer.State> {

    private static final long serialVersionUID = -6672626443038540950L;

    // Region
    private int rectL, rectT, rectR, rectB;
    // dragRectL & dragRectT accumulate the fractional drag movement; a NaN dragRectL means no move is in progress
    private float dragRectL = Float.NaN, dragRectT;

    /**
     * Menu options kept so onRefresh can show or hide them and update the size sliders; they are
     * transient, so they are not serialized with the tool.
     */
    private transient PixelsOpt cornerRoundnessMnu, widthMnu, heightMnu;
    private transient ColorMenu fillColorMnu;
    private transient DegreesOpt startAngleMnu, sweepAngleMnu;
    private transient SubMenu sweepMnu;

    ShapeTool(ShapeLayer layer) {
        super(getNewInfo(), layer);
    }

    /**
     * Installs four edge-midpoint handles that resize the ellipse about a fixed center: each
     * update shifts the opposite edge by the same amount in the other direction. Example: with
     * rectT 10 and rectB 50, dragging the top handle to y 14 gives a delta of 4, so rectB becomes
     * 46 and the center stays at 30.
     */
    private void _addEllipseHandles() {
        // Top: moves the bottom edge symmetrically
        addHandle(new ToolHandle() {
            private static final long serialVersionUID = 4651337874889562649L;

            @Override
            public void onApplyConstraints() {
                _setXY(_centerX(), rectT);
            }

            @Override
            public void onUpdateConstraints(float px, float py) {
                // The delta must be taken from the old rectT before the next line overwrites it;
                // with the two lines swapped the shift would always be zero.
                rectB -= Math.round(py) - rectT;
                rectT = Math.round(py);
            }
        });
        // Bottom: moves the top edge symmetrically
        addHandle(new ToolHandle() {
            private static final long serialVersionUID = -1393894738269657632L;

            @Override
            public void onApplyConstraints() {
                _setXY(_centerX(), rectB);
            }

            @Override
            public void onUpdateConstraints(float px, float py) {
                rectT -= Math.round(py) - rectB;
                rectB = Math.round(py);
            }
        });
        // Left: moves the right edge symmetrically
        addHandle(new ToolHandle() {
            private static final long serialVersionUID = 2765466366876804373L;

            @Override
            public void onApplyConstraints() {
                _setXY(rectL, _centerY());
            }

            @Override
            public void onUpdateConstraints(float px, float py) {
                rectR -= Math.round(px) - rectL;
                rectL = Math.round(px);
            }
        });
        // Right: moves the left edge symmetrically
        addHandle(new ToolHandle() {
            private static final long serialVersionUID = -4757800222041096662L;

            @Override
            public void onApplyConstraints() {
                _setXY(rectR, _centerY());
            }

            @Override
            public void onUpdateConstraints(float px, float py) {
                rectL -= Math.round(px) - rectR;
                rectR = Math.round(px);
            }
        });
    }

    /**
     * A line has only its two endpoints, stored as (rectL, rectT) and (rectR, rectB). Dragging one
     * endpoint past the other leaves the edges inverted, which onRefresh resolves with min/abs and
     * the slope flag.
     */
    private void _addLineHandles() {
        // Lefttop
        addHandle(new ToolHandle() {
            private static final long serialVersionUID = 6469034692315425026L;

            @Override
            public void onApplyConstraints() {
                _setXY(rectL, rectT);
            }

            @Override
            public void onUpdateConstraints(float px, float py) {
                rectL = Math.round(px);
                rectT = Math.round(py);
            }
        });
        // Rightbottom
        addHandle(new ToolHandle() {
            private static final long serialVersionUID = -6842309850210228932L;

            @Override
            public void onApplyConstraints() {
                _setXY(rectR, rectB);
            }

            @Override
            public void onUpdateConstraints(float px, float py) {
                rectR = Math.round(px);
                rectB = Math.round(py);
            }
        });
    }

    /**
     * Four corner handles set two edges each and four edge-midpoint handles set one, so the shape
     * resizes from the dragged side while the opposite edges stay put. Dragging past the opposite
     * edge inverts that pair, which onRefresh normalizes.
     */
    private void _addRectangleHandles() {
        // Left-Top
        addHandle(new ToolHandle() {
            private static final long serialVersionUID = -9102017713924433026L;

            @Override
            public void onApplyConstraints() {
                _setXY(rectL, rectT);
            }

            @Override
            public void onUpdateConstraints(float px, float py) {
                rectL = Math.round(px);
                rectT = Math.round(py);
            }
        });
        // Left-Bottom
        addHandle(new ToolHandle() {
            private static final long serialVersionUID = 2410942837563945479L;

            @Override
            public void onApplyConstraints() {
                _setXY(rectL, rectB);
            }

            @Override
            public void onUpdateConstraints(float px, float py) {
                rectL = Math.round(px);
                rectB = Math.round(py);
            }
        });
        // Right-Top
        addHandle(new ToolHandle() {
            private static final long serialVersionUID = 4014989002564047759L;

            @Override
            public void onApplyConstraints() {
                _setXY(rectR, rectT);
            }

            @Override
            public void onUpdateConstraints(float px, float py) {
                rectR = Math.round(px);
                rectT = Math.round(py);
            }
        });
        // Right-Bottom
        addHandle(new ToolHandle() {
            private static final long serialVersionUID = -6036677994528742453L;

            @Override
            public void onApplyConstraints() {
                _setXY(rectR, rectB);
            }

            @Override
            public void onUpdateConstraints(float px, float py) {
                rectR = Math.round(px);
                rectB = Math.round(py);
            }
        });
        // Top
        addHandle(new ToolHandle() {
            private static final long serialVersionUID = -4757800222041096662L;

            @Override
            public void onApplyConstraints() {
                _setXY(_centerX(), rectT);
            }

            @Override
            public void onUpdateConstraints(float px, float py) {
                rectT = Math.round(py);
            }
        });
        // Bottom
        addHandle(new ToolHandle() {
            private static final long serialVersionUID = -1393894738269657632L;

            @Override
            public void onApplyConstraints() {
                _setXY(_centerX(), rectB);
            }

            @Override
            public void onUpdateConstraints(float px, float py) {
                rectB = Math.round(py);
            }
        });
        // Left
        addHandle(new ToolHandle() {
            private static final long serialVersionUID = 6469034692315425026L;

            @Override
            public void onApplyConstraints() {
                _setXY(rectL, _centerY());
            }

            @Override
            public void onUpdateConstraints(float px, float py) {
                rectL = Math.round(px);
            }
        });
        // Right
        addHandle(new ToolHandle() {
            private static final long serialVersionUID = -6842309850210228932L;

            @Override
            public void onApplyConstraints() {
                _setXY(rectR, _centerY());
            }

            @Override
            public void onUpdateConstraints(float px, float py) {
                rectR = Math.round(px);
            }
        });
    }

    /**
     * Computed as a float so midpoint handles can sit between pixels on odd spans, e.g. rectL 3
     * and rectR 8 give 5.5.
     */
    private float _centerX() {
        return (rectL + rectR) / 2.0f;
    }

    private float _centerY() {
        return (rectT + rectB) / 2.0f;
    }


    /**
     * Clears the existing handles before adding the set for the current shape, so a shape change
     * never leaves the previous shape's handles behind. Called from onCreate and when the shape
     * spinner changes.
     */
    private void _recreateHandles() {
        _removeAllHandles();
        switch (layer.getShape()) {
            case RECTANGLE:
                _addRectangleHandles();
                break;
            case ELLIPSE:
                _addEllipseHandles();
                break;
            case LINE:
                _addLineHandles();
                break;
        }
    }

    public static final Tool.Info<ShapeLayer> getNewInfo() {
        return new Tool.Info<ShapeLayer>(R.string.t_Shapes, R.drawable.baseline_shapes_24, "Shapes", "main menu") {

            private static final long serialVersionUID = -5160961543080628621L;

            @Override
            public ShapeTool createTool(ShapeLayer layer) {
                return new ShapeTool(layer);
            }

            @Override
            public boolean validate(Document document) {
                // A selected layer of another type is deselected rather than rejected, so
                // validation always succeeds.
                Layer layer = document.getSelectedLayer();
                if (layer != null && !(layer instanceof ShapeLayer))
                    document.setSelectedLayer(null);
                return true;
            }
        };
    }


// OVERRIDES

    @Override
    protected ShapeLayer _createNewLayer() {
        // A new layer starts as a zero-sized rectangle at the origin.
        return new ShapeLayer(0, 0, ShapeLayer.Shape.RECTANGLE);
    }

    @Override
    public CharSequence getTitle() {
        return editLayerOriginalState == null ? getString(R.string.t_Shapes) : super.getTitle();
    }

    @Override
    public void onCreate(CreateReason reason) {
        super.onCreate(reason);
        // Inverse of onRefresh: the edges sit half a stroke, rounded up, inside the layer bounds.
        // Example: stroke 5 gives strokeHalf 3, so a layer at x 10 with width 50 yields rectL 13
        // and rectR 57, which onRefresh maps back to x 10 and width 50.
        int strokeHalf = (int) Math.ceil(layer.getStrokeSize() / 2f);
        rectL = layer.getX() + strokeHalf;
        rectT = layer.getY() + strokeHalf;
        rectR = layer.getX() + layer.getWidth() - strokeHalf;
        rectB = layer.getY() + layer.getHeight() - strokeHalf;
        // Handles are chosen from the shape, and the refresh writes the freshly derived edges back
        // into the layer.
        _recreateHandles();
        refresh();
    }

    @Override
    public MenuBuilder onCreateBottomMenu(MenuBuilder inbb) {
        TEApplication.getEditor();
        // Kept so onRefresh can relayout the menu after toggling option visibility.
        menuBuilder = inbb;
        MenuBuilder bb = menuBuilder;
        bb = bb.add(
                new AbstractSpinnerMenu("Shape", getString(R.string.t_Shape), layer.getShape())
                        .add("Rectangle", getString(R.string.t_Rectangle), ShapeLayer.Shape.RECTANGLE, R.drawable.baseline_crop_16_9_24)
                        .add("Oval", getString(R.string.t_Oval), ShapeLayer.Shape.ELLIPSE, R.drawable.baseline_data_usage_24)
                        .add("Line", getString(R.string.t_Line), ShapeLayer.Shape.LINE, R.drawable.baseline_line_24)
                        .setOnItemSelectedListener(new AbstractSpinnerMenu.OnItemSelectedListener<ShapeLayer.Shape>() {
                            @Override
                            public void onItemSelected(int index, ShapeLayer.Shape shape) {
                                // Picking the current shape again does nothing; a real change
                                // needs new handles because each shape uses a different handle
                                // set.
                                if (shape != layer.getShape()) {
                                    layer.setShape(shape);
                                    _recreateHandles();
                                    refresh();
                                }
                            }
                        }));
        // Fill changes only pixels, not bounds, so a render is enough instead of a full refresh;
        // onRefresh hides this option for lines.
        bb = bb.add(fillColorMnu = new ColorOpt(
                "Fill color",
                getString(R.string.t_Fill_color),
                R.drawable.baseline_format_color_fill_nobar_24,
                layer.getFillColor(),
                new ColorMenu.OnColorChangedListener() {

                    @Override
                    public void onChanged(int color, boolean isFinal) {
                        layer.setFillColor(color);
                        requestRender();
                    }
                }));
        bb = bb.add(new SubMenu(getString(R.string.t_Margin), R.drawable.baseline_border_outer_24)
                .add(new ColorOpt(
                        "Stroke color",
                        getString(R.string.t_Stroke_color),
                        R.drawable.baseline_border_color_nobar_24,
                        layer.getStrokeColor(),
                        new ColorMenu.OnColorChangedListener() {

                            @Override
                            public void onChanged(int color, boolean isFinal) {
                                layer.setStrokeColor(color);
                                requestRender();
                            }
                        }))
                .add(new PixelsOpt(
                        "Stroke width",
                        getString(R.string.t_Stroke_width),
                        R.drawable.ic_view_array_black_24dp,
                        layer.getStrokeSize(),
                        0,
                        300,
                        new OnChangedFloatListener() {
                            @Override
                            public void onChanged(float value) {
                                layer.setStrokeSize(value);
                                refresh();    // layer bounds depend on the stroke size, so the tool must be refreshed
                            }
                        }))
                .add(cornerRoundnessMnu = new PixelsOpt(
                        "Round corner",
                        getString(R.string.t_Round_corner),
                        R.drawable.baseline_rounded_corner_24,
                        layer.getRectangleRoundnessSize(),
                        0,
                        300,
                        new OnChangedFloatListener() {
                            @Override
                            public void onChanged(float value) {
                                // Roundness does not affect bounds, so only a render is requested;
                                // onRefresh shows this option only for rectangles.
                                layer.setRectangleRoundnessSize(value);
                                requestRender();
                            }
                        }))
                .add(new ButtonOpt(
                        "No stroke",
                        R.drawable.baseline_delete_24,
                        new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                layer.setStrokeSize(0);
                                refresh();    // layer bounds depend on the stroke size, so the tool must be refreshed
                                return true;
                            }
                        })));
        // The sweep submenu and both angle options are shown only for ellipses; angles do not
        // change bounds, so their listeners just render.
        bb = bb.add((sweepMnu = new SubMenu(R.string.t_Sweep, R.drawable.baseline_data_usage_24))
                        .add(sweepAngleMnu = new DegreesOpt(
                                "Sweep angle",
                                getString(R.string.t_Sweep_angle),
                                R.drawable.baseline_rotate_left_24,
                                layer.getEllipseSweepAngle(),
                                new DegreesOpt.OnChangedDegreesListener() {
                                    @Override
                                    public void onChanged(float degrees, float radians) {
                                        layer.setEllipseSweepAngleDeg(degrees);
                                        requestRender();
                                    }
                                }))
                        .add(startAngleMnu = new DegreesOpt(
                                "Start angle",
                                getString(R.string.t_Start_angle),
                                R.drawable.baseline_replay_24,
                                layer.getEllipseStartAngle(),
                                new DegreesOpt.OnChangedDegreesListener() {
                                    @Override
                                    public void onChanged(float degrees, float radians) {
                                        layer.setEllipseStartAngleDeg(degrees);
                                        requestRender();
                                    }
                                })));
        // The size sliders measure from the left and top edges, range from 1 to twice the canvas
        // size, and get the current spans written back by onRefresh.
        return bb.add(new SeekbarsSubMenu("Size", R.drawable.baseline_photo_size_select_large_24)
                        .add(
                                widthMnu = new PixelsOpt(
                                        "Width",
                                        getString(R.string.t_Width),
                                        R.drawable.baseline_swap_horiz_24,
                                        layer.getWidth(),
                                        1,
                                        getDocument().getCanvasWidth() * 2,
                                        new OnChangedFloatListener() {
                                            @Override
                                            public void onChanged(float value) {
                                                // Width moves only the right edge. Example: rectL 10
                                                // and a slider value of 40.4 give rectR 50. The
                                                // stroke is not part of this span; onRefresh adds it
                                                // to the layer size.
                                                rectR = rectL + Math.round(value);
                                                refresh();
                                            }
                                        }))
                        .add(heightMnu = new PixelsOpt(
                                "Height",
                                getString(R.string.t_Height),
                                R.drawable.baseline_swap_vert_24,
                                layer.getHeight(),
                                1,
                                getDocument().getCanvasHeight() * 2,
                                new OnChangedFloatListener() {
                                    @Override
                                    public void onChanged(float value) {
                                        rectB = rectT + Math.round(value);
                                        refresh();
                                    }
                                })))
                .add(new ButtonOpt(
                        R.string.t_Match_canvas,
                        R.drawable.baseline_fit_screen_24,
                        new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // Puts the shape's edges on the canvas border; onRefresh then
                                // extends the layer half a stroke beyond it, e.g. a stroke of 4
                                // places the layer at (-2, -2).
                                rectL = 0;
                                rectT = 0;
                                rectR = rectL + Math.round(getDocument().getCanvasWidth());
                                rectB = rectT + Math.round(getDocument().getCanvasHeight());
                                refresh();
                                return true;
                            }
                        }));
    }

    @Override
    public void onDrag(float dx, float dy) {
        // Moves the whole shape by the drag, converted from view to canvas units, without changing
        // its width or height.
        final Document d = getDocument();

        // smooth displacement
        if (Float.isNaN(dragRectL)) {
            // The first event of a drag seeds the float accumulators from the current edges.
            // Accumulating in floats keeps sub-pixel motion: three events of 0.4 canvas px would
            // each round to no movement, but the accumulator reaches 1.2 and moves the shape by 1.
            dragRectL = rectL;
            dragRectT = rectT;
        }
        dragRectL += d.getCanvasSizeX(dx);
        dragRectT += d.getCanvasSizeY(dy);

        // Spans are measured before rectL and rectT change and reapplied afterwards, so the shape
        // moves without resizing; signed spans keep an inverted line pointing the same way.
        int sw = rectR - rectL, sh = rectB - rectT;
        rectL = Math.round(dragRectL);
        rectT = Math.round(dragRectT);
        rectR = rectL + sw;
        rectB = rectT + sh;
        refresh();
    }

    @Override
    public void onDragEnd() {
        // Reset to NaN so the next drag reseeds from the edges, which handles or sliders may have
        // changed in between.
        dragRectL = Float.NaN;
        dragRectT = Float.NaN;
    }

    @Override
    public void onRefresh(ToolHandle th) {
        final ShapeLayer.Shape sh = layer.getShape();
        // Layer bounds are the normalized edges grown on every side by half the stroke, rounded
        // up, so a thick outline fits inside the layer; min and abs accept inverted edges.
        int strokeHalf = (int) Math.ceil(layer.getStrokeSize() * 0.5f);
        layer.setLocation(Math.min(rectL, rectR) - strokeHalf, Math.min(rectT, rectB) - strokeHalf);
        layer.setSize(Math.abs(rectR - rectL) + strokeHalf + strokeHalf, Math.abs(rectB - rectT) + strokeHalf + strokeHalf);

        if (sh == ShapeLayer.Shape.LINE) {
            // True when exactly one edge pair is inverted; e.g. rectL 0, rectR 10, rectT 20, rectB
            // 0 gives false XOR true, so true.
            layer.setLineSlopePositive(rectL > rectR ^ rectT > rectB);
        }
        // Visibility is recomputed on every refresh so it follows shape changes, and the menu is
        // then told to relayout.
        cornerRoundnessMnu.setVisible(sh == ShapeLayer.Shape.RECTANGLE);
        fillColorMnu.setVisible(sh != ShapeLayer.Shape.LINE);
        sweepMnu.setVisible(sh == ShapeLayer.Shape.ELLIPSE);
        startAngleMnu.setVisible(sh == ShapeLayer.Shape.ELLIPSE);
        sweepAngleMnu.setVisible(sh == ShapeLayer.Shape.ELLIPSE);
        menuBuilder.updateAfterItemsToggledVisibility();
        // The sliders show the span without the stroke, matching what their listeners set.
        widthMnu.setValue(Math.abs(rectR - rectL));
        heightMnu.setValue(Math.abs(rectB - rectT));
        // The superclass runs last, after the layer already reflects the new edges.
        super.onRefresh(th);
    }

}
