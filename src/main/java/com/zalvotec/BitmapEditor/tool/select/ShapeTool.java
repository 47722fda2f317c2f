/*
 * Lets the user place a rectangle, an oval or pie wedge, or a line inside an editable selection
 * rectangle, previews it over the document's layers and commits it through a ShapeCommand. The
 * style fields are written by the listeners of the options menu that buildMenu creates, and they
 * are read again on every draw. reset restores the default style and selection, and
 * shapeTypeUpdated then enables only the handles and menu entries that fit the chosen type.
 * execute takes its style values from args rather than from the fields, then selects the layer the
 * command created.
 */
package com.zalvotec.BitmapEditor.tool.select;

import com.zalvotec.debug.DIM;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MenuItem;

import com.solvelin.appsupport.components.menu.ButtonMenu;
import com.solvelin.appsupport.components.menu.ColorMenu;
import com.solvelin.appsupport.components.menu.MenuBuilder;
import com.solvelin.appsupport.components.menu.MoreSubMenu;
import com.solvelin.appsupport.components.menu.SeekbarMenu;
import com.solvelin.appsupport.components.menu.SeekbarsSubMenu;
import com.solvelin.appsupport.components.menu.SpinnerMenu;
import com.solvelin.appsupport.components.menu.SubMenu;
import com.solvelin.appsupport.components.menu.ToolbarMenu;
import com.solvelin.appsupport.helper.AH;
import com.zalvotec.BitmapEditor.BEDocument;
import com.zalvotec.BitmapEditor.BEFragment;
import com.zalvotec.BitmapEditor.R;
import com.zalvotec.BitmapEditor.SelectionListener;
import com.zalvotec.BitmapEditor.commands.ShapeCommand;
import com.zalvotec.BitmapEditor.menu.BeColorMenu;
import com.zalvotec.BitmapEditor.menu.BeSeekbarMenu;
import com.zalvotec.helpers.Geom;

import java.io.IOException;

public class ShapeTool extends AbstractEditRectSelectionTool {

	/**
	 * Reused by both passes of draw, which overwrite its style and color each time.
	 */
	private Paint shapePaint = new Paint();

	public String type;
	public int color, strokeColor, strokeWidth;
	public double cornerRoundness;
	public int startAngle, sweepAngle;

	/**
	 * Recomputed by readVals on every draw, so it follows menu changes without further calls.
	 */
	boolean hasStroke; // strokeWidth>0, visible strokeColor and not a line
	/**
	 * Menu references stay null until buildMenu runs, which is why the selection listener and
	 * shapeTypeUpdated check for null first.
	 */
	SeekbarMenu widthMnu, heightMnu;
	ButtonMenu marginMnu, cornerRoundnessMnu, strokeColorMnu, strokeWidthMnu, sweepMnu, sweepAngleMnu, startAngleMnu;
	MenuBuilder mb;

	public ShapeTool(final BEDocument doc) {
		super(doc, null);
		// Set before resetRect runs, so the first selection already reaches it; at construction
		// widthMnu is still null and only the refresh happens.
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

		// Makes the inherited fill invisible so that only the shape preview colors the selected
		// area.
		fillPaint.setColor(Color.TRANSPARENT);

		resetRect(doc);
		doc.invalidateSurfaceView();

		drawBounds = false;
	}

	private void readVals(RectF surfaceRect) {
		// For a line the second pass is skipped, so the line is drawn once, in the fill color,
		// with strokeWidth as its thickness.
		hasStroke = strokeWidth > 0 && Color.alpha(strokeColor) > 0 && !type.equals("Line");
	}

