/*
 * Describes one adjustable filter parameter: its kind, name, numeric range, comma-separated
 * choices for lists, icon and tint. It also formats values of that kind as display text.
 * Constructors without an icon argument pick one from the type through getDefaultIcon. Values may
 * arrive as Integer, Float or string, so stringify converts them with _asInt and _asFloat before
 * formatting.
 */
package com.zalvotec.BitmapEditor;

import java.util.Locale;

public class FilterProperty {
	public enum Type { INT, PIXELS, ANGLE, PERC, GEOM_PERC, BOOL, COLOR, LIST }
	
	public String name = "";
	public Type type = Type.INT;
	public double min, max;
	public String listValues = "";
	public int icon;
	/**
	 * Only the constructor taking a tint sets this; every other constructor leaves it at 0.
	 */
	public int tint = 0; 
	
	public FilterProperty(String name, Type type) {
		this.name = name;
		this.type = type;
		icon = getDefaultIcon(type);
	}
	public FilterProperty(String name, Type type, String listValues) {
		this.name = name;
		this.listValues = listValues;
		this.type = type;
		icon = getDefaultIcon(type);
	}
	public FilterProperty(String name, Type type, double min, double max) {
		this.name = name;
		this.min = min;
		this.max = max;
		this.type = type;
		icon = getDefaultIcon(type);
	}
	/**
	 * Constructors with an explicit icon skip getDefaultIcon.
	 */
	public FilterProperty(String name, Type type, int icon) {
		this.name = name;
		this.type = type;
		this.icon = icon;
	}
	public FilterProperty(String name, Type type, String listValues, int icon) {
		this.name = name;
		this.listValues = listValues;
		this.type = type;
		this.icon = icon;
	}
	public FilterProperty(String name, Type type, double min, double max, int icon) {
		this.name = name;
		this.min = min;
		this.max = max;
		this.type = type;
		this.icon = icon;
	}
	public FilterProperty(String name, Type type, double min, double max, int icon, int tint) {
		this.name = name;
		this.min = min;
		this.max = max;
		this.type = type;
		this.icon = icon;
		this.tint = tint;
	}

	// check if this string is a representation of boolean true (0, false = invalid, everything else = valid)
	// used often since all extra properties come as strings, and booleans areappended as strings "0" or "1"
	public static boolean isTruthy(String val) {
		// Null, empty, "0" and "false" count as false; any other text, such as "1" or "no", counts
		// as true.
		return val != null && val.length() > 0 && !val.equals("0") && !val.equals("false");
	}
	
	protected float _asFloat(Object val) {
		// Anything other than a Float is parsed from its string form, so non-numeric text throws
		// NumberFormatException.
		return val instanceof Float ? (float)val: Float.valueOf("" + val);
	}
	protected int _asInt(Object val) {
		// Integers pass through, Floats truncate toward zero, and other values are parsed as float
		// and then truncated, so "2.7" gives 2.
		return val instanceof Integer ? (int)val : val instanceof Float ? (int)(float)val: (int)(float)Float.valueOf("" + val);
	}
	protected int getDefaultIcon(Type type) {
		return type == Type.ANGLE ? R.drawable.ic_rotate_left_black_24dp
			: type == Type.BOOL ? R.drawable.ic_check_box_black_24dp
			: type == Type.COLOR ? R.drawable.ic_format_color_fill_black_24dp
			: type == Type.GEOM_PERC ? R.drawable.ic_swap_horiz_black_24dp
			: type == Type.LIST ? R.drawable.ic_radio_button_checked_black_24dp
			: type == Type.PERC ? R.drawable.ic_swap_horiz_black_24dp
			: type == Type.PIXELS ? R.drawable.ic_filter_center_focus_black_24dp
			: R.drawable.ic_exposure_black_24dp;
	}
	public String stringify(Object val) {
		// GEOM_PERC prints the value times 100, so 0.5 gives "50% (0.50)". LIST uses the value as
		// an index into listValues: with "a,b,c", 1 gives "b (1)" and 5 gives "?? (5)". BOOL
		// prints true or false.
		return type == Type.PIXELS ? _asInt(val) + "px"
			: type == Type.ANGLE ? _asInt(val) + "°"
			: type == Type.PERC ? String.format("%.0f%% (%.2f)", F.unmix(this.min, this.max, _asFloat(val)) * 100.0, _asFloat(val))
				: type == Type.GEOM_PERC ? String.format("%.0f%% (%.2f)", _asFloat(val) * 100, _asFloat(val))
				: type == Type.BOOL ? "" + isTruthy("" + val)
				: type == Type.COLOR ? F.hexColor(_asInt(val))
				: type == Type.LIST ? (String.format("%s (%d)", _asInt(val) < listValues.split(",").length ? listValues.split(",")[_asInt(val)] : "??", _asInt(val)))
				: val + "";
	}
	
	@Override
	public String toString() {
		// Locale.ENGLISH keeps a dot as the decimal separator whatever the device locale is.
		return String.format(Locale.ENGLISH, "{FilterProperty %s %s (%.2f, %.2f)}", type, name, min, max);
	}
}
