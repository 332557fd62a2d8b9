/*
 * Reads from a channel until the destination buffer is full, raising BufferUnderflowException if
 * the channel ends first, then hands each registered consumer a view of the buffer's contents.
 */
package com.jalrenor.ph.rpm.utilities.extractor;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

import org.freecompany.redline.ChannelWrapper;
import org.freecompany.redline.ReadableChannelWrapper;

public class SafeReadableChannelWrapper extends ReadableChannelWrapper {
    SafeReadableChannelWrapper(ReadableByteChannel channel_) {
        super(channel_);
    }

    public int read(ByteBuffer dst) throws IOException {
        int bytes = 0;
        // One channel read may fill only part of dst, so reading repeats until no space remains.
        while(dst.hasRemaining()) {
            int bytesRead = channel.read(dst);
            if (bytesRead == -1) {
                throw new BufferUnderflowException();
            } else {
                bytes += bytesRead;
            }
        }
        for (ChannelWrapper.Consumer stateSaver : consumers.values()) {
            // The duplicate is flipped so each consumer sees bytes from index 0 up to the filled
            // position, while dst's own position and limit stay unchanged.
            stateSaver.consume(dst.duplicate().flip());
        }
        return bytes;
    }
}
