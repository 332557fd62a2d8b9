/*
 * Query parameter names read by the binary deploy endpoint.
 */
package com.jalrenor.ph.cran.resource;

public interface CranResourceConstants {
    String DISTRIBUTION = "distribution";
    String R_VERSION = "rVersion";
}
