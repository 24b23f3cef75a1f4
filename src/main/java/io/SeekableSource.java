package io;

import java.io.IOException;

/**
 * Random access to the bytes of one RAR volume, wherever it lies.
 */
public interface SeekableSource {
    long position() throws IOException;

    void seek(long position) throws IOException;

    int read() throws IOException;

    int read(byte[] buffer, int off, int len) throws IOException;

    /**
     * Reads length bytes into the start of buffer and returns how many were read.
     */
    int readChunk(byte[] buffer, int length) throws IOException;

    void close() throws IOException;

    /**
     * Whether the source can still be read; a remote one may have been closed by its server.
     */
    default boolean isValid() {
        return true;
    }
}
