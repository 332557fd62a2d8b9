/*
 * Serializable holder for one changelog record: author, an integer date and text.
 */
package com.jalrenor.ph.rpm.model.extractor;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ChangeLog implements Serializable {
    private String author;
    private int date;
    private String text;
}
