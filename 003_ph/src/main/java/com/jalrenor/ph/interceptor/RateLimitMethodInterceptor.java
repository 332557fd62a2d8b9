package com.jalrenor.ph.interceptor;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.exception.PackageInternalServerError;
import com.jalrenor.ph.annotation.RateLimit;
import com.jalrenor.ph.model.PackageRateLimiterApiGroups;
import com.jalrenor.ph.service.PackageRateLimitService;
import com.jalrenor.ph.service.PackageResponseSupplier;

import javax.ws.rs.core.Response;

import java.lang.reflect.Method;

import lombok.extern.slf4j.Slf4j;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.springframework.stereotype.Component;

/**
 * Method interceptor for rate limiting API calls.
 * Intercepts methods annotated with {@link RateLimit} and applies rate limiting
 * using the specified API group.
 */
@Slf4j
@Component
public class RateLimitMethodInterceptor implements MethodInterceptor {

    private final PackageRateLimitService rateLimitService;

    public RateLimitMethodInterceptor(PackageRateLimitService rateLimitService) {
        this.rateLimitService = rateLimitService;
    }

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        Method method = invocation.getMethod();
        RateLimit rateLimit = method.getAnnotation(RateLimit.class);

        if (rateLimit == null) {
            return invocation.proceed();
        }

        PackageRateLimiterApiGroups apiGroup = rateLimit.apiGroup();
        log.debug("Applying global rate limit for API group: {}", apiGroup.getGroupName());

        // Create supplier that will execute the method and cast result to Response
        PackageResponseSupplier supplier = () -> {
            try {
                Object result = invocation.proceed();
                if (result instanceof Response) {
                    return (Response) result;
                }
                // If result is not a Response, return null
                log.warn("Method did not return a Response object, returning null");
                return null;
            } catch (PackageException e) {
                // Re-throw PackageException so it can be handled properly
                throw e;
            } catch (Throwable e) {
                log.error("Error executing rate-limited method", e);
                throw new PackageInternalServerError("Error executing rate-limited method: " + e.getMessage());
            }
        };

        return rateLimitService.withRateLimit(apiGroup, supplier);
    }
}
