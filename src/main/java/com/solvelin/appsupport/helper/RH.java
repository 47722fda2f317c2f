/*
 * Reflection helpers that call methods and read fields by name, private ones included, by forcing
 * accessibility. Any failure, including an exception thrown by the called method, is rethrown
 * wrapped in a RuntimeException.
 */
package com.solvelin.appsupport.helper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class RH {

    static public Object callMethod(Class<?> c, Object receiver, String methodName, Class<?>[] paramTypes, Object[] args) {
        try {
            // getDeclaredMethod searches only c itself, so the object overloads, which pass the
            // runtime class, cannot reach methods declared in a superclass.
            Method method = c.getDeclaredMethod(methodName, paramTypes);
            method.setAccessible(true);
            return method.invoke(receiver, args);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    static public Object callMethod(Object object, String methodName) {
        // Calls a method that takes no arguments.
        return callMethod(object.getClass(), object, methodName, new Class<?>[] {}, new Object[] {});
    }
    static public Object callMethod(Object object, String methodName, Class<?>[] paramType, Object[] arg) {
        return callMethod(object.getClass(), object, methodName, paramType, arg);
    }
    static public Object callMethod(Object object, String methodName, Class<?> paramType, Object arg) {
        return callMethod(object.getClass(), object, methodName, new Class<?>[] { paramType }, new Object[] { arg });
    }

    static public <T> T getField(Class c, Object object, String fieldName) {
        try {
            Field field = c.getDeclaredField(fieldName);
            // The previous accessibility flag is saved and restored after the read.
            boolean prev = field.isAccessible();
            field.setAccessible(true);
            Object value = field.get(object);
            field.setAccessible(prev);
            return (T) value;
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    static public Object getField(Object object, String fieldName) {
        return getField(object.getClass(), object, fieldName);
    }
}
