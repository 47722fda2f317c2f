/*
 * Draws a frame around a rectangle as four strips placed just outside it, all rendered by one
 * filter program. draw converts the edge size into original units using the renderer zoom, then
 * for each strip gets a view matrix from the base class, hands it to the filter and draws. The
 * rectangle is copied in by setRect and serialized by hand.
 */
package com.solvelin.tengine.drawables.rectangleEdge;

import android.graphics.Rect;

import com.solvelin.TextureEditor.filters.FilterProgram;
import com.solvelin.appsupport.helper.OH;
import com.solvelin.appsupport.helper.SerializableHelper;
import com.solvelin.tengine.drawables.TDrawable;
import com.solvelin.tengine.programs.TProgram;
import com.solvelin.tengine.renderer.TRenderer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 *
 * Draw 4 rectangles minus center
 */
public abstract class TRectangleEdgeDrawable<P extends FilterProgram> extends TDrawable<TProgram> {

	private static final long serialVersionUID = 5209318426741053446L;

	protected transient Rect rect = new Rect();

	private float edgeSize_v;

	private final P filter;


	TRectangleEdgeDrawable(P filter, float edgeSize_v) {
		this.filter = filter;
		setEdgeSize_v(edgeSize_v);

	}

	/**
	 * android.graphics.Rect is not Serializable, so it is read back here after the default fields,
	 * in the order writeObject wrote it.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		rect = SerializableHelper.readRect(in);
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		SerializableHelper.writeRect(out, rect);
	}

	protected void _updateMatrixAndDraw(TRenderer renderer, float left_on_original, float top_on_original, float width_on_original, float height_on_original) {
		// The lock keeps the filter's resolution and transform from being changed by another
		// thread between setting them and drawing.
		synchronized (filter) {
			// main draw method
			filter.setResAlias(0, 0, rect.width(), rect.height());  // u v of w and h
			float[] viewMatrix = _createViewMatrix(renderer, left_on_original, top_on_original, width_on_original, height_on_original);
			filter.setVertexTransform(viewMatrix);
			filter.draw();
		}
	}

	@Override
	public void draw(TRenderer renderer) {
		// Dividing by the view zoom converts the edge size to original units, e.g. edge size 2 at
		// zoom 2 gives 1; without a renderer the size is used unchanged.
		float borderWidth = edgeSize_v / (renderer != null ? renderer.getViewZoomX() : 1);
		float borderHeight = edgeSize_v / (renderer != null ? renderer.getViewZoomY() : 1);

		if (rect.width() <= 0 || rect.height() <= 0)
			return;

		// E.g. rect 10,20 to 110,70 with border 1 gives strips at (9,19) 1x52, (110,19) 1x52,
		// (10,19) 100x1 and (10,70) 100x1; the side strips cover the corners.
		int width = rect.width();
		int height = rect.height();

		// separate in cross, 2 vertical edges + 2 horizontal edges
		// left edge, including the top and bottom corners
		float left_on_original = rect.left - borderWidth;
		float top_on_original = rect.top - borderHeight;
		float width_on_original = borderWidth;
		float height_on_original = height + borderHeight + borderHeight; // + top + bottom
		_updateMatrixAndDraw(renderer, left_on_original, top_on_original, width_on_original, height_on_original);

		// right edge, including the top and bottom corners
		left_on_original = rect.right;
		top_on_original = rect.top - borderHeight;
		width_on_original = borderWidth;
		height_on_original = height + borderHeight + borderHeight;
		_updateMatrixAndDraw(renderer, left_on_original, top_on_original, width_on_original, height_on_original);

		// top edge
		left_on_original = rect.left;
		top_on_original = rect.top - borderHeight;
		width_on_original = width;
		height_on_original = borderHeight;
		_updateMatrixAndDraw(renderer, left_on_original, top_on_original, width_on_original, height_on_original);

		// bottom edge, same height as top
		left_on_original = rect.left;
		top_on_original = rect.bottom;
		width_on_original = width;
		// height_on_original still holds borderHeight from the top edge, which is why it is not
		// reassigned.
		_updateMatrixAndDraw(renderer, left_on_original, top_on_original, width_on_original, height_on_original);
	}

	public void setEdgeSize_v(float edgeSize_v) {
		this.edgeSize_v = edgeSize_v;
	}

	public void setRect(Rect rect) {
		this.rect.set(rect);
	}

	@Override
	public String toString() {
		return OH.format(this, "rect=%s, edgeSize_v=%.2f", rect, edgeSize_v);
	}

}
