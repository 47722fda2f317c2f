/*
 * Helpers for Java serialization. Stream methods write Parcelables, Rects and Uris in pairs that
 * must be read back in the same order, and two methods turn an object into bytes and back. The
 * validator walks an object graph by reflection and throws on the first value that cannot be
 * serialized. Its trace lists field names from the innermost value outward. validateSerializable
 * starts the walk, _validateSerializable checks one object's fields or elements, and
 * _checkValueSerializable checks each value before recursing. A shared list holds the current
 * chain of ancestors so that cycles end.
 */
package com.solvelin.appsupport.helper;

import android.graphics.Rect;
import android.net.Uri;
import android.os.Parcelable;

import com.solvelin.appsupport.subclasses.SerializableSparseArray;
import com.solvelin.appsupport.subclasses.StaticRequestCallback;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SerializableHelper
{
	
	/**
	 * Helper method for Parcelable serialization
	 */
	public static void writeParcelable(ObjectOutputStream oos, Parcelable p) throws IOException
	{
		// Stores the Parcelable as the byte array ParcelHelper produces, so readParcelable must be
		// called at the same point in the stream.
		byte[] bytes = ParcelHelper.getBytes(p);
		oos.writeObject(bytes);
	}
	
	/**
	 * Helper method for Parcelable de-serialization
	 */
	public static Parcelable readParcelable(ObjectInputStream ois) throws IOException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InstantiationException, InvocationTargetException
	{
		byte[] bytes = (byte[]) ois.readObject();
		Parcelable p = ParcelHelper.getParcelable(bytes);
		return p;
	}
	
	public static void writeRect(ObjectOutputStream oos, Rect r) throws IOException
	{
		// Written in the order left, top, right, bottom, which readRect reads back in the same
		// order.
		oos.writeInt(r.left);
		oos.writeInt(r.top);
		oos.writeInt(r.right);
		oos.writeInt(r.bottom);
	}
	
	public static Rect readRect(ObjectInputStream ois) throws IOException
	{
		int left = ois.readInt();
		int top = ois.readInt();
		int right = ois.readInt();
		int bottom = ois.readInt();
		return new Rect(left, top, right, bottom);
	}
	
	@Deprecated
	public static void writeUri(ObjectOutputStream oos, Uri u) throws IOException
	{
		// A null Uri is written as a null string, and readUri turns that back into null.
		oos.writeObject(u != null ? u.toString() : null);
	}
	
	@Deprecated
	public static Uri readUri(ObjectInputStream ois) throws IOException, ClassNotFoundException
	{
		String s = (String) ois.readObject();
		return s != null ? Uri.parse(s) : null;
	}
	
	/**
	 * Any IOException, including one thrown for a value that is not serializable, is rethrown as a
	 * RuntimeException.
	 */
	public static byte[] toByteArray(Object value)
	{
		byte[] bytes = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try
		{
			ObjectOutput out = new ObjectOutputStream(bos);
			out.writeObject(value);
			out.flush();
			bytes = bos.toByteArray();
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
		finally
		{
			try
			{
				bos.close();
			}
			catch (IOException e)
			{
				/* ignore close exception */
			}
		}
		return bytes;
	}
	
	/**
	 * The reverse of toByteArray: a missing class or a stream error becomes a RuntimeException.
	 */
	public static Object toObject(byte[] bytes)
	{
		Object obj = null;
		ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
		ObjectInput in = null;
		try
		{
			in = new ObjectInputStream(bis);
			obj = in.readObject();
		}
		catch (ClassNotFoundException | IOException e)
		{
			throw new RuntimeException(e);
		}
		finally
		{
			try
			{
				if (in != null)
				{
					in.close();
				}
			}
			catch (IOException ex)
			{ /* ignore close exception */ }
		}
		return obj;
	}
	
	/**
	 * Anonymous classes have an empty simple name, so the full name and the interface flag are
	 * used instead.
	 */
	private static String _clsName(Class<?> cls)
	{
		if (cls == null)
			return "null";
		String cn = cls.getSimpleName();
		if (Str.isEmpty(cn))
			cn = cls.getName() + " [isInterface=" + cls.isInterface() + "]";
		return cn;
	}
	
	/**
	 * Null values pass. A value whose runtime class is not Serializable throws with the trace and
	 * the names of its first two superclasses. Otherwise the value is validated in turn, with its
	 * own line added to the front of the trace.
	 */
	private static void _checkValueSerializable(Object v, List<Object> parentList, String margin, String trace, String fn)
	{
		if (v == null)
			return;
		Class<?> valueClass = v.getClass();
		String traceAdd = "    [F] " + _clsName(valueClass) + " " + fn + " = " + _clsName(v.getClass()) + "\n";
		traceAdd += trace;
		if (!Serializable.class.isAssignableFrom(valueClass))
		{
			Class<?> sup1 = v.getClass().getSuperclass();
			Class<?> sup2 = sup1 == null ? null : sup1.getSuperclass();
			throw new RuntimeException("Instance field value is not serializable: " + v + "\n\n" + traceAdd + "\n\n" + "sup1=" + _clsName(sup1) + ", sup2=" + (sup1 == null ? "?" : _clsName(sup2)));
		}
		else
			_validateSerializable(v, parentList, margin + "    ", traceAdd);
	}
	
	public static void validateSerializable(Object object, String objectName)
	{
		_validateSerializable(object, new ArrayList<>(), "", "    " + objectName);
		D.i("SERIALIZATION OBJECT CHECK COMPLETED SUCCESSFULLY");
	}
	
	/**
	 * getDeclaredMethod only sees methods declared on the object's own class, so an inherited
	 * writeObject or readObject is not found.
	 */
	private static boolean _hasMethod(Object object, String name, Class<?>... args)
	{
		try
		{
			object.getClass().getDeclaredMethod(name, args);
		}
		catch (NoSuchMethodException e)
		{
			return false;
		}
		return true;
	}
	
	private static void _validateSerializable(Object object, List<Object> parentList, String margin, String trace)
	{
		if (object == null)
			return;
		// contains() compares with equals and only covers the current ancestors, so siblings are
		// checked again while cycles stop.
		if (parentList.contains(object))
		{
			D.v("Serialization check recursion: " + object + ", trace=" + trace);
			return;
		}
		// Added at the front and removed in finally, so the list always holds exactly the path to
		// this object.
		parentList.add(0, object);
		try
		{
			boolean hasCustomWriteObject = _hasMethod(object, "writeObject", ObjectOutputStream.class);
			
			// A StaticRequestCallback passes only if it declares readObject or writeObject, and
			// its fields are not examined.
			if (object instanceof StaticRequestCallback)
			{
				// a static request callback must implement custom readObject() or writeObject()
				if (!_hasMethod(object, "readObject", ObjectInputStream.class) && !hasCustomWriteObject)
					throw new RuntimeException("StaticRequestCallback did not implement writeObject() which will lead to error on de-serialization: " + object + "\n\n" + trace + "\n\n");
			}
			else if (hasCustomWriteObject)
			{
				// objects with custom writeObject(): check their elements instead of their fields
				if (object instanceof File)
				{
					// File is accepted as is
				}
				else if (object instanceof Iterable)
				{
					Iterable<?> o = (Iterable) object;
					int i = 0;
					for (Object item : o)
					{
						String itemName = "[" + i + "]";
						_checkValueSerializable(item, parentList, margin, trace, itemName);
						i++;
					}
				}
				else if (object instanceof Map)
				{
					Map<?, ?> o = (Map<?, ?>) object;
					int i = 0;
					for (Map.Entry<?, ?> entry : o.entrySet())
					{
						// The counter goes up twice per entry, so keys get even indexes and values
						// odd ones, e.g. [0].key, [1].value, [2].key.
						String iName = "[" + i++ + "].key";
						_checkValueSerializable(entry.getKey(), parentList, margin, trace, iName);
						iName = "[" + i++ + "].value";
						_checkValueSerializable(entry.getValue(), parentList, margin, trace, iName);
					}
				}
				else if (object instanceof SerializableSparseArray)
				{
					SerializableSparseArray o = (SerializableSparseArray) object;
					for (int i = 0; i < o.size(); i++)
					{
						Object item = o.valueAt(i);
						String itemName = "[" + i + "]";
						_checkValueSerializable(item, parentList, margin, trace, itemName);
					}
				}
				else
					throw new RuntimeException("Object implements custom writeObject() and is not in [Iterable, Map, SerializableSparseArray]: " + object + "\n\n" + trace + "\n\n");
				
				// For classes with a custom writeObject, only File and the three container kinds
				// are accepted, and their fields are skipped.
				return; // exit as the object is checked, no need for also checking its inside fields
			}
			
			try
			{
				Class<?> c = object.getClass();
				// Walks every superclass up to, but not including, Object, so inherited fields are
				// checked as well.
				while (c != Object.class)
				{
					for (Field field : c.getDeclaredFields())
					{
						Class<?> ft = field.getType();
						// Private fields are read through setAccessible. A null value is skipped
						// even when the field's type is not serializable.
						field.setAccessible(true);
						Object fieldValue = field.get(object);
						if (fieldValue == null)
							continue;
						
						int modifiers = field.getModifiers();
						boolean isStatic = Modifier.isStatic(modifiers);
						boolean isTransient = Modifier.isTransient(modifiers);
						
						// Primitive, static and transient fields are skipped, because default
						// serialization does not write objects for them.
						if (ft.isPrimitive() || isStatic || isTransient)
							continue;
						if (ft.getName().equals("sun.misc.Unsafe"))
							continue;
						if (!ft.isInterface()) // interface-typed fields are checked only through their value
						{
							// A field declared with a class type that is not Serializable, such as
							// Object, is rejected even when its value is serializable.
							if (!Serializable.class.isAssignableFrom(ft))
								throw new RuntimeException("Field type is not serializable: " + field + "\n\n" + trace + "\n\n");
						}
						
						_checkValueSerializable(fieldValue, parentList, margin, trace, field.getName());
					}
					c = c.getSuperclass();
				}
			}
			catch (IllegalAccessException e)
			{
				throw new RuntimeException(e);
			}
		}
		finally
		{
			parentList.remove(0);
		}
	}
	
}
