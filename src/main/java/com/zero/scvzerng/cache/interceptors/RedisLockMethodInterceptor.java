/*
 * Wraps bean methods annotated with @RedisLock in a Redis lock. After properties are set it pairs
 * a method-annotation pointcut with itself as advice, and the inherited post processing proxies
 * matching beans. Each call builds a key from the annotation and arguments, sets it in Redis with
 * an expiry and a random owner value, runs the method while holding it, and releases it through an
 * ownership-checking script. A failed attempt either returns null at once or retries after sleeps
 * until a derived try count runs out, then throws.
 */
package com.zero.scvzerng.cache.interceptors;

import com.zero.scvzerng.cache.annotation.RedisLock;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.framework.autoproxy.AbstractBeanFactoryAwareAdvisingPostProcessor;
import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.aop.support.annotation.AnnotationMatchingPointcut;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.cache.interceptor.KeyGenerator;
import org.springframework.cache.interceptor.SimpleKeyGenerator;
import org.springframework.context.expression.MethodBasedEvaluationContext;
import org.springframework.core.DefaultParameterNameDiscoverer;
import org.springframework.core.ParameterNameDiscoverer;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.script.DefaultRedisScript;
import org.springframework.data.redis.core.script.RedisScript;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.ExpressionException;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.util.StringUtils;

/**
 * 简单实现 redis分布式锁
 */

public class RedisLockMethodInterceptor extends AbstractBeanFactoryAwareAdvisingPostProcessor
        implements InitializingBean, MethodInterceptor {

  private static final Logger log = LoggerFactory.getLogger(RedisLockMethodInterceptor.class);

  private static final String REDIS_LOCK_KEY = "redis:locks:";

  // Deletes the key only while it still holds this caller's value.
  private static final RedisScript<Long> RELEASE = new DefaultRedisScript<>(
          "if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('del', KEYS[1]) end return 0", Long.class);

  @Resource
  private StringRedisTemplate stringRedisTemplate;

  @Override
  public void afterPropertiesSet() {
    advisor = new DefaultPointcutAdvisor(AnnotationMatchingPointcut.forMethodAnnotation(RedisLock.class), this);
    // Proxies subclass the target class, so beans without interfaces are still advised.
    setProxyTargetClass(true);
  }

  @Override
  public Object postProcessAfterInitialization(Object bean, String beanName) {
    return super.postProcessAfterInitialization(bean, beanName);
  }

  /**
   * For a single argument its key is that argument itself, so key order with argument 7 becomes
   * order7.
   */
  private final KeyGenerator keyGenerator = new SimpleKeyGenerator();

  private final ParameterNameDiscoverer nameDiscoverer = new DefaultParameterNameDiscoverer();

  private final ExpressionParser parser = new SpelExpressionParser();

  @Override
  public Object invoke(MethodInvocation invocation) throws Throwable {
    RedisLock redisLock = invocation.getMethod().getAnnotation(RedisLock.class);
    if (Objects.isNull(redisLock)) {
      throw new IllegalStateException("aop cut redis lock but not found annotation");
    }
    String key = redisLock.key();
    // Without a key the method's generic signature is used, so all calls to that method share one
    // lock unless arguments or expressions are appended.
    if (StringUtils.isEmpty(key)) {
      key = invocation.getMethod().toGenericString();
    }
    if (redisLock.keys().length == 0) {
      if (redisLock.withArgs()) {
        key += keyGenerator.generate(invocation.getThis(), invocation.getMethod(), invocation.getArguments()).toString();
      }
    } else {
      // Expression results are appended as the list's toString: key order, keys #id and id 7 give
      // redis:locks:order[7].
      List<String> keyValues = getSpelDefinitionKey(redisLock.keys(), invocation.getMethod(), invocation.getArguments());
      key += keyValues.toString();
    }
    String lockKey = REDIS_LOCK_KEY + key;
    // A fresh owner per call lets the release script delete only the lock this call set.
    String owner = UUID.randomUUID().toString();
    //尝试次数
    long tryCount = redisLock.timeType().toMillis(redisLock.maxAwaitTime()) / redisLock.awaitTime();
    while (tryCount-- > 0) {
      if (log.isDebugEnabled()) {
        log.debug("key :{} try acquire {}", lockKey, tryCount);
      }
      boolean acquire = tryAcquire(redisLock, lockKey, owner);
      if (acquire) {
        if (log.isDebugEnabled()) {
          log.debug("key {} acquire success invalid time {}{}", lockKey, redisLock.time(), redisLock.timeType());
        }
        try {
          return invocation.proceed();
        } finally {
          if (log.isDebugEnabled()) {
            log.debug("clear key {}", lockKey);
          }
          // Deleting in finally releases the lock even when the method throws; expiry set through
          // time covers a process that dies while holding it. A lock that expired and was taken
          // by another caller is left to that caller.
          stringRedisTemplate.execute(RELEASE, Collections.singletonList(lockKey), owner);
        }
      } else if(!redisLock.await()) {
        // Non-blocking mode gives up after the first failed attempt and returns null without
        // running the method.
        return null;
      }
      if (log.isDebugEnabled()) {
        log.debug("block mode key {} sleep {}ms", lockKey, redisLock.awaitTime());
      }
      // The sleep happens after the last failed attempt too, before the exception is thrown.
      Thread.sleep(redisLock.awaitTime());
    }
    // 超过等待时间加锁失败抛出异常 业务/框架 主动捕获
    throw new IllegalStateException(lockKey + " acquire fail maxTime" + redisLock.maxAwaitTime() + redisLock.timeType() +
            "limit "
            + redisLock.awaitTime() + "ms");
  }


  private boolean tryAcquire(RedisLock redisLock, String key, String owner) {
    // setIfAbsent can yield null, such as inside a pipeline or transaction, and that counts as not
    // acquired.
    return Optional
            .ofNullable(stringRedisTemplate.opsForValue().setIfAbsent(key, owner, redisLock.time(), redisLock.timeType()))
            .orElse(Boolean.FALSE);
  }

  private List<String> getSpelDefinitionKey(String[] definitionKeys, Method method, Object[] parameterValues) {
    // With a null root object, expressions reach arguments by parameter name, such as #id, or by
    // position.
    EvaluationContext context = new MethodBasedEvaluationContext(null, method, parameterValues, nameDiscoverer);
    return Arrays
            .stream(definitionKeys)
            .map(definitionKey -> {
              Object value = parser.parseExpression(definitionKey).getValue(context);
              // A null value throws, so the call fails before any lock attempt.
              if (value == null) {
                throw new ExpressionException("redis lock keys " + definitionKey + " not find or is null");
              }
              return value.toString();
            })
            .filter(Objects::nonNull)
            .collect(Collectors.toList());
  }

}
