/*
 * Lets the user mark a rectangle on the canvas and apply a selection command of the chosen type
 * (crop, delete, separate or duplicate) to the layer. The rectangle lives in selection and is
 * edited three ways: by eight handles, by dragging, and by bottom-menu options that show each side
 * as an offset from the target bounds. Every edit path calls _updateLoc or _updateSize so the
 * other views stay in step. While the tool is active the target, or all layers, is drawn through
 * an inner layer that scissors rendering to the selection, and an ant outline is copied from the
 * rectangle on each refresh. Confirming first checks that the selection overlaps the canvas, then
 * runs a SelectCommand with the unclipped selection.
 */
package com.solvelin.TextureEditor.tools;

import android.graphics.Rect;
import android.view.MenuItem;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.commands.SelectCommand;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.tools.abstracts.RasterizedLayerTool;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.tools.opts.ButtonOpt;
import com.solvelin.TextureEditor.tools.opts.CheckOpt;
import com.solvelin.TextureEditor.tools.opts.PixelsOpt;
import com.solvelin.TextureEditor.tools.opts.PixelsXYOpt;
import com.solvelin.TextureEditor.tools.opts.listeners.OnChangedFloatListener;
import com.solvelin.appsupport.components.menu.MenuBuilder;
import com.solvelin.appsupport.components.menu.SeekbarsSubMenu;
import com.solvelin.appsupport.helper.SerializableHelper;
import com.solvelin.tengine.context.TContext;
import com.solvelin.tengine.context.TEgl;
import com.solvelin.tengine.drawables.rectangleEdge.TAntSelectionDrawable;
import com.solvelin.tengine.renderer.TRenderer;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Geom;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import static java.lang.Math.abs;
import static java.lang.Math.ceil;
import static java.lang.Math.floor;

public class SelectTool extends RasterizedLayerTool {
	private static final long serialVersionUID = 8751373619368893925l;

	/**
	 * Serialized with the tool, unlike the transient menu options; _setType pushes it to the check
	 * options.
	 */
	protected SelectCommand.Type type;
	private transient CheckOpt optTypeCrop;
	private transient CheckOpt optTypeDelete;
	private transient CheckOpt optTypeSeparate;
	private transient CheckOpt optTypeDuplicate;
	private transient PixelsOpt optPosLeft, optPosRight, optPosTop, optPosBottom;
	private transient PixelsXYOpt optSize;

	/**
	 * Transient, so writeObject and readObject carry them through SerializableHelper. targetBounds
	 * is the reference the menu offsets are measured from, and selection can become inverted (left
	 * > right) when handles cross.
	 */
	private transient Rect targetBounds, selection;
	private final TAntSelectionDrawable ant = new TAntSelectionDrawable();
	/**
	 * Fractional drag distance in canvas units that has not yet been applied to the integer
	 * selection.
	 */
	private float dragX = 0, dragY = 0;


	public SelectTool(Layer layer) {
		this(layer, SelectCommand.Type.DELETE);
	}

	public SelectTool(Layer layer, SelectCommand.Type type) {
		this(getNewInfo(), layer, type);
	}

	protected SelectTool(Tool.Info<Layer> info, Layer layer, SelectCommand.Type type) {
		super(info, layer);
		this.type = type;
	}

