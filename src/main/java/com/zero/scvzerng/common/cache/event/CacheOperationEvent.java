/*
 * Spring application event that switches reads of one named cache on or off. The state value says
 * which of the two it asks for.
 */
package com.zero.scvzerng.common.cache.event;

import lombok.Getter;

import org.springframework.context.ApplicationEvent;

/**
 * 按缓存名启用或停用缓存的读取
 */
@Getter
public class CacheOperationEvent extends ApplicationEvent {
    private final String cacheName;

    private final State state;

    public CacheOperationEvent(Object source, String cacheName, State state) {
        super(source);
        this.cacheName = cacheName;
        this.state = state;
    }

    public enum State {
        ENABLE,
        DISABLE
    }
}
