/*
 * Fits a menu description into the toolbar's width and shows it. showMenu sets maxItems from the
 * toolbar width. expandMenu then repeatedly flattens expandable submenus into the top level while
 * they fit, with separators around them, and collapseMenu moves overflowing visible items into a
 * trailing More submenu. The resulting builder is written into the toolbar's Menu, after which an
 * optional callback runs. The holder variant of showMenuAsync keeps the toolbar inside a
 * RelativeLayout and stores its arguments in fields, so onSizeChanged can redo the whole layout
 * whenever the holder's width differs from the width recorded at the last layout.
 */
package com.solvelin.appsupport.components.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.RH;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import com.zalvotec.debug.DIM;

public class MenuToolbar extends Toolbar {

    /**
     * Called on a navigation click when no action view is expanded; while this is null,
     * setActionBackIconVisibility(false) shows no navigation icon at all.
     */
    protected View.OnClickListener onBackClickListener;
    /**
     * While set, the next navigation click collapses the expanded action instead of going back,
     * then clears this field so the following click goes back.
     */
    public MenuItemCompat.OnActionExpandListener onActionExpandListener;
    /**
     * Navigation icon for the hidden state of setActionBackIconVisibility when a back listener
     * exists; the shown state always uses the arrow.
     */
    public int backIconRes = R.drawable.baseline_close_24;
    BaseActivity activity;

    public interface MenuBuilderGetter {
        MenuBuilder getMenuBuilder();
    }

    MenuBuilderGetter menuBuilderGetter;
    RelativeLayout holder;
    /**
     * Arguments of the holder variant of showMenuAsync, kept so that a later size change can
     * repeat it.
     */
    boolean wrapInCenter, reset;
    Runnable onViewCreatedListener;
    /**
     * Holder width at the last layout; onSizeChanged re-lays out only when the holder's width
     * differs from it.
     */
    int layoutHolderWidth;

    public MenuToolbar(Context context) {
        super(context);
    }

    public MenuToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MenuToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Inserts a separator at position, pushing the item there one step right, and reports whether
     * it did, so callers can step their index past it.
     */
    protected static boolean addSeparator(MenuBuilder mb, int position) {
        if (canAddSeparator(mb, position)) {
            mb.add(position, new SeparatorMenu());
            return true;
        }
        return false;
    }

    /**
     * A separator is allowed only strictly inside the list, and never where the item at position
     * or the one just before it is already a separator. Example with four items: position 2 passes
     * if items 1 and 2 are not separators, while positions 0 and 4 always fail.
     */
    protected static boolean canAddSeparator(MenuBuilder mb, int position) {
        if (position > 0 && position < mb.size() &&
                !mb.isSeparator(position) &&
                !mb.isSeparator(position - 1)) {
                return true;
        }
        return false;
    }

    public static void collapseMenu(MenuBuilder mb) {
        int size = mb.size();
        // Index of the last slot: slots 0 to maxItems - 2 keep their items, and the last slot is
        // for the More menu.
        int collapseIndex = mb.maxItems - 1;

        int position = size - 1;
        // Nothing to do when size <= maxItems. Example: maxItems 5 and size 7 give collapseIndex 4
        // and position 6, so 6 - 4 = 2 and collapsing goes on.
        if (position - collapseIndex <= 0) {
            return;
        }
        ButtonMenu tmp = mb.subitems.get(position);
        MoreSubMenu moreSubMenu;
        // A More menu already at the end is reused; otherwise a new one is appended, which raises
        // size by one.
        if (tmp instanceof MoreSubMenu)
            moreSubMenu = (MoreSubMenu) tmp;
        else {
            moreSubMenu = new MoreSubMenu();
            mb.add(moreSubMenu);
        }
        // Moved items are inserted from slot 0 upward, so they keep their toolbar order and go
        // before anything the More menu already held.
        int moreSubItemPosition = 0;
        // Ends when only the More menu is left after collapseIndex. In the example, items 4, 5 and
        // 6 move into More, leaving items 0 to 3 plus More, five in all.
        while (collapseIndex < mb.size() - 1) {
            ButtonMenu buttonMenu = mb.get(collapseIndex);
            if (buttonMenu == moreSubMenu)
                throw new Error("Invalid state: Can not move More menu into itself");

            // Hidden items stay in the top level, so the total count may exceed maxItems while at
            // most maxItems of the items are visible.
            if (!buttonMenu.isVisible) { // skip hidden menus
                collapseIndex++;
                continue;
            }
            mb.remove(collapseIndex);
            moreSubMenu.add(moreSubItemPosition, buttonMenu);
            moreSubItemPosition++; // increase next index for More Menu after adding to it
        }
    }

    /**
     * A pass of extractSubMenus can bring up submenus that were nested inside an extracted one, so
     * passes repeat until one changes nothing; only then are the leftovers collapsed into More.
     */
    protected static void expandMenu(MenuBuilder mb) {
        boolean ret;
        do {
            ret = extractSubMenus(mb);
        } while (ret);
        // collapse as needed after done extracting
        collapseMenu(mb);
        mb.updateAfterItemsToggledVisibility();
    }

