package com.zalvotec.debug;

/**
 * Short debug names of objects.
 */
public class DO {

	/**
	 * Returns e.g. "TESearchActivity@1a2b3c" for an object, "null" for null.
	 */
	public static String d(Object o) {
		if (o == null)
			return "null";
		return o.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(o));
	}
}
