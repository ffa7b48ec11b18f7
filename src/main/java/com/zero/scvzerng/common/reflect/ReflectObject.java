/*
 * Reads a field of a wrapped object by name through reflection. The search starts at the given
 * class and goes up through its superclasses, and access checks are lifted before reading.
 */
package com.zero.scvzerng.common.reflect;

import java.lang.reflect.Field;
import java.util.Objects;

import org.springframework.util.ReflectionUtils;

/**
 * 读取对象的(私有)字段, 字段在给定的类或其父类中查找
 */
public class ReflectObject {
    private final Object target;

    private final Class<?> type;

    public ReflectObject(Object target) {
        this(target, target.getClass());
    }

    public ReflectObject(Object target, Class<?> type) {
        this.target = target;
        this.type = type;
    }

    public Object field(String name) {
        // When no class in the hierarchy declares the field, this throws NullPointerException with
        // the field name as its message.
        Field field = Objects.requireNonNull(ReflectionUtils.findField(type, name), name);
        ReflectionUtils.makeAccessible(field);
        return ReflectionUtils.getField(field, target);
    }
}
