/*
 * When spring.session.store-type is redis, builds the Redis session repository by hand and changes
 * how session ids travel with requests. sessionRepository copies the event publisher, inactive
 * interval, key namespace, flush mode and database out of Spring Boot's Redis session
 * configuration, and wires it to a template whose values are fastjson JSON. The id resolver reads
 * a token from the X-Auth-Token header and maps it to a session id stored in Redis. On the
 * response side it saves a session left in a request attribute and writes a device token back as
 * the header value. The class loader arrives through setBeanClassLoader before the bean methods
 * build the template.
 */
package org.springframework.boot.autoconfigure.session;

import com.alibaba.fastjson.support.spring.GenericFastJsonRedisSerializer;
import com.zero.scvzerng.common.reflect.ReflectObject;

import java.io.IOException;
import java.time.Instant;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Stream;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.BeanClassLoaderAware;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Primary;
import org.springframework.core.type.classreading.MetadataReaderFactory;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;
import org.springframework.session.Session;
import org.springframework.session.data.redis.RedisFlushMode;
import org.springframework.session.data.redis.RedisOperationsSessionRepository;
import org.springframework.session.data.redis.SessionRepository;
import org.springframework.session.data.redis.config.annotation.web.http.EnableRedisHttpSession;
import org.springframework.session.data.redis.config.annotation.web.http.RedisHttpSessionConfiguration;
import org.springframework.session.web.http.HeaderHttpSessionIdResolver;
import org.springframework.session.web.http.HttpSessionIdResolver;
import org.springframework.util.ReflectionUtils;

@Configuration
@ConditionalOnProperty(name = "spring.session.store-type", havingValue = "redis")
@EnableRedisHttpSession
@AutoConfigureAfter(SessionAutoConfiguration.class)
public class RedisSessionAutoConfiguration implements BeanClassLoaderAware {

    @Resource
    private RedisSessionConfiguration.SpringBootRedisHttpSessionConfiguration springBootRedisHttpSessionConfiguration;

    private ClassLoader classLoader;

    @Resource
    private MetadataReaderFactory metadataReaderFactory;

    @Resource
    private StringRedisTemplate stringRedisTemplate;

    @Bean
    @ConditionalOnMissingBean
    public HttpSessionIdResolver httpSessionIdResolver(@Lazy RedisOperationsSessionRepository sessionRepository) {
        return new XAuthTokenHttpSessionIdResolver(sessionRepository, stringRedisTemplate);
    }

    @Bean
    @Primary
    public RedisOperationsSessionRepository sessionRepository(RedisConnectionFactory redisConnectionFactory) throws IOException {
        // Gives the configuration this class's annotation metadata, which carries
        // @EnableRedisHttpSession, before any of its fields are read below.
        springBootRedisHttpSessionConfiguration.setImportMetadata(metadataReaderFactory.getMetadataReader(RedisSessionAutoConfiguration.class.getName()).getAnnotationMetadata());
        // Field values are then read by name against the RedisHttpSessionConfiguration type; each
        // cast below assumes the field holds that type, and a null interval would fail when
        // unboxed to int.
        ReflectObject reflectObject = new ReflectObject(springBootRedisHttpSessionConfiguration, RedisHttpSessionConfiguration.class);

        // One serializer instance serves both the template and the repository's default
        // serializer, so session attributes are written and read as the same JSON.
        GenericFastJsonRedisSerializer valueSerializer = new GenericFastJsonRedisSerializer();
        RedisTemplate<Object, Object> redisTemplate = this.createRedisTemplate(redisConnectionFactory, valueSerializer);
        RedisOperationsSessionRepository sessionRepository = new SessionRepository(redisTemplate);
        sessionRepository.setApplicationEventPublisher((ApplicationEventPublisher) reflectObject.field("applicationEventPublisher"));
        sessionRepository.setDefaultSerializer(valueSerializer);
        sessionRepository.setDefaultMaxInactiveInterval((Integer) reflectObject.field("maxInactiveIntervalInSeconds"));
        sessionRepository.setRedisKeyNamespace((String) reflectObject.field("redisNamespace"));
        sessionRepository.setRedisFlushMode((RedisFlushMode) reflectObject.field("redisFlushMode"));
        // Database selection depends on a private method; if it is not found, the repository keeps
        // its default database.
        // 通过反射调用RedisHttpSessionConfiguration中的resolveDatabase获取库号
        Stream.of(ReflectionUtils.getAllDeclaredMethods(RedisHttpSessionConfiguration.class)).
                filter(method -> method.getName().equals("resolveDatabase")).
                findAny().
                ifPresent(method -> {
                    method.setAccessible(true);
                    try {
                        // A failure inside resolveDatabase is rethrown unchecked and aborts
                        // creation of this bean; setAccessible is reset in finally either way.
                        sessionRepository.setDatabase((Integer) method.invoke(springBootRedisHttpSessionConfiguration));
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    } finally {
                        method.setAccessible(false);
                    }
                });
        return sessionRepository;
    }

