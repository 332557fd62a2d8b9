package com.jalrenor.ph.virtual;

/**
 * Provider interface for virtual repository traversal operations.
 * <p>
 * Implementations of this interface provide access to:
 * <ul>
 *   <li>{@link VirtualRepoTraversalResolver} for resolving artifacts from virtual repositories</li>
 *   <li>{@link VirtualRepoTraversalMergerBase} for merging resources from multiple repositories</li>
 * </ul>
 */
public interface VirtualRepoTraversalProvider {

    /**
     * Returns the traversal merger for merging resources from virtual repositories.
     *
     * @return the virtual repository traversal merger
     */
    VirtualRepoTraversalMergerBase getVirtualRepoTraversalMerger();

    /**
     * Returns the traversal resolver for resolving artifacts from virtual repositories.
     *
     * @return the virtual repository traversal resolver
     */
    VirtualRepoTraversalResolver getVirtualRepoTraversalResolver();
}
