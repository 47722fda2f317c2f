package com.solvelin.appsupport.adapter.item;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;

import androidx.annotation.DrawableRes;

public class ThumbItem extends Item {
	private static final long 					serialVersionUID = 917592839547211339L;
	
	@Deprecated public 		   transient Drawable	icon			= null;
				  public		   		 int	iconResId			= android.R.drawable.ic_menu_edit;
	
	
	public ThumbItem() {}
	
	protected ThumbItem(Parcel in) { readFromParcel(in); }
	
	public ThumbItem(String name, boolean enabled, Drawable icon) {
		super(name, enabled);
		this.icon = icon;
		this.iconResId = 0;
	}
	
	public ThumbItem(String name, boolean enabled, @DrawableRes int iconRes) {
		super(name, enabled);
		this.iconResId = iconRes;
	}
	
	/**
	 * Returns either an Integer resource id or the Drawable. The Drawable constructor sets
	 * iconResId to 0, so icon is returned whenever iconResId is 0 or below.
	 */
	public Object getIcon(Context context) 					{
		if(iconResId > 0) return iconResId;
		else			  return icon;
	}
}
