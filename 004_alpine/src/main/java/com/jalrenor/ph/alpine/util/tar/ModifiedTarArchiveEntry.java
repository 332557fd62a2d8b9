package com.jalrenor.ph.alpine.util.tar;

import java.io.File;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;

/**
 * A tar entry taking its header from a file while stored under another entry name.
 */
public class ModifiedTarArchiveEntry extends TarArchiveEntry {

    public ModifiedTarArchiveEntry(File content, String entryName) {
        super(content, entryName);
    }
}
