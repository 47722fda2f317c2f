/*
 * Builds short debug strings for toString methods in the form {ClassName identity details}, and
 * offers 31-based hash combiners and a null-aware equals. identity tells objects that keep the
 * default hash apart from objects that override hashCode, and HIDDEN_IDENTITY lets an object hide
 * that part.
 */
package com.solvelin.appsupport.helper;

import android.graphics.Rect;
import android.graphics.RectF;

import com.zalvotec.helpers.Str;

/**
 * Description: For some random object methods
 */
public class OH {
	public static String identity(Object object) { return identity(object, false); }
	public static String identity(Object object, boolean hex) {
		// A null object has hash 0 and identity hash 0, so it takes the @ branch below.
		int hashCode = object != null ? object.hashCode() : 0;
		int systemHashCode = System.identityHashCode(object);

		if (hashCode == HIDDEN_IDENTITY) return "";
		// Equal values mean hashCode is not overridden, so only the identity hash is shown.
		// Otherwise a hash from 0 to 65535 prints in decimal, e.g. 42 as #42, and any other hash
		// prints in hex after #0x.
		if (hashCode == systemHashCode) return "@" + intHex(systemHashCode);

		return (hex ? "@" + intHex(systemHashCode) : "") + (hashCode >= 0 && hashCode <= 65535 ? "#" + hashCode : "#0x" + intHex(hashCode));
	}

	// Returns the class name, prefixed by its outer classes for nested classes
	static protected String _getClassRepresentativeName(Object o) {
		if (o == null) return "??";

		Class c = o.getClass();
		int indexDollar = c.getName().indexOf('$');
		// For a nested class a.b.Outer$Inner, the package part before the first $ is cut, which
		// leaves Outer$Inner.
		if (indexDollar != -1) return c.getName().substring(c.getName().lastIndexOf('.', indexDollar) + 1);
		return c.getSimpleName();
	}

	public static String intHex(int value) {
		return Str.format("%08x", value).toUpperCase();
	}

	public static String export(String str) {
		// Null gives the bare word null. Other text is quoted with CR and LF escaped, so a value
		// with two lines stays on one line.
		return str == null ? "null"
				: '"' + str.replace("\r", "\\r").replace("\n", "\\n") + '"';
	}

	/**
	 * .toString() method format
	 */
	public static String format(Object obj, String format, Object... args) {
		return format(obj, false, format, args);
	}

	/**
	 * .toString() method format
	 */
	public static String format(Object obj, boolean hex, String format, Object... args) {
		// An empty format leaves out the details and its args, e.g. {Point#42} compared with
		// {Point#42 x=1}.
		return "{" + _getClassRepresentativeName(obj) + identity(obj, hex) + (Str.isEmpty(format) ? "" : " " + Str.format(format, args)) + "}";
	}

	/////////////

	public static int hash(String s) { return s != null ? s.hashCode() : 0; }
	public static int hash(boolean b) { return Boolean.valueOf(b).hashCode(); }
	public static int hash(float o) { return Float.floatToIntBits(o); }
	public static int hash(int o) { return o; }
	/**
	 * Uses the same scheme as hash(int...): hash(1, 2) is 31*(31+1)+2 = 994.
	 */
	public static int hash(int o1, int o2) {
		final int prime = 31;
		int result = 1;
		result = prime * result + o1;
		result = prime * result + o2;
		return result;
	}

	public static int hash(int o1, int o2, int o3) {
		final int prime = 31;
		int result = 1;
		result = prime * result + o1;
		result = prime * result + o2;
		result = prime * result + o3;
		return result;
	}

	/**
	 * An empty array gives 1.
	 */
	public static int hash(int... o) {
		final int prime = 31;
		int result = 1;
		for (int r : o) result = prime * result + r;
		return result;
	}

	public static int hash(RectF r) {
		if (r == null) return 0;
		final int prime = 31;

		int result = 1;
		// Bit patterns are used, so 0.0 and -0.0 hash differently.
		result = prime * result + Float.floatToIntBits(r.left);
		result = prime * result + Float.floatToIntBits(r.top);
		result = prime * result + Float.floatToIntBits(r.right);
		result = prime * result + Float.floatToIntBits(r.bottom);
		return result;
	}

	public static int hash(Rect r) {
		if (r == null) return 0;
		final int prime = 31;

		int result = 1;
		result = prime * result + r.left;
		result = prime * result + r.top;
		result = prime * result + r.right;
		result = prime * result + r.bottom;
		return result;
	}

	@Deprecated
	public static int hash(Object[] o) {
		if (o == null) return 0;
		final int prime = 31;
		int result = 1;

		// A null element counts as 0. A null array gives 0 and an empty array gives 1.
		for (Object o1 : o) result = prime * result + (o1 == null ? 0 : o1.hashCode());
		return result;
	}

	/////////////

	public static boolean equals(Object o1, Object o2) { return o1 == null ? o2 == null : o1.equals(o2); }

	///////////////////////////////////////////////////////////////////////////////////////////////

	public static final int HIDDEN_IDENTITY = -511491503;

}
