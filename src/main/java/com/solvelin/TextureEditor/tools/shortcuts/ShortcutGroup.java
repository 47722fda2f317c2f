/*
 * Holds a group of shortcuts with a title resource, icon resource and analytics label; the title
 * is resolved only when getTitle gets a Context, and getShortcuts returns the held array itself.
 */
package com.solvelin.TextureEditor.tools.shortcuts;

import android.content.Context;

import com.zalvotec.debug.DO;

import java.io.Serializable;
import java.util.Arrays;

public class ShortcutGroup implements Serializable {

	private static final long serialVersionUID = -2098292196534635311L;

	private final int titleRes;
	private final int iconResId;

	private String analyticsLabel;

	protected Shortcut[] shortcuts;

	@Deprecated
	ShortcutGroup(int titleRes, int iconResId, String analyticsLabel) {
		this.titleRes = titleRes;
		this.iconResId = iconResId;
		this.analyticsLabel = analyticsLabel;
		// Starts with an empty array so getShortcuts returns no null from this constructor;
		// subclasses can fill the protected field.
		shortcuts = new Shortcut[0];
	}

	ShortcutGroup(int titleRes, int iconResId, String analyticsLabel, Shortcut... shortcuts) {
		this.titleRes = titleRes;
		this.iconResId = iconResId;
		this.analyticsLabel = analyticsLabel;
		// The varargs array is kept as given, so a caller passing its own array shares it with
		// this group.
		this.shortcuts = shortcuts;
	}

	public String getAnalyticsLabel() {
		return analyticsLabel;
	}

	public int getIconResId() {
		return iconResId;
	}

	public Shortcut[] getShortcuts() {
		return shortcuts;
	}

	public String getTitle(Context ctx) {
		return ctx.getString(titleRes);
	}

	@Override
	public String toString() {
		return DO.d(this) + "{" +
			"titleRes=" + titleRes +
			", iconResId=" + iconResId +
			", analyticsLabel='" + analyticsLabel + '\'' +
			", shortcuts=" + Arrays.toString(shortcuts) +
			'}';
	}
}
