/*
 * Parses the XML-RPC body into a search request, then streams every artifact with a pypi.name
 * property and a supported extension. Each artifact is turned into a result, checked against the
 * request, and folded into one result per normalized package name. Hits get sequential orderings
 * in first-seen order and are marshalled back to XML; no hit yields null.
 */
package com.jalrenor.ph.pypi.command.local;

import com.jalrenor.ph.acl.exception.PackageBadRequestException;
import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.exception.PackageInternalServerError;
import com.jalrenor.ph.acl.model.PackageArtifact;
import com.jalrenor.ph.pypi.model.PypiSearchOperator;
import com.jalrenor.ph.pypi.model.PypiSearchRequest;
import com.jalrenor.ph.pypi.model.PypiSearchResult;
import com.jalrenor.ph.pypi.model.search.response.MethodResponse;
import com.jalrenor.ph.pypi.util.PypiUtils;
import com.jalrenor.ph.pypi.util.xml.JaxbSearchRequestParser;
import com.jalrenor.ph.service.PackageHandlerService;
import com.jalrenor.ph.util.CollectionUtils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BinaryOperator;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.xml.bind.JAXBException;
import javax.xml.stream.XMLStreamException;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

/**
 * Answers an XML-RPC search (pip search) from the pypi.* properties of a local repository's
 * distributions: each of the name / summary terms is matched as a case-insensitive substring,
 * joined by the request's or / and. One hit per package: its latest version, or its first when
 * latest versions are not preferred.
 */
@Slf4j
public class PypiLocalSearchCommand {
    private static final Comparator<String> VERSION_ORDER = PypiLocalSearchCommand::compareVersions;

    private final PackageHandlerService packageHandlerService;

    public PypiLocalSearchCommand(PackageHandlerService packageHandlerService) {
        this.packageHandlerService = packageHandlerService;
    }

    @Nullable
    public String search(String repoKey, String xml, boolean preferLatestVersions) throws PackageException {
        PypiSearchRequest request;
        try {
            request = new JaxbSearchRequestParser().fromXML(xml);
        } catch (JAXBException | XMLStreamException e) {
            // Malformed XML becomes a bad-request error carrying the parser message.
            throw new PackageBadRequestException("Invalid body search request", e.getMessage());
        }
        // Merge for duplicate names. With preferLatestVersions true, a is kept when its version is
        // at least b's. With false, a is kept only when it is lower, so the lowest version wins.
        // Example: a=1.10, b=1.9 keeps 1.10 when preferring latest and 1.9 otherwise.
        BinaryOperator<PypiSearchResult> pick = (a, b) ->
                (VERSION_ORDER.compare(a.getVersion(), b.getVersion()) >= 0) == preferLatestVersions ? a : b;
        // LinkedHashMap keeps each name at the position of its first artifact; merging replaces
        // only the value, so that position fixes the ordering.
        Map<String, PypiSearchResult> hits = packageHandlerService.searchService().findArtifactsByPropKeys(repoKey, "", "pypi.name")
                .filter(artifact -> PypiUtils.isSupportedExtension(artifact.getPath()))
                .map(PypiLocalSearchCommand::toResult)
                .filter(result -> matches(request, result))
                .collect(Collectors.toMap(result -> PypiUtils.normalizePackageName(result.getName()), result -> result,
                        pick, LinkedHashMap::new));
        if (hits.isEmpty()) {
            log.debug("No pypi search results in repo {} for {}", repoKey, request);
            return null;
        }
        List<PypiSearchResult> results = new ArrayList<>(hits.values());
        for (int i = 0; i < results.size(); i++) {
            // Overwrites the 0 set by toResult; orderings start at 0.
            results.get(i).setOrdering(i);
        }
        try {
            return PypiUtils.SEARCH_RESULT_PARSER.toXML(new MethodResponse(results));
        } catch (JAXBException e) {
            throw new PackageInternalServerError("failed to marshal pypi search results object to xml", e);
        }
    }

    /**
     * Missing properties become empty strings through property, so results never hold null fields.
     */
    private static PypiSearchResult toResult(PackageArtifact artifact) {
        return new PypiSearchResult(property(artifact, "pypi.name"), property(artifact, "pypi.version"),
                property(artifact, "pypi.summary"), 0);
    }

    private static String property(PackageArtifact artifact, String key) {
        return Objects.toString(CollectionUtils.getSingleValueProperty(artifact.getProperties(), key), "");
    }

    /**
     * An empty parameter map matches nothing, and any key other than name is checked against the
     * summary. AND returns false at the first term not contained and OR returns true at the first
     * contained term. Falling through returns true for AND and false for OR.
     */
    private static boolean matches(PypiSearchRequest request, PypiSearchResult result) {
        Map<String, String> params = request.searchParams();
        if (params.isEmpty()) {
            return false;
        }
        boolean and = request.operatorType() == PypiSearchOperator.AND;
        for (Map.Entry<String, String> param : params.entrySet()) {
            String field = "name".equals(param.getKey()) ? result.getName() : result.getSummary();
            if (Strings.CI.contains(field, param.getValue()) != and) {
                return !and;
            }
        }
        return and;
    }

    /**
     * Dotted versions compare numerically part by part (1.10 after 1.9); other parts as text.
     */
    private static int compareVersions(String v1, String v2) {
        // Example: 1.10 vs 1.9 gives parts 10 and 9, both numeric, so BigInteger ranks 1.10 later;
        // BigInteger also copes with digit runs too long for long. Given 1.0.1 vs 1.0, equal
        // shared parts fall to the length check and the longer one is later.
        String[] parts1 = v1.split("\\.");
        String[] parts2 = v2.split("\\.");
        for (int i = 0; i < Math.min(parts1.length, parts2.length); i++) {
            int result = StringUtils.isNumeric(parts1[i]) && StringUtils.isNumeric(parts2[i])
                    ? new BigInteger(parts1[i]).compareTo(new BigInteger(parts2[i]))
                    : parts1[i].compareTo(parts2[i]);
            if (result != 0) {
                return result;
            }
        }
        return Integer.compare(parts1.length, parts2.length);
    }
}