	/**
	 * Adds four corner handles, then four edge-midpoint handles. onApplyConstraints places each
	 * handle on its point of the selection, and onUpdateConstraints writes the dragged position
	 * back into only the sides that point controls, then updates the menu values.
	 */
	private void _addHandles() {
		addHandle(new ToolHandle() {
			private static final long serialVersionUID = 3297492892525352047l;

			@Override
			public void onApplyConstraints() {
				_setXY(selection.left, selection.top);
			}

			@Override
			public void onUpdateConstraints(float vx, float vy) {
				// Rounding snaps the corner to whole pixels, so a drag to 10.6 sets left to 11.
				selection.left = Math.round(vx);
				selection.top = Math.round(vy);
				_updateLocAndSize();
			}
		});
		addHandle(new ToolHandle() {
			private static final long serialVersionUID = -8376888275824067829l;

			@Override
			public void onApplyConstraints() {
				_setXY(selection.right, selection.top);
			}

			@Override
			public void onUpdateConstraints(float vx, float vy) {
				selection.right = Math.round(vx);
				selection.top = Math.round(vy);
				_updateLocAndSize();
			}
		});
		addHandle(new ToolHandle() {
			private static final long serialVersionUID = 4119511433193473239l;

			@Override
			public void onApplyConstraints() {
				_setXY(selection.left, selection.bottom);
			}

			@Override
			public void onUpdateConstraints(float vx, float vy) {
				selection.left = Math.round(vx);
				selection.bottom = Math.round(vy);
				_updateLocAndSize();
			}
		});
		addHandle(new ToolHandle() {
			private static final long serialVersionUID = -988058968201110434l;

			@Override
			public void onApplyConstraints() {
				_setXY(selection.right, selection.bottom);
			}

			@Override
			public void onUpdateConstraints(float vx, float vy) {
				selection.right = Math.round(vx);
				selection.bottom = Math.round(vy);
				_updateLocAndSize();
			}
		});

		addHandle(new ToolHandle() {
			private static final long serialVersionUID = 1476461122313627027l;

			@Override
			public void onApplyConstraints() {
				// Midpoint handles sit on the exact center, which may be a half pixel, but move
				// only their own side.
				_setXY(selection.exactCenterX(), selection.top);
			}

			@Override
			public void onUpdateConstraints(float vx, float vy) {
				// Only top changes and the x of the drag is ignored, so left and right stay put.
				selection.top = Math.round(vy);
				_updateLocAndSize();
			}
		});
		addHandle(new ToolHandle() {
			private static final long serialVersionUID = 5015089437270328294l;

			@Override
			public void onApplyConstraints() {
				_setXY(selection.exactCenterX(), selection.bottom);
			}

			@Override
			public void onUpdateConstraints(float vx, float vy) {
				selection.bottom = Math.round(vy);
				_updateLocAndSize();
			}
		});
		addHandle(new ToolHandle() {
			private static final long serialVersionUID = 7367511075514614422l;

			@Override
			public void onApplyConstraints() {
				_setXY(selection.left, selection.exactCenterY());
			}

			@Override
			public void onUpdateConstraints(float vx, float vy) {
				selection.left = Math.round(vx);
				_updateLocAndSize();
			}
		});
		addHandle(new ToolHandle() {
			private static final long serialVersionUID = 1715639963786363579l;

			@Override
			public void onApplyConstraints() {
				_setXY(selection.right, selection.exactCenterY());
			}

			@Override
			public void onUpdateConstraints(float vx, float vy) {
				selection.right = Math.round(vx);
				_updateLocAndSize();
			}
		});
	}

	@Override
	protected void _removeAllHandles() {
		Document doc = getDocument();
		// Removes the ant outline added in onCreate along with the handles.
		doc.removeDrawables(ant);
		super._removeAllHandles();
	}

	/**
	 * Relies on the four check options already being built by the bottom menu; exactly one of them
	 * ends up checked.
	 */
	private void _setType(SelectCommand.Type type) {
		this.type = type;
		optTypeCrop.setChecked(type == SelectCommand.Type.CROP);
		optTypeDelete.setChecked(type == SelectCommand.Type.DELETE);
		optTypeSeparate.setChecked(type == SelectCommand.Type.SEPARATE);
		optTypeDuplicate.setChecked(type == SelectCommand.Type.DUPLICATE);
	}

	private void _updateLoc() {
		// Each side is shown relative to the matching target side, so an untouched selection reads
		// 0 on all four; a left of 12 against a target left of 10 shows 2.
		optPosLeft.setValue(selection.left - targetBounds.left);
		optPosRight.setValue(selection.right - targetBounds.right);
		optPosTop.setValue(selection.top - targetBounds.top);
		optPosBottom.setValue(selection.bottom - targetBounds.bottom);
	}

	private void _updateSize() {
		optSize.setValue(selection.width(), selection.height());
	}

	private void _updateLocAndSize() {
		_updateLoc();
		_updateSize();
	}

	public static Tool.Info<Layer> getNewInfo() {
		return new Tool.Info<Layer>(R.string.t_Select, R.drawable.baseline_photo_size_select_large_24, "Select", "layer menu") {
			private static final long serialVersionUID = 1245576487730323899l;

			@Override
			public Tool createTool(Layer layer) {
				return new SelectTool(layer);
			}
		};
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// The read order must match writeObject, with targetBounds first and selection second.
		in.defaultReadObject();
		targetBounds = SerializableHelper.readRect(in);
		selection = SerializableHelper.readRect(in);
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		SerializableHelper.writeRect(out, targetBounds);
		SerializableHelper.writeRect(out, selection);
	}

	@Override
	public void onConclusion(boolean apply) {
		Document doc = getDocument();
		if (apply) {
			Rect r = Geom.intersect(selection, doc.getCanvasRect());
			if (r == null) { // Completely outside
				TEApplication.getEditor().dialogInfo(R.string.t_tool_Select_outside_canvas_title, R.string.t_tool_Select_outside_canvas_message);
			} else {
				executeUsync(new SelectCommand(selection, type));
			}
		} else {
			doc.requestRender();
		}
	}

