/*
 * Cache manager that builds one Redis cache per annotated cache name, with serializer, TTL and key
 * prefix taken from parsed method metadata. As a bean post-processor it scans each bean for
 * `@Cacheable` and `@CachePut` methods. It parses their metadata and then calls `getCache`, which
 * creates the cache through `createRedisCache` while that metadata is available. It also listens
 * for `CacheOperationEvent` to switch existing caches on or off. The parser and namespace must be
 * set before any bean is processed.
 */
package com.zero.scvzerng.cache;

import com.zero.scvzerng.common.cache.event.CacheOperationEvent;

import java.util.Optional;
import java.util.stream.Stream;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.cache.Cache;
import org.springframework.cache.annotation.CachePut;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.context.ApplicationListener;
import org.springframework.core.MethodIntrospector;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.data.redis.cache.RedisCache;
import org.springframework.data.redis.cache.RedisCacheConfiguration;
import org.springframework.data.redis.cache.RedisCacheManager;
import org.springframework.data.redis.cache.RedisCacheWriter;
import org.springframework.util.ReflectionUtils.MethodFilter;

/**
 * 获取缓存注解的Duration
 *
 * <p>
 * RedisCacheManager
 * </p>
 */
public class RedisTimeCacheManager extends RedisCacheManager implements
        BeanPostProcessor, ApplicationEventPublisherAware,
        ApplicationListener<CacheOperationEvent> {

    private TimeAnnotationParser annotationParser;

    private String namespace;

    /**
     * Kept here so created caches can use the same writer and fallback config given to the
     * superclass.
     */
    private RedisCacheWriter cacheWriter;

    private RedisCacheConfiguration defaultCacheConfig;

    private ApplicationEventPublisher eventPublisher;

    /**
     * The writer and config are stored locally as well as passed to the superclass, because
     * `createRedisCache` needs them.
     */
    public RedisTimeCacheManager(RedisCacheWriter cacheWriter,
            RedisCacheConfiguration defaultCacheConfiguration) {
        super(cacheWriter, defaultCacheConfiguration);
        this.cacheWriter = cacheWriter;
        this.defaultCacheConfig = defaultCacheConfiguration;
    }

    @Override
    protected RedisCache createRedisCache(String name,
            RedisCacheConfiguration cacheConfig) {
        // Metadata is keyed by cache name and is present only after `parseCacheAnnotations` has
        // run for a method naming this cache.
        CacheMetaData cacheMetaData = annotationParser.metaDataMap.get(name);
        if (cacheMetaData != null) {
            // With metadata, the incoming config is replaced entirely: e.g. namespace
            // `intelligent` and cache `user` give keys prefixed `intelligent:user:`, with TTL and
            // value serializer from the metadata.
            cacheConfig = RedisCacheConfiguration.defaultCacheConfig()
                    .serializeValuesWith(cacheMetaData.getProtocolType().serializerProvider.apply(cacheMetaData))
                    .entryTtl(cacheMetaData.getDuration())
                    .prefixKeysWith(namespace + ":" + name + ":");
        }
        // Caches without metadata get the passed config, or the stored default when it is null.
        return new RedisOperationCache(name, cacheWriter,
                Optional.ofNullable(cacheConfig).orElse(defaultCacheConfig),
                eventPublisher, cacheMetaData);
    }

    @Override
    public void onApplicationEvent(CacheOperationEvent event) {
        // `lookupCache` only finds caches already created; names it does not know are ignored.
        Cache cache = this.lookupCache(event.getCacheName());
        if (cache instanceof RedisOperationCache) {
            // ENABLE switches the cache on, and any other state switches it off.
            if (event.getState() == CacheOperationEvent.State.ENABLE) {
                ((RedisOperationCache) cache).enable();
            } else {
                ((RedisOperationCache) cache).disable();
            }
        }
    }

    public void setApplicationEventPublisher(
            ApplicationEventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
    }

    /**
     * For each matching method the parser runs before `getCache`, so the cache is created with
     * that method's metadata; a name already created earlier is returned as it is, and later
     * metadata is not applied to it.
     */
    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName)
            throws BeansException {

        Stream.of(Cacheable.class, CachePut.class)
                .forEach(
                        annotation -> MethodIntrospector.selectMethods(bean.getClass(),
                                (MethodFilter) method -> AnnotationUtils.findAnnotation(method,
                                        annotation) != null)
                                .forEach(method -> {
                                    String[] names = (String[]) AnnotationUtils
                                            .getValue(AnnotationUtils.findAnnotation(method, annotation),
                                                    "value");
                                    // Active only when the JVM runs with assertions enabled.
                                    assert names != null;
                                    annotationParser.parseCacheAnnotations(method);
                                    Stream.of(names).forEach(name -> getCache(name));
                                }));
        return bean;
    }

    public TimeAnnotationParser getAnnotationParser() {
        return annotationParser;
    }

    public String getNamespace() {
        return namespace;
    }

    public RedisCacheWriter getCacheWriter() {
        return cacheWriter;
    }

    public RedisCacheConfiguration getDefaultCacheConfig() {
        return defaultCacheConfig;
    }

    public ApplicationEventPublisher getEventPublisher() {
        return eventPublisher;
    }

    /**
     * Must be set before the first bean is processed or cache created, since both read it.
     */
    public void setAnnotationParser(TimeAnnotationParser annotationParser) {
        this.annotationParser = annotationParser;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public void setCacheWriter(RedisCacheWriter cacheWriter) {
        this.cacheWriter = cacheWriter;
    }

    public void setDefaultCacheConfig(RedisCacheConfiguration defaultCacheConfig) {
        this.defaultCacheConfig = defaultCacheConfig;
    }

    public void setEventPublisher(ApplicationEventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
    }
}
