package com.daldato.library.securestorage.utils;

import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Big-endian numbers and text lines on plain streams.
 */
public final class BinaryIO {

    private BinaryIO() {
    }

    public static void writeInt(OutputStream os, int value) throws IOException {
        os.write(value >>> 24);
        os.write(value >>> 16);
        os.write(value >>> 8);
        os.write(value);
    }

    public static void writeLong(OutputStream os, long value) throws IOException {
        writeInt(os, (int) (value >>> 32));
        writeInt(os, (int) value);
    }

    /**
     * Writes the line's UTF-8 bytes and a line break, so decoded output reads as text lines.
     */
    public static void writeLine(DataOutput out, CharSequence line) throws IOException {
        out.write(line.toString().getBytes(StandardCharsets.UTF_8));
        out.write('\n');
    }

    public static int readInt(InputStream is) throws IOException {
        byte[] b = new byte[4];
        readFully(is, b);
        return ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
    }

    public static long readLong(InputStream is) throws IOException {
        return ((long) readInt(is) << 32) | (readInt(is) & 0xffffffffL);
    }

    public static void readFully(InputStream is, byte[] buffer) throws IOException {
        int done = 0;
        while (done < buffer.length) {
            int n = is.read(buffer, done, buffer.length - done);
            if (n < 0) {
                throw new EOFException();
            }
            done += n;
        }
    }
}
