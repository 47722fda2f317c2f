/*
 * A flood-fill tool that keeps its fill point, color, tolerance, erase flag and
 * preserve-transparency flag in fields. Any change to one of these, from a menu, a setter or a
 * touch, calls update, which builds a new FillCommand from all the fields and hands it to the
 * document's previewCommand. update does nothing while fillPoint is null. resetValues sets the
 * point to the centre of the selected layer, so reset produces a preview right away. Erase mode
 * fills with transparent and hides the color menu. draw paints the layers and then a handle at the
 * fill point.
 */
package com.zalvotec.BitmapEditor.tool;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.view.MenuItem;
import android.view.MotionEvent;

import com.solvelin.appsupport.components.menu.ButtonMenu;
import com.solvelin.appsupport.components.menu.CheckMenu;
import com.solvelin.appsupport.components.menu.ColorMenu;
import com.solvelin.appsupport.components.menu.MenuBuilder;
import com.solvelin.appsupport.components.menu.MoreSubMenu;
import com.solvelin.appsupport.components.menu.SeekbarMenu;
import com.solvelin.appsupport.components.menu.ToolbarMenu;
import com.zalvotec.BitmapEditor.BEDocument;
import com.zalvotec.BitmapEditor.BEFragment;
import com.zalvotec.BitmapEditor.BELayer;
import com.zalvotec.BitmapEditor.R;
import com.zalvotec.BitmapEditor.commands.FillCommand;
import com.zalvotec.BitmapEditor.menu.BeColorMenu;
import com.zalvotec.BitmapEditor.menu.BeSeekbarMenu;

import java.io.IOException;

