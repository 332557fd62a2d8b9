/*
 * Pulls the author, url, license and vendor assignments out of recipe source text with one regex
 * per field and fills a ConanRecipeMetadata; a field whose assignment is not found stays unset.
 */
package com.jalrenor.ph.conan.indexer.properties;

import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.experimental.UtilityClass;

@UtilityClass
public class ConanFileParser {
    private final Pattern AUTHOR_PATTERN;
    private final Pattern URL_PATTERN;
    private final Pattern LICENSE_PATTERN;
    private final Pattern VENDOR_PATTERN;

    static {
        AUTHOR_PATTERN = getPattern("author");
        URL_PATTERN = getPattern("url");
        LICENSE_PATTERN = getPattern("license");
        VENDOR_PATTERN = getPattern("vendor");
    }

    /**
     * MULTILINE lets ^ match at each line start, so the assignment may sit on any line and be
     * indented. The greedy value group runs to the last quote on that line, and at least one
     * character must sit between the quotes, so author = "" matches nothing.
     */
    private Pattern getPattern(String fieldName) {
        // Example for matching 'author = "some value"'
        //	           The regex: ^\s*author\s*=\s*['"](?<value>.+)['"]
        return Pattern.compile("^\\s*" + fieldName + "\\s*=\\s*['\"](?<value>.+)['\"]", Pattern.MULTILINE);
    }

    public ConanRecipeMetadata parseMetadata(String text) {

        ConanRecipeMetadata conanRecipeMetadata = new ConanRecipeMetadata();

        setConanRecipeMetadata(conanRecipeMetadata, AUTHOR_PATTERN, text,
                (v, crm) -> crm.setAuthor(v));

        setConanRecipeMetadata(conanRecipeMetadata, URL_PATTERN, text,
                (v, crm) -> crm.setUrl(v));

        setConanRecipeMetadata(conanRecipeMetadata, LICENSE_PATTERN, text,
                (v, crm) -> crm.setLicense(v.replace("\"", "").replace("'", "")));

        setConanRecipeMetadata(conanRecipeMetadata, VENDOR_PATTERN, text,
                (v, crm) -> crm.setVendor(v));

        return conanRecipeMetadata;
    }

    private void setConanRecipeMetadata(ConanRecipeMetadata crm, Pattern p, String text, BiConsumer<String, ConanRecipeMetadata> onSuccess) {
        Matcher m = p.matcher(text);
        // Only the first match in the text is used.
        if (m.find()) {
            onSuccess.accept(m.group("value"), crm);
        }
    }
}
