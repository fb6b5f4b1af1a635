/*
 * Thin wrappers over java.lang.reflect for reading fields and calling methods, either statically
 * through a Class with a null receiver or on an instance. Each one forces accessibility and lets
 * the reflection exceptions propagate to the caller. getInnerClass finds a nested class by simple
 * name and returns null when there is none.
 */
package cn.ixvaren.java.utils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectUtil {
	/**
	 * getDeclaredField sees only fields declared on cls itself, not inherited ones, and get(null)
	 * works only for a static field; an instance field throws NullPointerException.
	 */
	public static Object getFieldValue(Class<?> cls, String fieldName) throws SecurityException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException {
		Field field = cls.getDeclaredField(fieldName);
		field.setAccessible(true);
		return field.get(null);
	}
	
	/**
	 * Looks up the field on the object's runtime class, so a field declared in a superclass is not
	 * found; the three-argument overload takes the declaring class for that case.
	 */
	public static Object getFieldVlaue(Object obj, String fieldName) throws IllegalArgumentException, IllegalAccessException, SecurityException, NoSuchFieldException {
		Field field = obj.getClass().getDeclaredField(fieldName);
		field.setAccessible(true);
		return field.get(obj);
	}
	
	public static Object getFieldVlaue(Object obj, Class<?> cls, String fieldName) throws IllegalArgumentException, IllegalAccessException, SecurityException, NoSuchFieldException {
		Field field = cls.getDeclaredField(fieldName);
		field.setAccessible(true);
		return field.get(obj);
	}
	
	/**
	 * getMethod finds only public methods, inherited ones included. A null paramClazzs looks up
	 * the no-argument method, null params calls it with no arguments, and invoke with a null
	 * receiver requires a static method.
	 */
	public static Object callMethod(Class<?> cls, String methodName, Class<?>[] paramClazzs, Object[] params) throws SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		Method method = null;
		if (paramClazzs == null) {
			method = cls.getMethod(methodName);
		} else {
			method = cls.getMethod(methodName, paramClazzs);
		}
		method.setAccessible(true);
		
		if (params == null) {
			return method.invoke(null);
		} else {
			return method.invoke(null, params);
		}
	}
	
	/**
	 * Same lookup as the static variant, but resolved on the object's runtime class and invoked
	 * with obj as the receiver.
	 */
	public static Object callMethod(Object obj, String methodName, Class<?>[] paramClazzs, Object[] params) throws SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		Method method = null;
		if (paramClazzs == null) {
			method = obj.getClass().getMethod(methodName);
		} else {
			method = obj.getClass().getMethod(methodName, paramClazzs);
		}
		method.setAccessible(true);
		
		if (params == null) {
			return method.invoke(obj);
		} else {
			return method.invoke(obj, params);
		}
	}
	
	/**
	 * 获取某个类的内部类
	 * @param clazz 根类
	 * @param className 内部类的名称
	 * @return 内部类的.class
	 */
	public static Class<?> getInnerClass(Class<?> clazz, String className) {
		// getDeclaredClasses lists only classes declared directly in clazz; the first one whose
		// simple name matches is returned.
		Class<?>[] innerClass = clazz.getDeclaredClasses();
		for (Class<?> cls : innerClass) {
			if (className.equals(cls.getSimpleName())) {
				return cls;
			}
		}
	    return null;
	}
}
