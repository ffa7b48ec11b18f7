/*
 * Maps a time unit to a function that turns a long count into a Duration; seconds is the only unit
 * defined.
 */
package com.zero.scvzerng.cache.enums;

import java.time.Duration;
import java.util.function.Function;

/**
 * 缓存有效时间的单位
 */
public enum TimeType {
    SECONDS(Duration::ofSeconds);

    public final Function<Long, Duration> duration;

    TimeType(Function<Long, Duration> duration) {
        this.duration = duration;
    }

}
