/*
 * Serializable bean for a named entry with flags, epoch, version, release and pre values, all
 * stored as strings.
 */
package com.jalrenor.ph.rpm.model.extractor;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Entry implements Serializable {
    private String name;
    private String flags;
    private String epoch;
    private String version;
    private String release;
    private String pre;
}