	private void resetRect(BEDocument doc) {
		if (!doc.hasSelectedLayer()) {
			selection = doc.getPainter().getCanvasRect();
			// Example: a 1000x600 canvas gives an inset of 60, so the selection becomes 880x480
			// and stays centered.
			int inset = Math.round(Math.min(selection.width(), selection.height()) * 0.1f);
			selection.inset(inset, inset);
		} else
			selection = doc.getSelectedLayer().getCanvasRect();
		// if the selection outside canvas, change it
		RectF selScaled = new RectF(selection);
		// Grows a copy by 10% of the size on each side; if even this margin does not fit the
		// canvas surface rect, the selection falls back to the central area.
		selScaled.inset(-0.1f * selection.width(), -0.1f * selection.height());
		if (!doc.getPainter().getCanvasSurfaceRectF().contains(selScaled)) {
			selection = Geom.round(doc.getPainter().getCanvasSurfaceRectF());
			// Keeps the central half in each direction, e.g. a width of 800 loses 200 on each
			// side.
			selection.inset(selection.width() / 4, selection.height() / 4);
		}
		if (selListener != null)
			selListener.onSelectionChanged(selection);
	}

	public void buildMenu(final BEFragment frag, ToolbarMenu toolbarMnu, final MenuBuilder outMB, final boolean resetFirst) {
		final BEDocument doc = frag.getCurTab();
		this.mb = outMB;

		// Resetting first means the menu items below are built from the default values.
		if (resetFirst)
			reset(doc);

		outMB.add(new SpinnerMenu(frag.t(R.string.Shape), type)
				.add(frag.t(R.string.Rectangle), "Rectangle", R.drawable.ic_crop_16_9_black_24dp)
				.add(frag.t(R.string.Oval), "Oval", R.drawable.ic_data_usage_black_24dp)
				.add(frag.t(R.string.Line), "Line", R.drawable.ic_line_black_24dp)
				.setOnItemSelectedListener(new SpinnerMenu.OnItemSelectedListener() {
					@Override
					public void onItemSelected(int pos, String val) {
						// Ignores the choice while the fragment refuses new actions, so the type
						// stays as it was.
						if (frag.noNewActionAllowed())
							return;
						type = val;
						shapeTypeUpdated();
						doc.refreshFast();
					}
				}))
				.add(new BeColorMenu(frag.t(R.string.Fill_Color), R.drawable.ic_format_color_fill_black_24dp, color, frag.activity,
						new ColorMenu.OnColorChangedListener() {
							@Override
							public void onChanged(int color, boolean isLive) {
								ShapeTool.this.color = color;
							}
						}, BEFragment.getOnShowColorPopupWindowListener(doc)))

				.add(marginMnu = new SubMenu(frag.t(R.string.Margin), R.drawable.ic_corner_black_24dp)
						.add(cornerRoundnessMnu = new BeSeekbarMenu(frag.t(R.string.Round_Corner), R.drawable.ic_corner_black_24dp,
								frag.activity, cornerRoundness, 0, 1, true, 0, null, new SeekbarMenu.OnChangedListener() {
							@Override
							public void onChanged(double val) {
								cornerRoundness = val;
							}
						}))
						.add(strokeColorMnu = new BeColorMenu(frag.t(R.string.Stroke_Color), R.drawable.ic_border_color_black_24dp,
								strokeColor, frag.activity, new ColorMenu.OnColorChangedListener() {
							@Override
							public void onChanged(int strokeColor, boolean isLive) {
								ShapeTool.this.strokeColor = strokeColor;
							}
						}, BEFragment.getOnShowColorPopupWindowListener(doc)))
						.add(strokeWidthMnu = new BeSeekbarMenu(frag.t(R.string.Stroke_Width), R.drawable.ic_view_array_black_24dp,
								frag.activity, strokeWidth, 0, 100, false, 0, null, new SeekbarMenu.OnChangedListener() {
							@Override
							public void onChanged(double val) {
								strokeWidth = (int) val;
							}
						})))

				.add(sweepMnu = new SubMenu(frag.t(R.string.Sweep), R.drawable.ic_data_usage_black_24dp)
						.add(sweepAngleMnu = new BeSeekbarMenu(frag.t(R.string.Sweep_Angle), R.drawable.ic_rotate_left_black_24dp,
								frag.activity, sweepAngle, 0, 360, false, 0, null, new SeekbarMenu.OnChangedListener() {
							@Override
							public void onChanged(double val) {
								sweepAngle = (int) val;
							}
						}))
						.add(startAngleMnu = new BeSeekbarMenu(frag.t(R.string.Start_Angle), R.drawable.ic_replay_black_24dp, frag.activity,
								startAngle, 0, 360, false, 0, null, new SeekbarMenu.OnChangedListener() {
							@Override
							public void onChanged(double val) {
								startAngle = (int) val;
							}
						})))

				.add(new MoreSubMenu()
						.add(new SeekbarsSubMenu("Size", R.drawable.ic_photo_size_select_large_black_24dp)
								.add(widthMnu = new BeSeekbarMenu(frag.t(R.string.Width), R.drawable.ic_swap_horiz_black_24dp, frag.activity,
										selection.width(), 1, this.doc.getPainter().getCanvasRect().width() * 2, false, 0, null,
										new SeekbarMenu.OnChangedListener() {
											@Override
											public void onChanged(double val) {
												// Only the right edge moves, and the left edge stays
												// anchored; the height seekbar moves only the bottom
												// edge in the same way.
												selection.right = selection.left + (int) val;
											}
										}))
								.add(heightMnu = new BeSeekbarMenu(frag.t(R.string.Height), R.drawable.ic_swap_vert_black_24dp, frag.activity,
										selection.height(), 1, this.doc.getPainter().getCanvasRect().height() * 2, false, 0, null,
										new SeekbarMenu.OnChangedListener() {
											@Override
											public void onChanged(double val) {
												selection.bottom = selection.top + (int) val;
											}
										})))
						.add(new ButtonMenu(frag.t(R.string.Reset), R.drawable.ic_backspace_black_24dp, new MenuItem.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem item) {
								// Routes the reset through the fragment's action handling instead
								// of calling reset directly.
								frag.doAction(BEFragment.ToolAction.ResetOptions, frag.curAType, BEFragment.MenuType.OptionsMenu);
								return true;
							}
						}, null)));
	}

	@Override
	public void initInterface(boolean isOptionsMenu) {
	}

	@Override
	public void draw(BEDocument doc, BEDocument.DrawArgs drawArgs) throws IOException {
		// Layers are drawn first so the preview sits on top of them, and the handles are drawn
		// last, above everything.
		drawArgs.draw(doc.getLayers());

		Canvas canvas = drawArgs.surface;

		// Sorting gives positive width and height even when the selection was dragged inverted,
		// while selection itself keeps its orientation for the line case.
		RectF surfaceRect = drawArgs.painter.getSurfaceRectF(Geom.sort(selection));
		readVals(surfaceRect);
		if (surfaceRect != null) {
			shapePaint.setStrokeWidth(strokeWidth);
			shapePaint.setAntiAlias(true);
			// Pass 1 fills and pass 2 strokes, so the outline lies over the fill.
			for (int pass = 1; pass <= 2; pass++) {
				boolean isStroke = (pass == 2);
				if (isStroke && !hasStroke)
					continue;

				shapePaint.setStyle(isStroke ? Paint.Style.STROKE : Paint.Style.FILL);
				shapePaint.setColor(isStroke ? strokeColor : color);
				if (type.equals("Rectangle")) {
					if (cornerRoundness > 0) {
						// Example: a roundness of 0.25 on a 200x100 rect gives a radius of
						// 0.25*100/2 = 12.5, and a roundness of 1 rounds to half the shorter side.
						float cornerSize = (float) (cornerRoundness * Math.min(surfaceRect.width(), surfaceRect.height()) / 2D);
						canvas.drawRoundRect(surfaceRect, cornerSize, cornerSize, shapePaint);
					} else
						canvas.drawRect(surfaceRect, shapePaint);
				} else if (type.equals("Oval")) {
					// useCenter true draws a pie wedge, and the default 360-degree sweep gives a
					// full oval.
					canvas.drawArc(surfaceRect, startAngle, sweepAngle, true, shapePaint);
				} else if (type.equals("Line")) {
					// Exactly one inverted axis, e.g. dragged right to left but top to bottom,
					// means the line runs from the top-right to the bottom-left of the sorted
					// rect.
					if (selection.left > selection.right ^ selection.top > selection.bottom) {
						canvas.drawLine(surfaceRect.right, surfaceRect.top, surfaceRect.left, surfaceRect.bottom, shapePaint);
					} else {
						canvas.drawLine(surfaceRect.left, surfaceRect.top, surfaceRect.right, surfaceRect.bottom, shapePaint);
					}
				} else
					doc.frag.msg("Error: invalid type");
			}
		}

		drawHandlers(doc, drawArgs);
	}

	@Override
	public void execute(BEDocument doc, boolean doIt, Object[] args) {
		// The unboxing casts must match the order and boxed types of args exactly; a wrong type
		// there throws ClassCastException.
		ShapeCommand cmd = new ShapeCommand(doc, selection,
				(String) args[0],
				(int) (Integer) args[1], (int) (Integer) args[2], (int) (Integer) args[3],
				(boolean) (Boolean) args[4], (int) (Integer) args[5], (float) (Float) args[6], (int) (Integer) args[7]);
		doc.executeCommand(cmd);
		doc.layersHistory.setSelectedLayer(cmd.lastExecutionInfo.newLayer);
	}

	public void reset(BEDocument doc) {
		type = "Rectangle";
		// Defaults: a semi-transparent fill, an opaque stroke and a full 360-degree sweep.
		color = Color.parseColor("#88BBA152");
		cornerRoundness = 0.25F;
		strokeColor = Color.parseColor("#FF999378");
		strokeWidth = DIM.px(frag.activity, 3F);
		startAngle = 0;
		sweepAngle = 360;
		resetRect(doc);
		// Runs after type is set, so the handles and the visible menu items match the default
		// rectangle.
		shapeTypeUpdated();
		doc.refreshFast();
	}

	// resizes the selection to the given size, keeping its center
	public void setSize(BEDocument doc, Rect size) {
		int dw = size.width() - selection.width();
		int dh = size.height() - selection.height();

		// Splits the difference with floor and ceil so the width changes by exactly dw. Example:
		// dw=5 moves left by 2 and right by 3, and dw=-5 moves left in by 3 and right in by 2.
		selection.left -= Math.floor(dw / 2F);
		selection.right += Math.ceil(dw / 2F);
		selection.top -= Math.floor(dh / 2F);
		selection.bottom += Math.ceil(dh / 2F);
		doc.refreshFast();
	}

	public void shapeTypeUpdated() {
		// Clears every handle so each branch below only has to switch on the ones it needs.
		useHandleBL = useHandleTR =
				useHandleBR = useHandleTL =
						useHandleB = useHandleT =
								useHandleR = useHandleL = false;
		if ("Line".equals(type)) {
			useHandleBR = true;
			useHandleTL = true;
		} else if (type.startsWith("Oval")) {
			useHandleB = true;
			useHandleT = true;
			useHandleR = true;
			useHandleL = true;
		} else { // rectangle
			useHandleBL = true;
			useHandleTR = true;
			useHandleBR = true;
			useHandleTL = true;
			useHandleB = true;
			useHandleT = true;
			useHandleR = true;
			useHandleL = true;
		}

		if (marginMnu != null) {
			cornerRoundnessMnu.setVisible(type.equals("Rectangle"));
			// Stroke color is hidden for lines because their stroke pass never runs; stroke width
			// stays visible, since it sets the line's thickness.
			strokeColorMnu.setVisible(!type.equals("Line"));

			sweepMnu.setVisible(type.equals("Oval"));
			startAngleMnu.setVisible(type.equals("Oval"));
			sweepAngleMnu.setVisible(type.equals("Oval"));

			// Lets the builder lay out the menu again after the visibility changes.
			mb.updateAfterItemsToggledVisibility();
		}
	}


}
