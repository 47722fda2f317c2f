/*
 * Acts as a single-choice picker inside a submenu. Each add creates a checkable BoolMnu, tracked
 * in radios and added as a child. Clicking one unchecks the rest, optionally copies its icon to
 * the parent item, and reports its position and title. An item starts checked when its label
 * equals selectedLabel. When the icon id is 0, the submenu takes its icon from that matching item.
 */
package com.zalvotec.BitmapEditor.menu;

import android.view.MenuItem;
import android.view.SubMenu;

import java.util.ArrayList;

public class SpinMnu extends SubMnu
{
	public interface OnItemSelectedListener
	{
		void onItemSelected(int itemPos, String itemLabel);
	}

	OnItemSelectedListener onItemSelectedListener;
	boolean useIconFromSelectedItem = false;
	String selectedLabel;
	public ArrayList<BoolMnu> radios   = new ArrayList<>();

	public SpinMnu(String topLabel,
	               int iconResId_,
	               String selectedLabel_)
	{
		super(topLabel, iconResId_);
		selectedLabel = selectedLabel_;
		useIconFromSelectedItem = iconResId_==0;
	}

	public SpinMnu(String topLabel,
	               String selectedLabel_)
	{
		this(topLabel, 0, selectedLabel_)
		;
	}


	public SpinMnu add(String label, final int iconResId)
	{
		// The icon id doubles as the item's value.
		return add(label, iconResId, iconResId);
	}

	public SpinMnu add(final String itemLabel, final int iconResId_, final int value)
	{
		// A null selectedLabel leaves every item unchecked, and duplicate matching labels are all
		// checked.
		boolean selected = itemLabel.equals(selectedLabel);

		if(useIconFromSelectedItem
				&& selected)
		{
			this.iconRes = iconResId_;
		}

		final BoolMnu mnu = new BoolMnu(itemLabel, iconResId_, value, selected, null, null);
		mnu.onMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				// The position is the index in radios, which follows the order of add calls.
				int itemPos = radios.indexOf(mnu);
				for (BoolMnu r : radios) {
					// Matching is by MenuItem identity, so the clicked item's own check state is
					// left to BoolMnu.
					if (r.menuItem != item) {
						r.setChecked(r.context, false);
					}
				}

				if(useIconFromSelectedItem
						&& mnu.parent instanceof SubMenu
						)
				{
					((SubMenu)mnu.parent).getItem().setIcon(item.getIcon());
				}


				if (onItemSelectedListener != null) {
					onItemSelectedListener.onItemSelected(itemPos, item.getTitle().toString());
				}
				// False leaves the click unconsumed.
				return false;
			}
		};

		radios.add(mnu);
		add(mnu);

		return this;
	}


	public SpinMnu setOnItemSelectedListener(OnItemSelectedListener listener)
	{
		onItemSelectedListener = listener;
		return this;
	}
}
