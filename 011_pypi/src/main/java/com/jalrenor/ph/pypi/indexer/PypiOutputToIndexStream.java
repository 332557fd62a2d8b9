/*
 * Renders a sorted set of PypiIndexEntry values as a simple-index HTML page, with one entry's
 * toString per line in the set's iteration order. write is the hook that the OutputToInputStream
 * base calls with its sink, using the executor supplied at construction.
 */
package com.jalrenor.ph.pypi.indexer;

import com.jalrenor.ph.pypi.model.PypiIndexEntry;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.SortedSet;
import java.util.concurrent.ExecutorService;

import org.iostreams.streams.in.OutputToInputStream;

public class PypiOutputToIndexStream extends OutputToInputStream {

    /**
     * The set is stored by reference and iterated only when write runs, so changes made before
     * then show up in the page.
     */
    private final SortedSet<PypiIndexEntry> entries;

    public PypiOutputToIndexStream(ExecutorService executor, SortedSet<PypiIndexEntry> entries) {
        super(executor);
        this.entries = entries;
    }

    @Override
    protected void write(OutputStream sink) throws IOException {
        try (OutputStream stream = sink) {
            // The writer uses the platform default charset and is never closed itself; the flush
            // before the try block closes the sink is what pushes the buffered text out.
            OutputStreamWriter writer = new OutputStreamWriter(sink);
            writer.append("<!DOCTYPE html>\n");
            writer.append("<html>");
            writer.append("<head><title>Simple Index</title><meta name=\"api-version\" value=\"2\" />");
            writer.append("</head>");
            writer.append("<body>\n");
            for (PypiIndexEntry entry : entries)  {
                writer.append(entry.toString()).append('\n');
            }
            writer.append("</body></html>");
            writer.flush();
        }
    }
}
