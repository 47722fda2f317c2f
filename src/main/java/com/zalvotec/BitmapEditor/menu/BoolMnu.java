/*
 * A checkable menu entry on top of ButnMnu that keeps its own checked flag and switches between an
 * "on" and an "off" icon. The item is added without its final icon. updateIcon picks one in
 * onAddedToSubMenu, after the base class has stored the context and top item id. A click flips the
 * state first and then forwards to the caller's listener. setChecked may be called before the item
 * exists; the flag is then applied when the item is added.
 */
package com.zalvotec.BitmapEditor.menu;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

import com.solvelin.appsupport.helper.DH;

public class BoolMnu extends ButnMnu {
    boolean checked;
    int iconOnRes, iconOffRes;

    public BoolMnu(final String label, final int iconOnRes, int iconOnOffRes, boolean checked, MenuItem.OnMenuItemClickListener onMenuItemClickListener, OnMenuItemCreatedListener lst) {
        // The base icon follows the starting state, so iconRes matches checked from the start.
        super(label, checked ? iconOnRes : iconOnOffRes, onMenuItemClickListener, lst);
        this.label = label;
        this.iconOnRes = iconOnRes;
        this.iconOffRes = iconOnOffRes;
        this.checked = checked;
    }

    public BoolMnu(final String label, final int iconRes, boolean checked, MenuItem.OnMenuItemClickListener onMenuItemClickListener, OnMenuItemCreatedListener lst) {
        this(label, iconRes, iconRes, checked, onMenuItemClickListener, lst);
    }


    @Override
    public void addToSubMenu(Context context, MenuBuilder menuBuilder, Menu toolbarMenu, int toolbarMenuId, Menu parent) {
        // The checked state is applied right away; the icon is recomputed later in
        // onAddedToSubMenu.
        addMenuItem(context, parent, label, 0);
        menuItem.setCheckable(true);
        menuItem.setChecked(checked);
    }

    @Override
    public void onAddedToSubMenu(Context context, int topMenuItemId, Menu parent) {
        super.onAddedToSubMenu(context, topMenuItemId, parent);
        updateIcon(context);
    }

    public void setChecked(Context context, boolean checked) {
        this.checked = checked;
        if (menuItem != null) {
            menuItem.setChecked(checked);
            updateIcon(context);
        }
    }

    public void setIcon(int iconRes) {
        this.iconRes = this.iconOnRes = this.iconOffRes = iconRes;
        // The context field is null until onAddedToSubMenu runs, and updateIcon then does nothing,
        // so an earlier call only stores the resource ids.
        updateIcon(context);
    }

    @Override
    protected void setOnMenuItemClickListener(final Context context, int topMenuItemId) {
        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The toggle reads the item's own checked state, not the field; returning true
                // consumes the click even without a caller listener.
                setChecked(context, !item.isChecked());
                if (onMenuItemClickListener != null)
                    onMenuItemClickListener.onMenuItemClick(item);
                return true;
            }
        });
    }

    protected void updateIcon(Context context) {
        if (menuItem != null && context != null) {
            // An on-icon id of 0 or less clears the icon. The selected drawable appears only when
            // checked and this item is itself the top menu item; otherwise a checked item shows
            // the same tinted off icon as an unchecked one.
            if (iconOnRes > 0) {
                if (checked)
                    if (topMenuItemId == menuItemId)
                        menuItem.setIcon(DH.getSelectedDrawable(context, iconOnRes));
                    else
                        menuItem.setIcon(DH.getDrawableTinted(context, iconOffRes));
                else
                    menuItem.setIcon(DH.getDrawableTinted(context, iconOffRes));
            } else
                menuItem.setIcon(null);
        }
    }

}
