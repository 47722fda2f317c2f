package com.solvelin.appsupport.adapter.item;

import android.os.Parcel;

import java.io.Serializable;

/**
 * A named list entry that can be selected, focused and enabled.
 */
public class Item implements Serializable {
	private static final long serialVersionUID = 3305617519404419367L;

	public String name;
	public boolean enabled = true;
	public boolean selected;
	public boolean focus;

	public Item() {}

	public Item(String name, boolean enabled) {
		this.name = name;
		this.enabled = enabled;
	}

	/** Reads the fields in the order writeToParcel writes them. */
	public void readFromParcel(Parcel in) {
		name = in.readString();
		enabled = in.readByte() != 0;
		selected = in.readByte() != 0;
		focus = in.readByte() != 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeString(name);
		out.writeByte((byte) (enabled ? 1 : 0));
		out.writeByte((byte) (selected ? 1 : 0));
		out.writeByte((byte) (focus ? 1 : 0));
	}
}
