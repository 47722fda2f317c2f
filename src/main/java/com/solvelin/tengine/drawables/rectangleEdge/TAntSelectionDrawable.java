/*
 * Rectangle edge drawn with a white and black stripe pattern and a fixed edge size of 2; its draw
 * step only forwards to the base class.
 */
package com.solvelin.tengine.drawables.rectangleEdge;

import android.graphics.Color;

import com.solvelin.TextureEditor.filters.patterns.StripesFilter;
import com.solvelin.tengine.renderer.TRenderer;

public class TAntSelectionDrawable extends TRectangleEdgeDrawable<StripesFilter> {

    private static final long serialVersionUID = -7631143909626095666L;


    public TAntSelectionDrawable() {
        super(new StripesFilter(Color.WHITE, Color.BLACK, 3), 2);
    }

    @Override
    protected void _updateMatrixAndDraw(TRenderer renderer, float left_on_original, float top_on_original, float width_on_original, float height_on_original) {
        super._updateMatrixAndDraw(renderer, left_on_original, top_on_original, width_on_original, height_on_original);
    }

}
