/*
 * Applies mask-change commands to indexes by grouping them on each command's index name and
 * handing each group to an index editor in a single call. The editor is built once, for the
 * repository key and index name given to the constructor.
 */
package com.jalrenor.ph.index.storage;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.index.command.ModifyIndexCommand;
import com.jalrenor.ph.index.index.IndexEditor;
import com.jalrenor.ph.index.index.IndexEditorImpl;
import com.jalrenor.ph.service.PackageHandlerArtifactService;
import com.jalrenor.ph.service.PackageHandlerUploadService;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class IndexedStorageEditorImpl {
    private final IndexEditor indexEditor;

    public IndexedStorageEditorImpl(PackageHandlerArtifactService downloadService, PackageHandlerUploadService uploadService, String repoKey, String indexName) {
        this.indexEditor = new IndexEditorImpl(downloadService, uploadService, repoKey, indexName);
    }

    public void modifyMask(List<ModifyIndexCommand> commands) throws PackageException, IOException {
        // HashMultimap keeps each group as a set, so equal commands for the same index collapse to
        // one and their order within a group is not preserved.
        Multimap<String, ModifyIndexCommand> commMap = HashMultimap.create();

        for (ModifyIndexCommand command : commands) {
            commMap.put(command.getIndexName(), command);
        }

        applyCommandOnIndex(commMap.asMap());
    }

    private void applyCommandOnIndex(Map<String, Collection<ModifyIndexCommand>> commands) throws PackageException, IOException {
        for (Map.Entry<String, Collection<ModifyIndexCommand>> entry : commands.entrySet()) {
            String indexName = entry.getKey();
            indexEditor.applyOperationToMask(commands.get(indexName));
        }
    }
}
