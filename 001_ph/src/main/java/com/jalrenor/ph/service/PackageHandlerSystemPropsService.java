/*
 * Reads configuration values of type string, boolean, long, integer or string list. Each type can
 * be read either by raw key with a caller-supplied default or through a typed SystemProperty
 * descriptor, and a separate method reports whether a key is set.
 */
package com.jalrenor.ph.service;

import com.jalrenor.ph.acl.model.SystemProperty;

import java.util.List;

public interface PackageHandlerSystemPropsService {
    String getStringValue(String key, String defaultValue);

    String getStringValue(SystemProperty<String> systemProperty);

    boolean getBooleanValue(String key, boolean defaultValue);

    boolean getBooleanValue(SystemProperty<Boolean> systemProperty);

    Long getLongValue(String key, Long defaultValue);

    Long getLongValue(SystemProperty<Long> systemProperty);

    Integer getIntValue(String key, Integer defaultValue);

    Integer getIntValue(SystemProperty<Integer> systemProperty);

    List<String> getList(String key, List<String> defaultValue);

    List<String> getList(SystemProperty<List<String>> systemProperty);

    boolean isSet(String enablePypi);
}
