/*
 * Base class for toolbar menu entries: it holds label, icon, listeners and a visibility flag, and
 * creates its MenuItem on demand. Callers must use addToSubMenu first, which adds the item as
 * always-shown with a tinted icon. onAddedToSubMenu comes next: it stores context, top item id and
 * parent, applies visibility, wires the click listener and notifies the created-listener.
 * Subclasses override these hooks and setMenuItemIcon. setMenuActionView turns an item into an
 * inline action view that hides every item of the MenuBuilder while it is shown on the toolbar.
 */
package com.zalvotec.BitmapEditor.menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import androidx.core.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvelin.appsupport.helper.DH;
import com.zalvotec.BitmapEditor.R;
import com.zalvotec.debug.D;

public class ButnMnu {
    public interface OnMenuItemCreatedListener {
        public void onMenuItemCreated(final MenuItem menuItem, View actionView);
    }

    protected static int UNIQUE_ID = 1;

    protected MenuItem menuItem;
    protected Context context;
    protected MenuItem.OnMenuItemClickListener onMenuItemClickListener;
    protected OnMenuItemCreatedListener onMenuItemCreatedListener;
    protected String label;
    protected int iconRes, topMenuItemId;
    protected Menu parent;
    protected boolean isVisible = true;
    protected View actionView;

    protected int menuItemId; // id of this menuItem for this activity's lifetime
    protected int tint; // 0 for default tintDrawable - R.attr.drawableTint
    boolean expanded = false;
    MenuItemCompat.OnActionExpandListener onActionExpandListener;

    public ButnMnu(String label, int iconRes, MenuItem.OnMenuItemClickListener onMenuItemClickListener, OnMenuItemCreatedListener lst) {
        // The counter is static and never reset, so instances get ids 1, 2, 3… in creation order;
        // buildMenuItem uses this id as the item id.
        this.menuItemId = UNIQUE_ID++;
        this.label = label;
        this.iconRes = iconRes;
        this.onMenuItemClickListener = onMenuItemClickListener;
        this.onMenuItemCreatedListener = lst;
    }

    protected void addMenuItem(Context context, Menu menu, String label, int iconRes) {
        menuItem = buildMenuItem(menu);
        MenuItemCompat.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
        setMenuItemIcon(context);
    }

    public void addToSubMenu(Context context, MenuBuilder menuBuilder, Menu toolbarMenu, int toolbarMenuId, Menu parent) {
        addMenuItem(context, parent, label, iconRes);
    }

    protected MenuItem buildMenuItem(Menu menu) {
        return menu.add(Menu.NONE, menuItemId, Menu.NONE, label);
    }

    /**
     * Must follow addToSubMenu, because menuItem is dereferenced here; visibility set earlier
     * through setVisible takes effect at this point.
     */
    public void onAddedToSubMenu(Context context, int topMenuItemId, Menu parent) {
        this.context = context;
        this.topMenuItemId = topMenuItemId;
        this.parent = parent;

        menuItem.setVisible(isVisible);

        setOnMenuItemClickListener(context, topMenuItemId);

        if (onMenuItemCreatedListener != null)
            onMenuItemCreatedListener.onMenuItemCreated(menuItem, actionView);
    }

    /**
     * The layout is inflated without a parent and is added to or removed from menuBuilder.toolbar
     * on expand and collapse. Clicking the item calls expand directly and stores the listener in
     * the toolbar's field.
     */
    protected void setMenuActionView(final Context context, final MenuBuilder menuBuilder, final Menu parent, MenuItem item, int layResId) {
        onActionExpandListener = new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                D.w();

                // restore the visibility of all menu items
                for (ButnMnu mnu : menuBuilder.subitems)
                    mnu.menuItem.setVisible(mnu.isVisible);
                menuBuilder.toolbar.removeView(actionView);
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                D.w();

                // hide all menu items while the action view is shown
                for (ButnMnu mnu : menuBuilder.subitems)
                    mnu.menuItem.setVisible(false);
                menuBuilder.toolbar.addView(actionView);
                return true;
            }
        };

        // This replaces the click listener; onAddedToSubMenu overwrites it again only when a
        // caller listener was supplied.
        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                expanded = true;
                onActionExpandListener.onMenuItemActionExpand(menuItem);
                menuBuilder.toolbar.onActionExpandListener = onActionExpandListener;
                return true;
            }
        });
        // The inflated layout must contain menu_action_text, which takes the item's title.
        ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(context).inflate(layResId, null);
        ((TextView) viewGroup.findViewById(R.id.menu_action_text)).setText(item.getTitle());
        actionView = viewGroup;
    }

    protected void setMenuItemIcon(Context context) {
        if (iconRes > 0) {
            D.w("tint=" + Integer.toHexString(tint));
            // A tint of 0 means the theme's drawableTint attribute; any other value is used as the
            // tint color. With iconRes 0 or less, no icon is set.
            Drawable drawable = tint != 0 ? DH.getTintedDrawable(context, iconRes, tint) : DH.getAttrTintedDrawable(context, iconRes, R.attr.drawableTint);
            menuItem.setIcon(drawable);
        }
    }

    protected void setOnMenuItemClickListener(Context context, int topMenuItemId) {
        if (onMenuItemClickListener != null)
            menuItem.setOnMenuItemClickListener(onMenuItemClickListener);
    }

    public void setVisible(boolean visible) {
        this.isVisible = visible;
        // The flag is always stored, so a call before the item exists is applied later in
        // onAddedToSubMenu.
        if (menuItem != null)
            menuItem.setVisible(isVisible);
    }

}
