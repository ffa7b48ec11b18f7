/*
 * Extends Spring's cache annotation parsing so that, as each method's cache operations are parsed,
 * the @Time settings of cacheable and put methods are recorded per cache name in a shared
 * concurrent map. The parsed operations are returned unchanged, so the map is only a side record
 * that other code reads by cache name.
 */
package com.zero.scvzerng.cache;

import com.zero.scvzerng.cache.annotation.Time;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.cache.annotation.CachePut;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.cache.annotation.SpringCacheAnnotationParser;
import org.springframework.cache.interceptor.CacheOperation;
import org.springframework.cache.interceptor.CachePutOperation;
import org.springframework.cache.interceptor.CacheableOperation;

/**
 * 扩展spring 缓存注解解析器
 */

public class TimeAnnotationParser extends SpringCacheAnnotationParser {

    public Map<String, CacheMetaData> metaDataMap = new ConcurrentHashMap<>();

    @Override
    public Collection<CacheOperation> parseCacheAnnotations(Method method) {
        //获取方法上面的缓存注解信息
        Collection<CacheOperation> cacheOperations = super.parseCacheAnnotations(method);
        // The superclass gives null when the method has no cache annotations, and then nothing is
        // recorded.
        if (cacheOperations != null) {
            // Only Cacheable and put operations are recorded; evict operations leave the map
            // unchanged.
            cacheOperations
                    .stream()
                    .filter(cacheOperation -> cacheOperation instanceof CacheableOperation || cacheOperation instanceof CachePutOperation)
                    .forEach(cacheOperation ->
                            cacheOperation
                                    .getCacheNames()
                                    .forEach(name -> metaDataMap.computeIfAbsent(name, e -> getMethodCacheTime(method)))
                    );
        }
        return cacheOperations;
    }

    private CacheMetaData getMethodCacheTime(Method method) {
        Time time = method.getAnnotation(Time.class);
        if (Objects.isNull(time)) {
            //空的校验 防止缓存注解写了 但是没有加 @Time
            return null;
        }
        return new CacheMetaData(getCacheAnnotation(method), time, method);
    }


    /**
     * 获取缓存注解 这里不可能为空 因为能进入到这方法 @Cacheable 和 @CachePut 注解肯定有一个已经在方法上面
     */
    private Annotation getCacheAnnotation(Method method) {
        // When both annotations are present, Cacheable is the one stored.
        return method.isAnnotationPresent(Cacheable.class) ? method.getAnnotation(Cacheable.class) : method.getAnnotation(CachePut.class);
    }

}
