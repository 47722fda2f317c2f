/*
 * Holds the state of one menu entry in plain fields, and every setter returns this so calls can be
 * chained. BaseSubMenu.add creates each item, and BaseSubMenu.addSubMenu also links a child menu
 * to it through setSubMenu. The icon is kept either as a drawable or as a resource id, and setting
 * one clears the other. Expanding or collapsing the action view only flips a flag, and an optional
 * expand listener can veto either change.
 */
package com.solvelin.appsupport.components.menu.base;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

/**
 * A menu item kept in memory (no view), to be copied into a real menu later (see BaseSubMenu).
 * Icons are kept as resource ids, titles as text.
 */
public class BaseMenuItem implements MenuItem {
	/**
	 * Fixed once the item is built; BaseSubMenu matches on these in removeItem, removeGroup,
	 * findItem and the group setters.
	 */
	private final int groupId, itemId, order;
	private CharSequence title, titleCondensed;
	/**
	 * Public so other code can read the resource id directly; 0 means no resource icon, which is
	 * also what setIcon(Drawable) leaves here.
	 */
	public int iconRes;
	private Drawable icon;
	/**
	 * Public because MenuItem has no getter for the click listener;
	 * BaseSubMenu.performIdentifierAction reads it directly to run the click.
	 */
	public MenuItem.OnMenuItemClickListener menuItemClickListener;
	/**
	 * Non-null only for items made by BaseSubMenu.addSubMenu; hasSubMenu and
	 * BaseSubMenu.findItem's descent depend on it.
	 */
	private BaseSubMenu subMenu;
	private Intent intent;
	private char numericShortcut, alphabeticShortcut;
	/**
	 * New items start visible and enabled but not checkable or checked.
	 */
	private boolean checkable, checked, visible = true, enabled = true;
	private View actionView;
	private ActionProvider actionProvider;
	private MenuItem.OnActionExpandListener onActionExpandListener;
	private boolean actionViewExpanded;

	public BaseMenuItem(int groupId, int itemId, int order, CharSequence title) {
		this.groupId = groupId;
		this.itemId = itemId;
		this.order = order;
		this.title = title;
	}

	/**
	 * Package-private so only BaseSubMenu links an item to its child menu, right after it creates
	 * both.
	 */
	void setSubMenu(BaseSubMenu subMenu) {
		this.subMenu = subMenu;
	}

	@Override public int getItemId() { return itemId; }
	@Override public int getGroupId() { return groupId; }
	@Override public int getOrder() { return order; }
	@Override public MenuItem setTitle(CharSequence title) { this.title = title; return this; }
	/** No context here to resolve the text: the id is kept as its decimal string. */
	@Override public MenuItem setTitle(int title) { this.title = String.valueOf(title); return this; }
	@Override public CharSequence getTitle() { return title; }
	@Override public MenuItem setTitleCondensed(CharSequence title) { titleCondensed = title; return this; }
	/**
	 * With no condensed title set, this falls back to the full title.
	 */
	@Override public CharSequence getTitleCondensed() { return titleCondensed != null ? titleCondensed : title; }
	/**
	 * Setting a drawable resets iconRes to 0, so only the drawable is kept.
	 */
	@Override public MenuItem setIcon(Drawable icon) { this.icon = icon; iconRes = 0; return this; }
	/**
	 * Setting a resource id drops any drawable, so getIcon then returns null and the id is read
	 * from iconRes instead.
	 */
	@Override public MenuItem setIcon(int iconRes) { this.iconRes = iconRes; icon = null; return this; }
	@Override public Drawable getIcon() { return icon; }
	@Override public MenuItem setIntent(Intent intent) { this.intent = intent; return this; }
	@Override public Intent getIntent() { return intent; }
	@Override public MenuItem setShortcut(char numericChar, char alphaChar) { numericShortcut = numericChar; alphabeticShortcut = alphaChar; return this; }
	@Override public MenuItem setNumericShortcut(char numericChar) { numericShortcut = numericChar; return this; }
	@Override public char getNumericShortcut() { return numericShortcut; }
	@Override public MenuItem setAlphabeticShortcut(char alphaChar) { alphabeticShortcut = alphaChar; return this; }
	@Override public char getAlphabeticShortcut() { return alphabeticShortcut; }
	@Override public MenuItem setCheckable(boolean checkable) { this.checkable = checkable; return this; }
	@Override public boolean isCheckable() { return checkable; }
	@Override public MenuItem setChecked(boolean checked) { this.checked = checked; return this; }
	@Override public boolean isChecked() { return checked; }
	@Override public MenuItem setVisible(boolean visible) { this.visible = visible; return this; }
	@Override public boolean isVisible() { return visible; }
	@Override public MenuItem setEnabled(boolean enabled) { this.enabled = enabled; return this; }
	@Override public boolean isEnabled() { return enabled; }
	@Override public boolean hasSubMenu() { return subMenu != null; }
	@Override public SubMenu getSubMenu() { return subMenu; }
	@Override public MenuItem setOnMenuItemClickListener(MenuItem.OnMenuItemClickListener l) { menuItemClickListener = l; return this; }
	@Override public ContextMenu.ContextMenuInfo getMenuInfo() { return null; }
	@Override public void setShowAsAction(int actionEnum) { }
	@Override public MenuItem setShowAsActionFlags(int actionEnum) { return this; }
	@Override public MenuItem setActionView(View view) { actionView = view; return this; }
	@Override public MenuItem setActionView(int resId) { return this; }
	@Override public View getActionView() { return actionView; }
	@Override public MenuItem setActionProvider(ActionProvider actionProvider) { this.actionProvider = actionProvider; return this; }
	@Override public ActionProvider getActionProvider() { return actionProvider; }

	@Override
	public boolean expandActionView() {
		// Expansion needs an action view and a collapsed state; a second call in a row returns
		// false without asking the listener.
		if (actionView == null || actionViewExpanded)
			return false;
		// A listener that returns false vetoes the expansion, leaving the flag false.
		if (onActionExpandListener != null && !onActionExpandListener.onMenuItemActionExpand(this))
			return false;
		actionViewExpanded = true;
		return true;
	}

	@Override
	public boolean collapseActionView() {
		// Only an expanded item can collapse; expansion already required an action view, so that
		// is not checked again.
		if (!actionViewExpanded)
			return false;
		// A listener that returns false keeps the item expanded.
		if (onActionExpandListener != null && !onActionExpandListener.onMenuItemActionCollapse(this))
			return false;
		actionViewExpanded = false;
		return true;
	}

	@Override public boolean isActionViewExpanded() { return actionViewExpanded; }
	@Override public MenuItem setOnActionExpandListener(MenuItem.OnActionExpandListener listener) { onActionExpandListener = listener; return this; }
}
