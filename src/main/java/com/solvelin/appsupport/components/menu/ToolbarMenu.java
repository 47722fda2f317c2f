/*
 * Lays out a toolbar's action menu from a MenuBuilder so that it fits the toolbar's width.
 * showMenu sets the navigation icon and its click handling, then counts how many 48dp slots fit.
 * expandMenu then flattens submenus inline while room remains, and collapseMenu moves the overflow
 * into a trailing MoreSubMenu before the builder fills the Android Menu. The builder's maxItems is
 * shared state written here and read by the expand and collapse steps, so it must be set before
 * expanding.
 */
package com.solvelin.appsupport.components.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.RelativeLayout;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.ContentBaseActivity;
import com.solvelin.appsupport.helper.AH;
import com.zalvotec.debug.DIM;
import com.zalvotec.debug.D;

public class ToolbarMenu extends MenuToolbar {

    /**
     * Run at the end of each showMenu, once the builder has filled the Menu.
     */
    Runnable onViewCreatedListener;
    /**
     * Set only by the activity constructor; the posted async path passes it on to showMenu.
     */
    ContentBaseActivity<?, ?, ?> activity;
    protected View.OnClickListener mOnBackClickListener;

    public ToolbarMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ToolbarMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToolbarMenu(Context context) {
        super(context);
    }

    /**
     * A dark toolbar is built on the action bar context but keeps a light popup theme, with its
     * background taken from the shade300 theme attribute.
     */
    public ToolbarMenu(ContentBaseActivity<?, ?, ?> activity, boolean dark) {
        super(dark ? activity.getActionbarContext() : activity);
        this.activity = activity;
        if (dark) {
            setPopupTheme(R.style.ThemeOverlay_AppCompat_Light);
            setBackgroundColor(AH.getCurrentThemeAttrColor(activity, R.attr.shade300));
        }
    }

    public void setActionBackIconVisibility(boolean btnVisible) {
        // There are three cases: no icon when hidden and no back handler exists, a clear (X) icon
        // when hidden but a handler is set, and the back arrow when visible.
        if (!btnVisible && mOnBackClickListener == null)
            setNavigationIcon(null);
        else
            if (!btnVisible)
                setNavigationIcon(R.drawable.abc_ic_clear_material);
            else
                setNavigationIcon(R.drawable.abc_ic_ab_back_material);
    }

