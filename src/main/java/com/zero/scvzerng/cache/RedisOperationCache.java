/*
 * Redis cache that publishes a `CacheEvent` on creation and after each get, put and evict,
 * carrying the cache name, TTL and protocol label. A disabled flag turns reads into misses without
 * touching Redis, while writes and evictions still go through.
 */
package com.zero.scvzerng.cache;

import com.zero.scvzerng.common.cache.event.CacheEvent;

import java.time.Duration;
import java.util.Objects;

import org.springframework.cache.Cache;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.data.redis.cache.RedisCache;
import org.springframework.data.redis.cache.RedisCacheConfiguration;
import org.springframework.data.redis.cache.RedisCacheWriter;

public class RedisOperationCache extends RedisCache {

    private final ApplicationEventPublisher eventPublisher;

    /**
     * Stays zero and `UNKNOWN` when the cache has no metadata.
     */
    private Duration duration = Duration.ZERO;

    private String protocol = "UNKNOWN";

    private boolean enable = Boolean.TRUE;

    protected RedisOperationCache(String name, RedisCacheWriter cacheWriter,
            RedisCacheConfiguration cacheConfig,
            ApplicationEventPublisher eventPublisher,
            CacheMetaData cacheMetaData) {
        super(name, cacheWriter, cacheConfig);
        this.eventPublisher = eventPublisher;
        if (Objects.nonNull(cacheMetaData)) {
            this.duration = cacheMetaData.getDuration();
            // Label such as `<protocol>:BEAN`, built from the metadata's protocol and data type.
            this.protocol = cacheMetaData.getProtocolType().name() + ":"
                    + cacheMetaData.getDataType();
        }
        // The INIT event always reports `hit` as false.
        eventPublisher.publishEvent(
                new CacheEvent(name, CacheEvent.Action.INIT, false, duration, protocol));
    }

    @Override
    public Cache.ValueWrapper get(Object key) {
        Cache.ValueWrapper valueWrapper = null;
        // While disabled, Redis is not read, null is returned and the call is reported as a miss,
        // so callers recompute the value.
        if (enable) {
            valueWrapper = super.get(key);
        }
        // A wrapper holding null counts as a miss in the event, but it is still returned to the
        // caller.
        if (Objects.nonNull(valueWrapper) && Objects.nonNull(valueWrapper.get())) {
            eventPublisher.publishEvent(createEvent(CacheEvent.Action.GET, true));
        } else {
            eventPublisher.publishEvent(createEvent(CacheEvent.Action.GET, false));
        }
        return valueWrapper;
    }

    @Override
    public void put(Object key, Object value) {
        // The event is published only after the write returns; if the write throws, no event is
        // sent.
        super.put(key, value);
        eventPublisher.publishEvent(createEvent(CacheEvent.Action.PUT, true));
    }

    @Override
    public void evict(Object key) {
        super.evict(key);
        eventPublisher.publishEvent(createEvent(CacheEvent.Action.DELETE, true));
    }

    private CacheEvent createEvent(CacheEvent.Action action, boolean hit) {
        return new CacheEvent(getName(), action, hit, duration, protocol);
    }

    /**
     * Toggled by the manager in response to `CacheOperationEvent`.
     */
    public void enable() {
        enable = Boolean.TRUE;
    }

    public void disable() {
        enable = Boolean.FALSE;
    }
}
