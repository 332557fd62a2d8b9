package com.jalrenor.ph.util;

import java.util.regex.Pattern;

import lombok.experimental.UtilityClass;

@UtilityClass
public final class InternalStringUtils {
    /**
     * Control and format characters, except tab, line feed and carriage return, which multi-line
     * values keep.
     */
    private static final Pattern NON_PRINTABLE = Pattern.compile("[\\p{Cc}\\p{Cf}&&[^\\t\\n\\r]]");

    public static String removeNonPrintableCharacters(String value) {
        return value == null ? null : NON_PRINTABLE.matcher(value).replaceAll("");
    }
}
