/*
 * Static array helpers: concatenation, copying, and boxing primitive arrays into ArrayLists. Every
 * method that returns an array or list allocates new storage. For object arrays, the element
 * references are shared, not cloned.
 */
package com.zalvotec.helpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Arr {

	public static <T> T[] concat(T[] lhs, T[] rhs) {
		// copyOf keeps lhs's runtime component type and pads with nulls, then arraycopy fills the
		// tail. For example, [a,b] plus [c] gives length 3 with c at index 2.
		T[] extended = Arrays.copyOf(lhs, lhs.length + rhs.length);
		System.arraycopy(rhs, 0, extended, lhs.length, rhs.length);
		return extended;		
	}

	public static int[] copy(int[] original) {
		return Arrays.copyOf(original, original.length);
	}

	public static float[] copy(float[] original) {
		return Arrays.copyOf(original, original.length);
	}

	public static <T> T[] copy(T[] original) {
		return Arrays.copyOf(original, original.length);
	}


	public static void copy(float[] src, float[] dest){		
		// Copies src.length elements to the start of dest. dest must be at least that long, or
		// arraycopy throws IndexOutOfBoundsException.
		System.arraycopy(src, 0, dest, 0, src.length);
	}

	public static List<Byte> asList(byte[] array) {
		// Presized to the array length, so the loop never grows the list.
		List<Byte> result = new ArrayList<>(array.length);
		for (byte b: array) { result.add(b); }
		return result;
	}

	public static List<Float> asList(float[] array) {
		List<Float> result = new ArrayList<>(array.length);
		for (float b: array) { result.add(b); }
		return result;
	}

	public static List<Integer> asList(int[] array) {
		List<Integer> result = new ArrayList<>(array.length);
		for (int b: array) { result.add(b); }
		return result;
	}
}
