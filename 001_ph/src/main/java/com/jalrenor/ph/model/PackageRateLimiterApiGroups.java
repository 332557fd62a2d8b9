/*
 * Defines rate-limit groups, each naming itself and two system property keys: one for the number
 * of calls allowed per window and one for the window length in seconds.
 */
package com.jalrenor.ph.model;

import lombok.Getter;

/**
 * Rate limiting groups for API operations.
 * Each group allows configuring different rate limits.
 */
public enum PackageRateLimiterApiGroups {
    NUGET_SEARCH("nuget-search",
            "ph.nuget.search.rate.limit.calls.per.window",
            "ph.nuget.search.rate.limit.time.window.seconds");

    private final String groupName;
    
    @Getter
    private final String callsPerWindowSysPropKey;

    @Getter
    private final String timeWindowSecondsSysPropKey;

    PackageRateLimiterApiGroups(String groupName, String callsPerWindowSysPropKey, String timeWindowSecondsSysPropKey) {
        this.groupName = groupName;
        this.callsPerWindowSysPropKey = callsPerWindowSysPropKey;
        this.timeWindowSecondsSysPropKey = timeWindowSecondsSysPropKey;
    }

    public String getGroupName() {
        return groupName;
    }
}
