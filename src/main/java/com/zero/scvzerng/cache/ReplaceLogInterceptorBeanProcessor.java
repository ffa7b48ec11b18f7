/*
 * Aims to have CacheRequestInterceptor stand in for Spring's CacheInterceptor. As a bean factory
 * post processor it fetches the CacheRequestInterceptor bean and registers a second instance of
 * this class, holding that bean, as a bean post processor. That instance retypes the merged
 * definitions of CacheInterceptor beans and swaps matching beans for the one held interceptor
 * before initialization.
 */
package com.zero.scvzerng.cache;

import com.zero.scvzerng.cache.interceptors.CacheRequestInterceptor;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.MergedBeanDefinitionPostProcessor;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.cache.interceptor.CacheInterceptor;

/**
 * 将 spring 缓存使用的 CacheInterceptor 替换为 CacheRequestInterceptor
 */

public class ReplaceLogInterceptorBeanProcessor implements MergedBeanDefinitionPostProcessor, BeanFactoryPostProcessor {

    private final CacheRequestInterceptor cacheRequestInterceptor;

    public ReplaceLogInterceptorBeanProcessor(CacheRequestInterceptor cacheRequestInterceptor) {
        this.cacheRequestInterceptor = cacheRequestInterceptor;
    }


    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        // The held interceptor is returned only when the bean's class is CacheInterceptor itself
        // or a supertype of it; every other bean is returned as is.
        if (bean.getClass().isAssignableFrom(CacheInterceptor.class)) {
            return cacheRequestInterceptor;
        }
        return bean;
    }

    @Override
    public void postProcessMergedBeanDefinition(RootBeanDefinition beanDefinition, Class<?> beanType, String beanName) {
        // Any bean type that is CacheInterceptor or a subclass of it gets CacheRequestInterceptor
        // as both target type and bean class.
        if (CacheInterceptor.class.isAssignableFrom(beanType)) {
            beanDefinition.setTargetType(CacheRequestInterceptor.class);
            beanDefinition.setBeanClass(CacheRequestInterceptor.class);
        }
    }

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
        // Requesting the bean here creates it during bean factory post processing, ahead of the
        // regular bean creation phase.
        CacheRequestInterceptor cacheRequestInterceptor = beanFactory.getBean(CacheRequestInterceptor.class);
        beanFactory.addBeanPostProcessor(new ReplaceLogInterceptorBeanProcessor(cacheRequestInterceptor));
    }
}
