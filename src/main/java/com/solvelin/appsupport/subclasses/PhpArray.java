/*
 * A HashMap with short accessors in which a adds into an entry: a missing or null value is simply
 * stored, and an existing one is combined through calculateAdd. For example, with summing
 * integers, a(k,2) then a(k,3) leaves 5.
 */
package com.solvelin.appsupport.subclasses;

import com.solvelin.appsupport.runnables.Function1;

import java.util.HashMap;

public abstract class PhpArray<K, V> extends HashMap<K, V> {
	private static final long serialVersionUID = -7976163754146109164L;

	protected abstract V calculateAdd(V v1, V v2);

	public V g(K key) {
		return get(key);
	}

	public void s(K key, V value) {
		put(key, value);
	}

	public void a(K key, V value) {
		V oldValue = g(key);
		V newValue = oldValue != null ? calculateAdd(oldValue, value) : value;
		s(key, newValue);
	}

	public String join(String glue, Function1<String, K> keyToStringConverter) {
		String js = "";
		for(K key : keySet()) {
			// Without a converter, each entry's value rather than its key becomes the text; null
			// results are skipped, and glue goes only between included parts, in HashMap iteration
			// order.
			String keyStr = keyToStringConverter != null ? keyToStringConverter.run(key) : g(key) != null ? g(key).toString() : null;
			if(keyStr != null) {
				if(js.length() > 0)
					js += glue;
				js += keyStr;
			}
		}
		return js;
	}

}
