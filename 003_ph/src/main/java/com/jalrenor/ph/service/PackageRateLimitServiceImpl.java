/*
 * Limits calls per API group with one counter per group name, kept in a concurrent map. The limits
 * are read from system properties on every check, and a group's limiter is rebuilt whenever its
 * configured values change. Any exception during a check allows the call. A rejected call gets a
 * 429 response and its supplier is never invoked.
 */
package com.jalrenor.ph.service;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.model.PackageRateLimiterApiGroups;

import javax.ws.rs.core.Response;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Implementation of the Package handler Rate Limit Service.
 * <p>
 * Features:
 * - Sliding window rate limiting
 * - Per-API-group rate limiting
 * - Debug logging
 * - Exception handling
 */
@Service
@Slf4j
public class PackageRateLimitServiceImpl implements PackageRateLimitService {

    /**
     * Sliding window rate limiter.
     */
    private static class SlidingWindowRateLimiter {
        private final int maxCalls;
        private final long windowSizeMillis;
        /**
         * Counts calls granted in the current window; it is reset to zero when the window
         * restarts.
         */
        private final AtomicInteger currentCalls = new AtomicInteger(0);
        /**
         * The first window begins when the limiter is constructed.
         */
        private final AtomicLong windowStart = new AtomicLong(System.currentTimeMillis());

        public SlidingWindowRateLimiter(int maxCalls, int windowSizeSeconds) {
            this.maxCalls = maxCalls;
            // The long multiplication prevents int overflow; for example, 3,000,000 seconds gives
            // 3,000,000,000 ms, which exceeds the int range.
            this.windowSizeMillis = windowSizeSeconds * 1000L;
        }

        /**
         * Counts calls in a fixed window that restarts on the first call after it expires. For
         * example, with maxCalls 5 and a 10-second window, calls 1 to 5 return true and call 6
         * within those 10 seconds returns false. The first call at 10 s or later resets the count
         * and succeeds.
         */
        public boolean tryAcquire() {
            long now = System.currentTimeMillis();
            long currentWindowStart = windowStart.get();

            // Reset window if expired
            if (now - currentWindowStart >= windowSizeMillis) {
                // The compare-and-set lets only one thread restart a given window, so concurrent
                // callers do not reset the count twice.
                if (windowStart.compareAndSet(currentWindowStart, now)) {
                    currentCalls.set(0);
                }
            }

            // Try to acquire a slot
            int current = currentCalls.get();
            // A maxCalls of zero or less skips the loop, and every call is rejected.
            while (current < maxCalls) {
                // The increment happens only if no other thread changed the count since it was
                // read, which keeps grants at or below maxCalls.
                if (currentCalls.compareAndSet(current, current + 1)) {
                    return true;
                }
                // If CAS failed, retry
                current = currentCalls.get();
            }

            return false;
        }
    }

    /**
     * Keyed by group name; each entry holds the limiter built for that group's last seen limits.
     */
    private final ConcurrentHashMap<String, SlidingWindowRateLimiter> slidingWindowRateLimiters = new ConcurrentHashMap<>();
    private final PackageHandlerSystemPropsService propsService;

    public PackageRateLimitServiceImpl(PackageHandlerSystemPropsService propsService) {
        this.propsService = propsService;
    }

    @Override
    public Response withRateLimit(PackageRateLimiterApiGroups packageRateLimiterApiGroups, PackageResponseSupplier supplier) throws PackageException {
        boolean allowed = isAllowed(packageRateLimiterApiGroups);
        if (!allowed) {
            log.warn("Rate limit exceeded for API group: {}", packageRateLimiterApiGroups.getGroupName());
            // Return 429 Too Many Requests
            return createRateLimitExceededResponse(packageRateLimiterApiGroups);
        }
        return supplier.get();
    }

