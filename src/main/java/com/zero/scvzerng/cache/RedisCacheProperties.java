/*
 * Binds `spring.cache.redis.*` settings, with defaults: namespace `intelligent`, key prefixing on,
 * expiration 0 and locking on.
 */
package com.zero.scvzerng.cache;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties(prefix = "spring.cache.redis")
public class RedisCacheProperties {

    private String namespace = "intelligent";

    private boolean usePrefix = true;

    private long defaultExpiration = 0;

    private boolean lock = true;

}
