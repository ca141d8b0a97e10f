// Stand-in for Firebase Realtime Database (com.google.firebase.database), written from its callers:
// an unchanging copy of one node, read raw or into a class's fields.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * Unlike Firebase, array-like nodes stay maps rather than becoming lists, and strings are parsed
 * into numbers and booleans, with any scalar turned into a String where Firebase throws. Objects
 * are filled by writing their declared fields of any access directly, not through public fields
 * and setters.
 */
public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() { return key; }

    public Object getValue() { return copy(value); }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> type) { return (T) convert(value, type); }

    private static Object copy(Object v) {
        if (!(v instanceof Map)) return v;
        Map<String, Object> m = new HashMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) m.put((String) e.getKey(), copy(e.getValue()));
        return m;
    }

    private static Object convert(Object v, Class<?> t) {
        if (v == null) return null;
        boolean num = v instanceof Number, str = v instanceof String;
        if (t == String.class && !(v instanceof Map)) return String.valueOf(v);
        if ((t == Boolean.class || t == boolean.class) && (v instanceof Boolean || str)) return v instanceof Boolean ? v : Boolean.valueOf((String) v);
        if (num || str) {
            try {
                if (t == Long.class || t == long.class) return num ? ((Number) v).longValue() : Long.parseLong((String) v);
                if (t == Integer.class || t == int.class) return num ? ((Number) v).intValue() : Integer.parseInt((String) v);
                if (t == Double.class || t == double.class) return num ? ((Number) v).doubleValue() : Double.parseDouble((String) v);
                if (t == Float.class || t == float.class) return num ? ((Number) v).floatValue() : Float.parseFloat((String) v);
            } catch (NumberFormatException e) {
                throw new DatabaseException("Can't convert " + v + " to " + t.getName());
            }
        }
        if (t.isAssignableFrom(Map.class) && v instanceof Map) return copy(v);
        if (t.isInstance(v) && !(v instanceof Map)) return v;
        if (!(v instanceof Map) || t.isPrimitive() || t.isInterface())
            throw new DatabaseException("Can't convert object of type " + v.getClass().getName() + " to type " + t.getName());
        try {
            Constructor<?> c = t.getDeclaredConstructor();
            c.setAccessible(true);
            Object o = c.newInstance();
            Map<?, ?> m = (Map<?, ?>) v;
            for (Class<?> k = t; k != Object.class; k = k.getSuperclass())
                for (Field f : k.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic() || m.get(f.getName()) == null) continue;
                    f.setAccessible(true);
                    f.set(o, convert(m.get(f.getName()), f.getType()));
                }
            return o;
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Can't create " + t.getName() + ": " + e);
        }
    }
}