    /**
     * Disabled groups always pass. Limits are read fresh from properties, and any exception during
     * the check lets the call through.
     */
    public boolean isAllowed(PackageRateLimiterApiGroups packageRateLimiterApiGroups) {
        try {
            if (!isRateLimitEnabled(packageRateLimiterApiGroups)) {
                log.debug("Rate limiting disabled for API group: {}", packageRateLimiterApiGroups.getGroupName());
                return true;
            }
            // Calls per window defaults to 0 when unset, so a group with a window but no call
            // count configured rejects every call.
            int callsPerWindow = getCallsPerWindow(packageRateLimiterApiGroups);
            int timeWindowSeconds = getTimeWindowSeconds(packageRateLimiterApiGroups);
            return isAllowed(packageRateLimiterApiGroups, callsPerWindow, timeWindowSeconds);
        } catch (Exception e) {
            log.error("Error checking rate limit for API group: {} " , packageRateLimiterApiGroups.getGroupName(), e);
            // Allow the API call on error
            return true;
        }
    }

    private boolean isRateLimitEnabled(PackageRateLimiterApiGroups packageRateLimiterApiGroups) {
        // Enablement depends only on the window property: a value above 0 enables the limit, and
        // unset (default 0) or negative disables it.
        if (getTimeWindowSeconds(packageRateLimiterApiGroups) > 0) {
            log.debug("Rate limiting enabled for API group: {}", packageRateLimiterApiGroups.getGroupName());
            return true;
        }
        return false;
    }

    private int getCallsPerWindow(PackageRateLimiterApiGroups packageRateLimiterApiGroups) {
        return propsService.getIntValue(packageRateLimiterApiGroups.getCallsPerWindowSysPropKey(), 0);
    }

    private int getTimeWindowSeconds(PackageRateLimiterApiGroups packageRateLimiterApiGroups) {
        return propsService.getIntValue(packageRateLimiterApiGroups.getTimeWindowSecondsSysPropKey(), 0);
    }

    public boolean isAllowed(PackageRateLimiterApiGroups packageRateLimiterApiGroups, int callsPerTimeWindow, int timeWindowSeconds) {
        try {
            String key = packageRateLimiterApiGroups.getGroupName();
            // compute runs atomically per key. If either limit differs from the existing
            // limiter's, a new limiter replaces it, which resets both the count and the window
            // start.
            SlidingWindowRateLimiter rateLimiter = slidingWindowRateLimiters.compute(key, (k, existing) -> {
                if (existing != null && existing.maxCalls == callsPerTimeWindow
                        && existing.windowSizeMillis == timeWindowSeconds * 1000L) {
                    return existing;
                }
                log.info("Creating sliding window rate limiter for key: {} with {} calls per {} seconds",
                        k, callsPerTimeWindow, timeWindowSeconds);
                return new SlidingWindowRateLimiter(callsPerTimeWindow, timeWindowSeconds);
            });

            boolean acquired = rateLimiter.tryAcquire();
            if (!acquired) {
                log.warn("Rate limit exceeded for API group: {}", packageRateLimiterApiGroups.getGroupName());
            }
            return acquired;
        } catch (Exception e) {
            log.error("Error checking rate limit for API group: {} " , packageRateLimiterApiGroups.getGroupName(), e);
            // Allow the API call on error
            return true;
        }
    }

    private Response createRateLimitExceededResponse(PackageRateLimiterApiGroups packageRateLimiterApiGroups) {
        // Retry-After is the configured window length, not the time left in the current window.
        // For example, a 60-second window yields 60 even if the window ends in 5 seconds.
        int retryAfter = propsService.getIntValue(packageRateLimiterApiGroups.getTimeWindowSecondsSysPropKey(), 0);
        return Response.status(Response.Status.TOO_MANY_REQUESTS)
                .header("Retry-After", retryAfter)
                .entity(String.format("Rate limit exceeded for %s. Please try again later.", packageRateLimiterApiGroups.getGroupName()))
                .build();
    }
}
