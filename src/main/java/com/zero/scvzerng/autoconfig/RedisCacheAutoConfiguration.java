/*
 * Registers Redis-backed caching when `spring.cache.type` is `redis` and is set to run before
 * Spring Boot's own Redis auto-configuration. One `TimeAnnotationParser` bean is shared by two
 * consumers. The cache manager fills it while scanning beans and reads its metadata when it
 * creates caches. The interceptor's operation source parses cache annotations through it. The
 * cache manager also rewires the shared `RedisTemplate` serializers as a side effect of being
 * created.
 */
package com.zero.scvzerng.autoconfig;

import com.alibaba.fastjson.support.spring.GenericFastJsonRedisSerializer;
import com.zero.scvzerng.ProtoStuffSerializer;
import com.zero.scvzerng.cache.RedisCacheProperties;
import com.zero.scvzerng.cache.RedisTimeCacheManager;
import com.zero.scvzerng.cache.ReplaceLogInterceptorBeanProcessor;
import com.zero.scvzerng.cache.TimeAnnotationParser;
import com.zero.scvzerng.cache.annotation.Time;
import com.zero.scvzerng.cache.interceptors.CacheRequestInterceptor;
import com.zero.scvzerng.common.reflect.ReflectObject;

import java.util.function.Supplier;

import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.cache.CacheProperties;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.AnnotationCacheOperationSource;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cache.interceptor.CacheErrorHandler;
import org.springframework.cache.interceptor.CacheResolver;
import org.springframework.cache.interceptor.KeyGenerator;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.core.env.Environment;
import org.springframework.data.redis.cache.RedisCache;
import org.springframework.data.redis.cache.RedisCacheConfiguration;
import org.springframework.data.redis.cache.RedisCacheManager;
import org.springframework.data.redis.cache.RedisCacheWriter;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.RedisSerializationContext;
import org.springframework.data.redis.serializer.StringRedisSerializer;
import org.springframework.lang.Nullable;

/**
 * The class condition also requires `Time`, so the configuration is skipped when the annotation
 * type is not on the classpath.
 */
@Configuration
@EnableCaching
@ConditionalOnProperty(name = "spring.cache.type", havingValue = "redis")
@AutoConfigureBefore(RedisAutoConfiguration.class)
@ConditionalOnClass(value = { RedisCacheManager.class, RedisCache.class, Time.class })
@EnableConfigurationProperties({ RedisCacheProperties.class, CacheProperties.class })
public class RedisCacheAutoConfiguration implements EnvironmentAware {

    // Set through `EnvironmentAware` before bean methods are called, and used to read the
    // namespace.
    private Environment environment;

    @Bean
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public RedisTimeCacheManager redisTimeCacheManager(TimeAnnotationParser timeAnnotationParser, RedisConnectionFactory redisConnectionFactory,
            RedisTemplate redisTemplate) {
        // Values in the shared template use the generic encoding, because the serializer has no
        // metadata.
        redisTemplate.setValueSerializer(new ProtoStuffSerializer(null));
        redisTemplate.setKeySerializer(new StringRedisSerializer());
        // Hash keys use JSON, while plain keys are stored as strings.
        redisTemplate.setHashKeySerializer(new GenericFastJsonRedisSerializer());
        // The property is read straight from the environment, and its fallback equals the default
        // in `RedisCacheProperties`.
        String namespace = environment.getProperty("spring.cache.redis.namespace", "intelligent");
        // 从 builder 中取出其内部创建的 cacheWriter
        RedisCacheWriter cacheWriter = (RedisCacheWriter) new ReflectObject(
                RedisCacheManager.RedisCacheManagerBuilder.fromConnectionFactory(redisConnectionFactory))
                .field("cacheWriter");
        // This default config applies only to caches that have no parsed metadata, and it uses the
        // generic value encoding with default keys and no TTL.
        RedisCacheConfiguration cacheConfiguration = RedisCacheConfiguration
                .defaultCacheConfig()
                .serializeValuesWith(RedisSerializationContext.SerializationPair
                        .fromSerializer(new ProtoStuffSerializer(null)));
        RedisTimeCacheManager redisTimeCacheManager = new RedisTimeCacheManager(cacheWriter,
                cacheConfiguration);
        // The namespace and the parser must be set before the first cache is created, because
        // `createRedisCache` reads both.
        redisTimeCacheManager.setNamespace(namespace);
        redisTimeCacheManager.setAnnotationParser(timeAnnotationParser);
        return redisTimeCacheManager;
    }

    // A single instance, injected into both the cache manager and the interceptor.
    @Bean
    public TimeAnnotationParser timeAnnotationParser() {
        return new TimeAnnotationParser();
    }

    // `@Primary` makes this interceptor win when other interceptor beans of a compatible type
    // exist.
    @Bean
    @Primary
    @ConditionalOnProperty(name = "spring.cache.type", havingValue = "redis")
    public CacheRequestInterceptor cacheLogInterceptor(
            @Nullable Supplier<CacheErrorHandler> errorHandler,
            @Nullable Supplier<KeyGenerator> keyGenerator,
            @Nullable Supplier<CacheResolver> cacheResolver,
            @Nullable Supplier<CacheManager> cacheManager,
            TimeAnnotationParser timeAnnotationParser) {
        CacheRequestInterceptor interceptor = new CacheRequestInterceptor();
        interceptor.configure(errorHandler, keyGenerator, cacheResolver, cacheManager);
        // Annotation parsing goes through the shared parser, so the interceptor and the cache
        // manager read the same metadata.
        interceptor.setCacheOperationSources(
                new AnnotationCacheOperationSource(timeAnnotationParser));
        return interceptor;
    }

    // The processor receives the primary interceptor bean.
    @Bean
    public ReplaceLogInterceptorBeanProcessor replaceLogInterceptorBeanProcessor(CacheRequestInterceptor requestInterceptor) {
        return new ReplaceLogInterceptorBeanProcessor(requestInterceptor);
    }

    @Override
    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }
}
