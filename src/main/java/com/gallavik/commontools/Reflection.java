/*
 * Wraps a class or an object to call declared methods and read declared fields by name, including
 * non-public ones through setAccessible. of(String) returns an empty wrapper when the class is
 * missing, and its method calls then return null instead of throwing. Lookup, access, cast and
 * invocation errors are caught and yield null, so callers treat null as "not available". With no
 * target, the invoke calls hit static methods; setTarget or of(Object) supplies an instance for
 * instance methods.
 */
package com.gallavik.commontools;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 封装反射工具，使反射调用类方法更方便
 */
public class Reflection {
    /**
     * Null for class-based wrappers, which makes invoke treat the method as static.
     */
    private Object target;
    private Class<?> clazz;

    private Reflection(Object target) {
        this.target = target;
        this.clazz = target.getClass();
    }

    private Reflection(Class<?> clazz) {
        this.clazz = clazz;
    }

    private Reflection() {

    }

    public static Reflection of(Object obj) {
        return new Reflection(obj);
    }

    public static Reflection of(String klassName) {
        Reflection ref = null;
        try {
            ref = new Reflection(Class.forName(klassName));
        } catch (ClassNotFoundException e) {
            ref = new Reflection();
        }
        return ref;
    }

    public static Reflection of(Class<?> clazz) {
        return new Reflection(clazz);
    }

    private static void reportException(Throwable e) {
    }

    @SuppressWarnings("unchecked")
    public <T> T callStaticMethod(String methodName, Class<T> returnType, Object... param) {
        Object obj = null;
        if (clazz != null) {
            try {
                Class[] paramType = new Class[param.length];
                for (int i = 0; i < param.length; i++) {
                    paramType[i] = param[i].getClass();
                }
                Method method = clazz.getDeclaredMethod(methodName, paramType);
                method.setAccessible(true);
                // A return value of the wrong type fails the cast and is caught, giving null, as
                // do exceptions thrown by the invoked method.
                obj = returnType.cast(method.invoke(target, param));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return (T) obj;
    }

    @SuppressWarnings("unchecked")
    public <T> T callStaticMethod(String methodName, Class<T> returnType, Class[] paramsTypes, Object[] params) {
        Object obj = null;
        if (clazz != null) {
            if (params == null || paramsTypes == null) {
                throw new IllegalArgumentException("paramsTypes and params can not be null, you should use 0-length array for no param method");
            }
            if (params.length != paramsTypes.length) {
                throw new IllegalArgumentException("params.length must be equal to paramsTypes.length");
            }
            try {
                Method method = clazz.getDeclaredMethod(methodName, paramsTypes);
                method.setAccessible(true);
                obj = returnType.cast(method.invoke(target, params));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return (T) obj;
    }

    public Reflection setTarget(Object target) {
        this.target = target;
        return this;
    }

    public Object getFieldValue(String fieldName) {
        return getFieldValue(fieldName, Object.class);
    }

    @SuppressWarnings("unchecked")
    public <T> T getFieldValue(String fieldName, Class<T> ret) {

        Object value = null;
        try {
            Field f = clazz.getDeclaredField(fieldName);
            f.setAccessible(true);
            value = ret.cast(f.get(target));
        } catch (Exception e) {//NoSuchFieldException, NullPointerException, ClassCastException, IllegalAccessException
            reportException(e);
        }
        return (T) value;
    }
}
