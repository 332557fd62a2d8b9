/*
 * Binds an index name to the key extractor used for its entries; toString prints only the name and
 * leaves the extractor out.
 */
package com.jalrenor.ph.index.descriptor;

import com.jalrenor.ph.index.storage.IndexedData;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class IndexDescriptor<T extends IndexedData> {
    private String indexName;
    private IndexKeyExtractor<T> keyExtractor;

    @Override
    public String toString() {
        return "IndexDescriptor{" +
                "indexName='" + indexName + '\'' +
                '}';
    }
}