    /**
     * Flattens expandable submenus among the first maxItems items when their items plus separators
     * still fit, and returns true if at least one was flattened.
     */
    protected static boolean extractSubMenus(MenuBuilder mb) {
        boolean isExtracted = false;
        int size = mb.size();
        // size is re-read after each step, and the scan stops as soon as the list holds more than
        // maxItems items.
        for (int i = 0; i < mb.maxItems && i < size && size <= mb.maxItems; i++, size = mb.size()) {
            ButtonMenu buttonMenu = mb.get(i);
            if (buttonMenu instanceof SubMenu) {
                SubMenu subMenu = (SubMenu) buttonMenu;
                if (!subMenu.expandable)
                    continue;
                int subSize = subMenu.size();
                // addedCount reserves separator slots for this submenu: always one, and a second
                // when a separator may go at i and the next item isn't one.
                int addedCount = 1;
                if (canAddSeparator(mb, i) && !mb.isSeparator(i + 1))
                    addedCount++;
                // Example: maxItems 6, size 3, and a two-item submenu at i = 1 with no separators
                // near it give addedCount 2 and 3 + 2 - 1 + 2 = 6, so it is flattened. Removing it
                // leaves 2 items; a separator goes to 1, the two items to 2 and 3, and a separator
                // to 4, six items in all.
                if (subSize > 0 && size + subSize - 1 + addedCount <= mb.maxItems) { // now consider -1 for extracted subMenuItem
                    // remove item from mb.items to be able to extract subItems at same index
                    mb.remove(i);
                    // add separator if enabled
                    if (addSeparator(mb, i))
                        i++;
                    for (int j = 0; j < subSize; j++) {
                        buttonMenu = subMenu.get(j);
                        // if is spinner, add counter icons
                        if (subMenu instanceof AbstractSpinnerMenu && buttonMenu instanceof CheckMenu && buttonMenu.iconRes == 0) {
                            // Spinner choices without their own icon get counter icons 1 to 6 by
                            // position; later ones fall back to the spinner's own icon.
                            CheckMenu checkMenu = (CheckMenu) buttonMenu;
                            if (j == 0) checkMenu.setIcon(R.drawable.baseline_counter_1_24);
                            else if (j == 1) checkMenu.setIcon(R.drawable.baseline_counter_2_24);
                            else if (j == 2) checkMenu.setIcon(R.drawable.baseline_counter_3_24);
                            else if (j == 3) checkMenu.setIcon(R.drawable.baseline_counter_4_24);
                            else if (j == 4) checkMenu.setIcon(R.drawable.baseline_counter_5_24);
                            else if (j == 5) checkMenu.setIcon(R.drawable.baseline_counter_6_24);
                            else checkMenu.setIcon(subMenu.iconRes);
                        }
                        // add after removing, so that maxItems can overflow anyway, to include whole subMenu
                        mb.add(i++, buttonMenu);
                    }
                    // No trailing separator is added when the submenu was the last item, since
                    // canAddSeparator refuses position == size.
                    if (addSeparator(mb, i))
                        i++;
                    size = mb.size();
                    isExtracted = true;
                }
            }
        }
        return isExtracted;
    }

    public View.OnClickListener getOnBackClickListener() {
        return onBackClickListener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // This only runs after showMenuAsync with a holder, and it re-lays out the menu when the
        // holder's width has changed.
        if(holder != null && holder.getWidth() != layoutHolderWidth)
            showMenuAsyncAfterSizeChanged();
    }

    /**
     * Hiding shows backIconRes when a back listener exists and clears the icon when it is null;
     * showing always uses the back arrow.
     */
    public void setActionBackIconVisibility(boolean show) {
        if (!show && onBackClickListener == null) {
            setNavigationIcon(null);
        } else if (!show) {
            setNavigationIcon(backIconRes);
        } else {
            setNavigationIcon(R.drawable.baseline_arrow_back_24);
        }
    }

    public void setActivity(BaseActivity activity) {
        this.activity = activity;
    }

