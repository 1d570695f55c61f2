package com.daldato.library.securestorage.utils;

import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Big-endian numbers and text lines written to plain streams.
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
}
