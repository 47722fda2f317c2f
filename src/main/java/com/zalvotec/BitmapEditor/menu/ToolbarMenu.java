/*
 * Fits a toolbar's action items to its width. showMenu derives maxItems on the MenuBuilder from
 * the 48dp slots the toolbar has room for. expandMenu then repeatedly inlines submenus whose items
 * fit in the free slots and moves whatever still overflows into a trailing More submenu. Finally
 * addToMenu writes the result into the Android Menu. maxItems must be set before expanding, since
 * every step reads it.
 */
package com.zalvotec.BitmapEditor.menu;

import android.content.Context;
import androidx.core.view.MenuItemCompat.OnActionExpandListener;
import androidx.appcompat.widget.Toolbar;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.ViewGroup;

import com.solvelin.appsupport.activity.ContentBaseActivity;
import com.solvelin.appsupport.helper.AH;
import com.zalvotec.BitmapEditor.R;
import com.zalvotec.debug.D;
import com.zalvotec.debug.DIM;

@SuppressWarnings("unused")
public class ToolbarMenu extends Toolbar {

	/**
	 * Only the activity constructor sets this; otherwise it stays null and showMenuAsync passes it
	 * on as is.
	 */
	ContentBaseActivity<?, ?, ?> activity;

	public ToolbarMenu(Context context) {
		super(context);
	}

