package com.daldato.library.securestorage.blackhole;

import com.daldato.library.securestorage.LibraryConfig;
import com.daldato.library.securestorage.utils.SystemAPI;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The inverse of BlackHoleFile. The RSA key is the private key for files made with a public key,
 * or the public key for files made by createPrivate.
 */
class BlackHoleDecoder {

    private static final int BUFFER_SIZE = 8192;

    /**
     * Decodes the file source into the file target; a target that could not be decoded is
     * deleted.
     */
    boolean decode(String source, String target, Key rsaKey) throws IOException {
        File sourceFile = new File(source);
        boolean result;
        try (InputStream is = new BufferedInputStream(new FileInputStream(sourceFile));
                OutputStream os = new FileOutputStream(target)) {
            result = decode(is, sourceFile.length(), os, rsaKey);
        }
        if (!result) {
            new File(target).delete();
        }
        return result;
    }

    /**
     * length counts the whole encoded file, tail included.
     */
    boolean decode(InputStream is, long length, OutputStream os, Key rsaKey) throws IOException {
        Cipher rsaCipher = BlackHoleFile.newRsaCipher(false, rsaKey);
        Cipher aesCipher = BlackHoleFile.newAesCipher();
        if (rsaCipher == null || aesCipher == null) {
            return false;
        }
        return decode(is, length, os, rsaCipher, aesCipher, null);
    }

    /**
     * rsaCipher is ready to decrypt. keyMaterialCache, when not null, keeps the wrapped AES key
     * last unwrapped and its plain key (wrapped length in 2 bytes, wrapped key, plain length in 1
     * byte, plain key), so that a buffer with the same wrapped key skips the RSA step; a cache too
     * small for them is left alone.
     */
    boolean decode(InputStream is, long length, OutputStream os, Cipher rsaCipher,
            Cipher aesCipher, byte[] keyMaterialCache) {
        BlackHoleFileFormat.FileHeader header;
        byte[] aesKey;
        try {
            header = BlackHoleFileFormat.readFileHeader(is);
            aesKey = unwrapKey(header.encryptedAesKey, rsaCipher, keyMaterialCache);
            aesCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"),
                    new IvParameterSpec(BlackHoleFileFormat.getIvFromKey(aesKey)));
        } catch (IOException | GeneralSecurityException e) {
            if (LibraryConfig.SHOULD_LOG) {
                SystemAPI.log("unable to read the key: " + e);
            }
            return false;
        }

        long dataLength = length - header.headerLength - BlackHoleFileFormat.TAIL_LENGTH;
        if (dataLength < 0) {
            return false;
        }

        byte[] buffer = new byte[BUFFER_SIZE];
        try {
            InputStream data = new CipherInputStream(new LimitedInputStream(is, dataLength),
                    aesCipher);
            if (header.compress) {
                data = new GZIPInputStream(data);
            }
            int n;
            while ((n = data.read(buffer)) > 0) {
                os.write(buffer, 0, n);
            }
        } catch (EOFException e) {
            // a gzip stream whose writer stopped before close: what was there has been copied
        } catch (IOException e) {
            if (LibraryConfig.SHOULD_LOG) {
                SystemAPI.log("unable to decode the data: " + e);
            }
            return false;
        }
        return true;
    }

    private static byte[] unwrapKey(byte[] wrapped, Cipher rsaCipher, byte[] cache)
            throws GeneralSecurityException {
        int wrappedEnd = 2 + wrapped.length;
        if (cache != null && cache.length > wrappedEnd
                && ((cache[0] & 0xff) << 8 | (cache[1] & 0xff)) == wrapped.length
                && Arrays.equals(Arrays.copyOfRange(cache, 2, wrappedEnd), wrapped)) {
            int keyLength = cache[wrappedEnd] & 0xff;
            if (cache.length >= wrappedEnd + 1 + keyLength) {
                return Arrays.copyOfRange(cache, wrappedEnd + 1, wrappedEnd + 1 + keyLength);
            }
        }

        byte[] key = rsaCipher.doFinal(wrapped);
        if (cache != null && cache.length >= wrappedEnd + 1 + key.length) {
            cache[0] = (byte) (wrapped.length >>> 8);
            cache[1] = (byte) wrapped.length;
            System.arraycopy(wrapped, 0, cache, 2, wrapped.length);
            cache[wrappedEnd] = (byte) key.length;
            System.arraycopy(key, 0, cache, wrappedEnd + 1, key.length);
        }
        return key;
    }

    /**
     * Reads no further than the end of the encrypted data, leaving the tail unread.
     */
    private static class LimitedInputStream extends FilterInputStream {

        private long mRemaining;

        LimitedInputStream(InputStream in, long limit) {
            super(in);
            mRemaining = limit;
        }

        @Override
        public int read() throws IOException {
            byte[] b = new byte[1];
            return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (mRemaining <= 0) {
                return -1;
            }
            int n = in.read(b, off, (int) Math.min(len, mRemaining));
            if (n > 0) {
                mRemaining -= n;
            }
            return n;
        }
    }
}
