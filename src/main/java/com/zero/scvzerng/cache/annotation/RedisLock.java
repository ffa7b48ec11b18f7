package com.zero.scvzerng.cache.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.concurrent.TimeUnit;

/**
 * 分布式锁示例
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface RedisLock {

  /**
   * @return 是否对参数加锁 这么做的目的是 保证同一时间不要有相同参数的方法在 调用 比如 userID 作为参数 key相同 则锁住
   * 1. true 则把方法的参数同样作为key的一部分
   * 2. @see {@link #keys() }}存在情况下该字段无效
   */
  boolean withArgs() default true;

  /**
   * @see {@link #key() }}一样 目的是可以动态判断key  支持SpEl表达式
   */
  String[] keys() default {};

  /**
   * 阻塞模式下的等待时间
   */
  int awaitTime() default 100;

  /**
   * 是否阻塞
   */
  boolean await() default  false;

  /**
   * redis 锁的 key 为空则使用方法签名
   */
  String key() default "";

  /**
   * 过期时间
   */
  int time() default 10;
  /**
   * 阻塞模式最大等待时间
   */
  int maxAwaitTime() default 10;

  /**
   * 时间单位 默认单位秒
   */
  TimeUnit timeType() default TimeUnit.SECONDS;

}