	public ToolbarMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ToolbarMenu(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public ToolbarMenu(ContentBaseActivity<?, ?, ?> activity, boolean light) {
		super(light ? activity.getActionbarContext() : activity);
		this.activity = activity;

		if(light) {
			setPopupTheme(R.style.ThemeOverlay_AppCompat_Light);
			setBackgroundColor(AH.getCurrentThemeAttrColor(activity, R.attr.shade300));
		}
	}
	/**
	 * True only between two non-separator items: position must be past the first item and still
	 * point at an existing one, so no separator lands at either end or beside another.
	 */
	protected static boolean canAddSeparator(MenuBuilder mb, int position) {
		return position > 0 && mb.size() > position && !mb.isSeparator(position) && !mb.isSeparator(position - 1);
	}
	protected static boolean addSeparator(MenuBuilder mb, int position) {
		if(canAddSeparator(mb, position)) {
			mb.add(position, new SepMnu());
			return true;
		}
		return false;
	}

	private static void collapseMenu(MenuBuilder mb) {
		int i, count = mb.size();
		// Example with maxItems 4 and six items, none a More menu: More is appended (7 items,
		// extra 3) and items 3, 4 and 5 move into it in order, leaving three items plus More.
		int extra = count - mb.maxItems;// items which do not fit window
		int pos = mb.maxItems - 1;
		if(extra > 0) {
			// reuse a trailing More submenu if there already is one
			ButnMnu extraMenuItem = mb.subitems.get(count - 1);
			MoreSubMnu mi;
			if(extraMenuItem instanceof MoreSubMnu) {
				mi = (MoreSubMnu) extraMenuItem;
			} else {
				mi = new MoreSubMnu();
				mb.add(mi);
				extra++;
			}
			int addPos = 0;
			for(i = 0; i < extra; ++i) {
				ButnMnu subMi = mb.get(pos);
				if(subMi == mi)
					throw new Error("Can not move More menu into itself");
				mb.remove(pos);
				mi.add(addPos++, subMi);
			}
		}
	}
	protected static void expandMenu(MenuBuilder mb) {
		while(extractSubMenus(mb));
		collapseMenu(mb);
		mb.updateAfterItemsToggledVisibility();
	}
	protected static boolean extractSubMenus(MenuBuilder mb) {
		boolean new_extracted = false;
		int i, j, count = mb.size();
		for(i = 0; i < mb.maxItems                      // adding submenu items
				&& i < count                                                // while we don't break menu nor maxItems
				&& count <= mb.maxItems; ++i, count = mb.size()) {// while there *is* vacant space in menu
			ButnMnu mi = mb.get(i);
			if(mi instanceof SubMnu) {
				SubMnu subMenu = (SubMnu) mi;
				int subItemsCount = subMenu.size();// items count in this submenu
				int addSep = canAddSeparator(mb, i) && !mb.isSeparator(i + 1) ? 2 : 1;// 2 including sepparator
				// Removing the submenu frees one slot, its items take subItemsCount, and addSep
				// adds one more when a separator fits; e.g. maxItems 7, count 3, three sub items,
				// addSep 2 gives 3+3-1+2 = 7, which fits.
				if(subItemsCount > 0 && count + subItemsCount - 1 + addSep <= mb.maxItems) {// submenu completely fits on vacant spaces
					mb.remove(i);// remove submenu menu item
					if(addSeparator(mb, i))
						i++;
					for(j = 0; j < subItemsCount; i++, j++) {// add it's items to menu
						ButnMnu subItem = subMenu.get(j);
						// A spinner's icon-less choice items get icons numbered by position,
						// changing the item itself; the seventh and later reuse the submenu's
						// icon.
						if(subMenu instanceof SpinMnu && subItem instanceof BoolMnu && subItem.iconRes == 0) {
							BoolMnu bmi = (BoolMnu) subItem;
							// number icons
							if(j == 0)
								bmi.setIcon(R.drawable.ic_no_1_black_24dp);
							else if(j == 1)
								bmi.setIcon(R.drawable.ic_no_2_black_24dp);
							else if(j == 2)
								bmi.setIcon(R.drawable.ic_no_3_black_24dp);
							else if(j == 3)
								bmi.setIcon(R.drawable.ic_no_4_black_24dp);
							else if(j == 4)
								bmi.setIcon(R.drawable.ic_no_5_black_24dp);
							else if(j == 5)
								bmi.setIcon(R.drawable.ic_no_6_black_24dp);
							else// fall back to the submenu icon
								bmi.setIcon(subMenu.iconRes);
						}
						mb.add(i, subItem);
					}
					if(addSeparator(mb, i))
						i++;
					count = mb.size();
					new_extracted = true;
				}
			}
		}
		return new_extracted;
	}
	public static void showMenu(ContentBaseActivity<?, ?, ?> activity, ToolbarMenu menubar, Menu menu, MenuBuilder mb, Runnable onHidden) {
		menu.clear();
		mb.addToMenu(activity, menu, menubar);

		if(onHidden != null)
			onHidden.run();
	}

	public static void showMenu(ContentBaseActivity<?, ?, ?> activity, ToolbarMenu menubar, MenuBuilder mb,
	                            Runnable onHidden, boolean fit) {
		int collapsed_item_width = DIM.px(activity, 48.0F);
		// One slot per 48dp of width, less one for a navigation icon; if 48dp is 144px, a 1080px
		// toolbar gives 7, then 6.
		mb.maxItems = menubar.getWidth() / collapsed_item_width;
		if(menubar.getNavigationIcon() != null)
			mb.maxItems--;
		D.w("mb.maxItems=" + mb.maxItems);

		// A zero or negative count, as when the toolbar has no width yet, leaves the menu
		// unexpanded.
		if(mb.maxItems > 0) expandMenu(mb); else D.e("MENU NOT EXPANDED: mb.maxItems=" + mb.maxItems);// expand menu

		if(fit) {
			AH.setWidth(menubar, ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		showMenu(activity, menubar, menubar.getMenu(), mb, onHidden);
	}

	public OnActionExpandListener onActionExpandListener;

	public void showMenuAsync(final MenuBuilder mb, final Runnable onHidden) {
		// Posting runs the layout later on the UI thread, where getWidth can reflect a finished
		// layout; fit then shrinks the toolbar to its content.
		post(new Runnable() {
			@Override
			public void run() {
				showMenu(activity, ToolbarMenu.this, mb, onHidden, true);
			}
		});
	}
}
