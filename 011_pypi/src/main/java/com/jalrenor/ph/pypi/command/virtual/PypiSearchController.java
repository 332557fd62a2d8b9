/*
 * Runs an XML search request against member repositories, optionally scoped, and merges the parsed
 * hits into one response that overrideResource later serves. Each repository's raw XML reply is
 * parsed into result objects. These are checked against every name:version pair seen so far in
 * this instance, and new ones are appended with a running ordering number. Repository errors are
 * logged and rethrown, and parse errors become an internal server error, so a failing repository
 * ends that function call. The instance accumulates across calls and serves one resolution.
 */
package com.jalrenor.ph.pypi.command.virtual;

import com.google.common.annotations.VisibleForTesting;
import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.acl.exception.PackageInternalServerError;
import com.jalrenor.ph.acl.exception.PackageNotFoundException;
import com.jalrenor.ph.acl.virtual.resolution.PackageRepo;
import com.jalrenor.ph.acl.virtual.resolution.PackageRequestContext;
import com.jalrenor.ph.acl.virtual.resolution.PackageVirtualApiResolver;
import com.jalrenor.ph.virtual.VirtualResolverState;
import com.jalrenor.ph.pypi.model.PypiSearchResponse;
import com.jalrenor.ph.pypi.model.PypiSearchResult;
import com.jalrenor.ph.pypi.model.search.response.MethodResponse;
import com.jalrenor.ph.pypi.repository.PypiRepository;
import com.jalrenor.ph.pypi.util.PypiUtils;
import com.jalrenor.ph.repository.PackageRepositoryResolutionFunc;
import com.jalrenor.ph.virtual.PackageVirtualResource;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;
import javax.xml.bind.JAXBException;
import javax.xml.stream.XMLStreamException;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.talleto.common.resource.BaseResource;

/**
 * Search follows the collectedPriority method while collecting all relevant results from any of the repos it queried
 */
@Slf4j
public class PypiSearchController implements PackageVirtualApiResolver {
    /**
     * Name:version keys of results already added, shared across all repositories queried by this
     * instance.
     */
    private final Set<String> foundResults = new HashSet<>();
    private final PypiSearchResponse pypiSearchResponse = new PypiSearchResponse();

    public PackageRepositoryResolutionFunc<PypiRepository, PypiSearchResponse> getRepoSearchResult(
            @NonNull String xml, @Nullable String scope) {
        return (PypiRepository pypiRepository, PackageRepo realRepo) -> {
            try {
                String searchResult;
                if (scope == null) {
                    searchResult = pypiRepository.search(realRepo.getKey(), xml);
                } else {
                    searchResult = pypiRepository.scopedSearch(realRepo.getKey(), xml, scope);
                }

                log.debug("search result from repo {} with scope {} for xml request {} is: {}", 
                        realRepo.getKey(), scope, xml, searchResult);

                return mergeResults(searchResult);
            } catch (PackageException e) {
                log.warn("exception thrown trying to search pypi repo {} with scope {} and xml: {}, with the " +
                                "following message: {}", realRepo.getKey(), scope,
                        System.lineSeparator() + xml + System.lineSeparator(), e.getInternalReason());
                log.debug("pypi search exception stacktrace: ", e);
                // Repository errors propagate unchanged to whoever invoked the function.
                throw e;
            } catch (XMLStreamException | JAXBException e) {
                log.error("pypi search result received from repo {} with scope {} and xml: {}, failed to be parsed. " +
                                "Error message: {}", realRepo.getKey(), scope,
                        System.lineSeparator() + xml + System.lineSeparator(), e.getMessage());
                log.debug("pypi search parse exception stacktrace: ", e);
                // A reply from a repository that cannot be parsed is reported as an internal
                // server error wrapping the original exception.
                throw new PackageInternalServerError(e.getMessage(), e);
            }
        };
    }

    @VisibleForTesting
    PypiSearchResponse mergeResults(String searchResultsString) throws XMLStreamException, JAXBException,
            PackageException {
        List<PypiSearchResult> searchResults = searchResultsStringToPypiSearchResultList(searchResultsString);
        
        // Ordering continues from the current result count. If a first repository added 3 results
        // (0, 1, 2), the next repository's new results start at 3.
        int order = pypiSearchResponse.getResults().size();
        for (PypiSearchResult result : searchResults) {
            // A duplicate keeps the ordering and data of the first repository that returned it;
            // later copies are dropped without using up an ordering number.
            if(!foundResults.contains(getIdentifier(result))) {
                foundResults.add(getIdentifier(result));
                result.setOrdering(order++);
                pypiSearchResponse.addResult(result);
            }
        }

        return pypiSearchResponse;
    }

    private List<PypiSearchResult> searchResultsStringToPypiSearchResultList(String searchResultsString)
            throws XMLStreamException, JAXBException, PackageException {
        List<PypiSearchResult> repoSearchResults = new ArrayList<>();
        // A null reply yields an empty list, which leaves the response unchanged.
        if (searchResultsString != null) {
            MethodResponse methodResponse = PypiUtils.SEARCH_RESULT_PARSER.fromXML(searchResultsString);
            // A fault-formatted reply is raised as not found instead of being merged.
            if (MethodResponse.isValidFaultFormat(methodResponse)) {
                throw new PackageNotFoundException("received fault response - should not be merged to final results");
            }
            // The parsed response fills the list passed in.
            methodResponse.populateResultsFromResponse(repoSearchResults);
        }
        return repoSearchResults;
    }

    private String getIdentifier(PypiSearchResult result) {
        // Results with equal name and version collide, and a null name or version becomes the text
        // null in the key.
        return result.getName() + ":" + result.getVersion();
    }

    @Override
    public VirtualResolverState getResolverState() {
        return VirtualResolverState.collectedPriority;
    }

    @Override
    public BaseResource overrideResource(String repoKey, PackageRequestContext requestContext) {
        return new PackageVirtualResource(pypiSearchResponse, repoKey, requestContext.getPath());
    }
}
