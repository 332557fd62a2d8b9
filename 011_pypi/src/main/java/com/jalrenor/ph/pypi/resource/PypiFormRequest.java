/*
 * Holds one PyPI upload form request in final fields. Lombok generates a private all-args
 * constructor, a builder, getters and toString, so instances are created only through the builder.
 * The builder's action method takes the wire literal instead of the enum, so "file_upload" becomes
 * UPLOAD, while an unknown literal leaves action null after logging a warning. The parsed package
 * metadata and the uploaded file's stream are carried alongside the form fields.
 */
package com.jalrenor.ph.pypi.resource;

import com.google.common.collect.Multimap;
import com.jalrenor.ph.pypi.model.PypiMetadata;

import java.io.InputStream;
import java.util.Set;

import javax.annotation.Nullable;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@Builder
@Getter
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@ToString
public class PypiFormRequest {
    public static enum PypiAction {
        UPLOAD("file_upload"),
        SUBMIT("submit"),
        SUBMIT_FORM("submit_form"),
        BROWSE("browse");

        private final String literal;

        PypiAction(String literal) {
            this.literal = literal;
        }

        /**
         * Scans the values in declaration order for an exact, case-sensitive literal match. For
         * example, "submit" gives SUBMIT, while "Submit" or null give null.
         */
        public static @Nullable PypiAction from(String s) {
            for(PypiAction action : PypiAction.values()) {
                if (action.literal.equals(s)) return action;
            }
            log.warn("no matching PypiAction to string " + s);
            return null;
        }
    }

    // Util for building Pypi upload Form Request
    public static class PypiFormRequestBuilder {
        /**
         * Lombok completes the rest of this builder class, and declaring action here replaces the
         * generated enum setter with one that accepts the literal string.
         */
        public PypiFormRequestBuilder action(String action) {
            this.action = PypiAction.from(action);
            return this;
        }
    }

    /**
     * A fixed set of form field names that includes the ":action" key. Set.of makes it
     * unmodifiable.
     */
    public static final Set<String> FORM_REQUEST_FIELDS = Set.of("comment", "filetype", "protocol_version", "content", ":action", "md5_digest");

    private final String method;
    private final Multimap<String, String> headers;

    private final String fileType;
    private final String protocolVersion;
    private final String comment;
    private final String filename;
    private final String md5Digest;
    private final PypiAction action;

    private final InputStream fileContent;

    private final PypiMetadata metadata;
}
