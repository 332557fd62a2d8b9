/*
 * Jackson-mapped holder for a client version payload: min and last strings plus a list of integers
 * read from the JSON key prefix_lengths.
 */
package com.jalrenor.ph.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class CocoaPodsClientVersion {

    private String min;
    private String last;

    @JsonProperty("prefix_lengths")
    private ArrayList<Integer> prefixLengths;
}
