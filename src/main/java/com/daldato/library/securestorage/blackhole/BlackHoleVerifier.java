package com.daldato.library.securestorage.blackhole;

import com.daldato.library.securestorage.LibraryConfig;
import com.daldato.library.securestorage.utils.SystemAPI;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.zip.CRC32;

/**
 * Checks a file's tail against its bytes, and gives a file whose writer stopped before close the
 * tail it lacks.
 */
public final class BlackHoleVerifier {

    /**
     * The file was whole; a different output path gets a plain copy.
     */
    public static final int REPAIR_NOT_NEEDED = 0;

    /**
     * The file had no tail; the output holds its bytes and a tail that matches them.
     */
    public static final int REPAIR_DONE = 1;

    /**
     * Nothing was written: the header can't be read, the tail is there but the bytes before it
     * were altered, or the files could not be read or written.
     */
    public static final int REPAIR_FAILED = -1;

    private BlackHoleVerifier() {
    }

    /**
     * True only when the header reads and the tail's length and CRC32 match the bytes before it.
     */
    public static boolean verify(String path) {
        File file = new File(path);
        long dataEnd = file.length() - BlackHoleFileFormat.TAIL_LENGTH;
        try (InputStream is = new BufferedInputStream(new FileInputStream(file))) {
            BlackHoleFileFormat.readFileHeader(is);
            long[] tail = readTail(file);
            return tail != null && tail[1] == dataEnd && tail[0] == crc32(file, dataEnd);
        } catch (IOException e) {
            if (LibraryConfig.SHOULD_LOG) {
                SystemAPI.log("verify failed: " + e);
            }
            return false;
        }
    }

    /**
     * Writes outFileName (which may be inFileName) so that verify accepts it, and answers one of
     * the REPAIR_ codes.
     */
    public static int repair(String inFileName, String outFileName) {
        File in = new File(inFileName);
        File out = new File(outFileName);
        boolean samePath = in.getAbsoluteFile().equals(out.getAbsoluteFile());
        try {
            long length = in.length();
            try (InputStream is = new BufferedInputStream(new FileInputStream(in))) {
                BlackHoleFileFormat.readFileHeader(is);
            }
            boolean whole = verify(inFileName);
            if (!whole) {
                long[] tail = readTail(in);
                if (tail != null && tail[1] == length - BlackHoleFileFormat.TAIL_LENGTH) {
                    return REPAIR_FAILED;
                }
            }
            long crc = whole ? 0 : crc32(in, length);
            if (!samePath) {
                copy(in, out);
            }
            if (whole) {
                return REPAIR_NOT_NEEDED;
            }
            try (OutputStream os = new FileOutputStream(out, true)) {
                BlackHoleFileFormat.writeFileTail(os, crc, length);
            }
            return REPAIR_DONE;
        } catch (IOException e) {
            if (LibraryConfig.SHOULD_LOG) {
                SystemAPI.log("repair failed: " + e);
            }
            return REPAIR_FAILED;
        }
    }

    /**
     * The CRC32 and length the last TAIL_LENGTH bytes hold, or null for a shorter file.
     */
    private static long[] readTail(File file) throws IOException {
        if (file.length() < BlackHoleFileFormat.TAIL_LENGTH) {
            return null;
        }
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            raf.seek(file.length() - BlackHoleFileFormat.TAIL_LENGTH);
            return new long[] {raf.readLong(), raf.readLong()};
        }
    }

    private static long crc32(File file, long length) throws IOException {
        CRC32 crc = new CRC32();
        byte[] buffer = new byte[8192];
        try (InputStream is = new FileInputStream(file)) {
            long remaining = length;
            int n;
            while (remaining > 0
                    && (n = is.read(buffer, 0, (int) Math.min(buffer.length, remaining))) > 0) {
                crc.update(buffer, 0, n);
                remaining -= n;
            }
        }
        return crc.getValue();
    }

    private static void copy(File in, File out) throws IOException {
        byte[] buffer = new byte[8192];
        try (InputStream is = new FileInputStream(in);
                OutputStream os = new FileOutputStream(out)) {
            int n;
            while ((n = is.read(buffer)) > 0) {
                os.write(buffer, 0, n);
            }
        }
    }
}
