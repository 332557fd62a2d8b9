/*
 * Serves bytes from an in-memory block that subclasses refill through fillBuffer whenever the
 * current block is used up. A refill must reset the buffer and set buffReadPosition to zero, and a
 * negative fill result ends the stream.
 */
package com.jalrenor.ph.index.stream;

import jakarta.annotation.Nonnull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class AbstractBlockInputStream extends InputStream
{
    protected final AccessibleByteArrayOutputStream buff;
    /**
     * Negative until the first fill, which forces a refill on the first read.
     */
    protected int buffReadPosition = -1;
    /**
     * Target fill size, 64 KiB (65536 bytes) by default.
     */
    protected int buffSize;

    public AbstractBlockInputStream() {
        this(64 * 1024);
    }

    public AbstractBlockInputStream(int buffSize) {
        this.buff = new AccessibleByteArrayOutputStream(buffSize);
        this.buffSize = buffSize;
    }

    @Override
    public int read() throws IOException
    {
        byte[] bytes = new byte[1];
        int read = read(bytes, 0, 1);
        // Masking with 0xFF returns a byte of 0xFF as 255, so it is not mistaken for end of stream
        // (-1).
        return read <= 0 ? read : bytes[0] & 0xFF;
    }

    @Override
    public int read(@Nonnull byte[] b) throws IOException
    {
        return read(b, 0, b.length);
    }

    @Override
    public int read(@Nonnull byte[] b, int off, int len) throws IOException
    {
        if (b.length == 0 || len == 0) {
            return 0;
        }

        if (off >= b.length) {
            throw new IllegalArgumentException("The offset field can't be greater than array length");
        }

        if (len < 0) {
            throw new IllegalArgumentException("The length field can't be negative");
        }

        if (buffReadPosition < 0 || buffReadPosition >= buff.size())
        {
            int readRes = fillBuffer(buff);
            if (readRes < 0) {
                return readRes;
            }
        }

        int toRead = Math.min(b.length - off, len);
        // A read never spans two blocks: with 10 bytes in the block, position 7 and len 5, it
        // returns 3 and the next call refills.
        toRead = Math.min(toRead, buff.size() - buffReadPosition);
        System.arraycopy(buff.getBuff(), buffReadPosition, b, off, toRead);
        buffReadPosition = buffReadPosition + toRead;
        return toRead;
    }

    protected abstract int fillBuffer(ByteArrayOutputStream buff) throws IOException;

    @Override
    public abstract void close() throws IOException;
}
