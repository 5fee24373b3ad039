// Stand-in for the Realtime Database client's snapshot: an immutable value read at one path.
package com.google.firebase.database;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public <T> T getValue(Class<T> valueType) {
        return convert(value, valueType);
    }

    public String getKey() {
        return key;
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : value instanceof List ? ((List<?>) value).size() : 0;
    }

    /** Children in key order. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            // Sorts keys as plain strings, so "10" comes before "2", unlike the Realtime Database,
            // which puts keys that parse as 32-bit integers first in numeric order.
            for (Map.Entry<?, ?> e : new TreeMap<>((Map<?, ?>) value).entrySet()) children.add(new DataSnapshot((String) e.getKey(), e.getValue()));
        } else if (value instanceof List) {
            for (int i = 0; i < ((List<?>) value).size(); i++) children.add(new DataSnapshot(String.valueOf(i), ((List<?>) value).get(i)));
        }
        return children;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + key + ", value = " + value + " }";
    }

    /** Reads a value as type: numbers convert, objects fill a class's fields by name (private ones too). */
    @SuppressWarnings("unchecked")
    static <T> T convert(Object value, Class<T> type) {
        if (value == null) return null;
        Class<?> boxed = type.isPrimitive() ? Array.get(Array.newInstance(type, 1), 0).getClass() : type;
        if (boxed.isInstance(value)) return (T) value;
        if (value instanceof Number) {
            Number number = (Number) value;
            if (boxed == Double.class) return (T) Double.valueOf(number.doubleValue());
            if (boxed == Long.class) return (T) Long.valueOf(number.longValue());
            // Truncates a long outside the int range, unlike the Realtime Database client, which
            // throws for such a value.
            if (boxed == Integer.class) return (T) Integer.valueOf(number.intValue());
            if (boxed == Float.class) return (T) Float.valueOf(number.floatValue());
        }
        if (!(value instanceof Map)) {
            throw new IllegalArgumentException("Failed to convert value of type " + value.getClass().getName() + " to " + type.getName());
        }
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T object = constructor.newInstance();
            for (Class<?> c = type; c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    Object fieldValue = ((Map<?, ?>) value).get(field.getName());
                    if (fieldValue == null || Modifier.isStatic(field.getModifiers())) continue;
                    field.setAccessible(true);
                    field.set(object, convert(fieldValue, field.getType()));
                }
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Failed to convert a value to " + type.getName(), e);
        }
    }
}
