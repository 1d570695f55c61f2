package com.daldato.library.securestorage.utils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An OutputStream over a slice of a caller's array; writing past the slice throws.
 */
public class InMemoryDataOutput extends OutputStream {

    private byte[] mBuffer;

    private final int mStart;

    private final int mLength;

    private int mSize = 0;

    public InMemoryDataOutput(byte[] buffer, int start, int length) {
        mBuffer = buffer;
        mStart = start;
        mLength = length;
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[] {(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (mBuffer == null) {
            throw new IOException("output detached");
        }
        if (len > mLength - mSize) {
            throw new IOException("destination buffer too small");
        }
        System.arraycopy(b, off, mBuffer, mStart + mSize, len);
        mSize += len;
    }

    /**
     * The count of bytes written from the slice's start.
     */
    public int size() {
        return mSize;
    }

    /**
     * Lets go of the caller's array, when it is the one written to; later writes throw.
     */
    public void detach(byte[] buffer) {
        if (mBuffer == buffer) {
            mBuffer = null;
        }
    }
}
