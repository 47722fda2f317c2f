/*
 * Edits the selected layer's position, alpha and overlay mode from the option menu, previewing
 * every change as a LayerPropertiesCommand without committing it. It extends the drag behaviour of
 * MoveTool but turns off applying on touch up, so drags also stay previews. A selection listener
 * copies the dragged position back into the Left and Top seekbars, and reset reloads the
 * fragment's saved previous layer state.
 */
package com.zalvotec.BitmapEditor.tool;

import android.graphics.Rect;
import android.view.MenuItem;

import com.solvelin.appsupport.components.menu.ButtonMenu;
import com.solvelin.appsupport.components.menu.MenuBuilder;
import com.solvelin.appsupport.components.menu.MoreSubMenu;
import com.solvelin.appsupport.components.menu.SeekbarMenu;
import com.solvelin.appsupport.components.menu.SpinnerMenu;
import com.solvelin.appsupport.components.menu.ToolbarMenu;
import com.zalvotec.BitmapEditor.BEDocument;
import com.zalvotec.BitmapEditor.BEFragment;
import com.zalvotec.BitmapEditor.R;
import com.zalvotec.BitmapEditor.SelectionListener;
import com.zalvotec.BitmapEditor.commands.LayerPropertiesCommand;
import com.zalvotec.BitmapEditor.menu.BeSeekbarMenu;

public class LayerPropertiesTool extends MoveTool {
	public int x, y, overlay;
	public float alpha;
	BeSeekbarMenu leftSeekMnu, topSeekMnu;
	MenuBuilder mb;

	public LayerPropertiesTool(BEDocument document) {
		super(document);
		// Turns off MoveTool's commit of the previewed move, so drags only update the preview.
		executeEachMove = false;
	}

	public LayerPropertiesTool(BEDocument document, SelectionListener selectionListener) {
		super(document, selectionListener);
		executeEachMove = false;
	}

	@Override
	protected boolean allowLayerMouseSelectionChange() {
		// Taps on the canvas never change which layer is selected while this tool is active.
		return false;
	}

	public void buildMenu(final BEFragment frag, ToolbarMenu menu, MenuBuilder mb, boolean isSetup) {
		final BEDocument tab = frag.getCurTab();
		this.mb = mb;

		if (isSetup)
			reset(tab);

		final int width = tab.getWidth(), height = tab.getHeight();

		// The label indexes AllOverlayNames by overlay, and items are added in the same order, so
		// a selected index can be stored directly as the overlay.
		SpinnerMenu overlayMnu = new SpinnerMenu("Overlay", R.drawable.ic_layers_black_24dp, BEDocument.AllOverlayNames[overlay]);
		for (String name : BEDocument.AllOverlayNames)
			overlayMnu.add(name, 0);
		overlayMnu.setOnItemSelectedListener(new SpinnerMenu.OnItemSelectedListener() {
			@Override
			public void onItemSelected(int idx, String label) {
				if (frag.noNewActionAllowed())
					return;
				// With no selected layer the user sees a message and overlay keeps its old value.
				if (tab.getSelectedLayer() == null) {
					frag.msg(frag.t(R.string.no_layer_selected));
					return;
				}
				overlay = idx;

				updateMove();
			}
		});

		mb.add(leftSeekMnu = new BeSeekbarMenu(//
				frag.t(R.string.Left),
				R.drawable.ic_swap_horiz_black_24dp,
				frag.activity, x, -width, width * 2, false, 0, null,
				new SeekbarMenu.OnChangedListener() {
					public void onChanged(double value) {
						x = (int) value;
						updateMove();
					}
				})).add(topSeekMnu = new BeSeekbarMenu(//
				frag.t(R.string.Top),
				R.drawable.ic_swap_vert_black_24dp,
				frag.activity, y, -height, height * 2, false, 0, null,
				new SeekbarMenu.OnChangedListener() {
					public void onChanged(double value) {
						y = (int) value;
						updateMove();
					}
				})).add(new BeSeekbarMenu(//
				frag.t(R.string.Alpha),
				R.drawable.ic_visibility_black_24dp,
				frag.activity, alpha, 0d, 1d, true, 0, null,
				new SeekbarMenu.OnChangedListener() {
					public void onChanged(double value) {
						alpha = (float) value;
						updateMove();
					}
				})).add(overlayMnu).add(new MoreSubMenu()//
				.add(new ButtonMenu(frag.t(R.string.Reset), R.drawable.ic_backspace_black_24dp, new MenuItem.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						frag.doAction(BEFragment.ToolAction.ResetOptions, frag.curAType, BEFragment.MenuType.OptionsMenu);
						return true;
					}
				}, null)));
		// Replaces the listener MoveTool calls during a drag; bounds.left and bounds.top carry the
		// layer's new x and y, which move the two seekbars.
		lis = new SelectionListener() {
			public void onSelectionChanged(Rect bounds) {
				if (frag.noNewActionAllowed())
					return;
				if (tab.getSelectedLayer() == null)
					return;
				leftSeekMnu.setValue(bounds.left);
				topSeekMnu.setValue(bounds.top);
			}
		};
	}

	public void reset(BEDocument document) {
		// Values come from frag.prevLayerState, and updateMove then previews them at once.
		x = frag.prevLayerState.x;
		y = frag.prevLayerState.y;
		alpha = frag.prevLayerState.alpha;
		overlay = frag.prevLayerState.overlay;
		updateMove();
	}

	public void updateMove() {
		// The guards run in order: a blocked fragment, then a missing layer with a message, then a
		// missing tab. Any of them returns before anything is previewed.
		if (frag.noNewActionAllowed())
			return;
		if (doc.getSelectedLayer() == null) {
			frag.msg(frag.t(R.string.no_layer_selected));
			return;
		}
		if (!frag.hasCurTab()) {
			return;
		}
		// Any failure while building or previewing the command is caught and shown as an invalid
		// position message instead of being thrown.
		try {
			doc.previewCommand(new LayerPropertiesCommand(doc, x, y, alpha, overlay));
		} catch (Throwable e) {
			e.printStackTrace();
			frag.msg(frag.t(R.string.alert_invalid_position));
		}
	}
}
