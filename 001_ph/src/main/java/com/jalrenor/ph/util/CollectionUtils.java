/*
 * Null-tolerant helpers for collections and for String-keyed property multimaps: emptiness checks,
 * puts that skip blank or null values, a first-value lookup, and building a multimap under one
 * key.
 */
package com.jalrenor.ph.util;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.Collection;

import lombok.experimental.UtilityClass;

import org.apache.commons.lang3.StringUtils;

/**
 * Collection and property multimap helpers.
 */
@UtilityClass
public final class CollectionUtils {

    /**
     * Null counts as empty, so callers need no separate null check.
     */
    public static boolean isNullOrEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNotNullOrEmpty(Collection<?> collection) {
        return !isNullOrEmpty(collection);
    }

    /**
     * Blank means null, empty or only whitespace, so a value of "  " is not stored.
     */
    public static void addNotNullAndBlankPropertyToMultimap(Multimap<String, String> multimap, String key, String value) {
        if (StringUtils.isNotBlank(value)) {
            multimap.put(key, value);
        }
    }

    /**
     * A null collection adds nothing; each element goes through the single-value overload, so
     * blank elements are skipped one by one.
     */
    public static void addNotNullAndBlankPropertyToMultimap(Multimap<String, String> multimap, String key, Collection<String> values) {
        if (values != null) {
            values.forEach(value -> addNotNullAndBlankPropertyToMultimap(multimap, key, value));
        }
    }

    /**
     * Puts the text of every non-null value.
     */
    public static void addNotNullMultiValuePropertyToMultimap(Multimap<String, String> multimap, String key, Object... values) {
        // A null varargs array, as from passing (Object[]) null, adds nothing.
        if (values == null) {
            return;
        }
        for (Object value : values) {
            if (value != null) {
                multimap.put(key, String.valueOf(value));
            }
        }
    }

    /**
     * The first value of the key, or null when absent.
     */
    public static String getSingleValueProperty(Multimap<String, String> properties, String key) {
        if (properties == null) {
            return null;
        }
        Collection<String> values = properties.get(key);
        // Which value counts as first follows the multimap's own iteration order, which a
        // hash-based multimap does not tie to insertion order.
        return values == null || values.isEmpty() ? null : values.iterator().next();
    }

    public static Multimap<String, String> createMultimapFromSingleKey(String key, Collection<String> values) {
        // The result is a HashMultimap, so duplicates collapse: ["a","a"] yields one entry, and a
        // null collection gives an empty map.
        Multimap<String, String> multimap = HashMultimap.create();
        if (values != null) {
            multimap.putAll(key, values);
        }
        return multimap;
    }
}
