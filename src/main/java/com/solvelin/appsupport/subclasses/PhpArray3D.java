/*
 * A three-level version of the same scheme. Each outer key maps to a PhpArray2D created on first
 * write, whose cell add delegates to calculateAdd3D, so a(k1,k2,k3,v) combines v with an existing
 * cell value and otherwise stores v. Reads return null when any level is missing and do not create
 * levels.
 */
package com.solvelin.appsupport.subclasses;

public abstract class PhpArray3D<K1, K2, K3, V> extends PhpArray<K1, PhpArray2D<K2, K3, V>> {
	private static final long serialVersionUID = -7976163754146109165L;

	@Override
	protected PhpArray2D<K2, K3, V> calculateAdd(PhpArray2D<K2, K3, V> v1, PhpArray2D<K2, K3, V> v2) {
		return null;
	}

	protected abstract V calculateAdd3D(V v1, V v2);

	/**
	 * The new nested array is stored before it is returned, so s and a write straight into the
	 * map.
	 */
	protected PhpArray2D<K2, K3, V> getOrCreateArr(K1 k1) {
		PhpArray2D<K2, K3, V> arr = g(k1);
		if(arr == null) {
			arr = new PhpArray2D<K2, K3, V>() {
				private static final long serialVersionUID = -8896100616046787099L;

				@Override
				protected V calculateAdd2D(V v1, V v2) {
					return calculateAdd3D(v1, v2);
				}
			};
			s(k1, arr);
		}
		return arr;
	}

	public V g(K1 k1, K2 k2, K3 k3) {
		PhpArray2D<K2, K3, V> arr = g(k1);
		return arr != null ? arr.g(k2, k3) : null;
	}

	public void s(K1 k1, K2 k2, K3 k3, V value) {
		PhpArray2D<K2, K3, V> arr = getOrCreateArr(k1);
		arr.s(k2, k3, value);
	}

	public void a(K1 k1, K2 k2, K3 k3, V value) {
		PhpArray2D<K2, K3, V> arr = getOrCreateArr(k1);
		V oldValue = arr.g(k2, k3);
		V newValue = oldValue != null ? calculateAdd3D(oldValue, value) : value;
		arr.s(k2, k3, newValue);
	}

}
