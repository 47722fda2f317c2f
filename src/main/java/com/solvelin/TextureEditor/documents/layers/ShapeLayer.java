/*
 * Draws a rectangle, ellipse or line whose settings all live in the layer state. Those settings
 * are mirrored into a filter of the matching shape type. setShape builds that filter, then pushes
 * the colors, the stroke size and the geometry into it. Each setter updates the state first and
 * then the filter. _updateShapeData turns the state and the current width and height into filter
 * geometry, so it reruns after resizes and geometry changes.
 */
package com.solvelin.TextureEditor.documents.layers;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.EditableLayer;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.shapes.EllipseShapeFilter;
import com.solvelin.TextureEditor.filters.shapes.LineShapeFilter;
import com.solvelin.TextureEditor.filters.shapes.RectangleShapeFilter;
import com.solvelin.TextureEditor.filters.shapes.abstracts.ShapeFilter;
import com.solvelin.TextureEditor.tools.ShapeTool;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.appsupport.helper.OH;
import com.solvelin.tengine.renderer.TRenderer;

/**
 * Editable layer drawing a rectangle, ellipse or line shape.
 */
public class ShapeLayer extends Layer<ShapeLayer.State> implements EditableLayer<ShapeLayer> {

	private static final long serialVersionUID = 4232039210413204943L;

	/**
	 * Each shape kind carries the string resource id of its display name.
	 */
	public enum Shape {
		RECTANGLE(R.string.t_Rectangle), ELLIPSE(R.string.t_Oval), LINE(R.string.t_Line);

		public int nameResId;

		Shape(int nameResId) {
			this.nameResId = nameResId;
		}
	}

	/**
	 * Kept in step with state.shape by setShape, which creates it. _updateShapeData casts it to
	 * the filter class for that shape.
	 */
	private ShapeFilter shapeFilter;

	/** State-derived constructor */
	private ShapeLayer(State state, Shape shape) {
		super(state);
		setShape(shape);
	}

	public ShapeLayer(int width, int height, Shape shape) {
		super(new State(width, height));
		setShape(shape);
	}

	private void _updateShapeData() {

		float w = state.width, h = state.height;

		shapeFilter.setStrokeSize(state.strokeSize);
		if (state.shape == Shape.RECTANGLE) {
			RectangleShapeFilter sf = (RectangleShapeFilter) shapeFilter;
			// Roundness is clamped to half of each side: a 200x60 layer with roundness 40 gets
			// (40, 30).
			float roundnessX = Math.min(state.rectangleRoundnessSize, w / 2f);
			float roundnessY = Math.min(state.rectangleRoundnessSize, h / 2f);
			sf.u_roundnessSize_c.set(roundnessX, roundnessY);
		} else if (state.shape == Shape.ELLIPSE) {
			EllipseShapeFilter sf = (EllipseShapeFilter) shapeFilter;
			sf.setEllipseSweepRange(state.ellipseStartAngleDeg, state.ellipseSweepAngleDeg);
		} else if (state.shape == Shape.LINE) {
			LineShapeFilter sf = (LineShapeFilter) shapeFilter;
			// Line endpoints are inset by half the stroke size. For example, w=100, h=50 and
			// stroke 20 give the positive-slope endpoints (10,40) and (90,10).
			float wh = state.strokeSize * 0.5f;
			if (state.lineSlopePositive)
				sf.setAB(wh, h - wh, w - wh, wh);
			else
				sf.setAB(wh, wh, w - wh, h - wh);
		}
	}

	@Override
	protected void _drawFiltered(TRenderer renderer) {
		painter.paint(shapeFilter, getBounds(), renderer, this);
	}

	@Override
	public ShapeLayer duplicate(boolean deep) {
		// State.duplicate ignores the deep flag, because every shape field is a primitive or an
		// enum constant.
		return _duplicateFieldsTo(new ShapeLayer(state.duplicate(deep, "copy"), state.shape));
	}

	@Override
	public Tool.Info<ShapeLayer> getEditToolInfo() {
		return ShapeTool.getNewInfo();
	}

	public float getEllipseStartAngle() {
		return state.ellipseStartAngleDeg;
	}

	public float getEllipseSweepAngle() {
		return state.ellipseSweepAngleDeg;
	}

	public int getFillColor() {
		return state.fillColor;
	}

	public boolean getLineSlopePositive() {
		return state.lineSlopePositive;
	}

	public float getRectangleRoundnessSize() {
		return state.rectangleRoundnessSize;
	}

