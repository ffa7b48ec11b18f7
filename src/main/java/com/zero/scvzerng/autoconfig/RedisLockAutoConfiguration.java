/*
 * Registers the Redis lock interceptor unless `spring.cache.redis.lock` is set to something other
 * than `true`, and a missing property counts as enabled.
 */
package com.zero.scvzerng.autoconfig;

import com.zero.scvzerng.cache.interceptors.RedisLockMethodInterceptor;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;

@Configuration
@ConditionalOnProperty(value = "spring.cache.redis.lock", havingValue = "true", matchIfMissing = true)
public class RedisLockAutoConfiguration {

    @Bean
    @Order
    public RedisLockMethodInterceptor redisLockMethodInterceptor() {
        return new RedisLockMethodInterceptor();
    }
}
