package com.daldato.library.securestorage.blackhole;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;

/**
 * Counts the bytes and the CRC32 of what passes to its target. close() only flushes, so the
 * streams stacked on it can be closed while the file tail is still to be written; closeStream()
 * closes the target.
 */
class Crc32OutputStream extends OutputStream {

    private final OutputStream mTarget;

    private final CRC32 mCrc32 = new CRC32();

    private long mByteCount = 0;

    Crc32OutputStream(OutputStream target) {
        mTarget = target;
    }

    @Override
    public void write(int b) throws IOException {
        mTarget.write(b);
        mCrc32.update(b);
        mByteCount++;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        mTarget.write(b, off, len);
        mCrc32.update(b, off, len);
        mByteCount += len;
    }

    @Override
    public void flush() throws IOException {
        mTarget.flush();
    }

    @Override
    public void close() throws IOException {
        flush();
    }

    void closeStream() {
        BlackHoleFile.silentlyClose(mTarget);
    }

    long getByteCount() {
        return mByteCount;
    }

    long getCrc32() {
        return mCrc32.getValue();
    }
}
