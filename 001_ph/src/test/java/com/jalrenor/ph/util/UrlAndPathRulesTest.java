package com.jalrenor.ph.util;

import com.google.common.collect.Multimap;

import org.apache.http.client.methods.HttpGet;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UrlAndPathRulesTest {

    @Test
    void matrixParamsBecomeDecodedMultiValuedProperties() {
        Multimap<String, String> props = URIUtils.getMatrixParamProperties("/api/go/repo/m/@v/v1.zip;a=1,2;flag;c=x%20y?q=1");
        assertEquals(List.of("1", "2"), props.get("a").stream().sorted().toList());
        assertEquals(List.of(""), List.copyOf(props.get("flag")));
        assertEquals(List.of("x y"), List.copyOf(props.get("c")));
        assertFalse(props.containsKey("q"));
    }

    @Test
    void encodedQueryIsAcceptedAsRequestUriAndKeepsExistingEscapes() {
        String encoded = URIUtils.encodeQuery("https://h/repos/a b/c?q={x}|%20é");
        assertEquals("https://h/repos/a%20b/c?q=%7Bx%7D%7C%20%C3%A9", encoded);
        assertEquals(encoded, new HttpGet(HttpUtils.encodeQuery("https://h/repos/a b/c?q={x}|%20é")).getURI().toString());
    }

    @Test
    void pathMustMatchAnIncludeAndNoExclude() {
        List<String> includes = PathUtils.includesExcludesPatternToStringList("**/*");
        List<String> excludes = PathUtils.includesExcludesPatternToStringList(" scope/** , ");
        assertTrue(PathUtils.isPathPatternValid("other/pkg/1.0.zip", includes, excludes));
        assertFalse(PathUtils.isPathPatternValid("scope/pkg/1.0.zip", includes, excludes));
        assertFalse(PathUtils.isPathPatternValid("a.zip", List.of("b/**"), List.of()));
    }
}
