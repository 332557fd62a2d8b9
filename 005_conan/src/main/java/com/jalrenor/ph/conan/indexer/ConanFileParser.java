/*
 * Pulls the author, url, license and vendor string assignments out of conanfile.py text, using one
 * line-anchored regex per field, and copies each value found into a fresh ConanRecipeMetadata
 * through a per-field setter callback.
 */
package com.jalrenor.ph.conan.indexer;

import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.experimental.UtilityClass;

@UtilityClass
@SuppressWarnings({"unused", "RegExpSimplifiable"})
public class ConanFileParser {
    private static final Pattern AUTHOR_PATTERN = getPattern("author");
    private static final Pattern URL_PATTERN = getPattern("url");
    private static final Pattern LICENSE_PATTERN = getPattern("license");
    private static final Pattern VENDOR_PATTERN = getPattern("vendor");

    private static Pattern getPattern(String fieldName) {
        // MULTILINE lets ^ match at the start of every line. The greedy .+ stops at the line end,
        // so the value runs to the last quote on that line. A value that does not open with a
        // quote right after = is not matched.
        return Pattern.compile("^\\s*" + fieldName + "\\s*=\\s*['\"](?<value>.+)['\"]", Pattern.MULTILINE);
    }

    /**
     * Parses a conanfile.py content and returns the selected metadata, as a {@link ConanRecipeMetadata} object
     */
    public static ConanRecipeMetadata parseMetadata(String text) {

        ConanRecipeMetadata conanRecipeMetadata = new ConanRecipeMetadata();

        setConanRecipeMetadata(conanRecipeMetadata, AUTHOR_PATTERN, text, (v, crm) -> crm.setAuthor(v));
        setConanRecipeMetadata(conanRecipeMetadata, URL_PATTERN, text, (v, crm) -> crm.setUrl(v));
        // For license = "MIT", "BSD" the capture is MIT", "BSD, which the quote removal turns into
        // MIT, BSD.
        setConanRecipeMetadata(conanRecipeMetadata, LICENSE_PATTERN, text, (v, crm) -> crm.setLicense(v.replace("\"", "").replace("'", "")));
        setConanRecipeMetadata(conanRecipeMetadata, VENDOR_PATTERN, text, (v, crm) -> crm.setVendor(v));

        return conanRecipeMetadata;
    }

    private static void setConanRecipeMetadata(ConanRecipeMetadata crm, Pattern pattern, String text, BiConsumer<String, ConanRecipeMetadata> onSuccess) {
        Matcher m = pattern.matcher(text);
        // Only the first matching line counts; when no line matches, the setter is never called.
        if (m.find()) {
            onSuccess.accept(m.group("value"), crm);
        }
    }
}
