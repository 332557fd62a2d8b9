package com.jalrenor.ph.alpine.util.tar;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

/**
 * A tar output stream that can leave out the end-of-archive blocks and the record padding, so that
 * another tar can be appended to its output and both read as one archive.
 */
public class MergeableTarArchiveOutputStream extends TarArchiveOutputStream {
    private final boolean skipEndOfTarBlocks;

    public MergeableTarArchiveOutputStream(OutputStream out, boolean skipEndOfTarBlocks) {
        super(out);
        this.skipEndOfTarBlocks = skipEndOfTarBlocks;
    }

    @Override
    public void finish() throws IOException {
        if (skipEndOfTarBlocks) {
            flush();
        } else {
            super.finish();
        }
    }
}
