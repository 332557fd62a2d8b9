/*
 * Rewrites the mask bytes of a stored index file in one streaming pass. The file at the index path
 * is downloaded, wrapped in IndexMaskEditingInputStream together with the commands, and uploaded
 * back to the same path in the same repository.
 */
package com.jalrenor.ph.index.index;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.index.command.ModifyIndexCommand;
import com.jalrenor.ph.index.stream.IndexMaskEditingInputStream;
import com.jalrenor.ph.service.PackageHandlerArtifactService;
import com.jalrenor.ph.service.PackageHandlerUploadService;
import com.jalrenor.ph.util.IndexPathUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

public class IndexEditorImpl implements IndexEditor {
	private final PackageHandlerArtifactService downloadService;
	private final PackageHandlerUploadService uploadService;
	private final String repoKey;
	private final String indexName;

	public IndexEditorImpl(PackageHandlerArtifactService downloadService, PackageHandlerUploadService uploadService,
			String repoKey, String indexName) {
		this.downloadService = downloadService;
		this.uploadService = uploadService;
		this.repoKey = repoKey;
		this.indexName = indexName;
	}

	@Override
	public void applyOperationToMask(Collection<ModifyIndexCommand> maskOperations)
			throws IOException, PackageException {
		// The upload reads from the wrapper while the wrapper pulls from the download.
		// Try-with-resources closes the wrapper once upload returns or throws.
		try (InputStream inputStream = new IndexMaskEditingInputStream(
				downloadService.getStream(repoKey, IndexPathUtil.pathToIndexFile(indexName)), maskOperations)) {
			uploadService.upload(repoKey, IndexPathUtil.pathToIndexFile(indexName), inputStream);
		}

	}
}
