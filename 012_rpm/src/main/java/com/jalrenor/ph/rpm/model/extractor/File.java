/*
 * Serializable pair of a file's path and its type string.
 */
package com.jalrenor.ph.rpm.model.extractor;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class File implements Serializable {
    private String type;
    private String path;
}
