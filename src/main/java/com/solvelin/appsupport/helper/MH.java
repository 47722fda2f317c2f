/*
 * Static numeric helpers for float, double and int values: clamping and linear interpolation,
 * degree and radian conversion, decimal rounding, float comparison within a tolerance,
 * power-of-base floors, lenient parsing and display formatting. The methods are independent and
 * keep no state.
 */
package com.solvelin.appsupport.helper;

import java.math.BigDecimal;
import java.text.NumberFormat;

public class MH {
	/////////////////////////////////////////////

	/**
	 * FLOAT
	 */

	public static float cap(float min, float value, float max) { return value < min ? min : (value > max ? max : value); }

	public static float radFromDeg(float val) { return (float) (val * Math.PI / 180); }
	public static float degFromRad(float val) { return (float) (val * 180 / Math.PI); }

	/**
	 * Whole values print without a fraction: 3.0f gives 3 and 2.5f gives 2.5. Values outside the
	 * int range never equal their saturated cast, so they keep the float form.
	 */
	public static String toString(float f) {
		// Cast to int if equal
		int i = (int) f;
		return i - f == 0 ? String.valueOf(i) : String.valueOf(f);
	}

	public static boolean almostEqual(float a, float b) { return almostEqual(a, b, 5); }
	public static boolean almostEqual(float a, float b, int maxUlps) {
		// Exactly equal values return at once, and this includes matching infinities. Otherwise
		// the gap must be under maxUlps units in the last place of the larger operand, so the
		// tolerance grows with magnitude.
		if (a == b) return true;
		return Math.abs(a - b) < maxUlps * Math.max(Math.ulp(a), Math.ulp(b));
	}

	/**
	 * Gives the same result as cap, but takes the value first.
	 */
	public static float clamp(float value, float min, float max) { return value < min ? min : (value > max ? max : value); }
	/**
	 * Linear interpolation that is not limited to 0..1: mix(0.25f, 10, 20) gives 12.5 and mix(2,
	 * 10, 20) gives 30.
	 */
	public static float mix(float value, float min, float max) { return min + (max - min) * value; }

	/////////////////////////////////////////////

	/**
	 * DOUBLE
	 */
	@Deprecated
	public static double crop(double val, double min, double max) { return clamp(val, min, max); }
	public static double clamp(double val, double min, double max) { return val < min ? min : (val > max ? max : val); }
	public static double mix(double val, double min, double max) { return min + (max - min) * val; }

	public static String toString(double d) {
		// Cast to int if equal
		int i = (int) d;
		return i - d == 0 ? String.valueOf(i) : String.valueOf(d);
	}

	public static double round(double value, int places) {
		// Scales up, rounds with Math.round, then scales back: round(3.14159, 2) goes 314.159,
		// then 314, then 3.14. Negative places throw.
		if (places < 0) throw new IllegalArgumentException();

		long factor = (long) Math.pow(10, places);
		value = value * factor;
		long tmp = Math.round(value);
		return (double) tmp / factor;
	}

	public static double radFromDeg(double val) { return val * Math.PI / 180; }
	public static double degFromRad(double val) { return val * 180 / Math.PI; }

	/////////////////////////////////////////////

	/**
	 * INT
	 */

	public static int clamp(int value, int min, int max) { return value > min ? (value > max ? max : value) : min; }

	/**
	 * True only when every bit of the mask is set: 6 with bit 2 gives true, and 6 with bit 3 gives
	 * false. A bit of 0 always gives true.
	 */
	public static boolean containsBit(int original, int bit) { return (original & bit) == bit; }

	/////////////////////////////////////////////

	@Deprecated
	public static double nanoSec(double nanoseconds) { return 1000000000 * nanoseconds; }

	/////////////////////////////////////////////

	public static String getPercentString(double val) { return Math.floor(val * 100) + "%"; }
	@Deprecated
	public static double getPercentValue(double percent, double min, double max) { return min + (max - min) * percent; }
	@Deprecated
	public static double getValuePercent(double value, double min, double max) { return (value - min) / (max - min); }

	/////////////////////////////////////////////

	/**
	 * LOGARITHMS
	 */

	public static double getExponent(double value, double base) { return Math.log(value) / Math.log(base); }

	// Returns the largest power of base not greater than value (e.g. 10.234 for base 10 = 10; 10.234 for base 2 = 8)
	public static double getExponentialFloor(double value, double base) {
		double p = Math.pow(base, Math.floor(getExponent(value, base)));
		// Steps up once when the logarithm came out just below a whole number: log(1000)/log(10)
		// is slightly under 3, so p is 100, and 100*10 <= 1000 returns 1000.
		return p * base <= value ? p * base : p;
	}

	// Returns the largest power of 2 not greater than value, as an int
	public static int getBase2ExponentialInt(double value) { return (int) getExponentialFloor(value, 2); }

	/////////////

	public static int getInt(Object object) {
		// Any failure gives 0, including null, which becomes the text null, and decimals such as
		// 3.5.
		try {
			return Integer.parseInt(String.valueOf(object));
		} catch (Throwable e) {
			return 0;
		}
	}

	public static Double parseDouble(CharSequence charSequence, Double defaultValue) {
		// A null sequence becomes the text null, fails to parse and returns defaultValue.
		try {
			return Double.parseDouble(String.valueOf(charSequence));
		} catch (Throwable e) {
			return defaultValue;
		}
	}

	public static int getDecimalsCount(double num) {
		// Counts digits after the dot in the plain decimal form, e.g. 2.25 gives 2 and 3.0 gives 0.
		String s = Double.toString(Math.abs(num));
		// Scientific form is measured with BigDecimal: 1.0E-5 gives scale 5, while 1.0E10 strips
		// to a negative scale that is raised to 0.
		if (s.indexOf('E') >= 0) return Math.max(0, new BigDecimal(s).stripTrailingZeros().scale());
		String[] nfa = s.split("\\.");
		// A .0 fraction counts as no decimals.
		return nfa.length == 1 || nfa[1].equals("0") ? 0 : nfa[1].length();
	}

	public static String numberFormat(double value, int maxFractionDigitis) {
		// Uses the default locale's grouping and decimal separator, e.g. 1234.567 with 2 gives
		// 1,234.57 in an English locale.
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(maxFractionDigitis);
		return nf.format(value);
	}
}