	@Override
	public void onCreate(CreateReason reason) {
		// targetBounds, and on first creation selection, are set before super.onCreate, and
		// _setType runs after it. On interface recreation the existing selection is kept, and
		// neither the ant outline nor the handles are added again.
		Document doc = getDocument();
		targetBounds = _getTargetBounds();
		// Only at first create: copy targetBounds in selection and add ant
		if (reason != CreateReason.INTERFACE_RECREATION) {
			selection = new Rect(targetBounds);
			doc.addDrawables(ant);
		}
		super.onCreate(reason);
		_setType(type);

		// Only at first create: add handles
		if (reason != CreateReason.INTERFACE_RECREATION) {
			_addHandles();
		}

		// Draw the target (or all layers) clipped to the selection
		if (targetLayer != null) {
			// Replaces the target with the cropping layer in the same slot, keeping its draw
			// order.
			int idx = drawOverrideLayers.indexOf(targetLayer);
			drawOverrideLayers.set(idx, new CropMultiLayer());
		} else {
			// With no target, the whole list becomes one cropping layer, which itself draws every
			// document layer.
			drawOverrideLayers.clear();
			drawOverrideLayers.add(new CropMultiLayer());
		}
		doc.requestRender();
	}

	@Override
	public MenuBuilder onCreateBottomMenu(MenuBuilder menu) {
		// tb is final so the listeners can capture it. Offsets are measured from the bounds as
		// they were when the menu was built. w and h set the ranges: ±w or ±h for position, and
		// ±2w or ±2h for size.
		final Rect tb = targetBounds;
		int w = tb.width(), h = tb.height();

		menu = menu.add(optTypeCrop = new CheckOpt("Crop", getString(R.string.t_Crop), R.drawable.baseline_crop_24, false, new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				_setType(SelectCommand.Type.CROP);
				refresh();
				return false;
			}
		}));

		menu = menu.add(optTypeDelete = new CheckOpt("Delete", getString(R.string.t_Delete), R.drawable.baseline_delete_24, false, new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				_setType(SelectCommand.Type.DELETE);
				refresh();
				return false;
			}
		}));

		menu = menu.add(optTypeSeparate = new CheckOpt("Separate", getString(R.string.t_Separate), R.drawable.baseline_content_cut_24, false, new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				_setType(SelectCommand.Type.SEPARATE);
				refresh();
				return false;
			}
		}));

		menu = menu.add(optTypeDuplicate = new CheckOpt("Duplicate", getString(R.string.t_Duplicate), R.drawable.baseline_copy_all_24, false, new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				_setType(SelectCommand.Type.DUPLICATE);
				refresh();
				return false;
			}
		}));

		// Button center
		menu = menu.add(new ButtonOpt(R.string.t_Center, R.drawable.baseline_filter_center_focus_24, new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				// Centers within the target bounds using integer division; a target spanning
				// 0..100 with a selection width of 30 gives left 35. The size is kept, so only the
				// location values are updated.
				selection.offsetTo(tb.left + (tb.width() - selection.width()) / 2, tb.top + (tb.height() - selection.height()) / 2);
				_updateLoc();
				refresh();
				TEApplication.getEditor().showShortMessage(R.string.t_tool_Select_selection_already_centered);
				return true;
			}
		}));

		// Submenu position
		SeekbarsSubMenu sub_l2 = new SeekbarsSubMenu(getString(R.string.t_Position), R.drawable.baseline_gps_fixed_24);
		{
			sub_l2 = sub_l2.add(optPosLeft = new PixelsOpt("Left", getString(R.string.t_Left), R.drawable.baseline_keyboard_arrow_left_24, 0, -w, w, new OnChangedFloatListener() {
				@Override
				public void onChanged(float value) {
					// The value is an offset from the target side, the inverse of _updateLoc, so
					// only the size display needs updating.
					selection.left = tb.left + (int) value;
					_updateSize();
					refresh();
				}
			}));

			sub_l2 = sub_l2.add(optPosRight = new PixelsOpt("Right", getString(R.string.t_Right), R.drawable.baseline_keyboard_arrow_right_24, 0, -w, w, new OnChangedFloatListener() {
				@Override
				public void onChanged(float value) {
					selection.right = tb.right + (int) value;
					_updateSize();
					refresh();
				}
			}));
			sub_l2 = sub_l2.add(optPosTop = new PixelsOpt("Top", getString(R.string.t_Top), R.drawable.baseline_keyboard_arrow_up_24, 0, -h, h, new OnChangedFloatListener() {
				@Override
				public void onChanged(float value) {
					selection.top = tb.top + (int) value;
					_updateSize();
					refresh();
				}
			}));
			sub_l2 = sub_l2.add(optPosBottom = new PixelsOpt("Bottom", getString(R.string.t_Bottom), R.drawable.baseline_keyboard_arrow_down_24, 0, -h, h, new OnChangedFloatListener() {
				@Override
				public void onChanged(float value) {
					selection.bottom = tb.bottom + (int) value;
					_updateSize();
					refresh();
				}
			}));
		}
		menu = menu.add(sub_l2);

		// Size
		menu = menu.add(optSize = new PixelsXYOpt("Size", getString(R.string.t_Size), R.drawable.baseline_photo_size_select_large_24, getString(R.string.t_Width), selection.width(), -w * 2, w * 2,
				getString(R.string.t_Height), selection.height(), -h * 2, h * 2, new PixelsXYOpt.OnChange() {
			@Override
			public void onChange(float newX, float newY, PixelsXYOpt.ChangeSource source) {
				D.w("x=" + newX + ", y=" + newY);
				// The size grows from the top-left corner: right and bottom move while left and
				// top stay, and a negative width inverts the rectangle.
				selection.right = selection.left + (int) newX;
				selection.bottom = selection.top + (int) newY;
				_updateLoc();
				refresh();
			}
		}));
		return menu;
	}

	@Override
	public void onDrag(float vdx, float vdy) {
		final Document doc = getDocument();
		// The view delta is converted to canvas units and added to the carried fraction.
		dragX += doc.getCanvasSizeX(vdx);
		dragY += doc.getCanvasSizeY(vdy);
		// Move the selection only by whole pixels, keeping the remainder
		if (abs(dragX) >= 1 || abs(dragY) >= 1) {
			// Truncates toward zero so the remainder keeps its sign: 2.7 moves 2 and keeps 0.7,
			// and -1.4 moves -1 and keeps -0.4.
			int nx = (int) (dragX > 0 ? floor(dragX) : ceil(dragX));
			int ny = (int) (dragY > 0 ? floor(dragY) : ceil(dragY));
			dragX -= nx;
			dragY -= ny;
			selection.offset(nx, ny);
		}
		// Refreshes even when no whole pixel moved; the position options are synced only in
		// onDragEnd.
		refresh();
	}

	@Override
	public void onDragEnd() {
		// Drops the leftover fraction so the next drag starts from zero, then syncs the position
		// options once.
		dragX = 0;
		dragY = 0;
		_updateLoc();
	}

	@Override
	public void onRefresh(ToolHandle holdHandle) {
		// The outline is copied from the current selection before the base refresh runs.
		ant.setRect(selection);
		super.onRefresh(holdHandle);
	}

	/**
	 * Layer placed in the override list in place of the target. It owns no content of its own,
	 * only a 1x1 state, and draws the target or every document layer clipped to the current
	 * selection.
	 */
	private class CropMultiLayer extends Layer<Layer.State> {
		private static final long serialVersionUID = -6924187594950222599l;

		CropMultiLayer() {
			super(new Layer.State(1, 1));
		}

		@Override
		protected void _drawFiltered(TRenderer renderer) {
			TContext ctx = TEgl.context();
			// A sorted copy lets an inverted selection still give a valid box without changing the
			// field.
			Rect s = new Rect(selection);
			s.sort();
			// Near sides are floored and far sides ceiled, so partly covered view pixels stay
			// inside the clip.
			int l = (int) floor(renderer.getViewX_vv(s.left));
			int t = (int) floor(renderer.getViewY_vv(s.top));

			int r = (int) ceil(renderer.getViewX_vv(s.right));
			int b = (int) ceil(renderer.getViewY_vv(s.bottom));

			// Flips y because the scissor origin is at the bottom of the view; a view height of
			// 800 with t=100 and b=300 gives y1 500 and y2 700.
			int y1 = renderer.getViewHeight_v() - b;
			int y2 = renderer.getViewHeight_v() - t;
			// The previous scissor is returned here and restored after drawing, so later rendering
			// is not clipped.
			Rect saveScissor = ctx.setScissor(l, y1, r, y2);

			if (targetLayer != null) targetLayer.draw(renderer);
			else for (Layer layer : Tool.getDocument().getLayers()) {
				layer.draw(renderer);
			}

			ctx.setScissor(saveScissor);
		}

		@Override
		public void draw(TRenderer renderer) {
			// A hidden layer draws nothing.
			if (!getVisible()) return;
			_drawFiltered(renderer);
		}

		@Override
		public Layer<State> duplicate(boolean textureContentOnly) {
			// Returns itself rather than a copy, so a duplicate shares this instance and its
			// reference to the tool's selection.
			return this;
		}
	}
}
