/*
 * Provides the zoom tool's options menu and the static conversions between a zoom factor, a
 * seekbar progress value and a percentage text. buildMenu records the document's current zoom in
 * prevZoom and adds a 100% button, a zoom seekbar bound to setZoom and a Reset entry. onZoom
 * pushes later zoom changes back into that seekbar, and reset re-applies prevZoom.
 */
package com.zalvotec.BitmapEditor.tool;

import android.view.MenuItem;

import com.solvelin.appsupport.components.menu.ButtonMenu;
import com.solvelin.appsupport.components.menu.MenuBuilder;
import com.solvelin.appsupport.components.menu.MoreSubMenu;
import com.solvelin.appsupport.components.menu.SeekbarMenu;
import com.solvelin.appsupport.components.menu.ToolbarMenu;
import com.zalvotec.BitmapEditor.BEDocument;
import com.zalvotec.BitmapEditor.BEFragment;
import com.zalvotec.BitmapEditor.R;
import com.zalvotec.BitmapEditor.menu.BeSeekbarMenu;

public class ZoomTool extends Tool {

	public static int progressOffset = 1;
	public static int progressMax = 1599; // maximum zoom level: about 1600% for 1599. The 1% minimum is always constant

	public static int getProgressFromZoom(float _zoom) {
		// Inverse of getZoomFromProgress: zoom 1 gives 100 * (4096 * 0.99)^(1/4) - 1 ≈ 797; a zoom
		// below 0.01 makes the base negative, so pow yields NaN.
		return Math.round(100 * (float) Math.pow(4096 * (_zoom - 0.01f), 1.0f / 4.0f)) - progressOffset;
	}
	public static String getTextFromZoom(float _zoom) {
		return Integer.toString(Math.round(100 * _zoom));
	}


	/**
	 * A fourth-power curve that spends more seekbar range on small zooms: progress 1599 gives 0.01
	 * + 16^4 / 4096 = 16.01.
	 */
	public static float getZoomFromProgress(int _progress) {
		//when progress = 0 => return zoom 0.01
		//when progress = 1599 => return zoom 16
		return 0.01f + (float) Math.pow((_progress + progressOffset) / 100.0f, 4) / 4096f;
	}
	public static float getZoomFromText(String _text) {
		// Text "150" gives 1.5; non-numeric text makes parseFloat throw NumberFormatException.
		return Float.parseFloat(_text) / 100;
	}



	BeSeekbarMenu zoomSeekMnu;
	public float prevZoom = 1;

	public ZoomTool(BEDocument _doc) {
		super(_doc);
	}

	MenuBuilder mb;

	public void buildMenu(final BEFragment frag, ToolbarMenu mnu, MenuBuilder mb, boolean _resetZoom) {
		final BEDocument tab = frag.getCurTab();
		this.mb = mb;

		// This is read before the optional reset, so reset here re-applies the current zoom and
		// forces a full refresh.
		prevZoom = tab.getViewZoom();
		if (_resetZoom) reset(tab);


		mb.add(new ButtonMenu("100%", R.drawable.ic_zoom_100_black_24dp,
				new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem _mi) {
						if (frag.noNewActionAllowed()) return false;
						frag.logOptionsMenuSelected("100%");
						tab.setZoom(1, true);
						return true;
					}
				}, null))

				.add(zoomSeekMnu = new BeSeekbarMenu(
						frag.t(R.string.Zoom),
						R.drawable.ic_zoom_in_black_24dp, frag.activity,
						tab.getViewZoom(), 0.01, 16.0, true, 0, null,
						new SeekbarMenu.OnChangedListener() {
							@Override
							public void onChanged(double value) {
								tab.setZoom((float) value, true);
							}
						}))


				.add(new MoreSubMenu()
								.add(new ButtonMenu(frag.t(R.string.Reset), R.drawable.ic_backspace_black_24dp,
										new MenuItem.OnMenuItemClickListener() {
											@Override
											public boolean onMenuItemClick(MenuItem _mi) {
												frag.doAction(BEFragment.ToolAction.ResetOptions, frag.curAType, BEFragment.MenuType.OptionsMenu);
												return true;
											}
										}, null))
				);
	}

	@Override public void onZoom(BEDocument doc) {
		// The seekbar is null until buildMenu has run.
		if (zoomSeekMnu != null)
			zoomSeekMnu.setValue(doc.getViewZoom());
	}




	public void reset(BEDocument _doc) {
		_doc.setZoom(prevZoom, true);
		_doc.refreshFull();
	}
}
