package com.solvelin.appsupport.helper;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

@SuppressWarnings("unchecked")
public class ParcelHelper {

	public static byte[] getBytes(Parcelable parcelable) {
		Parcel p = Parcel.obtain();
		// writeParcelable writes the class name before the contents. readParcelableCompat depends
		// on that layout.
		p.writeParcelable(parcelable, 0);
		final byte[] bytes = p.marshall();
		// The parcel is recycled only after marshall has returned the byte copy.
		p.recycle();
		return bytes;
	}

	public static <T extends Parcelable> T getParcelable(byte[] bytes)
			throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException, ClassNotFoundException {
		Parcel p = Parcel.obtain();
		p.setDataPosition(0);
		p.unmarshall(bytes, 0, bytes.length);
		// unmarshall leaves the position at the end, so it is rewound before reading.
		p.setDataPosition(0);
		T parcelable = readParcelableCompat(p);
		p.recycle();
		return parcelable;
	}

	/////////////////////////////////////////////

	/** Write */

	// Writes boolean
	public static void writeBool(Parcel dest, boolean var) { dest.writeByte(var ? (byte) 1 : 0); }

	// Writes a list with type information for (de)serialization
	public static void writeGenericList(Parcel dest, List val) {
		// -1 marks a null list and 0 an empty one. readGenericList relies on both.
		if (val == null) dest.writeInt(-1);
		else {
			dest.writeInt(val.size());
			if (val.size() > 0) {
				// Only the first element's class is recorded, to pick the class loader when
				// reading.
				Class c = val.get(0).getClass();
				dest.writeSerializable(c);
				dest.writeList(val);
			}
		}
	}

	// Writes a parcelable with type information for (de)serialization
	public static void writeGenericParcelable(Parcel dest, Parcelable val) {
		Class c = val == null ? null : val.getClass();
		// A null value is written as a null class alone. The readers return null on reading it.
		dest.writeSerializable(c);
		if (val != null) dest.writeParcelable(val, 0);
	}

	// Writes some object with type information for (de)serialization
	public static void writeGenericObject(Parcel dest, Object val) {
		Class c = val == null ? null : val.getClass();
		dest.writeSerializable(c);
		if (val != null) dest.writeValue(val);
	}

	// Writes some object with type information for (de)serialization
	public static void writeGenericValue(Parcel dest, Object val) {
		Class c = val == null ? null : val.getClass();
		dest.writeSerializable(c);
		if (val != null) dest.writeValue(val);
	}

	/////////////////////////////////////////////

	/** Read */

	// Reads a boolean
	public static boolean readBool(Parcel p) { return p.readByte() != 0; }

	// Reads a list with type information for (de)serialization
	public static void readGenericList(Parcel src, List list) {
		int size = src.readInt();
		// For a null or empty list the target list is left untouched, not cleared.
		if (size == -1) return;
		if (size > 0) {
			Class cl = (Class) src.readSerializable();
			// readList appends to the given list.
			src.readList(list, cl.getClassLoader());
		}
	}

	// Reads a parcelable with type information for (de)serialization
	public static <S extends Parcelable> S readGenericParcelable(Parcel src) {
		Class cl = (Class) src.readSerializable();
		if (cl == null) return null;
		return src.readParcelable(cl.getClassLoader());
	}

	// Reads an object with type information for (de)serialization
	public static Object readGenericObject(Parcel src) {
		Class cl = (Class) src.readSerializable();
		if (cl == null) return null;
		return src.readValue(cl.getClassLoader());
	}

	// Reads an object with type information for (de)serialization
	public static <S> S readGenericValue(Parcel src) {
		Class cl = (Class) src.readSerializable();
		if (cl == null) return null;
		return (S) src.readValue(cl.getClassLoader());
	}

	/////////////////////////////////////////////

	// Reads a parcelable written by writeParcelable, falling back to its Parcel constructor
	public static <T extends Parcelable> T readParcelableCompat(Parcel p) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException {
		// Reads the class name that writeParcelable put first.
		String className = p.readString();
		final Class<?> clazz = Class.forName(className);
		T value;
		try {
			// Rewinding to 0 lets readParcelable read the name itself. This assumes the parcelable
			// starts at position 0, as in getParcelable.
			p.setDataPosition(0);
			value = p.readParcelable(clazz.getClassLoader());
		} catch (BadParcelableException e) {
			// Fallback: the class's public Parcel constructor is invoked directly.
			value = (T) clazz.getConstructor(Parcel.class).newInstance(p);
		}
		return value;
	}
}
