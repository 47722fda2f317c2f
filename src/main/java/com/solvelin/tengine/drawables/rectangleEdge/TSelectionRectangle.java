/*
 * Rectangle edge drawn in a single color: the constructor wraps the given ARGB value in a color
 * filter and passes the edge size through, and the draw step only forwards to the base class.
 */
package com.solvelin.tengine.drawables.rectangleEdge;

import com.solvelin.TextureEditor.filters.patterns.ColorFilter;
import com.solvelin.tengine.renderer.TRenderer;

public class TSelectionRectangle extends TRectangleEdgeDrawable<ColorFilter> {

    private static final long serialVersionUID = -568441094524985208L;

    public TSelectionRectangle(int argb, float edgeSize_v) {
        super(new ColorFilter(argb), edgeSize_v);

    }

    @Override
    protected void _updateMatrixAndDraw(TRenderer renderer, float left_on_original, float top_on_original, float width_on_original, float height_on_original) {
        super._updateMatrixAndDraw(renderer, left_on_original, top_on_original, width_on_original, height_on_original);
    }

}
