/*
 * Base class for one toolbar menu entry. Subclasses add checkable, spinner or action-view
 * behaviour and a value that can be stored. Setup runs in a fixed order. onBeforeAddToSubMenu
 * stores the context, toolbar, top item id and parent menu. addToSubMenu then creates the
 * MenuItem. Finally, onAddedToSubMenu applies visibility, installs the click handler and calls the
 * creation callback. The later steps read the menuItem made by addToSubMenu, and getActivity
 * depends on the context stored in the first step.
 */
package com.solvelin.appsupport.components.menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.helper.DH;
import com.zalvotec.debug.D;

import java.util.ArrayList;

public class ButtonMenu {
	/**
	 * A tint of 0 makes getMenuItemIcon tint from a theme attribute instead of a fixed colour.
	 */
	public static final int AUTO_TINT = 0;

	/**
	 * Shared counter, so instances get menu ids 1, 2, 3 and so on, in the order they are
	 * constructed.
	 */
	protected static int UNIQUE_ID = 1;
	public int labelRes;
	public String label;
	protected int iconRes;

	protected MenuItem.OnMenuItemClickListener onMenuItemClickListener;
	protected MenuItem menuItem;
	/**
	 * Kept separately from the MenuItem so that visibility set before the item exists, or while an
	 * action view hides all items, can be applied or restored later.
	 */
	protected boolean isVisible = true;
	public interface OnMenuItemCreatedListener {
		void onMenuItemCreated(MenuItem menuItem, View actionView);
	}
	protected OnMenuItemCreatedListener onMenuItemCreatedListener;
	MenuItemCompat.OnActionExpandListener onActionExpandListener;
	protected View actionView;
	boolean expanded = false;
	protected int tint;
	protected MenuToolbar toolbar;
	protected int topMenuItemId;
	protected Context context;
	protected Menu parent;
	/**
	 * The MenuItem id. CheckMenu compares it with topMenuItemId to tell whether this entry is the
	 * top-level item.
	 */
	protected int menuId = UNIQUE_ID++;
	String dbName;

	public ButtonMenu(int labelRes, int iconRes,
	                  MenuItem.OnMenuItemClickListener onMenuItemClickListener,
	                  OnMenuItemCreatedListener onMenuItemCreatedListener) {
		this(labelRes, null, iconRes, onMenuItemClickListener, onMenuItemCreatedListener);
	}

	public ButtonMenu(String label, int iconRes,
	                  MenuItem.OnMenuItemClickListener onMenuItemClickListener) {
		this(label, iconRes, onMenuItemClickListener, null);
	}

	public ButtonMenu(String label, int iconRes,
	                  MenuItem.OnMenuItemClickListener onMenuItemClickListener,
	                  OnMenuItemCreatedListener onMenuItemCreatedListener) {
		this(0, label, iconRes, onMenuItemClickListener, onMenuItemCreatedListener);
	}

	private ButtonMenu(int labelRes, String label, int iconRes,
	                   MenuItem.OnMenuItemClickListener onMenuItemClickListener,
	                   OnMenuItemCreatedListener onMenuItemCreatedListener) {
		this.labelRes = labelRes;
		this.label = label;
		this.iconRes = iconRes;
		this.onMenuItemClickListener = onMenuItemClickListener;
		this.onMenuItemCreatedListener = onMenuItemCreatedListener;
	}

	/**
	 * Returns null when icon is 0 or negative. Otherwise the drawable is tinted with the given
	 * colour, or with the theme attribute when tint is 0.
	 */
	public static Drawable getMenuItemIcon(Context context, int icon, int tint, int tintAttr) {
		Drawable d = null;
		if(icon > 0) {
			if(tint != 0)
				d = DH.getTintedDrawable(context, icon, tint);
			else
				d = DH.getAttrTintedDrawable(context, icon, tintAttr);
		}
		return d;
	}

	/**
	 * Every entry is created with SHOW_AS_ACTION_ALWAYS, and its icon is set from iconRes.
	 */
	protected void addMenuItem(Context context, Menu menu, int tint) {
		menuItem = buildMenuItem(menu);
		MenuItemCompat.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
		setMenuItemIcon(context);
	}

	public void addToSubMenu(Context context, MenuBuilder builder, Menu menu, MenuToolbar toolbar, int topMenuItemId, Menu subMenu) {
		addMenuItem(context, subMenu, iconRes);
	}

	/**
	 * A non-null label takes priority over labelRes, as it does in getLabel.
	 */
	protected MenuItem buildMenuItem(Menu menu) {
		return label != null ? menu.add(Menu.NONE, menuId, Menu.NONE, label)
				: menu.add(Menu.NONE, menuId, Menu.NONE, labelRes);
	}

