package com.solvelin.appsupport.components.menu;

import com.solvelin.appsupport.R;

/**
 * The trailing "More" overflow submenu of a toolbar. MenuToolbar.collapseMenu moves the items that
 * don't fit into it; it is never flattened back into the toolbar.
 */
public class MoreSubMenu extends SubMenu {

	public MoreSubMenu() {
		super(R.string.t_More, R.drawable.baseline_more_vert_24);
		expandable = false;
	}
}
