package com.zalvotec.appchooser;

import android.graphics.drawable.Drawable;

/**
 * One row of Thumb_BaseAdapter: an icon (a drawable, or a drawable resource name, or "none"), a
 * name and a comment line (empty hides it).
 */
public class Thumb
{
	public Drawable icon;
	public String iconResource;
	public String name;
	public String comment;

	public Thumb(String name, String comment, Drawable icon, String iconResource)
	{
		this.name = name;
		this.comment = comment;
		this.icon = icon;
		this.iconResource = iconResource;
	}
}
