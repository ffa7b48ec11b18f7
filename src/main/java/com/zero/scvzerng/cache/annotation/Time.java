package com.zero.scvzerng.cache.annotation;

import com.zero.scvzerng.cache.enums.ProtocolType;
import com.zero.scvzerng.cache.enums.TimeType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * spring 缓存拓展 修改有效期 如果不能使用spring default 这里需要通过PatternCacheManger指定默认有效时间 否则会失败
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface Time {

    /**
     * 有效时间 默认0  小于0 则不处理 走spring default
     */
    long value() default 0;

    /**
     * 时间单位 默认秒
     */
    TimeType type() default TimeType.SECONDS;

    /**
     * 序列化的方式 默认
     */
    ProtocolType protocol() default ProtocolType.PROTO_STUFF;

}
