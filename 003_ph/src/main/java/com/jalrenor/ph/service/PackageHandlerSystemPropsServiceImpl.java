/*
 * Reads configuration values from a ConfProps instance, either by an explicit name and default or
 * by a SystemProperty that carries its own name and default. Each getter hands the default to
 * ConfProps and, if ConfProps still returns null, falls back to that same default through
 * ObjectUtils.defaultIfNull; isSet asks ConfProps directly.
 */
package com.jalrenor.ph.service;

import com.jalrenor.ph.acl.model.SystemProperty;

import java.util.List;

import org.apache.commons.lang3.ObjectUtils;
import org.talleto.confprop.ConfProps;

public class PackageHandlerSystemPropsServiceImpl implements PackageHandlerSystemPropsService {

    private final ConfProps confProps;

    public PackageHandlerSystemPropsServiceImpl(ConfProps confProps) {
        this.confProps = confProps;
    }

    @Override
    public String getStringValue(String propName, String defValue) {
        // The default is used twice: ConfProps applies it when the property is absent, and
        // defaultIfNull applies it again if ConfProps returns null anyway; a null defValue can
        // therefore still give a null result.
        return ObjectUtils.defaultIfNull(confProps.getStringValue(propName, defValue), defValue);
    }

    @Override
    public boolean getBooleanValue(String propName, boolean def) {
        // def is a primitive, so the boxed fallback is never null and unboxing the result to
        // boolean cannot throw.
        return ObjectUtils.defaultIfNull(confProps.getBooleanValue(propName, def), def);
    }

    @Override
    public Long getLongValue(String propName, Long def) {
        return ObjectUtils.defaultIfNull(confProps.getLongValue(propName, def), def);
    }

    @Override
    public Integer getIntValue(String propName, Integer def) {
        return ObjectUtils.defaultIfNull(confProps.getIntValue(propName, def), def);
    }

    @Override
    public List<String> getList(String propName, List<String> defValue) {
        return ObjectUtils.defaultIfNull(confProps.getListProperty(propName, defValue), defValue);
    }

    @Override
    public boolean isSet(String propName) {
        // No default is involved here; the answer comes from ConfProps alone.
        return confProps.isSet(propName);
    }

    /**
     * The SystemProperty overloads behave like the name-based ones, taking the name from
     * prop.name() and the fallback from prop.defaultValue().
     */
    @Override
    public String getStringValue(SystemProperty<String> prop) {
        return ObjectUtils.defaultIfNull(confProps.getStringValue(prop.name(), prop.defaultValue()), prop.defaultValue());
    }

    @Override
    public boolean getBooleanValue(SystemProperty<Boolean> prop) {
        return ObjectUtils.defaultIfNull(confProps.getBooleanValue(prop.name(), prop.defaultValue()), prop.defaultValue());
    }

    @Override
    public Long getLongValue(SystemProperty<Long> prop) {
        return ObjectUtils.defaultIfNull(confProps.getLongValue(prop.name(), prop.defaultValue()), prop.defaultValue());
    }

    @Override
    public Integer getIntValue(SystemProperty<Integer> prop) {
        return ObjectUtils.defaultIfNull(confProps.getIntValue(prop.name(), prop.defaultValue()), prop.defaultValue());
    }

    @Override
    public List<String> getList(SystemProperty<List<String>> prop) {
        return ObjectUtils.defaultIfNull(confProps.getListProperty(prop.name(), prop.defaultValue()), prop.defaultValue());
    }
}
