/*
 * Registers an advisor as a component so that calls to methods annotated with @RateLimit pass
 * through RateLimitMethodInterceptor.
 */
package com.jalrenor.ph.config;

import com.jalrenor.ph.annotation.RateLimit;
import com.jalrenor.ph.interceptor.RateLimitMethodInterceptor;

import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.aop.support.annotation.AnnotationMatchingPointcut;
import org.springframework.stereotype.Component;

@Component
public class RateLimitAdvisorConfig extends DefaultPointcutAdvisor {
    public RateLimitAdvisorConfig(RateLimitMethodInterceptor interceptor) {
        // A null class annotation removes any class-level filter; true also matches @RateLimit
        // declared on an overridden superclass or interface method.
        super(new AnnotationMatchingPointcut(null, RateLimit.class, true), interceptor);
        setOrder(0);
    }
}