	/**
	 * Casts the context stored by onBeforeAddToSubMenu, which must be a BaseActivity. showMessage
	 * depends on it.
	 */
	BaseActivity getActivity() {
		return (BaseActivity) context;
	}

	/**
	 * By default an entry has no sub-items or value to store. CheckMenu and AbstractSpinnerMenu
	 * override getDbValue and setDbValue.
	 */
	ArrayList<? extends ButtonMenu> getDbSubItems() {
		return null;
	}

	protected String getDbValue() {
		return null;
	}

	public String getLabel(Context context) {
		return label == null ? context.getString(labelRes) : label;
	}

	protected Drawable getMenuItemIcon(Context context) {
		return getMenuItemIcon(context, iconRes, tint, getTintAttr());
	}

	protected int getTintAttr() {
		return R.attr.drawableTintMenuDropdown;
	}

	public View getView() {
		return null;
	}

	protected boolean hasDbSubItems() {
		return false;
	}

	public void onAddedToSubMenu(final Context context, MenuToolbar toolbar, int topMenuItemId, Menu subMenu) {
		menuItem.setVisible(isVisible);

		setOnMenuItemClickListener(context, topMenuItemId);
		if(onMenuItemCreatedListener != null)
			onMenuItemCreatedListener.onMenuItemCreated(menuItem, actionView);
	}

	public void onBeforeAddToSubMenu(Context context, MenuToolbar toolbar,
	                                 int topMenuItemId, Menu parent) {
		this.context = context;
		this.toolbar = toolbar;
		this.topMenuItemId = topMenuItemId;
		this.parent = parent;
	}

	protected void setDbValue(String s) {
	}

	/**
	 * Turns this entry into an expandable action view. Expanding hides every sub-item of the
	 * builder, adds the view to the toolbar and shows the back icon. Collapsing restores each
	 * item's own isVisible and reverses the rest. The view must contain R.id.menu_action_text,
	 * which takes the item title.
	 */
	protected void setMenuActionView(final MenuBuilder builder, MenuItem item, View view) {
		onActionExpandListener = new MenuItemCompat.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionExpand(MenuItem mi) {
				D.w();
				for(ButtonMenu m : builder.subitems)
					m.menuItem.setVisible(false);
				builder.toolbar.addView(actionView);
				builder.toolbar.setActionBackIconVisibility(true);
				return true;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem mi) {
				D.w();
				for(ButtonMenu m : builder.subitems)
					m.menuItem.setVisible(m.isVisible);
				builder.toolbar.removeView(actionView);
				builder.toolbar.setActionBackIconVisibility(false);
				return true;
			}
		};
		// A click does not collapse anything. It expands, then gives the collapse handler to the
		// toolbar. The menuItem must already exist when this is called.
		menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				expanded = true;
				onActionExpandListener.onMenuItemActionExpand(menuItem);
				builder.toolbar.onActionExpandListener = onActionExpandListener;
				return true;
			}
		});
		final TextView tv = (TextView) view.findViewById(R.id.menu_action_text);
		tv.setText(item.getTitle());
		this.actionView = view;
	}

	protected void setMenuActionView(Context context, MenuBuilder builder, Menu parent, MenuItem item, int layout) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(layout, null);
		setMenuActionView(builder, item, view);
	}

	/**
	 * A resource id of 0 leaves the current icon unchanged.
	 */
	protected void setMenuItemIcon(int iconRes) {
		if(iconRes != 0)
			menuItem.setIcon(iconRes);
	}

	protected void setMenuItemIcon(Context context) {
		setMenuItemIcon(iconRes);
	}

	protected void setMenuItemIcon(Drawable iconBitmap) {
		if(iconBitmap != null)
			menuItem.setIcon(iconBitmap);
	}

	protected void setOnMenuItemClickListener(final Context context, int topMenuItemId) {
		if(onMenuItemClickListener != null)
			menuItem.setOnMenuItemClickListener(onMenuItemClickListener);
	}

	public void setOnMenuItemClickListener(MenuItem.OnMenuItemClickListener onMenuItemClickListener) {
		this.onMenuItemClickListener = onMenuItemClickListener;
	}

	/**
	 * Records the flag even before the MenuItem exists, so onAddedToSubMenu applies it later.
	 */
	public void setVisible(boolean visible) {
		isVisible = visible;
		if(menuItem != null)
			menuItem.setVisible(visible);
	}

	void showMessage(String msg) {
		getActivity().showMessage(msg, true);
	}
}
