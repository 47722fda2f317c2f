/*
 * Makes SparseArray serializable with its own stream format: an int count, then each entry's value
 * object followed by its int key, in index order. Reading consumes the same layout and appends
 * each pair.
 */
package com.solvelin.appsupport.subclasses;

import android.util.SparseArray;

import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

@SuppressWarnings("serial")
public class SerializableSparseArray<E extends Serializable> extends SparseArray<E> implements Serializable {
	private static final long serialVersionUID = 824056059663678000L;

	private void _handleSerializationError(Throwable e, int size) throws RuntimeException {
		String msg = "[SerializableSparseArray] serialization error: " + e.getMessage() + " inside this=" + this + ", cls=" + getClass() + ", size=" + size;
		D.e(msg);
		e.printStackTrace();
		A.sendNonFatalException(msg);
	}

	/**
	 * Each entry is read inside its own try, so a failed entry is logged and reported as a
	 * non-fatal exception, and the loop moves on to the next index.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		int size = in.readInt();
		for(int i = 0; i < size; i++)
			try {
				@SuppressWarnings("unchecked")
				E v = (E)in.readObject();
				int k = in.readInt();
				// Keys come back in the ascending order that keyAt produced when writing, which
				// matches the order append expects.
				append(k, v);
			} catch(Throwable e) {
				_handleSerializationError(e, size);
			}
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		int size = size();
		out.writeInt(size);
		int lastKey = 0;
		for(int i = 0; i < size; i++)
			try {
				E e = valueAt(i);
				out.writeObject(e);
				int k = keyAt(i);
				out.writeInt(k);
			} catch(Throwable ex) {
				_handleSerializationError(ex, size);
			}
	}

}
