/*
 * Spring's cache interceptor extended with debug logging of each cache get, put, evict and clear,
 * each then passed to the superclass. Its execute step also copies, inside a web request, the
 * method's arguments and the cached or computed result into request-scoped attributes, but only
 * when the request's processed marker already names the method being run. As a bean post processor
 * it returns every bean unchanged.
 */
package com.zero.scvzerng.cache.interceptors;

import io.swagger.annotations.ApiOperation;

import java.lang.reflect.Method;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.cache.Cache;
import org.springframework.cache.interceptor.CacheInterceptor;
import org.springframework.cache.interceptor.CacheOperationInvoker;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * 拦截缓存方法 添加日志输出
 */

public class CacheRequestInterceptor extends CacheInterceptor implements BeanPostProcessor {

  private static final Logger log = LoggerFactory.getLogger(CacheRequestInterceptor.class);

  private static final String ARGS_KEY = "request_method_args";

  private static final String RESULT_KEY = "request_method_result";

  private static final String PROCESSED = "request_method_log_processed";


  @Override
  protected Cache.ValueWrapper doGet(Cache cache, Object key) {
    // The guard skips building the log arguments, including the key's toString, when debug is off.
    if (log.isDebugEnabled()) {
      log.debug("hit cache name:{} key:{}", cache.getName(), key.toString());
    }
    return super.doGet(cache, key);
  }

  @Override
  protected void doEvict(Cache cache, Object key) {
    if (log.isDebugEnabled()) {
      log.debug("evict cache name:{} key:{}", cache.getName(), key.toString());
    }
    super.doEvict(cache, key);
  }

  @Override
  protected void doClear(Cache cache) {
    if (log.isDebugEnabled()) {
      log.debug("clear cache name:{} key:{}", cache.getName());
    }
    super.doClear(cache);
  }

  @Override
  protected void doPut(Cache cache, Object key, Object result) {
    //这个方法是更新缓存 流程是缓存没有命中 执行完了方法体 再更新
    if (log.isDebugEnabled()) {
      log.debug("put cache name:{} key:{}", cache.getName(), key.toString());
    }
    super.doPut(cache, key, result);
  }

  @Override
  protected Object execute(CacheOperationInvoker invoker, Object target, Method method, Object[] args) {
    // Outside a request-bound thread there are no request attributes, so the Optional is empty and
    // neither attribute is written.
    Optional<RequestAttributes> requestAttributes = Optional.ofNullable(RequestContextHolder.getRequestAttributes());
    // The marker must hold exactly this form: modifiers, return type, qualified name and parameter
    // types.
    String processMethod = method.toGenericString();
    // Arguments are stored only for methods carrying ApiOperation, while the result below is
    // stored for any cached method.
    if (method.isAnnotationPresent(ApiOperation.class)) {
      requestAttributes.ifPresent(request -> {
        if (processMethod.equals(request.getAttribute(PROCESSED, RequestAttributes.SCOPE_REQUEST))) {
          request.setAttribute(ARGS_KEY, args, RequestAttributes.SCOPE_REQUEST);
        }
      });
    }
    // On a cache hit this is the cached value; otherwise the method runs and its return value
    // comes back.
    Object result = super.execute(invoker, target, method, args);
    requestAttributes.ifPresent(request -> {
      if (processMethod.equals(request.getAttribute(PROCESSED, RequestAttributes.SCOPE_REQUEST))) {
        request.setAttribute(RESULT_KEY, result, RequestAttributes.SCOPE_REQUEST);
      }
    });
    return result;
  }

  @Override
  public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
    return bean;
  }
}
