/*
 * Holds Conan string constants: the API name and the property key for an index timestamp override
 * threshold in milliseconds.
 */
package com.jalrenor.ph.conan.constant;

import lombok.experimental.UtilityClass;

@UtilityClass
public class ConanConstants {
  public static final String CONAN_API = "conan";
  public static final String OVERRIDE_TIME_MILLIS_PARAM = "conan.index.timestamp.override.threshold.millis";
}
