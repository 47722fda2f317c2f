/*
 * Triggers menu items and submenus by id through Menu.performIdentifierAction, passes the outcome
 * to D.w and returns whether an action was performed.
 */
package com.solvelin.appsupport.helper;

import android.view.Menu;

import com.zalvotec.debug.D;

public class MN {
    public static boolean showSubmenu(Menu menu, int itemId) {
        boolean performed = menu.performIdentifierAction(itemId, 0);
        D.w("shown=" + performed);
        return performed;
    }

    public static boolean showSubSubmenu(Menu menu, int firstItemId, int secondItemId) {
        // The result of the first level is ignored. findItem must find firstItemId with a submenu,
        // or the next line throws.
        menu.performIdentifierAction(firstItemId, 0);

        Menu firstSub = menu.findItem(firstItemId).getSubMenu();
        boolean performed = firstSub.performIdentifierAction(secondItemId, 0);
        D.w("shown=" + performed);
        return performed;
    }

    public static boolean runItemAction(Menu menu, int itemId) {
        boolean performed = menu.performIdentifierAction(itemId, 0);
        D.w("shown=" + performed);
        return performed;
    }
}
