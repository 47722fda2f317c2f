/*
 * Lets the user move one layer around the canvas, either by dragging or with bottom-menu buttons
 * that snap it to an edge, to the centre, or to either side of the centre line. onCreate copies
 * the layer's state and caches the canvas size; the buttons read that size, and cancel and reset
 * restore that copy. Every change is written straight to the layer and followed by a render
 * request. On a positive conclusion the current state is committed as one ApplyStateCommand;
 * otherwise the layer goes back to the copy.
 */
package com.solvelin.TextureEditor.tools;

import android.view.MenuItem;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.commands.ApplyStateCommand;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.appsupport.components.menu.ButtonMenu;
import com.solvelin.appsupport.components.menu.MenuBuilder;
import com.solvelin.appsupport.helper.MH;

/**
 * Edits a single layer, held in the field below, for the tool's whole life.
 */
public class AlignTool extends Tool<Layer, Tool.Info<Layer>> {
	public static final long serialVersionUID = 6740163513200396499L;

	private Layer<Layer.State> layer;
	/**
	 * Copy of the layer state taken in onCreate, so cancel and reset can put the layer back as it
	 * was before any button or drag.
	 */
	private Layer.State layerOriginalState;

	/**
	 * Cached once in onCreate and read only by the menu buttons; onDrag asks the document for the
	 * size on every event instead.
	 */
	private int canvasWidth, canvasHeight;

	// Sub-pixel drag movement carried over between drag events.
	private transient float dragRemX, dragRemY;

	public AlignTool(Layer layer) {
		super(getNewInfo());
		this.layer = layer;
	}

	public static Tool.Info<Layer> getNewInfo() {
		return new Tool.Info<Layer>(R.string.t_Align, R.drawable.baseline_align_horizontal_right_24, "Align", "main menu") {
			private static final long serialVersionUID = 8271649586488852834L;

			@Override
			public AlignTool createTool(Layer layer) {
				// A tool with no layer to move cannot work, so the factory fails at once rather
				// than building one.
				if (layer == null)
					throw new IllegalStateException("Layer properties requires a layer");
				return new AlignTool(layer);
			}
		};
	}

	@Override
	protected Tool _getResetTool() {
		// The layer is rolled back before the new tool is built, so that tool starts from the
		// pre-edit position.
		layer.setState(layerOriginalState);
		getDocument().requestRender();
		return info.createTool(layer);
	}

	@Override
	public void onConclusion(boolean yes) {
		// All button and drag moves since onCreate go into one command holding the layer's current
		// state.
		if (yes)
			executeUsync(new ApplyStateCommand<Layer.State>(layer, layer.getState()));
		else {
			layer.setState(layerOriginalState);
			getDocument().requestRender();
		}
	}

	@Override
	public void onCreate(Tool.CreateReason reason) {
		super.onCreate(reason);

		// Taken after super.onCreate so the copy reflects the layer as the tool finds it.
		layerOriginalState = layer.getState().duplicate(false, null);

		canvasWidth = getDocument().getCanvasWidth();
		canvasHeight = getDocument().getCanvasHeight();
	}

