/*
 * Gives Serializable subclasses a versioned custom section. writeObject writes the default fields,
 * then the int from getSerialVersion, then whatever writeObjectsInSameOrder writes; readObject
 * reads them back in that order and passes the stored version to readObjectsInSameOrder. Both
 * hooks must handle the same values in the same order, and any failure inside them is rethrown
 * wrapped in an Error.
 */
package com.solvelin.appsupport.subclasses;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public abstract class CustomSerializable implements Serializable {
	private static final long serialVersionUID = 0L;

	protected abstract int getSerialVersion();

	abstract void writeObjectsInSameOrder(ObjectOutputStream oos) throws Exception;

	abstract void readObjectsInSameOrder(ObjectInputStream ois, int version) throws Exception;

	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.defaultWriteObject();

		int version = getSerialVersion();
		oos.writeInt(version);

		try {
			writeObjectsInSameOrder(oos);
		} catch(Throwable ex) {
			throw new Error(ex);
		}
	}

	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		ois.defaultReadObject();

		int version = ois.readInt();

		try {
			readObjectsInSameOrder(ois, version);
		} catch(Throwable ex) {
			throw new Error(ex);
		}
	}

}
