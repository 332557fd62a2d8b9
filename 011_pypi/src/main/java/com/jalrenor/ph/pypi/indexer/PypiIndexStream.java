/*
 * Streams an HTML simple index page lazily, so the page is never built as one string. It emits a
 * fixed header line, then one line per index entry (its toString plus a newline), then the closing
 * tags. Both read methods take bytes from the current line and call nextLine when it runs out. The
 * stream ends once line becomes null.
 */
package com.jalrenor.ph.pypi.indexer;

import com.jalrenor.ph.pypi.model.PypiIndexEntry;
import com.jalrenor.ph.pypi.model.PypiSimpleIndex;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Objects;

import javax.annotation.concurrent.NotThreadSafe;
import javax.validation.constraints.NotNull;

@NotThreadSafe
public class PypiIndexStream extends InputStream {
    private final Iterator<PypiIndexEntry> iterator;
    /**
     * Bytes of the line being served, with null marking end of stream; lineIdx is the next unread
     * byte in it.
     */
    private byte[] line;
    private int lineIdx;
    /**
     * Stays true until the closing tags have been loaded, so the footer is emitted once.
     */
    private boolean open;

    public PypiIndexStream(PypiSimpleIndex index) {
        this.iterator = index.getEntries().iterator();
        this.line = "<!DOCTYPE html>\n<html><head><title>Simple Index</title><meta name=\"api-version\" value=\"2\" /></head><body>\n".getBytes();
        this.lineIdx = 0;
        this.open = true;
    }

    @Override
    public int read(@NotNull byte[] b, int off, int len) throws IOException {
        Objects.checkFromIndexSize(off, len, b.length);

        if (line == null) {
            return -1;
        }

        int totalRead = 0;
        // Copies across line boundaries until the request is filled or the stream ends. For
        // example, with len 20 and 10 bytes left in the line, 10 are copied, the next line is
        // loaded, and up to 10 more come from it. A copy that exactly fills len keeps the line;
        // its end is found on the next call, when 0 bytes copy.
        while (line != null && len > 0) {
            int read = copyLineToBuffer(b, off, len);
            if (read < len) { // line end
                this.nextLine();
            } else {
                lineIdx += read;
            }
            len -= read;
            off += read;
            totalRead += read;
        }

        return totalRead;
    }

    private int copyLineToBuffer(@NotNull byte[] b, int off, int len) {
        int read = Math.min(len, line.length - lineIdx);
        System.arraycopy(line, lineIdx, b, off, read);
        return read;
    }

    @Override
    public int read() throws IOException {
        int read = -1;
        if (line != null) {
            if (lineIdx < line.length) {
                read = line[lineIdx++] & 0xFF;// &0xFF to avoid sign extension
            } else { // line end
                this.nextLine();
                if (line != null && line.length > 0) {
                    read = line[0] & 0xFF;// &0xFF to avoid sign extension
                    lineIdx = 1;
                }
            }
        }
        return read;
    }

    private void nextLine() {
        byte[] newLine = null;
        if (iterator.hasNext()) {
            newLine = (iterator.next().toString() + "\n").getBytes();
        } else if (open) {
            newLine = "</body></html>".getBytes();
            open = false;
        }
        this.lineIdx = 0;
        this.line = newLine;
    }

    @Override
    public void close() throws IOException {
        // Clearing line makes every later read return -1, and clearing open keeps a footer from
        // being loaded.
        super.close();
        this.open = false;
        this.line = null;
    }
}