	@SuppressWarnings("deprecation")
	@Override
	public MenuBuilder onCreateBottomMenu(MenuBuilder menu) {
		final Document doc = getDocument();

		return menu
				.add(new ButtonMenu(getString(R.string.t_align_hor_left), R.drawable.baseline_align_horizontal_left_24, new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// Left edge: x = 0. If the layer is already there, the user gets a message
						// and no render is requested.
						if (layer.getX() == 0)
							TEApplication.getEditor().showMessage(getString(R.string.t_already_aligned));
						else {
							layer.setLocation(0, layer.getY());
							doc.requestRender();
						}
						return true;
					}
				}, null))
				.add(new ButtonMenu(getString(R.string.t_align_ver_top), R.drawable.baseline_align_vertical_top_24, new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						if (layer.getY() == 0)
							TEApplication.getEditor().showMessage(getString(R.string.t_already_aligned));
						else {
							layer.setLocation(layer.getX(), 0);
							doc.requestRender();
						}
						return true;
					}
				}, null))
				.add(new ButtonMenu(getString(R.string.t_align_hor_center), R.drawable.baseline_align_horizontal_center_24, new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// Integer division truncates: canvas 64 and width 20 give x = 22, while
						// width 21 gives 43 / 2 = 21.
						int newX = (canvasWidth - layer.getWidth()) / 2;
						if (layer.getX() == newX)
							TEApplication.getEditor().showMessage(getString(R.string.t_already_aligned));
						else {
							layer.setLocation(newX, layer.getY());
							doc.requestRender();
						}
						return true;
					}
				}, null))
				.add(new ButtonMenu(getString(R.string.t_align_ver_center), R.drawable.baseline_align_vertical_center_24, new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						int newY = (canvasHeight - layer.getHeight()) / 2;
						if (layer.getY() == newY)
							TEApplication.getEditor().showMessage(getString(R.string.t_already_aligned));
						else {
							layer.setLocation(layer.getX(), newY);
							doc.requestRender();
						}
						return true;
					}
				}, null))
				.add(new ButtonMenu(getString(R.string.t_align_hor_right), R.drawable.baseline_align_horizontal_right_24, new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// Right edge touches the canvas edge: canvas 64 and width 20 give x = 44.
						// A layer wider than the canvas gets a negative x.
						int newX = canvasWidth - layer.getWidth();
						if (layer.getX() == newX)
							TEApplication.getEditor().showMessage(getString(R.string.t_already_aligned));
						else {
							layer.setLocation(newX, layer.getY());
							doc.requestRender();
						}
						return true;
					}
				}, null))
				.add(new ButtonMenu(getString(R.string.t_align_ver_bottom), R.drawable.baseline_align_vertical_bottom_24, new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						int newY = canvasHeight - layer.getHeight();
						if (layer.getY() == newY)
							TEApplication.getEditor().showMessage(getString(R.string.t_already_aligned));
						else {
							layer.setLocation(layer.getX(), newY);
							doc.requestRender();
						}
						return true;
					}
				}, null))
				.add(new ButtonMenu(getString(R.string.t_align_hor_out), R.drawable.baseline_hor_align_out_24, new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// Toggles the layer between two positions at the vertical centre line.
						// With canvas 64 and width 20, the first press puts x at 32 (left edge on
						// the line), the next at 12 (right edge on the line), then back to 32.
						// Unlike the other buttons, it never shows the already-aligned message.
						final int mw = canvasWidth / 2;
						int newX;
						if (layer.getX() == mw)
							newX = mw - layer.getWidth();
						else
							newX = mw;
						layer.setLocation(newX, layer.getY());
						doc.requestRender();
						return true;
					}
				}, null))
				.add(new ButtonMenu(getString(R.string.t_align_ver_out), R.drawable.baseline_ver_align_out_24, new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// Same toggle vertically: canvas height 64 and layer height 20 alternate y
						// between 32 and 12.
						final int mh = canvasHeight / 2;
						int newY;
						if (layer.getY() == mh)
							newY = mh - layer.getHeight();
						else
							newY = mh;
						layer.setLocation(layer.getX(), newY);
						doc.requestRender();
						return true;
					}
				}, null))
				;
	}

	@Override
	public void onDrag(float dx, float dy) {
		Document doc = getDocument();
		// Adding the fraction left from the last event means many small drags still add up to
		// whole-pixel moves.
		float x = layer.getX() + dragRemX;
		float y = layer.getY() + dragRemY;
		// Dividing by the view zoom turns screen pixels into canvas pixels. At zoom 4, a 2-pixel
		// finger move becomes 0.5 canvas pixels.
		x += dx / doc.getViewZoomX();
		y += dy / doc.getViewZoomY();
		// The clamp keeps x within [-width, canvasWidth], so the layer can be pushed fully off
		// either side but no further. The fraction dropped by the (int) cast is kept for the next
		// event.
		int newX = MH.clamp((int) x, -layer.getWidth(), doc.getCanvasWidth());
		int newY = MH.clamp((int) y, -layer.getHeight(), doc.getCanvasHeight());
		// If no clamping happened, the truncated fraction is kept: x = 10.7 gives newX 10 and a
		// remainder of 0.7. Because the cast truncates toward zero, x = -3.4 gives -3 and -0.4. If
		// the value was clamped, the remainder is cleared so it cannot push the layer further past
		// the limit.
		dragRemX = newX == (int) x ? x - newX : 0;
		dragRemY = newY == (int) y ? y - newY : 0;
		layer.setLocation(newX, newY);
		doc.requestRender();
	}
}
