package com.jalrenor.ph.virtual;

/**
 * Tells traversal how many matches a resolver needs before it stops.
 */
public enum VirtualResolverState {

    returnCurrentValue, //Need only the first match
    collectedPriority, //Need all matches in the same VR priority
    collectedAll //Need all matches in the VR

}
