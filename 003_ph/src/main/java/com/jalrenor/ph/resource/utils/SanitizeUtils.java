package com.jalrenor.ph.resource.utils;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.exception.PackageInternalServerError;

import jakarta.annotation.Nullable;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jfrog.common.ExceptionLogUtils;
import org.jfrog.common.JsonUtils;

/**
 * Utility class for escaping HTML content.
 * Provides methods to escape HTML content and convert objects to escaped strings.
 */
@UtilityClass
@Slf4j
public final class SanitizeUtils {
    /**
     * Escapes the HTML characters '&amp;', '&lt;' and '&gt;'.
     *
     * @param text the text to escape
     * @return the escaped text
     */
    @Nullable
    public static String escapeHtmlContent(String text) {
        if (StringUtils.isEmpty(text)) {
            return text;
        }
        return text
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;");
    }

    /**
     * Converts a model to a sanitized string.
     *
     * @param model the model to convert
     * @return the sanitized string
     * @throws PackageException if conversion fails
     */
    public static <T> String sanitizeModelToString(T model) throws PackageException {
        try {
            String modelContent = JsonUtils.getInstance().writeValueAsString(model);
            return SanitizeUtils.escapeHtmlContent(modelContent);
        } catch (Exception e) {
            ExceptionLogUtils.debugOrWarn(log, "Failed to sanitize model to string", e);
            throw new PackageInternalServerError("Failed to sanitize model to string", e);
        }
    }
}