    /**
     * The click handler reads the fields at click time, so a later setOnBackClickListener or a
     * newly set onActionExpandListener takes effect without calling this again.
     */
    public void setBackIcon(View.OnClickListener listener) {
        onBackClickListener = listener;
        setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // if is in search mode, just animate out
                if (onActionExpandListener != null) {
                    onActionExpandListener.onMenuItemActionCollapse(null);
                    onActionExpandListener = null;
                } else
                    onBackClickListener.onClick(v);
            }
        });
        // With a listener this shows backIconRes; without one it clears the icon.
        setActionBackIconVisibility(false);
    }

    /**
     * Sets the subtitle first, then makes its text view multi-line, sets the toolbar height to
     * wrap content and gives the text equal top and bottom padding. Any Throwable is caught and
     * printed, so the subtitle stays set even when the later steps fail.
     */
    public void setMultilineSubtitle(CharSequence sequence) {
        super.setSubtitle(sequence);
        try {
            TextView textView = (TextView) RH.getField(Toolbar.class, this, "mSubtitleTextView");
            textView.setSingleLine(false);
            AH.setHeight(this, RelativeLayout.LayoutParams.WRAP_CONTENT);
            int padding = DIM.px(16);
            textView.setPadding(0, padding, 0, padding);
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
    }

    public void setOnBackClickListener(OnClickListener onBackClickListener) {
        this.onBackClickListener = onBackClickListener;
    }

    public void setOnViewCreatedListener(Runnable onViewCreatedListener) {
        this.onViewCreatedListener = onViewCreatedListener;
    }

    /**
     * Rebuilds the toolbar Menu from mb without measuring, so items are added exactly as the
     * builder holds them. onViewCreatedListener runs only after the items are in the menu.
     */
    public void showMenu(Context context, MenuBuilder mb) {
        Menu menu = getMenu();
        menu.clear();
        mb.addToMenu(context, menu, this);
        if(onViewCreatedListener != null)
            onViewCreatedListener.run();
    }

    public void showMenu(Context context, MenuBuilder mb, boolean changeSizeIfShown, OnClickListener onBackClickListener) {
        showMenu(context, mb, changeSizeIfShown, true, onBackClickListener);
    }

    /**
     * Order matters: setBackIcon runs first because whether a navigation icon exists decides
     * whether one slot is taken from maxItems.
     */
    public void showMenu(Context context, MenuBuilder mb, boolean changeSizeIfShown, boolean expandIfCollapsed, OnClickListener onBackClickListener) {
        setBackIcon(onBackClickListener);

        int iconW = DIM.px(context, 48);
        int w = getWidth();
        // Before the first layout the width is 0 and nothing is shown, although the back listener
        // has already been set.
        if (w == 0) {
            A.sendNonFatalException(new Error("skipped showMenu because w=" + w));
            D.wc("skipped showMenu because w=" + w);
            return;
        }
        // One slot per iconW. Example: w 1080 and iconW 144 give 7 slots, or 6 once a navigation
        // icon is shown.
        mb.maxItems = w / iconW;
        if (getNavigationIcon() != null)
            mb.maxItems--;
        // With no slot left, the builder is shown without expanding or collapsing.
        if (expandIfCollapsed) {
            if(mb.maxItems > 0)
                expandMenu(mb);
            else
                D.e("Warning: menu not expanded because mb.maxItems=" + mb.maxItems);
        }

        if (changeSizeIfShown)
            AH.setWidth(this, RelativeLayout.LayoutParams.WRAP_CONTENT);

        showMenu(context, mb);
    }

    /**
     * Stores every argument for onSizeChanged. If the toolbar already has a size, the layout runs
     * now; otherwise it runs once onSizeChanged sees a holder width different from
     * layoutHolderWidth.
     */
    public void showMenuAsync(MenuBuilderGetter menuBuilderGetter, RelativeLayout holder, boolean wrapInCenter, boolean reset, OnClickListener onBackClickListener) {
        if(holder == null)
            throw new Error("invalid holder=" + holder);
        this.menuBuilderGetter = menuBuilderGetter;
        this.holder = holder;
        this.wrapInCenter = wrapInCenter;
        this.reset = reset;
        this.onBackClickListener = onBackClickListener;
        if (getWidth() != 0 && getHeight() != 0)
            showMenuAsyncAfterSizeChanged();
    }

    /**
     * Posting runs the call later on the UI thread, and the builder is asked for only then, so it
     * reflects the state at that time.
     */
    public void showMenuAsync(final MenuBuilderGetter menuBuilderGetter, final boolean changeSizeIfShown, final OnClickListener onBackClickListener) {
        post(new Runnable() {
            @Override
            public void run() {
                showMenu(getContext(), menuBuilderGetter.getMenuBuilder(), changeSizeIfShown, onBackClickListener);
            }
        });
    }

    /**
     * Puts this toolbar into the holder and re-lays out the menu using the stored arguments.
     */
    public void showMenuAsyncAfterSizeChanged() {
        if(holder == null)
            throw new Error("invalid holder=" + holder);
        if(wrapInCenter)
            holder.setGravity(Gravity.CENTER_HORIZONTAL);
        // Resetting removes every view, this toolbar included, so the parent check below adds it
        // back.
        if (reset)
            holder.removeAllViews();
        // Index 0 places the toolbar first among the holder's children.
        if (getParent() != holder)
            holder.addView(this, 0);
        // Recorded here, so later toolbar size changes re-run this only if the holder's width has
        // changed.
        layoutHolderWidth = holder.getWidth();
        // Full width gives showMenu the holder's width to count slots from.
        AH.setWidth(this, RelativeLayout.LayoutParams.MATCH_PARENT);

        // wrapInCenter is passed as changeSizeIfShown, so a centred toolbar shrinks to wrap its
        // items after they are counted against the full width.
        showMenuAsync(menuBuilderGetter, wrapInCenter, onBackClickListener);
    }
}