	public Shape getShape() {
		return state.shape;
	}

	public int getStrokeColor() {
		return state.strokeColor;
	}

	public float getStrokeSize() {
		return state.strokeSize;
	}

	public void setEllipseStartAngleDeg(float angle) {
		state.ellipseStartAngleDeg = angle;
		_updateShapeData();
	}

	public void setEllipseSweepAngleDeg(float sweep) {
		state.ellipseSweepAngleDeg = sweep;
		_updateShapeData();
	}

	/**
	 * Colors go straight to the filter without _updateShapeData, because they do not affect
	 * geometry.
	 */
	public void setFillColor(int color) {
		state.fillColor = color;
		shapeFilter.setFillColor(color);
	}

	public void setLineSlopePositive(boolean positive) {
		state.lineSlopePositive = positive;
		_updateShapeData();
	}

	public void setRectangleRoundnessSize(float rectangleRoundnessSize) {
		state.rectangleRoundnessSize = rectangleRoundnessSize;
		_updateShapeData();
	}

	public void setShape(Shape shape) {
		state.shape = shape;

		// The color passed to each constructor is overwritten by the state's fill and stroke
		// colors just below.
		if (shape == Shape.ELLIPSE)
			shapeFilter = new EllipseShapeFilter(0xffff0000);
		else if (shape == Shape.RECTANGLE)
			shapeFilter = new RectangleShapeFilter(0xffff0000);
		else if (shape == Shape.LINE)
			shapeFilter = new LineShapeFilter(0xffff0000);
		else
			throw new IllegalArgumentException("Unexpected layer shape: " + shape);

		// A new filter starts without the layer's values, so they are reapplied from the state.
		// setStrokeSize also runs _updateShapeData.
		setFillColor(state.fillColor);
		setStrokeColor(state.strokeColor);
		setStrokeSize(state.strokeSize);

		_updateShapeData();
	}

	@Override
	public void setSize(int width, int height) {
		// Geometry depends on width and height, so it is recomputed after the base resize.
		super.setSize(width, height);
		_updateShapeData();
	}

	@Override
	public void setState(State s) {
		super.setState(s);

		// A restored state may hold a different shape, and the old filter would not match it.
		setShape(s.shape);
	}

	public void setStrokeColor(int color) {
		state.strokeColor = color;
		shapeFilter.setStrokeColor(color);
	}

	/**
	 * Stroke size also moves the line endpoints, so geometry is refreshed here.
	 */
	public void setStrokeSize(float strokeSize) {
		state.strokeSize = strokeSize;
		_updateShapeData();
	}

	public static class State extends Layer.State {

		private static final long serialVersionUID = 4075758904807391486L;

		protected Shape shape = Shape.RECTANGLE; // default shape

		// defaults
		protected int fillColor = 0xcc9c927b;
		protected int strokeColor = 0xff9c927b;
		protected float strokeSize = 20;
		protected float rectangleRoundnessSize = 0;
		protected float ellipseSweepAngleDeg = 0;
		protected float ellipseStartAngleDeg = 0;
		protected boolean lineSlopePositive = false;

		public State(int width, int height) {
			super(width, height);
		}

		/**
		 * Copies the shape settings first, then lets the base class copy the size and other base
		 * fields.
		 */
		public <S extends State> S copyTo(S state, String nameSuffix) {
			state.shape = shape;
			state.fillColor = fillColor;
			state.strokeColor = strokeColor;
			state.strokeSize = strokeSize;
			state.rectangleRoundnessSize = rectangleRoundnessSize;
			state.ellipseSweepAngleDeg = ellipseSweepAngleDeg;
			state.ellipseStartAngleDeg = ellipseStartAngleDeg;
			state.lineSlopePositive = lineSlopePositive;

			return super.copyTo(state, nameSuffix);
		}

		@Override
		public State duplicate(boolean deep, String nameSuffix) {
			return copyTo(new State(width, height), nameSuffix);
		}

		@Override
		public int getVisualHash() {
			// Every shape setting feeds the hash, so changing any one of them changes the visual
			// hash.
			return OH.hash(super.getVisualHash(), shape.hashCode(), OH.hash(fillColor), OH.hash(strokeColor), OH.hash(strokeSize),
					OH.hash(rectangleRoundnessSize), OH.hash(ellipseSweepAngleDeg), OH.hash(ellipseStartAngleDeg), OH.hash(lineSlopePositive));
		}
	}
}
