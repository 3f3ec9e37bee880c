// Stand-in for the maker's reflection library: calls a public constructor or static method that takes the arguments.
package com.ai.ipu.basic.reflect;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class ReflectUtil {

	public static Object newInstance(Class<?> clazz, Object[] args) throws Exception {
		for (Constructor<?> constructor : clazz.getConstructors()) {
			if (accepts(constructor.getParameterTypes(), args)) {
				return constructor.newInstance(args);
			}
		}
		throw new NoSuchMethodException(clazz.getName() + ".<init>");
	}

	public static Object invokeStaticMethod(Class<?> clazz, String methodName, Object[] args) throws Exception {
		for (Method method : clazz.getMethods()) {
			if (method.getName().equals(methodName) && Modifier.isStatic(method.getModifiers())
					&& accepts(method.getParameterTypes(), args)) {
				return method.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(clazz.getName() + "." + methodName);
	}

	// 参数类型是否接受这些参数(包装类对应基本类型)
	private static boolean accepts(Class<?>[] types, Object[] args) {
		int length = args == null ? 0 : args.length;
		if (types.length != length) {
			return false;
		}
		for (int i = 0; i < length; i++) {
			Class<?> type = types[i].isPrimitive() ? wrap(types[i]) : types[i];
			if (args[i] == null ? types[i].isPrimitive() : !type.isInstance(args[i])) {
				return false;
			}
		}
		return true;
	}

	private static Class<?> wrap(Class<?> type) {
		if (type == int.class) return Integer.class;
		if (type == long.class) return Long.class;
		if (type == boolean.class) return Boolean.class;
		if (type == double.class) return Double.class;
		if (type == float.class) return Float.class;
		if (type == short.class) return Short.class;
		if (type == byte.class) return Byte.class;
		if (type == char.class) return Character.class;
		return Void.class;
	}
}
