package com.jalrenor.ph.rpm.model.extractor;

import org.freecompany.redline.header.Format;

/**
 * Format whose lead exposes the package type.
 */
public class FormatWithType extends Format {

    LeadWithType leadWithType = new LeadWithType();

    @Override
    public LeadWithType getLead() {
        return leadWithType;
    }

}
