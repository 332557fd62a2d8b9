package com.jalrenor.ph.virtual;

/**
 * When traversing a virtual repository, the strategy can be a resolver that returns a result from one specific remote,
 * or a merger that merges multiple metadata from different remotes into one.
 *
 */
public enum VirtualResolutionStrategyType {

    /**
     * Uses a specific remote to extract the information requested.
     */
    RESOLVER,

    /**
     * Unifies more than 1 metadata file, coming from 1 or more remotes, into 1.
     */
    MERGER

}
