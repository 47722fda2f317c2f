/*
 * Holds the open tabs and the selected one, and writes them to and reads them from a Parcel. The
 * selected tab is written as its index in the list and read back as the same list element, so both
 * methods must keep the list-then-index order.
 */
package com.solvelin.appsupport.activity.tabbed;

import android.os.Parcel;

import com.solvelin.appsupport.activity.state.BaseApplicationState;
import com.solvelin.appsupport.helper.ParcelHelper;

import java.util.ArrayList;

public class TabbedBaseApplicationState<T extends TabbedBaseActivityTab> extends BaseApplicationState {

	private static final long serialVersionUID = -6327177535788702799L;

	private T selectedTab;
	private final ArrayList<T> tabs = new ArrayList<T>();

	public TabbedBaseApplicationState() {
	}

	protected TabbedBaseApplicationState(Parcel in) {
		super();
		readFromParcel(in);
	}

	@Override
	public String getPropertiesDebug() {
        return super.getPropertiesDebug() +
          ", selectedTab=" + selectedTab + ", tabs=" + tabs;
	}

	public T getSelectedTab() {
		return selectedTab;
	}

	public ArrayList<T> getTabs() {
		return tabs;
	}

	public void readFromParcel(Parcel in) {
		ParcelHelper.readGenericList(in, tabs);

		int tabIndex = in.readInt();
		// An index of -1, which indexOf gives when the selected tab was null or not in the list,
		// reads back as no selection.
		selectedTab = tabIndex >= 0 ? tabs.get(tabIndex) : null;
	}

	public void setSelectedTab(T selectedTab) {
		this.selectedTab = selectedTab;
	}

	public void writeToParcel(Parcel out, int flags) {
		ParcelHelper.writeGenericList(out, tabs);

		out.writeInt(tabs.indexOf(selectedTab));
	}
}
