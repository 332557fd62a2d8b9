/*
 * Lombok data holder wrapping one readme string, with equals, hashCode and setters generated.
 */
package com.jalrenor.ph.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class ReadmeViewModel {
    String readme;
}
