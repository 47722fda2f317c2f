/*
 * Makes an arbitrary object serializable through CustomSerializable. The object and its class are
 * transient; the custom section writes the class first and then the object, using
 * SerializableHelper when the class is a Parcelable subclass and plain Java serialization
 * otherwise.
 */
package com.solvelin.appsupport.subclasses;

import android.os.Parcelable;

import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.SerializableHelper;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Serializable version of an object
 */
public class ObjectSerializable<T> extends CustomSerializable implements Serializable {
	private static final long serialVersionUID = -1607058019469721003L;

	transient private T object;
	transient private Class<?> cls;

	public ObjectSerializable(T object) {
		this.object = object;
		// A null object leaves cls null as well.
		this.cls = object != null ? object.getClass() : null;
	}

	public T get() {
		return object;
	}

	@Override
	protected int getSerialVersion() {
		return 0;
	}

	@Override
	@SuppressWarnings("unchecked")
	void readObjectsInSameOrder(ObjectInputStream ois, int version) throws Exception {
		// The class is read first because it decides which of the two formats follows, so this
		// must mirror the write order exactly.
		cls = (Class<?>)ois.readObject();
		boolean implementsParcelable = AH.isSubClassOfSuperClass(cls, Parcelable.class);
		if(implementsParcelable)
			object = (T)SerializableHelper.readParcelable(ois);
		else
			object = (T)ois.readObject();
	}

	@Override
	void writeObjectsInSameOrder(ObjectOutputStream oos) throws Exception {
		oos.writeObject(cls);
		boolean implementsParcelable = AH.isSubClassOfSuperClass(cls, Parcelable.class);
		if(implementsParcelable)
			SerializableHelper.writeParcelable(oos, (Parcelable)object);
		else
			oos.writeObject(object);
	}

	@Override
	public String toString() {
		return "OS: " + (object != null ? object.toString() : "null");
	}

}