    public void setBackIcon(final View.OnClickListener onBackClickListener) {
        mOnBackClickListener = onBackClickListener;
        setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // While a superclass expand listener is pending, navigation collapses that action
                // view once and drops the listener; the back handler runs only when none is
                // pending.
                if (onActionExpandListener != null) {
                    onActionExpandListener.onMenuItemActionCollapse(null);
                    onActionExpandListener = null;
                }
                else
                    mOnBackClickListener.onClick(v);
            }
        });
        // With a non-null handler this shows the clear icon; with null it removes the icon.
        setActionBackIconVisibility(false);
    }

    public void setOnViewCreatedListener(Runnable onViewCreatedListener) {
        this.onViewCreatedListener = onViewCreatedListener;
    }

    /**
     * WARNING: previous menu content is cleared
     */
    public void showMenu(ContentBaseActivity<?, ?, ?> activity, Menu menu, MenuBuilder mb) {
        // Clearing first keeps items from a previous build from accumulating.
        menu.clear();
        mb.addToMenu(activity, menu, this);
        if (onViewCreatedListener != null)
            onViewCreatedListener.run();
    }

    /**
     * WARNING: previous menu content is cleared
     */
    public void showMenu(ContentBaseActivity<?, ?, ?> activity, MenuBuilder mb, boolean wrapWidth, View.OnClickListener onBackClickListener) {
        setBackIcon(onBackClickListener);

        // Slots are the width in pixels divided by 48dp. For example, a 400px toolbar at density 2
        // gives 400/96 = 4 slots, or 3 when a navigation icon takes one.
        int minMenuBtnWidth = DIM.px(activity, 48);
        mb.maxItems = getWidth() / minMenuBtnWidth; // TODO refresh menu after rotation & co.
        if (getNavigationIcon() != null)
            mb.maxItems--;

        if (mb.maxItems > 0) {
            expandMenu(mb);
        }
        else
            D.e("Error: menu not expanded because mb.maxItems=" + mb.maxItems);

        // Wrapping happens after the slot count, so the count uses the full width set beforehand.
        if (wrapWidth)
            AH.setWidth(this, LayoutParams.WRAP_CONTENT);
        showMenu(activity, getMenu(), mb);
    }

    /**
     * Computes the slot count like showMenu and expands the builder, but builds no Menu.
     */
    public static void expandMenu(ContentBaseActivity<?, ?, ?> activity, ToolbarMenu toolbarMenu, MenuBuilder mb) {

        int minMenuBtnWidth = DIM.px(activity, 48);
        mb.maxItems = toolbarMenu.getWidth() / minMenuBtnWidth; // TODO refresh menu after rotation & co.
        if (toolbarMenu.getNavigationIcon() != null)
            mb.maxItems--;

        if (mb.maxItems > 0) {
            ToolbarMenu.expandMenu(mb);
        }
        else
            D.e("Error: menu not expanded because mb.maxItems=" + mb.maxItems);

    }
    public void showMenuAsync(final MenuBuilderGetter menuBuilderGetter, RelativeLayout layout, boolean centered, boolean removeAllExisting, final View.OnClickListener onBackClickListener) {
        if (centered)
            layout.setGravity(Gravity.CENTER_HORIZONTAL);
        if (removeAllExisting)
            layout.removeAllViews();
        layout.addView(this, 0);
        // The toolbar is measured at full width before slots are counted;
        // centered toolbars then wrap to their content.
        AH.setWidth(this, LayoutParams.MATCH_PARENT);
        showMenuAsync(menuBuilderGetter, centered, onBackClickListener);
    }

    public void showMenuAsync(final MenuBuilderGetter menuBuilderGetter, final boolean wrapWidth, final View.OnClickListener onBackClickListener) {
        // Posting defers the work until after layout, when getWidth returns the real width that
        // the slot count depends on.
        post(new Runnable() {

            public void run() {
                showMenu(activity, menuBuilderGetter.getMenuBuilder(), wrapWidth, onBackClickListener);
            }
        });
    }

    public static void collapseMenu(MenuBuilder mb) {
        int count = mb.size();
        // For example, with maxItems 4 and visible items A to F, a More item is appended and D, E
        // and F move into it, leaving A, B, C, More.
        int start = mb.maxItems - 1;
        if (count > mb.maxItems) {

            MoreSubMenu mim;
            ButtonMenu lastBtm = mb.subitems.get(count - 1); // last actionBtm
            // An existing trailing More item is reused, so moved items go in front of its current
            // contents.
            if (lastBtm instanceof MoreSubMenu)
                mim = (MoreSubMenu) lastBtm;
            else {
                mim = new MoreSubMenu();
                mb.add(mim);
            }

            // move last visible actionBtms into mim
            int targetPossition = 0;
            // The bound excludes the last position, which holds the More item, so the loop ends
            // once everything before it has been moved.
            for (int i = start; i < mb.size() - 1; ) {
                ButtonMenu actionBtm = mb.get(i);
                if (actionBtm == mim)
                    throw new Error("Invalid state: Can not move More menu into itself");

                // Hidden items stay in place and take no slot, so only the index advances.
                if (!actionBtm.isVisible) {
                    i++;
                    continue;
                }
                mb.remove(i);
                // Items are inserted at increasing positions from 0, keeping their original order
                // inside More.
                mim.add(targetPossition++, actionBtm);
            }
        }
    }

    /**
     * Removes all collapsed subitems if number of visible items + 1 for "More" btn
     * or 1 for spinner icon would not get beyond MenuBuilder sizes
     */
    static protected void expandMenu(MenuBuilder mb) {
        // repeat until all possible items have been shown
        while (extractSubMenus(mb)) ;
        // move all collapsed items into extra menubtm
        collapseMenu(mb);
        // refresh menu's visible items
        mb.updateAfterItemsToggledVisibility();
    }

    /**
     * @return if at least 1 submenu was opened
     */
    static protected boolean extractSubMenus(MenuBuilder mb) {
        boolean ret = false;

        int sizeOriginal = mb.size();
        int i = 0;
        int sizeCurrent = sizeOriginal;
        // A pass stops once the menu already exceeds maxItems or the index passes the available
        // slots; each iteration refreshes sizeCurrent.
        for (; i < mb.maxItems
                && i < sizeCurrent
                && sizeCurrent <= mb.maxItems
                ; i++, sizeCurrent = mb.size()) {

            // Breaking out of this labelled block skips to the next index, acting as a continue.
            i:
            {
                ButtonMenu bm1 = mb.get(i);
                if (!(bm1 instanceof SubMenu))
                    break i;

                SubMenu sm = (SubMenu) bm1;

                int subItemsTotal = sm.size();
                // For example, with [A, S(2 items), B] and maxItems 6, one separator is counted,
                // so the check is 3 - 1 + 2 + 2 = 6. This does not exceed 6, and the result is A,
                // separator, s1, s2, separator, B.
                int requiredSpaceMore = 1; // element +/- separator
                if (canAddSeparator(mb, i))
                    if (!mb.isSeparator(i + 1)) // separator already inserted after
                        requiredSpaceMore++;
                // Empty submenus, and submenus whose items would push the count beyond maxItems,
                // stay collapsed.
                if (subItemsTotal <= 0
                        || sizeCurrent - 1 // remove spinner
                        + subItemsTotal // properties shown
                        + requiredSpaceMore // dash
                        > mb.maxItems)
                    break i;
                // menu expanded to submembers, because there is place for it

                // remove submenu, separating it from the previous items
                mb.remove(i);
                // The index is advanced past any inserted separator so that subitems go after it.
                if (addSeparator(mb, i)) {
                    i++;
                }

                // properties of this submenu now shown
                for (int j = 0; j < subItemsTotal; j++) {
                    ButtonMenu subItem = sm.get(j);
                    // Spinner choices without their own icon get numbered icons for the first six
                    // positions; later ones reuse the submenu's icon.
                    if (sm instanceof SpinnerMenu && subItem instanceof CheckMenu && subItem.iconRes == 0) {
                        CheckMenu cm = (CheckMenu) subItem;
                        if (j == 0)
                            cm.setIcon(R.drawable.ic_no_1_black_24dp);
                        else if (j == 1)
                            cm.setIcon(R.drawable.ic_no_2_black_24dp);
                        else if (j == 2)
                            cm.setIcon(R.drawable.ic_no_3_black_24dp);
                        else if (j == 3)
                            cm.setIcon(R.drawable.ic_no_4_black_24dp);
                        else if (j == 4)
                            cm.setIcon(R.drawable.ic_no_5_black_24dp);
                        else if (j == 5)
                            cm.setIcon(R.drawable.ic_no_6_black_24dp);
                        else
                            cm.setIcon(sm.iconRes);
                    }
                    mb.add(i++, subItem);
                }

                // A closing separator is added only when more items follow and none is adjacent.
                if (addSeparator(mb, i)) { // menubtm separator added
                    i++;
                }
                sizeCurrent = mb.size();
                ret = true;
            } // end of submenu
        } // end of forloop

        return ret;
    }

    protected static boolean canAddSeparator(MenuBuilder mb, int position) {
        // Separators are never placed first or last, and never next to another separator.
        return position > 0
                && position < mb.size()
                && !mb.isSeparator(position)
                && !mb.isSeparator(position - 1)
                ;
    }

    protected static boolean addSeparator(MenuBuilder mb, int position) {
        boolean ret = canAddSeparator(mb, position);
        if (ret)
            mb.add(position, new SeparatorMenu());
        return ret;
    }

}
