package com.daldato.library.securestorage.blackhole;

import com.daldato.library.securestorage.utils.BinaryIO;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The layout of a black hole file:
 * <pre>
 * header  magic (int), fingerprint length (byte) and the public key's SHA-1 fingerprint,
 *         encrypted AES key length (int) and the RSA-encrypted AES key, compress flag (byte)
 *         header length (int), counting everything up to and including itself
 * data    the AES/CFB stream, gzipped inside the cipher when the flag is set
 * tail    CRC32 (long) and length (long) of all bytes before the tail
 * </pre>
 */
final class BlackHoleFileFormat {

    static final int MAGIC = 0x42484631;

    static final int TAIL_LENGTH = 16;

    private static final int MAX_KEY_LENGTH = 4096;

    static final class FileHeader {

        byte[] fingerprint;

        byte[] encryptedAesKey;

        boolean compress;

        /**
         * Offset of the encrypted data from the start of the file.
         */
        int headerLength;
    }

    private BlackHoleFileFormat() {
    }

    static void writeFileHeader(OutputStream os, byte[] fingerprint, byte[] encryptedAesKey,
            boolean compress) throws IOException {
        BinaryIO.writeInt(os, MAGIC);
        os.write(fingerprint.length);
        os.write(fingerprint);
        BinaryIO.writeInt(os, encryptedAesKey.length);
        os.write(encryptedAesKey);
        os.write(compress ? 1 : 0);
    }

    /**
     * Reads the header and the header length that follows it, leaving the stream at the data
     * (the DataInputStream over it buffers nothing).
     */
    static FileHeader readFileHeader(InputStream is) throws IOException {
        DataInputStream in = new DataInputStream(is);
        if (in.readInt() != MAGIC) {
            throw new IOException("not a black hole file");
        }
        FileHeader header = new FileHeader();
        header.fingerprint = new byte[in.readUnsignedByte()];
        in.readFully(header.fingerprint);
        int keyLength = in.readInt();
        if (keyLength <= 0 || keyLength > MAX_KEY_LENGTH) {
            throw new IOException("bad key length " + keyLength);
        }
        header.encryptedAesKey = new byte[keyLength];
        in.readFully(header.encryptedAesKey);
        header.compress = in.readUnsignedByte() != 0;
        header.headerLength = in.readInt();
        int expected = 4 + 1 + header.fingerprint.length + 4 + keyLength + 1 + 4;
        if (header.headerLength != expected) {
            throw new IOException("bad header length " + header.headerLength);
        }
        return header;
    }

    /**
     * The 16-byte CFB initial vector: the MD5 digest of the raw AES key.
     */
    static byte[] getIvFromKey(byte[] key) {
        try {
            return MessageDigest.getInstance("MD5").digest(key);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static void writeFileTail(OutputStream os, long crc32, long length) throws IOException {
        BinaryIO.writeLong(os, crc32);
        BinaryIO.writeLong(os, length);
    }
}
