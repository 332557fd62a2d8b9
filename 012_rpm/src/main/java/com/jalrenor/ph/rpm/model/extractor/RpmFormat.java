/*
 * Serializable result pairing a parsed FormatWithType and its RpmType with the header's start and
 * end positions.
 */
package com.jalrenor.ph.rpm.model.extractor;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

import org.freecompany.redline.header.RpmType;

@Getter
@Setter
public class RpmFormat implements Serializable {
    private int headerStart;
    private int headerEnd;
    private FormatWithType format;
    private RpmType type;
}
