/*
 * Stand-in for the Firebase Realtime Database client, written for this project: there is no
 * network, and the data lives in this process.
 */
package com.google.firebase.database;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Converts values to stored trees and back. Beans are written through their public getters
 * (get*, is*) and public fields, and read through a no-argument constructor and their setters or
 * public fields, using Firebase's property names (see {@link #propertyName}).
 */
final class Mapper {

    private Mapper() {
    }

    /** getSMSID -> "smsid", getOldPID -> "oldPID", getmFollowupDate -> "mFollowupDate". */
    static String propertyName(String methodName) {
        char[] c = methodName.substring(methodName.startsWith("is") ? 2 : 3).toCharArray();
        for (int i = 0; i < c.length && Character.isUpperCase(c[i]); i++) c[i] = Character.toLowerCase(c[i]);
        return new String(c);
    }

    static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Double || value instanceof Float) return ((Number) value).doubleValue();
        if (value instanceof Number) return ((Number) value).longValue();
        Map<String, Object> map = new TreeMap<>(Tree.KEYS);
        if (value instanceof Map) {
            // Map keys become strings through String.valueOf in this stub, whereas Firebase throws
            // a DatabaseException for a map with non-string keys.
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) put(map, String.valueOf(e.getKey()), e.getValue());
        } else if (value instanceof Collection) {
            int i = 0;
            for (Object item : (Collection<?>) value) put(map, String.valueOf(i++), item);
        } else {
            try {
                // This stub reads no annotations, so it writes every public getter and field under
                // its derived name, unlike Firebase, which skips @Exclude members and uses
                // @PropertyName names.
                for (Method m : value.getClass().getMethods()) {
                    String n = m.getName();
                    if ((n.startsWith("get") || n.startsWith("is")) && m.getParameterCount() == 0
                            && !Modifier.isStatic(m.getModifiers()) && m.getDeclaringClass() != Object.class) {
                        put(map, propertyName(n), m.invoke(value));
                    }
                }
                for (Field f : value.getClass().getFields()) {
                    if (!Modifier.isStatic(f.getModifiers())) put(map, f.getName(), f.get(value));
                }
            } catch (ReflectiveOperationException e) {
                throw new DatabaseException("Could not serialize " + value.getClass().getName() + ": " + e);
            }
        }
        return map.isEmpty() ? null : map;
    }

    private static void put(Map<String, Object> map, String key, Object value) {
        Object tree = toTree(value);
        if (tree != null) map.put(key, tree);
    }

    /** Reads a stored tree as the given type, converting numbers and nested beans and lists. */
    static Object fromTree(Object value, Type type) {
        if (value == null) return null;
        Class<?> c = (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
        Type[] args = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments() : null;
        if (c == Object.class) return Tree.plain(value);
        if (c == String.class || c == Boolean.class || c == boolean.class) {
            if (c == String.class ? value instanceof String : value instanceof Boolean) return value;
            throw failure(value, c);
        }
        if (c.isPrimitive() || Number.class.isAssignableFrom(c)) {
            if (!(value instanceof Number)) throw failure(value, c);
            Number n = (Number) value;
            // A long outside the int range is silently truncated by intValue here, whereas
            // Firebase throws a DatabaseException for it.
            if (c == int.class || c == Integer.class) return n.intValue();
            if (c == long.class || c == Long.class) return n.longValue();
            if (c == double.class || c == Double.class) return n.doubleValue();
            if (c == float.class || c == Float.class) return n.floatValue();
            return n;
        }
        if (!(value instanceof Map)) throw failure(value, c);
        Map<?, ?> map = (Map<?, ?>) value;
        if (c.isAssignableFrom(ArrayList.class)) {
            List<Object> list = new ArrayList<>();
            for (Object item : map.values()) list.add(fromTree(item, args != null ? args[0] : Object.class));
            return list;
        }
        if (c.isAssignableFrom(HashMap.class)) {
            Map<String, Object> copy = new HashMap<>();
            for (Map.Entry<?, ?> e : map.entrySet()) {
                copy.put((String) e.getKey(), fromTree(e.getValue(), args != null ? args[1] : Object.class));
            }
            return copy;
        }
        try {
            Object bean = c.getDeclaredConstructor().newInstance();
            for (Method m : c.getMethods()) {
                String n = m.getName().startsWith("set") ? propertyName(m.getName()) : null;
                if (n != null && map.containsKey(n) && m.getParameterCount() == 1 && !Modifier.isStatic(m.getModifiers())) {
                    m.invoke(bean, fromTree(map.get(n), m.getGenericParameterTypes()[0]));
                }
            }
            for (Field f : c.getFields()) {
                int mod = f.getModifiers();
                if (!Modifier.isStatic(mod) && !Modifier.isFinal(mod) && map.containsKey(f.getName())) {
                    f.set(bean, fromTree(map.get(f.getName()), f.getGenericType()));
                }
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Could not deserialize to " + c.getName() + ": " + e);
        }
    }

    private static DatabaseException failure(Object value, Class<?> c) {
        return new DatabaseException("Failed to convert a value of type " + value.getClass().getName() + " to " + c.getName());
    }
}
