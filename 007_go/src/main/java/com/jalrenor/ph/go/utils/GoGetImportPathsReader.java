package com.jalrenor.ph.go.utils;

import com.jalrenor.ph.go.model.GoGetImportPath;

import java.io.IOException;
import java.io.InputStream;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public final class GoGetImportPathsReader {

    private static final String GO_IMPORT_META = "meta[name=go-import][content]";
    private static final String GO_IMPORT_CONTENT = "content";

    private GoGetImportPathsReader() {}

    /**
     * Parses the go-import meta tags of an HTML page with Jsoup and returns the first valid import path.
     * @param inputStream the content of the response
     */
    public static GoGetImportPath getGoGetOneImportPaths(InputStream inputStream) throws IOException {
        Document doc = Jsoup.parse(inputStream, "UTF-8", "");
        Elements elements = doc.select(GO_IMPORT_META);
        for (Element element : elements) {
            GoGetImportPath importPath = extractGoGetImportPath(element.attr(GO_IMPORT_CONTENT));
            // If we've successfully extracted the import path, return it immediately.
            if (importPath != null) {
                return importPath;
            }
        }
        return null;
    }

    private static GoGetImportPath extractGoGetImportPath(String htmlString) {
        String[] contentString = htmlString.trim().split("\\s+");
        // Expect exactly three whitespace-separated parts
        if (contentString.length != 3) {
            return null;
        }
        return new GoGetImportPath(contentString[0], contentString[1], contentString[2]);
    }
}