    /**
     * Keys and hash keys are plain strings, while values and hash values fall to the default
     * serializer; afterPropertiesSet is needed because this template is not a Spring bean and
     * would otherwise be left uninitialized.
     */
    private RedisTemplate<Object, Object> createRedisTemplate(RedisConnectionFactory redisConnectionFactory, RedisSerializer redisSerializer) {
        RedisTemplate<Object, Object> redisTemplate = new RedisTemplate();
        redisTemplate.setKeySerializer(new StringRedisSerializer());
        redisTemplate.setHashKeySerializer(new StringRedisSerializer());
        redisTemplate.setDefaultSerializer(redisSerializer);
        redisTemplate.setConnectionFactory(redisConnectionFactory);
        redisTemplate.setBeanClassLoader(classLoader);
        redisTemplate.afterPropertiesSet();
        return redisTemplate;
    }

    @Override
    public void setBeanClassLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    /**
     * Reads session ids from the X-Auth-Token header, adds a Redis lookup step on the way in and a
     * save step on the way out.
     */
    public static class XAuthTokenHttpSessionIdResolver extends HeaderHttpSessionIdResolver {

        private final RedisOperationsSessionRepository sessionRepository;
        private StringRedisTemplate stringRedisTemplate;

        public XAuthTokenHttpSessionIdResolver(RedisOperationsSessionRepository sessionRepository, StringRedisTemplate stringRedisTemplate) {
            super("X-Auth-Token");
            this.sessionRepository = sessionRepository;
            this.stringRedisTemplate = stringRedisTemplate;
        }

        @Override
        public List<String> resolveSessionIds(HttpServletRequest request) {
            List<String> sessionIds = super.resolveSessionIds(request);
            // Only a single header value is translated: for X-Auth-Token abc the id becomes the
            // string stored at spring:session:jiniu:abc, or null if that key is absent. Zero or
            // several values pass through unchanged.
            if(!sessionIds.isEmpty() && sessionIds.size() == 1) {
                String redisToken = stringRedisTemplate.opsForValue().get("spring:session:jiniu:" + sessionIds.get(0));
                return Collections.singletonList(redisToken);
            }
            return sessionIds;
        }

        private void copySession(HttpSession needCopySession,Session redisSession) {
            // 将普通session的属性复制到redis的session中
            Enumeration<String> keys = needCopySession.getAttributeNames();
            while (keys.hasMoreElements()) {
                String key = keys.nextElement();
                redisSession.setAttribute(key, needCopySession.getAttribute(key));
            }
            redisSession.setLastAccessedTime(Instant.now());
        }

        @Override
        public void setSessionId(HttpServletRequest request, HttpServletResponse response, String sessionId) {
            // Both attributes are expected to be set earlier in the same request; a device_token
            // of any type other than UUID fails the cast.
            UUID deviceToken = (UUID) request.getAttribute("device_token");
            Session session = (Session) request.getAttribute("redis_session");
            if(Objects.nonNull(session)) {
                copySession(request.getSession(),session);
                // 保存redis的session
                ReflectionUtils.invokeMethod(Objects.requireNonNull(
                                ReflectionUtils.findMethod(
                                        RedisOperationsSessionRepository.class,
                                        "save",
                                        Session.class
                                )
                        )
                        ,this.sessionRepository,
                        session);
            }


            // The id passed in is always replaced: the device token becomes the header value, or
            // null is passed when there is none.
            if(Objects.nonNull(deviceToken)) {
                sessionId = deviceToken.toString();
                super.setSessionId(request, response, sessionId);
            } else {
                super.setSessionId(request, response, null);
            }
        }
    }
}
