/*
 * Popup menu that shows item icons, anchored to a view. The constructor builds a MenuBuilder and a
 * MenuPopupHelper and registers this object as the callback of both. Item selection is routed to
 * the click listener and closing to the dismiss listener. Items are added through inflate or
 * getMenu before show; listeners are read when the events fire.
 */
package com.solvelin.appsupport.components;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.view.menu.MenuPresenter;
import androidx.appcompat.view.menu.SubMenuBuilder;

public class IconizedMenu implements MenuBuilder.Callback, MenuPresenter.Callback {

    /**
     * Listener for when this popup is dismissed.
     */
    public interface OnDismissListener {
        void onDismiss(IconizedMenu popupMenu);
    }

    private Context mContext;
    private MenuBuilder mMenu;
    private View mAnchor;
    private MenuPopupHelper mPopup;
    private OnDismissListener mDismissListener;
    private MenuItem.OnMenuItemClickListener mMenuItemClickListener;

    /**
     * Constructor to create a new popup menu with an anchor view.
     */
    public IconizedMenu(Context context, View anchor) {
        mContext = context;
        mMenu = new MenuBuilder(context);
        mMenu.setCallback(this);

        mAnchor = anchor;
        mPopup = new MenuPopupHelper(context, mMenu, anchor);
        mPopup.setPresenterCallback(this);
        // Makes the popup draw item icons, which it otherwise leaves out.
        mPopup.setForceShowIcon(true);
    }

    public void dismiss() {
        mPopup.dismiss();
    }

    public Menu getMenu() {
        return mMenu;
    }

    public MenuInflater getMenuInflater() {
        // A new inflater is created on each call.
        return new SupportMenuInflater(mContext);
    }

    public void inflate(int menuRes) {
        getMenuInflater().inflate(menuRes, mMenu);
    }

    @Override
    public void onCloseMenu(MenuBuilder menu, boolean allMenusAreClosing) {
        // Runs when the menu closes; the listener receives this wrapper, not the MenuBuilder.
        if (mDismissListener != null) {
            mDismissListener.onDismiss(this);
        }
    }

    public void onCloseSubMenu(SubMenuBuilder menu) {
    }

    @Override
    public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
        // With no listener, selection reports false and the item is left unhandled.
        return mMenuItemClickListener != null && mMenuItemClickListener.onMenuItemClick(item);
    }

    @Override
    public void onMenuModeChange(MenuBuilder menu) { }

    @Override
    public boolean onOpenSubMenu(MenuBuilder subMenu) {
        // A null submenu is declined. An empty one is reported as handled without showing
        // anything. Otherwise a separate popup opens at the same anchor, without forced icons or
        // this presenter callback.
        if (subMenu == null) return false;

        if (!subMenu.hasVisibleItems()) return true;

        new MenuPopupHelper(mContext, subMenu, mAnchor).show();
        return true;
    }

    public void setOnDismissListener(OnDismissListener listener) {
        mDismissListener = listener;
    }

    public void setOnMenuItemClickListener(MenuItem.OnMenuItemClickListener listener) {
        mMenuItemClickListener = listener;
    }

    public void show() {
        mPopup.show();
    }

}
