/*
 * Checks @RateLimit end to end inside a small Spring context. An auto-proxy creator wraps the
 * Search bean, so calls to find pass through the rate limit interceptor. The calls per window and
 * the window length come from mocked configuration for the NUGET_SEARCH group. One test expects
 * the third of two allowed calls to get 429, with the window as Retry-After; the other expects a
 * zero-second window to let every call through.
 */
package com.jalrenor.ph.interceptor;

import com.jalrenor.ph.annotation.RateLimit;
import com.jalrenor.ph.config.RateLimitAdvisorConfig;
import com.jalrenor.ph.service.PackageHandlerSystemPropsService;
import com.jalrenor.ph.service.PackageHandlerSystemPropsServiceImpl;
import com.jalrenor.ph.service.PackageRateLimitServiceImpl;

import javax.ws.rs.core.Response;

import org.junit.jupiter.api.Test;
import org.springframework.aop.framework.autoproxy.DefaultAdvisorAutoProxyCreator;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.talleto.confprop.ConfProps;

import static com.jalrenor.ph.model.PackageRateLimiterApiGroups.NUGET_SEARCH;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

class RateLimitTest {

    /**
     * Static, so Spring can create it without an outer instance; find always answers 200, so any
     * other status must come from the interceptor.
     */
    public static class Search {
        @RateLimit(apiGroup = NUGET_SEARCH)
        public Response find() {
            return Response.ok("found").build();
        }
    }

    @Test
    void callsOverTheWindowAnswer429WithRetryAfter() {
        try (AnnotationConfigApplicationContext ctx = host(2, 30)) {
            // The bean must come from the context, not from new, because only the proxy applies
            // the limit.
            Search search = ctx.getBean(Search.class);
            assertEquals(200, search.find().getStatus());
            assertEquals(200, search.find().getStatus());
            Response refused = search.find();
            assertEquals(429, refused.getStatus());
            // Retry-After is expected to equal the configured window of 30 seconds.
            assertEquals("30", refused.getHeaderString("Retry-After"));
        }
    }

    @Test
    void aWindowOfZeroSecondsTurnsTheLimitOff() {
        try (AnnotationConfigApplicationContext ctx = host(1, 0)) {
            Search search = ctx.getBean(Search.class);
            for (int i = 0; i < 3; i++) {
                assertEquals(200, search.find().getStatus());
            }
        }
    }

    /** Wires the rate limit beans as the host does: advisor, interceptor and service under an auto-proxy creator. */
    private static AnnotationConfigApplicationContext host(int calls, int windowSeconds) {
        // Each stub matches its system property key together with any default value.
        ConfProps props = mock(ConfProps.class);
        when(props.getIntValue(eq(NUGET_SEARCH.getCallsPerWindowSysPropKey()), any())).thenReturn(calls);
        when(props.getIntValue(eq(NUGET_SEARCH.getTimeWindowSecondsSysPropKey()), any())).thenReturn(windowSeconds);
        AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext();
        ctx.registerBean(PackageHandlerSystemPropsService.class, () -> new PackageHandlerSystemPropsServiceImpl(props));
        ctx.register(DefaultAdvisorAutoProxyCreator.class, RateLimitAdvisorConfig.class, RateLimitMethodInterceptor.class,
                PackageRateLimitServiceImpl.class, Search.class);
        // refresh must follow all registrations; it creates the beans and lets the auto-proxy
        // creator wrap Search with the advisor.
        ctx.refresh();
        return ctx;
    }
}
