/*
 * Describes how one cached method's results are stored: cache names, TTL, protocol and the data
 * type that selects the serializer path. The data type starts as BEAN and is changed to ARRAY or
 * COMMON from the method's return type. For a List return, `clazz` becomes the element type.
 */
package com.zero.scvzerng.cache;

import com.zero.scvzerng.cache.annotation.Time;
import com.zero.scvzerng.cache.enums.DataType;
import com.zero.scvzerng.cache.enums.ProtocolType;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import lombok.Data;

import org.springframework.core.ResolvableType;
import org.springframework.core.annotation.AnnotationUtils;

@Data
public class CacheMetaData {
    private String[] cacheNames;

    // 缓存有效时间
    private Duration duration;

    // 切点处方法
    private transient Method method;

    private ProtocolType protocolType;

    private Class<?> clazz;

    private DataType dataType = DataType.BEAN;

    public CacheMetaData(Annotation cache, Time time, Method method) {
        Map<String, Object> cacheValues = AnnotationUtils.getAnnotationAttributes(cache);
        this.cacheNames = (String[]) cacheValues.get("value");
        // The TTL comes from the function attached to the annotation's type, applied to its
        // numeric value.
        this.duration = time.type().duration.apply(time.value());
        this.method = method;
        this.clazz = method.getReturnType();
        this.protocolType = time.protocol();
        // List 按元素类型解析, 元素类型为 List/Map 或其父类型时使用通用协议
        if (List.class.isAssignableFrom(clazz)) {
            this.dataType = DataType.ARRAY;
            // Resolves the list's first generic argument; a raw List resolves to Object.
            this.clazz = ResolvableType.forMethodReturnType(method).getGeneric(0).resolve(Object.class);
            checkJavaBean();
            // `Object` is assignable from `List`, so a raw `List` or `List<Object>` ends as
            // COMMON, while `List<User>` whose `User` has a public no-arg constructor stays ARRAY.
            if (clazz.isAssignableFrom(List.class) || clazz.isAssignableFrom(Map.class)) {
                this.dataType = DataType.COMMON;
            }
        } else if (clazz.isInterface()) {
            this.dataType = DataType.COMMON;
        } else {
            checkJavaBean();
        }
    }

    /**
     * Only public no-arg constructors count, so a class with none, or only a non-public one, falls
     * back to COMMON; interfaces keep their current type.
     */
    private void checkJavaBean() {
        if (!clazz.isInterface()) {
            try {
                clazz.getConstructor();
            } catch (NoSuchMethodException ignore) {
                this.dataType = DataType.COMMON;
            }
        }
    }

}
