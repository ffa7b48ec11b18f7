/*
 * Holds one cache creation or read/write record: the cache name, the action, whether it hit, the
 * time to live, and a protocol string.
 */
package com.zero.scvzerng.common.cache.event;

import java.time.Duration;

import lombok.Data;

/**
 * 缓存的创建和读写事件
 */
@Data
public class CacheEvent {
    private final String name;

    private final Action action;

    private final boolean hit;

    private final Duration duration;

    // "PROTOCOL:DATATYPE"
    private final String protocol;

    public enum Action {
        INIT,
        GET,
        PUT,
        DELETE
    }
}
