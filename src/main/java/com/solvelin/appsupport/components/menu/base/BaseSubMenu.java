/*
 * Keeps menu items in an ArrayList in the order they were added; the order argument is stored on
 * each item but never used to sort. Every add creates a BaseMenuItem. addSubMenu adds an item and
 * a child BaseSubMenu and links them both ways, so menus form a tree. findItem and
 * performIdentifierAction search that whole tree depth-first, while remove and group calls act
 * only on this level. The root menu has no item of its own.
 */
package com.solvelin.appsupport.components.menu.base;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A menu kept in memory: items are BaseMenuItems and submenus BaseSubMenus, in the order added.
 * It is built first and copied into a real menu (a popup) or shown as dialogs afterwards.
 */
public class BaseSubMenu implements SubMenu {
	private final ArrayList<BaseMenuItem> items = new ArrayList<>();
	/**
	 * The item this menu hangs from in its parent; null only for a root made by the public
	 * constructor.
	 */
	private final BaseMenuItem item;

	/** A root menu, with no item of its own. */
	public BaseSubMenu() {
		this(null);
	}

	BaseSubMenu(BaseMenuItem item) {
		this.item = item;
	}

	/**
	 * These shortcuts give id, group and order 0, so such items share id 0: removeItem(0) drops
	 * the first of them and removeGroup(0) drops them all.
	 */
	@Override public MenuItem add(CharSequence title) { return add(0, 0, 0, title); }
	@Override public MenuItem add(int titleRes) { return add(0, 0, 0, titleRes); }

	@Override
	public MenuItem add(int groupId, int itemId, int order, CharSequence title) {
		BaseMenuItem mi = new BaseMenuItem(groupId, itemId, order, title);
		items.add(mi);
		return mi;
	}

	@Override
	public MenuItem add(int groupId, int itemId, int order, int titleRes) {
		// The item starts with an empty title, then setTitle(int) stores the id as its decimal
		// string, e.g. 42 gives "42".
		return add(groupId, itemId, order, "").setTitle(titleRes);
	}

	@Override public SubMenu addSubMenu(CharSequence title) { return addSubMenu(0, 0, 0, title); }
	@Override public SubMenu addSubMenu(int titleRes) { return addSubMenu(0, 0, 0, titleRes); }

	@Override
	public SubMenu addSubMenu(int groupId, int itemId, int order, CharSequence title) {
		// The cast holds because add always creates a BaseMenuItem; the item joins this menu's
		// list before the child menu is linked to it.
		BaseMenuItem mi = (BaseMenuItem) add(groupId, itemId, order, title);
		BaseSubMenu sub = new BaseSubMenu(mi);
		mi.setSubMenu(sub);
		return sub;
	}

	@Override
	public SubMenu addSubMenu(int groupId, int itemId, int order, int titleRes) {
		// The title goes through the child's item, which is the entry shown in this menu.
		SubMenu sub = addSubMenu(groupId, itemId, order, "");
		sub.getItem().setTitle(titleRes);
		return sub;
	}

	@Override
	public int addIntentOptions(int groupId, int itemId, int order, ComponentName caller, Intent[] specifics, Intent intent, int flags, MenuItem[] outSpecificItems) {
		return 0;
	}

	@Override
	public void removeItem(int id) {
		// Stops at the first item with the id; later duplicates and items in child menus stay.
		for (Iterator<BaseMenuItem> it = items.iterator(); it.hasNext(); )
			if (it.next().getItemId() == id) {
				it.remove();
				return;
			}
	}

	@Override
	public void removeGroup(int groupId) {
		// Removes through the iterator so the loop can go on after each removal without a
		// ConcurrentModificationException.
		for (Iterator<BaseMenuItem> it = items.iterator(); it.hasNext(); )
			if (it.next().getGroupId() == groupId)
				it.remove();
	}

	@Override public void clear() { items.clear(); }

	@Override
	public void setGroupCheckable(int group, boolean checkable, boolean exclusive) {
		for (BaseMenuItem mi : items)
			if (mi.getGroupId() == group)
				mi.setCheckable(checkable);
	}

	@Override
	public void setGroupVisible(int group, boolean visible) {
		for (BaseMenuItem mi : items)
			if (mi.getGroupId() == group)
				mi.setVisible(visible);
	}

	@Override
	public void setGroupEnabled(int group, boolean enabled) {
		for (BaseMenuItem mi : items)
			if (mi.getGroupId() == group)
				mi.setEnabled(enabled);
	}

	/**
	 * An empty menu, or one whose items are all hidden, returns false.
	 */
	@Override
	public boolean hasVisibleItems() {
		for (BaseMenuItem mi : items)
			if (mi.isVisible())
				return true;
		return false;
	}

	@Override
	public MenuItem findItem(int id) {
		// Each item's own id is checked before its child menu is searched, so the first match in
		// insertion order wins, e.g. a child menu holding id 5 that is added before a top-level
		// item 5 hides that item.
		for (BaseMenuItem mi : items) {
			if (mi.getItemId() == id)
				return mi;
			if (mi.hasSubMenu()) {
				MenuItem found = mi.getSubMenu().findItem(id);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	@Override public int size() { return items.size(); }
	/**
	 * Index into insertion order; an index outside 0 to size()-1 throws IndexOutOfBoundsException.
	 */
	@Override public MenuItem getItem(int index) { return items.get(index); }
	@Override public void close() { }
	@Override public boolean performShortcut(int keyCode, KeyEvent event, int flags) { return false; }
	@Override public boolean isShortcutKey(int keyCode, KeyEvent event) { return false; }

	@Override
	public boolean performIdentifierAction(int id, int flags) {
		// The whole tree is searched; with no such item or no click listener this returns false,
		// else the listener's own result.
		MenuItem mi = findItem(id);
		if (mi == null || ((BaseMenuItem) mi).menuItemClickListener == null)
			return false;
		return ((BaseMenuItem) mi).menuItemClickListener.onMenuItemClick(mi);
	}

	@Override public void setQwertyMode(boolean isQwerty) { }

	// SubMenu: no header is shown when the menu is copied (ColorPickerView.copyMenu), so none is kept
	@Override public SubMenu setHeaderTitle(int titleRes) { return this; }
	@Override public SubMenu setHeaderTitle(CharSequence title) { return this; }
	@Override public SubMenu setHeaderIcon(int iconRes) { return this; }
	@Override public SubMenu setHeaderIcon(Drawable icon) { return this; }
	@Override public SubMenu setHeaderView(View view) { return this; }
	@Override public void clearHeader() { }

	/**
	 * The icon is set on this menu's item in the parent menu, not on a header.
	 */
	@Override
	public SubMenu setIcon(int iconRes) {
		item.setIcon(iconRes);
		return this;
	}

	@Override
	public SubMenu setIcon(Drawable icon) {
		item.setIcon(icon);
		return this;
	}

	@Override public MenuItem getItem() { return item; }
}
