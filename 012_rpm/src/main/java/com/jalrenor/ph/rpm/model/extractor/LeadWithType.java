package com.jalrenor.ph.rpm.model.extractor;

import org.freecompany.redline.header.Lead;
import org.freecompany.redline.header.RpmType;

/**
 * Lead that exposes the RPM type read into it.
 */
public class LeadWithType extends Lead {

    public RpmType getType() {
        return type;
    }

}
