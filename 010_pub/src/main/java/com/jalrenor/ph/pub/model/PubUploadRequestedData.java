/*
 * Holds the URL and string-valued fields of an upload request. It serializes with snake_case
 * naming and leaves null values out. Both names are single words, so they stay url and fields in
 * JSON.
 */
package com.jalrenor.ph.pub.model;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.beans.ConstructorProperties;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Setter
@Getter
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"url", "fields"})))
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@JsonNaming(value = PropertyNamingStrategies.SnakeCaseStrategy.class)
public class PubUploadRequestedData {
    private String url;
    private Map<String, String> fields;
}
