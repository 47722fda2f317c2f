/*
 * A two-level map built from PhpArray. Rows are inner PhpArrays created on first write by
 * getOrCreateArr, and their add delegates to calculateAdd2D. g(k1,k2) returns null for a missing
 * row without creating it, while s and a create rows as needed.
 */
package com.solvelin.appsupport.subclasses;

public abstract class PhpArray2D<K1, K2, V> extends PhpArray<K1, PhpArray<K2, V>> {
	private static final long serialVersionUID = -7976163754146109165L;

	/**
	 * Rows are not merged as a whole; combining happens per cell through calculateAdd2D.
	 */
	@Override
	protected PhpArray<K2, V> calculateAdd(PhpArray<K2, V> v1, PhpArray<K2, V> v2) {
		return null;
	}

	protected abstract V calculateAdd2D(V v1, V v2);

	protected PhpArray<K2, V> getOrCreateArr(K1 k1) {
		PhpArray<K2, V> arr = g(k1);
		if(arr == null) {
			arr = new PhpArray<K2, V>() {
				private static final long serialVersionUID = -8896100616046787099L;

				@Override
				protected V calculateAdd(V v1, V v2) {
					return calculateAdd2D(v1, v2);
				}
			};
			s(k1, arr);
		}
		return arr;
	}

	public V g(K1 k1, K2 k2) {
		PhpArray<K2, V> arr = g(k1);
		return arr != null ? arr.g(k2) : null;
	}

	public void s(K1 k1, K2 k2, V value) {
		PhpArray<K2, V> arr = getOrCreateArr(k1);
		arr.s(k2, value);
	}

	public void a(K1 k1, K2 k2, V value) {
		PhpArray<K2, V> arr = getOrCreateArr(k1);
		V oldValue = arr.g(k2);
		V newValue = oldValue != null ? calculateAdd2D(oldValue, value) : value;
		arr.s(k2, newValue);
	}

}
