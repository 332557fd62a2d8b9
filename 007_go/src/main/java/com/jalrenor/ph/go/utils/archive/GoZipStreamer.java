/*
 * Produces a rewritten Go module zip as an InputStream. The inherited GoZipBallStreamer's
 * packProject writes the archive into an output stream that OutputToInputStream ties to the
 * returned stream, with the writer task given to a PackageHandlerExecutorService built on the
 * supplied executor. repoKey only labels log messages.
 */
package com.jalrenor.ph.go.utils.archive;

import com.jalrenor.ph.service.PackageHandlerExecutorService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.IOUtils;
import org.iostreams.streams.in.OutputToInputStream;
import org.jfrog.build.extractor.go.extractor.GoZipBallStreamer;
import org.jfrog.common.ArchiveUtils;
import org.jfrog.common.archive.ArchiveType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.concurrent.ConcurrentTaskExecutor;

public class GoZipStreamer extends GoZipBallStreamer {

    private static final Logger log = LoggerFactory.getLogger(GoZipStreamer.class);
    private final String repoKey;

    public GoZipStreamer(ZipFile zipFile, String projectName, String version, String repoKey) {
        super(zipFile, projectName, version, new LogWrapper(log));
        this.repoKey = repoKey;
    }

    public InputStream modifyGoModule(ConcurrentTaskExecutor executor) {
        return new OutputToInputStream(new PackageHandlerExecutorService(executor)) {
            @Override
            protected void write(OutputStream sink) throws IOException {
                try {
                    long start = System.currentTimeMillis();
                    // archiveOutputStream is an inherited field; it is set here, over the sink,
                    // before packProject runs.
                    archiveOutputStream = ArchiveUtils.createArchiveOutputStream(sink, ArchiveType.ZIP);
                    log.debug("Starting to stream modified Go package on repo {}", repoKey);
                    packProject();
                    log.debug("Go pkg modification streaming on repo {} finished successfully, took {} ms", repoKey,
                            (System.currentTimeMillis() - start));
                } catch (final Exception e) {
                    log.error("Error streaming Go package on repo {}: {}", repoKey, e);
                    log.debug("Caught exception while streaming Go pkg on repo {}: ", repoKey, e);
                    // Any failure is rethrown as an IOException that names the repository, with
                    // the cause attached.
                    throw new IOException("Error streaming Go package on repo " + repoKey, e);
                } finally {
                    // Runs on success and on error: finish writes the zip's closing records, then
                    // the archive stream and the sink are closed so the reading side sees end of
                    // stream.
                    archiveOutputStream.finish();
                    archiveOutputStream.flush();
                    IOUtils.closeQuietly(archiveOutputStream);
                    IOUtils.closeQuietly(sink);
                }
            }
        };
    }
}
