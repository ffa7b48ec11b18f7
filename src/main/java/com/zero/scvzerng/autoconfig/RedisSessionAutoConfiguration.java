/*
 * When sessions are stored in Redis, enables Spring Session, reads the session id from a request
 * header instead of a cookie, and replaces the session value serializer with the generic
 * `ProtoStuffSerializer` encoding.
 */
package com.zero.scvzerng.autoconfig;

import com.zero.scvzerng.ProtoStuffSerializer;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.session.data.redis.config.annotation.web.http.EnableRedisHttpSession;
import org.springframework.session.web.http.HeaderHttpSessionIdResolver;
import org.springframework.session.web.http.HttpSessionIdResolver;

@Configuration
@ConditionalOnProperty(name = "spring.session.store-type", havingValue = "redis")
@EnableRedisHttpSession
public class RedisSessionAutoConfiguration {

    /**
     * The bean name Spring Session looks up for its default Redis serializer, so the bean is
     * picked up by name.
     */
    public static final String DEFAULT_SESSION_SERIALIZER = "springSessionDefaultRedisSerializer";

    /**
     * Uses the `X-Auth-Token` header; an application-defined resolver takes precedence.
     */
    @Bean
    @ConditionalOnMissingBean
    public HttpSessionIdResolver httpSessionIdResolver() {
        return HeaderHttpSessionIdResolver.xAuthToken();
    }

    @Bean(name = DEFAULT_SESSION_SERIALIZER)
    public RedisSerializer<Object> redisSerializer() {
        // Null metadata, so session attributes use the generic encoding.
        return new ProtoStuffSerializer(null);
    }
}