public class FillTool
	extends Tool
	implements IColoredTool {
	///////////////////////////////////////////////////////////////////////////
	// CONSTANTS
	///////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////
	// PROTECTED STATIC VARIABLES
	///////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////
	// PUBLIC / PROTECTED INSTANCE VARIABLES
	///////////////////////////////////////////////////////////////////////////
	public boolean fill_erase = false;
	public boolean fill_preserve = false;
	/**
	 * In layer pixel coordinates; set by resetValues and by touches inside the layer, and draw
	 * needs it non-null.
	 */
	Point fillPoint = null;
	protected Tool.HandleDesign defaultHandleDesign;
	///////////////////////////////////////////////////////////////////////////
	// PRIVATE / PACKAGE INSTANCE VARIABLES
	///////////////////////////////////////////////////////////////////////////
	private int color;
	/**
	 * Menu range 0 to 1; resetValues sets it to the top of that range.
	 */
	protected float toleration;

	BeColorMenu colorMenu;
	CheckMenu eraseMenu;
	MenuBuilder mb;
	///////////////////////////////////////////////////////////////////////////
	// INITIALIZATION
	///////////////////////////////////////////////////////////////////////////
	public FillTool(BEDocument doc) {
		super(doc);
		allowPan = false;
		allowZoom = false;

		defaultHandleDesign = new Tool.HandleDesign();
		}
	///////////////////////////////////////////////////////////////////////////
	// ABSTRACT / PROTECTED / PRIVATE METHODS
	///////////////////////////////////////////////////////////////////////////
	private void update(BEDocument tab) {
		if(fillPoint != null) {
			// Erase swaps in Color.TRANSPARENT only for this command; the color field keeps its
			// value, so turning erase off brings the chosen color back.
			int fillColor = color;
			if(fill_erase)
				fillColor = Color.TRANSPARENT;

			// Fills every layer id the history reports as selected, seeded at the one fill point.
			FillCommand cmd = new FillCommand(tab
				, tab.layersHistory.getSelectedLayerIds()
				, fillPoint.x
				, fillPoint.y
				, fillColor
				, toleration
				, fill_preserve);
			tab.previewCommand(cmd);
			}
	}
	public boolean _pointInsideLayer(Point p, BELayer l) {
		// Bounds are inclusive: for a layer 100 wide, x from 0 to 99 passes and 100 fails; a null
		// layer always fails.
		return l != null && p.x >= 0 && p.y >= 0 && p.x <= l.getWidth() - 1 && p.y <= l.getHeight() - 1;
		}
	///////////////////////////////////////////////////////////////////////////
	// EVENTS LISTENERS
	///////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////
	// PUBLIC METHODS
	///////////////////////////////////////////////////////////////////////////
	public void buildMenu(final BEFragment frag, ToolbarMenu curMenu, MenuBuilder m, boolean first) {
		final BEDocument tab = frag.getCurTab();
		mb = m;

		// Reset comes before the menus are built, so their initial values read the freshly reset
		// fields.
		if(first)
			reset(tab);

		m
			.add(colorMenu = new BeColorMenu(frag.t(R.string.Fill_Color), R.drawable.ic_format_color_fill_black_24dp, this.color, frag.activity, new ColorMenu.OnColorChangedListener() {
				@Override public void onChanged(int newValue, boolean isLive) {
					// Assigned directly and previewed on the captured tab, not through setColor,
					// which uses the tool's doc field.
					color = newValue;
					update(tab);
					}

				}, BEFragment.getOnShowColorPopupWindowListener(tab)))
			.add(new BeSeekbarMenu(frag.t(R.string.Toleration), R.drawable.ic_brightness_2_black_24dp, frag.activity, this.toleration, 0, 1d, true, 0, null, new SeekbarMenu.OnChangedListener() {
				@Override public void onChanged(double d) {
					// The seekbar's double is narrowed to float for FillCommand.
					toleration = (float)d;
					update(tab);
					}
				}))
			.add(eraseMenu = new CheckMenu(null, frag.t(R.string.Eraser), R.drawable.ic_erase_black_24dp, this.fill_erase, new MenuItem.OnMenuItemClickListener() {
				@Override public boolean onMenuItemClick(MenuItem item) {
					fill_erase = item.isChecked();
					update(tab);
					// Called after the flag is stored, so the color menu hides as soon as erase is
					// checked.
					updateVisibilities();
					return false;
					}
				}, null))
			.add(new MoreSubMenu()
				.add(new CheckMenu(null, frag.t(R.string.Preserve_Transparency), R.drawable.ic_fill_all_black_24dp, this.fill_preserve, new MenuItem.OnMenuItemClickListener() {
					@Override public boolean onMenuItemClick(MenuItem item) {
						fill_preserve = item.isChecked();
						update(tab);
						return false;
						}
					}, null))
				.add(new ButtonMenu(frag.t(R.string.Reset), R.drawable.ic_backspace_black_24dp, new MenuItem.OnMenuItemClickListener() {
					@Override public boolean onMenuItemClick(MenuItem item) {
						frag.doAction(BEFragment.ToolAction.ResetOptions, frag.curAType, BEFragment.MenuType.OptionsMenu);
						return true;
						}
					}, null))
				);

		// Must follow the adds, because updateVisibilities dereferences colorMenu.
		updateVisibilities();
	}
	@Override
	public void draw(BEDocument doc, BEDocument.DrawArgs dargs) throws IOException {
		dargs.draw(doc.getLayers());
		Canvas surface = dargs.surface;
		// The handle is placed by converting the layer coordinates of fillPoint to surface
		// coordinates through the painter.
		defaultHandleDesign.draw(surface, dargs.painter.getSurfaceX(fillPoint.x), dargs.painter.getSurfaceY(fillPoint.y));
		}

	@Override
	public int getColor() {
		return color;
		}

	@Override
	public void onColorChange(BEDocument doc, int value) {
		// Goes through setColor, so the preview is rebuilt on the tool's doc field.
		setColor(value);
		}
	public void onEraseChange() {
		update(doc);
		}
	public void onPreserveChange() {
		update(doc);
		}
	public void reset(BEDocument tab) {
		resetValues(tab);
		update(tab);
		}
	public void resetValues(BEDocument tab) {
		// Centre by integer division, e.g. a 201 x 150 layer gives (100, 75); a selected layer
		// must exist.
		fillPoint = new Point(tab.getSelectedLayer().getWidth() / 2, tab.getSelectedLayer().getHeight() / 2);

		// Parsed from a hex string on every reset.
		color = Color.parseColor("#EC407A");
		toleration = 1f;
		fill_erase = false;
		// Erase and preserve both start off, so the color menu is visible after reset.
		fill_preserve = false;
		}
	@Override
	public void setColor(int value) {
		color = value;
		update(doc);
		}
	public void setToleration(float value) {
		toleration = value;
		update(doc);
		}
	// replaces the "$0", "$1", ... placeholders of the resource string with the given values
	public String t(int resourceId, String... values) {
		String s = doc.frag.getResources().getString(resourceId);
		// With the string "Layer $0 of $1" and values "2", "5", each pass replaces one
		// placeholder, giving "Layer 2 of 5".
		for(int i = 0; i < values.length; i++)
			s = s.replace("$" + i, values[i]);
		return s;
	}
	@Override
	public void touchStart(BEDocument tab, MotionEvent e) {
		// Touches are ignored while the fragment allows no new action.
		if(!tab.frag.noNewActionAllowed()) {
			// The int cast truncates toward zero, so a touch at layer x -0.4 becomes 0 and still
			// passes the bounds check.
			int x = (int)tab.getLayerX(e.getX());
			int y = (int)tab.getLayerY(e.getY());
			Point p = new Point(x, y);
			{
				// A touch outside the layer keeps the previous point and triggers no new preview.
				if (_pointInsideLayer(p, tab.getSelectedLayer())) {
					fillPoint = p;
					update(tab);
					}
				}
			}
	}
	protected void updateVisibilities() {
		// The color is meaningless while erasing, since update substitutes transparent, so its
		// menu is hidden.
		colorMenu.setVisible(!fill_erase);
		}
}
