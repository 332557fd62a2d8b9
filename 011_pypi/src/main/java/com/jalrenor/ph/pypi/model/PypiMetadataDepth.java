/*
 * Pairs a raw metadata byte array with an integer depth, using Lombok accessors and a named
 * constructor.
 */
package com.jalrenor.ph.pypi.model;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor(onConstructor_ = @ConstructorProperties({"metadata", "depth"}))
public class PypiMetadataDepth {
    private byte[] metadata;
    private int depth;
}
