package com.jalrenor.ph.index.storage;

import java.io.InputStream;

/**
 * The bytes of the index entries a read selects: the filter's prefix, the entries joined by its
 * separator, then its suffix. Being an InputStream, it can be streamed straight to a client.
 */
public abstract class IndexedStorageReader extends InputStream {
}
