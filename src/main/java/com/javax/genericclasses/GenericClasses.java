package com.javax.genericclasses;

import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.HashMap;
import java.util.Map;

/**
 * Resolves the type arguments a generic superclass is bound to by a concrete subclass.
 */
public class GenericClasses {

	/**
	 * Returns the raw classes bound to the type parameters of genericType, in declaration order, as
	 * seen from the class of instance (or from instance itself when it is a Class). A parameter that
	 * is never bound resolves to the raw class of its first bound.
	 */
	public static Class<?>[] resolveRawArguments(Class<?> genericType, Object instance) {
		Class<?> subType = instance instanceof Class ? (Class<?>) instance : instance.getClass();
		Map<TypeVariable<?>, Type> bindings = new HashMap<>();

		// walk up from the subclass, recording what each superclass's type variables are bound to
		Class<?> c = subType;
		while (c != null && c != genericType) {
			Type superType = c.getGenericSuperclass();
			if (superType instanceof ParameterizedType) {
				ParameterizedType pt = (ParameterizedType) superType;
				TypeVariable<?>[] vars = ((Class<?>) pt.getRawType()).getTypeParameters();
				Type[] args = pt.getActualTypeArguments();
				for (int i = 0; i < vars.length; i++)
					bindings.put(vars[i], args[i]);
			}
			c = c.getSuperclass();
		}
		if (c == null)
			throw new IllegalArgumentException(subType + " is not a subclass of " + genericType);

		TypeVariable<?>[] vars = genericType.getTypeParameters();
		Class<?>[] result = new Class<?>[vars.length];
		for (int i = 0; i < vars.length; i++)
			result[i] = toRawClass(vars[i], bindings);
		return result;
	}

	private static Class<?> toRawClass(Type type, Map<TypeVariable<?>, Type> bindings) {
		// follow variables bound to other variables of a lower class, e.g. S -> TEApplicationState
		while (type instanceof TypeVariable && bindings.containsKey(type))
			type = bindings.get(type);

		if (type instanceof Class)
			return (Class<?>) type;
		if (type instanceof ParameterizedType)
			return (Class<?>) ((ParameterizedType) type).getRawType();
		if (type instanceof GenericArrayType)
			return Array.newInstance(toRawClass(((GenericArrayType) type).getGenericComponentType(), bindings), 0).getClass();
		if (type instanceof WildcardType)
			return toRawClass(((WildcardType) type).getUpperBounds()[0], bindings);
		if (type instanceof TypeVariable)
			return toRawClass(((TypeVariable<?>) type).getBounds()[0], bindings);
		throw new IllegalArgumentException("Unsupported type: " + type);
	}
}
