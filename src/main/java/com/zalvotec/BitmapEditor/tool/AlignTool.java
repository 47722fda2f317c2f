/*
 * A MoveTool variant that aligns the selected layer on two independent axes, chosen from toolbar
 * buttons. Each button writes one axis into horizontalAlign or verticalAlign and then asks the
 * fragment to preview, so one horizontal and one vertical choice can be active together. execute
 * wraps the given parameters in an AlignCommand and runs it on the document. reset clears both
 * choices. If the fragment holds a saved layer state, reset moves the selected layer back to that
 * saved x and y.
 */
package com.zalvotec.BitmapEditor.tool;

import android.view.MenuItem;

import com.solvelin.appsupport.components.menu.ButtonMenu;
import com.solvelin.appsupport.components.menu.MenuBuilder;
import com.solvelin.appsupport.components.menu.MoreSubMenu;
import com.solvelin.appsupport.components.menu.ToolbarMenu;
import com.zalvotec.BitmapEditor.BEDocument;
import com.zalvotec.BitmapEditor.BEFragment;
import com.zalvotec.BitmapEditor.BELayer;
import com.zalvotec.BitmapEditor.R;
import com.zalvotec.BitmapEditor.commands.AlignCommand;

public class AlignTool
extends MoveTool {
	///////////////////////////////////////////////////////////////////////////
	// CONSTANTS
	///////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////
	// PROTECTED STATIC VARIABLES
	///////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////
	// PUBLIC / PROTECTED INSTANCE VARIABLES
	///////////////////////////////////////////////////////////////////////////
	public AlignCommand.Horizontal horizontalAlign;
	/**
	 * Null in either field means no choice on that axis; reset nulls both, and only the menu
	 * buttons set them.
	 */
	public AlignCommand.Vertical verticalAlign;
	///////////////////////////////////////////////////////////////////////////
	// PRIVATE / PACKAGE INSTANCE VARIABLES
	///////////////////////////////////////////////////////////////////////////
	MenuBuilder mb;
	///////////////////////////////////////////////////////////////////////////
	// INITIALIZATION
	///////////////////////////////////////////////////////////////////////////
	public AlignTool(BEDocument doc) {
		// The MoveTool constructor runs first, so the assignment below overrides any value it gave
		// the inherited flag.
		super(doc);

		executeEachMove = false;
	}
	///////////////////////////////////////////////////////////////////////////
	// ABSTRACT / PROTECTED / PRIVATE METHODS
	///////////////////////////////////////////////////////////////////////////
	@Override
	protected boolean allowLayerMouseSelectionChange() {
		// A constant false answer to the base-class hook, whatever the touch or layer.
		return false;
	}
	///////////////////////////////////////////////////////////////////////////
	// EVENTS LISTENERS
	///////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////
	// PUBLIC METHODS
	///////////////////////////////////////////////////////////////////////////
	public void buildMenu(final BEFragment frag, ToolbarMenu curMenu, MenuBuilder m, boolean first) {
		final BEDocument tab = frag.getCurTab();

		// Kept so the tool holds the builder it last filled.
		mb = m;
		// Cleared before the optional reset below; reset restores a position only when the saved
		// state it reads is non-null.
		frag.prevLayerState = null;

		// Only the first build resets the choices; later rebuilds keep the current alignment.
		if(first)
			reset(tab);

		// Four buttons go directly on the toolbar; right, bottom, both out variants and Reset sit
		// in the overflow submenu. Every handler returns true.
		m
			.add(new ButtonMenu(frag.t(R.string.align_hor_left), R.drawable.ic_hor_align_left_black_24dp, new MenuItem.OnMenuItemClickListener() {
				@Override public boolean onMenuItemClick(MenuItem item) {
					AlignTool.this.horizontalAlign = AlignCommand.Horizontal.LEFT;
					// The field is set before previewAlign, so anything the preview reads from
					// this tool already sees the new choice.
					frag.previewAlign();

					return true;
					}
				}, null))
			.add(new ButtonMenu(frag.t(R.string.align_ver_top), R.drawable.ic_vertical_align_top_black_24dp, new MenuItem.OnMenuItemClickListener() {
				@Override public boolean onMenuItemClick(MenuItem item) {
					// Vertical buttons touch only verticalAlign, so the horizontal choice made
					// earlier survives.
					AlignTool.this.verticalAlign = AlignCommand.Vertical.TOP;
					frag.previewAlign();

					return true;
					}
				}, null))
			.add(new ButtonMenu(frag.t(R.string.align_hor_center), R.drawable.ic_hor_align_center_black_24dp, new MenuItem.OnMenuItemClickListener() {
				@Override public boolean onMenuItemClick(MenuItem item) {
					AlignTool.this.horizontalAlign = AlignCommand.Horizontal.CENTER;
					frag.previewAlign();

					return true;
					}
				}, null))
			.add(new ButtonMenu(frag.t(R.string.align_ver_center), R.drawable.ic_vertical_align_center_black_24dp, new MenuItem.OnMenuItemClickListener() {
				@Override public boolean onMenuItemClick(MenuItem item) {
					AlignTool.this.verticalAlign = AlignCommand.Vertical.CENTER;
					frag.previewAlign();

					return true;
					}
				}, null))
			.add(new MoreSubMenu()
				.add(new ButtonMenu(frag.t(R.string.align_hor_right), R.drawable.ic_hor_align_right_black_24dp, new MenuItem.OnMenuItemClickListener() {
					@Override public boolean onMenuItemClick(MenuItem item) {
						AlignTool.this.horizontalAlign = AlignCommand.Horizontal.RIGHT;
						frag.previewAlign();

						return true;
						}
					}, null))
				.add(new ButtonMenu(frag.t(R.string.align_ver_bottom), R.drawable.ic_vertical_align_bottom_black_24dp, new MenuItem.OnMenuItemClickListener() {
					@Override public boolean onMenuItemClick(MenuItem item) {
						AlignTool.this.verticalAlign = AlignCommand.Vertical.BOTTOM;
						frag.previewAlign();

						return true;
						}
					}, null))
				.add(new ButtonMenu(frag.t(R.string.align_hor_out), R.drawable.ic_hor_align_out_black_24dp, new MenuItem.OnMenuItemClickListener() {
					@Override public boolean onMenuItemClick(MenuItem item) {
						// OUT is a separate value for each axis, chosen independently like the
						// others.
						AlignTool.this.horizontalAlign = AlignCommand.Horizontal.OUT;
						frag.previewAlign();

						return true;
						}
					}, null))
				.add(new ButtonMenu(frag.t(R.string.align_ver_out), R.drawable.ic_vertical_align_out_black_24dp, new MenuItem.OnMenuItemClickListener() {
					@Override public boolean onMenuItemClick(MenuItem item) {
						AlignTool.this.verticalAlign = AlignCommand.Vertical.OUT;
						frag.previewAlign();

						return true;
						}
					}, null))
				.add(new ButtonMenu(frag.t(R.string.Reset), R.drawable.ic_backspace_black_24dp, new MenuItem.OnMenuItemClickListener() {
					@Override public boolean onMenuItemClick(MenuItem item) {
						// Reset is routed through the fragment's doAction with the current action
						// type and the options menu, not by calling reset here directly.
						frag.doAction(BEFragment.ToolAction.ResetOptions, frag.curAType, BEFragment.MenuType.OptionsMenu);
						return true;
						}
					}, null))
				);
	}
	@Override
	public void execute(BEDocument tab, boolean b, Object[] params) {
		// params are passed to AlignCommand unchanged, and the command is run through the
		// document's executeCommand.
		tab.executeCommand(new AlignCommand(tab, params));
		}
	public void reset(BEDocument tab) {
		// Both axes go back to no choice, matching a fresh tool.
		horizontalAlign = null;
		verticalAlign = null;

		// restore the layer position saved before the alignment preview
		if(frag.prevLayerState != null) {
			// Only x and y come from the saved state; other layer properties are left as they are.
			BELayer l = tab.getSelectedLayer();
			l.setX(frag.prevLayerState.x);
			l.setY(frag.prevLayerState.y);
			// Redraws so the restored position is visible at once.
			tab.refreshFast();
			}
		}
	///////////////////////////////////////////////////////////////////////////
	// STATIC METHODS
	///////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////
	// ENUM - INNER CLASS
	///////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////
	// INNER CLASS - OBJECT / BASE CLASS
	///////////////////////////////////////////////////////////////////////////
	}
