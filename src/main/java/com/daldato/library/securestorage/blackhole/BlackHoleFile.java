/*
 * Writes data into an encrypted container and offers static helpers to decode, repair, verify and
 * encode in memory. An instance builds a stream chain in init. The destination (a file, a caller
 * stream or an in-memory buffer) is wrapped by a CRC-counting stream, which takes a plain header
 * and header length, then an AES/CFB cipher stream, optional GZIP and, outside memory mode, a
 * buffer, with a DataOutputStream on top. Callers write either text lines through writeEntry or
 * raw bytes through getLowLevelOutput, then call close, which drains the layers top-down and
 * appends a plain tail holding the CRC and byte count. Each instance generates a fresh AES key,
 * and the header stores it only RSA-encrypted, next to a SHA-1 fingerprint of the public key.
 */
package com.daldato.library.securestorage.blackhole;

import com.daldato.library.securestorage.LibraryConfig;
import com.daldato.library.securestorage.utils.Base64;
import com.daldato.library.securestorage.utils.BinaryIO;
import com.daldato.library.securestorage.utils.InMemoryDataOutput;
import com.daldato.library.securestorage.utils.SystemAPI;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;

/**
 * One instance owns one output chain and is single-use: after close, or after a failed init,
 * writeEntry returns false, getLowLevelOutput returns null, and flush and close return at once.
 */
public final class BlackHoleFile {

    /**
     * Records which constructor built the instance; init reads it to decide on buffering.
     */
    static final int MODE_FILE = 1;

    static final int MODE_STREAM = 2;

    static final int MODE_MEMORY = 3;

    /**
     * RSA wraps only the generated AES key, whose encoded form is 16 to 32 bytes given the 128 to
     * 256 bit range in generateAesKey, so one doFinal call is enough.
     */
    public static final String CIPHER_RSA_ALGO = "RSA/ECB/PKCS1Padding";

    /**
     * CFB without padding makes the ciphertext exactly as long as the bytes fed into it, so close
     * appends no padding block.
     */
    public static final String CIPHER_AES_ALGO = "AES/CFB/NoPadding";

    // state
    boolean mClosed = false;

    // for encryption
    Cipher mRSACipher;

    Cipher mAesCipher;

    /**
     * In the key-based constructors this is the SHA-1 of the public key's encoding; the memory
     * constructor takes it as given by the caller.
     */
    byte[] mPublicKeyFingerPrint;

    // stream flow
    OutputStream mOSFile = null;

    /**
     * Sits directly over the destination and sees every byte: plain header, ciphertext and tail
     * alike. Its running count and CRC feed the header length, the size check in flush and the
     * tail.
     */
    Crc32OutputStream mOSCrc32 = null;

    CipherOutputStream mOSCipher = null;

    GZIPOutputStream mOSGzip = null;

    /**
     * Top of the byte chain under the DataOutputStream: a buffer over GZIP or over the cipher, or,
     * in memory mode, GZIP or the cipher itself.
     */
    OutputStream mOSGZipBuffer = null;

    /**
     * Alias of the CRC stream, used for the bytes that stay unencrypted: the header length field
     * and the tail.
     */
    OutputStream mPlainTextStream = null;

    /**
     * Same object as mOSGZipBuffer; close shuts it first so the layers below it receive their
     * final bytes.
     */
    OutputStream mEncyptedStream = null;

    // data stream (to be referenced by getLowLevelOutput())
    DataOutputStream mDataOutputStream = null;

    // flag accessing data stream, prohibit mixing between them.
    boolean mFlagAccessLowLevelStream = false;

    /**
     * Set by the first writeEntry or getLowLevelOutput call respectively; each flag blocks the
     * other accessor, and together they answer hasData.
     */
    boolean mFlagAccessHighLevelStream = false;

    // file size limit
    long mSizeLimit = -1;

    /**
     * Receives sizeReached from flush once the counted output exceeds mSizeLimit; both values are
     * set only together, through setFileSizeLimit.
     */
    IBlackHoleFileSizeNotifier mNotifier = null;

    /*************************************
     * attributes for encode
     *
     *************************************/

    // file, stream or memory mode
    final int mConfigEncodeMode;

    final byte[] mConfigPrivateKeyBytes;

    final byte[] mConfigPublicKeyBytes;

    final boolean mConfigCompress;

    final File mConfigTargetFile;

    public BlackHoleFile(InMemoryDataOutput outStream, byte[] pubKeySha1, Cipher rsaCipher,
            Cipher aesCipher, boolean compress) {
        // Memory-mode writer used by encodeWithCipherNoVerify: the ciphers and fingerprint come
        // from the caller and no keys or file are kept. A failed init is only printed and leaves
        // the instance closed.
        mConfigEncodeMode = MODE_MEMORY;

        mConfigPrivateKeyBytes = null;
        mConfigPublicKeyBytes = null;
        mConfigCompress = compress;
        mConfigTargetFile = null;

        try {
            init(rsaCipher, aesCipher, pubKeySha1, outStream);
            mClosed = false;
        } catch (Exception e) {
            e.printStackTrace();
            mClosed = true;
        }
    }

    private BlackHoleFile(OutputStream outputStream, Key privKey, Key pubKey, boolean compress) {
        // Stream-mode writer: both keys are required, the AES key is encrypted with the private
        // key, and the fingerprint comes from the public key. Cipher setup errors are rethrown
        // unchecked, while an init failure only marks the instance closed.
        mConfigEncodeMode = MODE_STREAM;

        if (privKey == null) {
            throw new RuntimeException("private key not specified!");
        }

        if (pubKey == null) {
            throw new RuntimeException("public key not specified!");
        }

        mConfigPrivateKeyBytes = null;
        mConfigPublicKeyBytes = null;
        mConfigCompress = compress;
        mConfigTargetFile = null;

        Cipher rsaCipher = null;
        try {
            rsaCipher = Cipher.getInstance(CIPHER_RSA_ALGO);
            rsaCipher.init(Cipher.ENCRYPT_MODE, privKey);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        Cipher aesCipher = null;
        try {
            aesCipher = Cipher.getInstance(CIPHER_AES_ALGO);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // md is null only if the provider lacks SHA1, since getBytesHash swallows that exception.
        byte[] md = getBytesHash("SHA1", pubKey.getEncoded());

        try {
            init(rsaCipher, aesCipher, md, outputStream);
            mClosed = false;
        } catch (Exception e) {
            e.printStackTrace();
            mClosed = true;
        }
    }

    private BlackHoleFile(String incPath, byte[] publicKey, byte[] privateKey, boolean compress) {
        // File-mode writer, which deletes any existing file at incPath first. With no private key
        // the AES key is wrapped with the public key; otherwise it is wrapped with the private
        // key, while the fingerprint comes from the public key in both branches. Key-decoding
        // errors throw. A failure after the file is opened instead closes it, deletes it and
        // leaves the instance closed.
        mConfigEncodeMode = MODE_FILE;

        // Throws only when neither key is given; a single key, or both, passes this check.
        if (null == publicKey && null == privateKey) {
            throw new RuntimeException("both publicKey / privateKey are specified");
        }

        mConfigTargetFile = new File(incPath);
        mConfigCompress = compress;

        mConfigPrivateKeyBytes = privateKey;
        if (mConfigTargetFile.exists())
            mConfigTargetFile.delete();

        PrivateKey privKey = null;
        if (null != mConfigPrivateKeyBytes) {
            try {
                PKCS8EncodedKeySpec privKeySpec = new PKCS8EncodedKeySpec(mConfigPrivateKeyBytes);
                privKey = KeyFactory.getInstance("RSA").generatePrivate(privKeySpec);
            } catch (Exception e) {
                throw new RuntimeException("unable to decode pkcs8 key", e);
            }
        }

        mConfigPublicKeyBytes = publicKey;
        X509EncodedKeySpec pubKeyInfo = null;
        PublicKey pubKey = null;
        if (null != mConfigPublicKeyBytes) {
            pubKeyInfo = new X509EncodedKeySpec(mConfigPublicKeyBytes);
            try {
                pubKey = KeyFactory.getInstance("RSA").generatePublic(pubKeyInfo);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        if (null == this.mConfigPrivateKeyBytes ) {
            if (LibraryConfig.SHOULD_LOG) {
                SystemAPI.log("encode with public key");
            }

            // using rsa cipher with "encrypt" mode for "public key"
            Cipher rsaCipher = null;
            try {
                rsaCipher = Cipher.getInstance(CIPHER_RSA_ALGO);
                rsaCipher.init(Cipher.ENCRYPT_MODE, pubKey);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            FileOutputStream os = null;
            try {
                os = new FileOutputStream(mConfigTargetFile);
                // X509EncodedKeySpec.getEncoded returns the bytes the spec was built from, so the
                // fingerprint is the SHA-1 of the caller's public key bytes.
                init(rsaCipher, Cipher.getInstance(CIPHER_AES_ALGO),
                        getBytesHash("SHA1", pubKeyInfo.getEncoded()), os);
                mClosed = false;
            } catch (Exception e) {
                e.printStackTrace();
                silentlyClose(os);
                // Deleting here stops a half-written file, perhaps holding only part of a header,
                // from staying on disk after a failed init.
                mConfigTargetFile.delete();
                mClosed = true;
            }
        } else {
            if (LibraryConfig.SHOULD_LOG) {
                SystemAPI.log("encode with private key");
            }

            // using rsa cipher with "encrypt" mode for "private key"
            Cipher rsaCipher = null;
            try {
                rsaCipher = Cipher.getInstance(CIPHER_RSA_ALGO);
                rsaCipher.init(Cipher.ENCRYPT_MODE, privKey);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            FileOutputStream os = null;
            try {
                os = new FileOutputStream(mConfigTargetFile);
                init(rsaCipher, Cipher.getInstance(CIPHER_AES_ALGO),
                        getBytesHash("SHA1", pubKey.getEncoded()), os);
                mClosed = false;
            } catch (Exception e) {
                e.printStackTrace();
                silentlyClose(os);
                mConfigTargetFile.delete();
                mClosed = true;
            }
        }
    }

    private static byte[] getBytesHash(String algo, byte[] data) {
        // Returns the digest of data under the named algorithm, 20 bytes for SHA1, or null when
        // the algorithm is unavailable.
        byte[] result = null;

        try {
            MessageDigest sha1 = MessageDigest.getInstance(algo);

            sha1.reset();
            sha1.update(data);
            result = sha1.digest();
        } catch (NoSuchAlgorithmException e) {
        }

        return result;
    }

    // get fingerprint directly from input stream
    public static byte[] readPublicKeySha1(InputStream input) {
        // Reads only the header, so the stream is left past whatever readFileHeader consumed;
        // returns null when the header cannot be parsed, and the exception is only logged.
        byte[] fp = null;

        BlackHoleFileFormat.FileHeader fh = null;
        try {
            fh = BlackHoleFileFormat.readFileHeader(input);
        } catch (Exception e) {
            if (LibraryConfig.SHOULD_LOG) {
                SystemAPI.log("error processing header: " + e);
            }
        }

        if (fh != null) {
            fp = fh.fingerprint;
        }

        return fp;
    }

    /*************************************
     * for decryption
     *
     *************************************/

    public static boolean decode(String source, String target, String private_base64) {
        // A key that fails to decode is only printed; privKey stays null and the next overload
        // then returns false without opening any file.
        PrivateKey privKey = null;
        try {
            PKCS8EncodedKeySpec privKeySpec = new PKCS8EncodedKeySpec(Base64.decode(private_base64,
                    0));
            privKey = KeyFactory.getInstance("RSA").generatePrivate(privKeySpec);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return decode(source, target, privKey);
    }

    public static boolean decode(String source, String target, Key privKey) {
        boolean result = false;

        // Empty paths or a null key short-circuit to false; decoder exceptions are printed and
        // also give false.
        if (!isEmpty(source) && !isEmpty(target) && null != privKey) {
            try {
                BlackHoleDecoder dec = new BlackHoleDecoder();
                result = dec.decode(source, target, privKey);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    public static boolean decode(InputStream isSrc, long length, OutputStream osDest, Key privKey) {
        boolean result = false;

        try {
            // No argument checks here; any exception from the decoder is printed and reported as
            // false.
            BlackHoleDecoder dec = new BlackHoleDecoder();
            result = dec.decode(isSrc, length, osDest, privKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public static boolean decodeWithPublic(String source, String target, String public_base64) {
        // The parsed public key goes through the same file overload as a private key; a key that
        // fails to parse becomes null, which that overload turns into false.
        PublicKey pubKey = null;
        try {
            X509EncodedKeySpec pubKeyInfo = new X509EncodedKeySpec(Base64.decode(public_base64,
                    0));
            pubKey = KeyFactory.getInstance("RSA").generatePublic(pubKeyInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return decode(source, target, pubKey);
    }

    public static boolean decodeWithPublic(InputStream is, long length, OutputStream os,
            String public_base64) {
        // Unlike the file variant, the key is handed to the decoder even when parsing left it
        // null, and decoder exceptions are dropped without printing and give false.
        PublicKey pubKey = null;
        try {
            X509EncodedKeySpec pubKeyInfo = new X509EncodedKeySpec(Base64.decode(public_base64,
                    0));
            pubKey = KeyFactory.getInstance("RSA").generatePublic(pubKeyInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }

        boolean result = false;

        try {
            BlackHoleDecoder dec = new BlackHoleDecoder();
            result = dec.decode(is, length, os, pubKey);
        } catch (Exception e) {
        }

        return result;
    }

    private static boolean isEmpty(CharSequence str) {
        // Treats null and a zero-length sequence alike.
        return str == null || str.length() <= 0;
    }

    /*************************************
     * repair / verify
     *
     *************************************/

    public static int repair(String incPath) {
        // Repairs in place by passing the same path as input and output.
        return repair(incPath, incPath);
    }

    public static int repair(String inFileName, String outFileName) {
        return BlackHoleVerifier.repair(inFileName, outFileName);
    }

    public static boolean verify(String incPath) {
        return BlackHoleVerifier.verify(incPath);
    }

    /*************************************
     * for encryption
     *
     *************************************/

    public static BlackHoleFile create(String incPath, String public_base64) {
        // Compression is on by default.
        return create(incPath, public_base64, true);
    }

    public static BlackHoleFile create(String incPath, String public_base64, boolean compress) {
        // The base64 text is decoded with flags 0, and the bytes go to the file constructor as an
        // X.509 public key.
        byte[] publicKey = Base64.decode(public_base64, 0);
        return new BlackHoleFile(incPath, publicKey, null, compress);
    }

    public static BlackHoleFile create(String incPath, byte[] publicKey) {
        return create(incPath, publicKey, true);
    }

    public static BlackHoleFile create(String incPath, byte[] publicKey, boolean compress) {
        return new BlackHoleFile(incPath, publicKey, null, compress);
    }

    public static BlackHoleFile createPrivate(String incPath, String private_base64,
            String public_base64) {
        // Both keys are needed: the private key wraps the AES key and the public key supplies the
        // header fingerprint; compression is always on here.
        byte[] privateKey = Base64.decode(private_base64, 0);
        byte[] publicKey = Base64.decode(public_base64, 0);

        return new BlackHoleFile(incPath, publicKey, privateKey, true);
    }

    public static Cipher newRsaCipher(boolean encryptMode, boolean usePublic, String key_base64) {
        // Key-parsing failures throw unchecked, whereas failures inside the Key overload only
        // yield null.
        final byte[] keyBytes = Base64.decode(key_base64, 0);
        Key key = null;
        if (usePublic) {
            try {
                X509EncodedKeySpec pubKeyInfo = new X509EncodedKeySpec(keyBytes);
                key = KeyFactory.getInstance("RSA").generatePublic(pubKeyInfo);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } else {
            try {
                PKCS8EncodedKeySpec privKeySpec = new PKCS8EncodedKeySpec(keyBytes);
                key = KeyFactory.getInstance("RSA").generatePrivate(privKeySpec);
            } catch (Exception e) {
                throw new RuntimeException("unable to decode pkcs8 key", e);
            }
        }

        return newRsaCipher(encryptMode, key);
    }

    public static Cipher newRsaCipher(boolean encryptMode, Key key) {
        Cipher rsaCipher = null;

        try {
            // Any failure, such as an unsupported algorithm or a key of the wrong type, returns
            // null instead of throwing, so callers must check the result.
            rsaCipher = Cipher.getInstance(CIPHER_RSA_ALGO);
            if (encryptMode)
                rsaCipher.init(Cipher.ENCRYPT_MODE, key);
            else
                rsaCipher.init(Cipher.DECRYPT_MODE, key);
        } catch (Exception e) {
            rsaCipher = null;
        }

        return rsaCipher;
    }

    public static Cipher newAesCipher() {
        Cipher cipher = null;
        try {
            // Returns an uninitialised cipher, or null; init later supplies the key and IV.
            cipher = Cipher.getInstance(CIPHER_AES_ALGO);
        } catch (Exception e) {
        }
        return cipher;
    }

    /********** for encode from/to memory  ***************/

    public static int encodeWithCipher(byte[] rawData, int offset, int length, byte[] dstBuffer,
            int dstBufferStart, int dstBufferLen, byte[] pubKeySha1, Cipher rsaCipher,
            Cipher aesCipher, boolean compress) {
        // Every rejected argument returns 0; otherwise the result is the number of bytes the
        // encoder wrote into the destination region.
        int result = 0;

        // Example: rawData of length 10 with offset 4 and length 8 needs 12 bytes, so 10 < 12
        // fails and 0 is returned.
        if ((rawData == null) || rawData.length < offset + length || offset < 0
                || length < 0) {
            if (LibraryConfig.SHOULD_LOG)
                SystemAPI.log("raw data length error");
            return result;
        }

        if ((dstBuffer == null) || dstBuffer.length < dstBufferStart + dstBufferLen
                || dstBufferStart < 0 || dstBufferLen < 0) {
            if (LibraryConfig.SHOULD_LOG)
                SystemAPI.log("destination data length error");
            return result;
        }

        // 20 bytes is the length of a SHA-1 digest.
        if (pubKeySha1 == null || pubKeySha1.length != 20) {
            if (LibraryConfig.SHOULD_LOG)
                SystemAPI.log("bad public key sha1");
            return result;
        }

        // Only the algorithm name is checked here; the AES cipher is not checked at all.
        if (rsaCipher == null || !rsaCipher.getAlgorithm().contains("RSA")) {
            if (LibraryConfig.SHOULD_LOG)
                SystemAPI.log("bad rsa cipher");
            return result;
        }

        result = encodeWithCipherNoVerify(rawData, offset, length, dstBuffer, dstBufferStart,
                dstBufferLen, pubKeySha1, rsaCipher, aesCipher, compress);

        return result;
    }

    public static int encodeWithCipherNoVerify(byte[] rawData, int offset, int length,
            byte[] dstBuffer, int dstBufferStart, int dstBufferLen, byte[] pubKeySha1,
            Cipher rsaCipher, Cipher aesCipher, boolean compress) {
        int result = 0;

        // outStream wraps the caller's destination region; its size() after close is the encoded
        // length.
        InMemoryDataOutput outStream = new InMemoryDataOutput(dstBuffer, dstBufferStart,
                dstBufferLen);
        try {
            BlackHoleFile file = new BlackHoleFile(outStream, pubKeySha1, rsaCipher, aesCipher,
                    compress);

            // The whole payload goes through the raw DataOutput, so writeEntry is never used on
            // this instance. Close then flushes GZIP and the cipher and appends the tail before
            // size() is read.
            file.getLowLevelOutput().write(rawData, offset, length);
            file.close();

            result = outStream.size();
        } catch (Throwable e) {
            e.printStackTrace();
            // Any Throwable is wrapped in a checked Exception and rethrown through sneakyThrow, so
            // callers receive it without a throws clause.
            throw sneakyThrow(new Exception(e));
        } finally {
            // detach is called on every path, including the exceptional one.
            outStream.detach(dstBuffer);
        }

        return result;
    }

    /********** for decode from/to memory **************/

    public static int decodeWithCipher(byte[] rawData, int offset, int length, byte[] dstBuffer,
            int dstBufferStart, int dstBufferLen, byte[] pubKeySha1, Cipher rsaCipher,
            Cipher aesCipher, byte[] keyMaterialCache) {
        // Same checks and 0-on-rejection rule as encodeWithCipher; after them the no-verify path
        // can also return -1.
        int result = 0;

        if ((rawData == null) || rawData.length < offset + length || offset < 0
                || length < 0) {
            if (LibraryConfig.SHOULD_LOG)
                SystemAPI.log("raw data length error");
            return result;
        }

        if ((dstBuffer == null) || dstBuffer.length < dstBufferStart + dstBufferLen
                || dstBufferStart < 0 || dstBufferLen < 0) {
            if (LibraryConfig.SHOULD_LOG)
                SystemAPI.log("destination data length error");
            return result;
        }

        if (pubKeySha1 == null || pubKeySha1.length != 20) {
            if (LibraryConfig.SHOULD_LOG)
                SystemAPI.log("bad public key sha1");
            return result;
        }

        if (rsaCipher == null || !rsaCipher.getAlgorithm().contains("RSA")) {
            if (LibraryConfig.SHOULD_LOG)
                SystemAPI.log("bad rsa cipher");
            return result;
        }

        result = decodeWithCipherNoVerify(rawData, offset, length, dstBuffer, dstBufferStart,
                dstBufferLen, pubKeySha1, rsaCipher, aesCipher, keyMaterialCache);

        return result;
    }

    public static int decodeWithCipherNoVerify(byte[] rawData, int offset, int length,
            byte[] dstBuffer, int dstBufferStart, int dstBufferLen, byte[] pubKeySha1,
            Cipher rsaCipher, Cipher aesCipher, byte[] keyMaterialCache) {
        // read public key sha1 to verify specified public key.
        final ByteArrayInputStream is = new ByteArrayInputStream(rawData, offset, length);
        // A fresh ByteArrayInputStream already marks offset, so mark and reset rewind to the start
        // of the slice after the header is parsed for its fingerprint.
        is.mark(0);
        byte[] sha1Inside = readPublicKeySha1(is);
        is.reset();

        // An unreadable header gives a null fingerprint, which fails to match any non-null
        // expected fingerprint, so such input also returns -1.
        if (!Arrays.equals(pubKeySha1, sha1Inside)) {
            return -1;
        }

        int result = 0;

        InMemoryDataOutput outStream = new InMemoryDataOutput(dstBuffer, dstBufferStart,
                dstBufferLen);
        try {
            final BlackHoleDecoder dec = new BlackHoleDecoder();
            // length is the full slice length because the stream was rewound; keyMaterialCache is
            // passed through to the decoder untouched, and a false result maps to -1.
            if (dec.decode(is, length, outStream, rsaCipher, aesCipher, keyMaterialCache))
                result = outStream.size();
            else
                result = -1;
        } finally {
            outStream.detach(dstBuffer);
        }

        return result;
    }

    /*************************************
     * for encryption / decryption
     *
     *************************************/
    @Override
    protected void finalize() {
        // Closing from finalize finishes the tail of a writer that was never closed; close returns
        // at once if it already ran.
        try {
            close();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            super.finalize();
        } catch (Throwable e) {
        }
    }

    private void init(Cipher rsaCipher, Cipher aesCipher, byte[] pubKeySha1, OutputStream destFile)
            throws Exception {
        // Memory mode writes straight into the caller's buffer, so only file and stream modes get
        // a BufferedOutputStream on top.
        final boolean SHOULD_BUFFER = (mConfigEncodeMode != MODE_MEMORY);

        mRSACipher = rsaCipher;
        mPublicKeyFingerPrint = pubKeySha1;

        // generate aes key
        Key aesKey = generateAesKey();
        // The header receives the AES key only in this RSA-encrypted form.
        byte[] encryptedAesKey = mRSACipher.doFinal(aesKey.getEncoded());

        mOSFile = destFile;

        // Every byte written below passes through this stream, so its count and CRC include the
        // header, the length field and the ciphertext.
        mOSCrc32 = new Crc32OutputStream(mOSFile);

        mPlainTextStream = mOSCrc32;

        // header
        BlackHoleFileFormat.writeFileHeader(mOSCrc32, mPublicKeyFingerPrint, encryptedAesKey,
                mConfigCompress);
        // The byte count so far is the header size, and adding 4 covers the int written next.
        // Example: a 300-byte header gives headerLength 304.
        long headerLength = mOSCrc32.getByteCount() + 4;

        // write Length of header
        BinaryIO.writeInt(mPlainTextStream, (int) headerLength);

        // secure stream
        mAesCipher = aesCipher;
        // The IV is computed from the AES key bytes rather than generated separately, so no IV is
        // passed to writeFileHeader.
        byte[] iv = BlackHoleFileFormat.getIvFromKey(aesKey.getEncoded());
        IvParameterSpec ivSpec = new IvParameterSpec(iv);

        mAesCipher.init(Cipher.ENCRYPT_MODE, aesKey, ivSpec);

        // The cipher wraps the CRC stream, not the raw destination, so the ciphertext is counted
        // and checksummed as it is produced.
        mOSCipher = new CipherOutputStream(mOSCrc32, mAesCipher);

        // When compression is on, GZIP sits above the cipher, so data is compressed before it is
        // encrypted.
        if (mConfigCompress) {
            mOSGzip = new GZIPOutputStream(mOSCipher);
            if (SHOULD_BUFFER)
                mOSGZipBuffer = new BufferedOutputStream(mOSGzip);
            else
                mOSGZipBuffer = mOSGzip;
        } else {
            mOSGzip = null;
            if (SHOULD_BUFFER)
                mOSGZipBuffer = new BufferedOutputStream(mOSCipher);
            else
                mOSGZipBuffer = mOSCipher;
        }

        mEncyptedStream = mOSGZipBuffer;

        // data stream
        mDataOutputStream = new DataOutputStream(mEncyptedStream);

        if (LibraryConfig.SHOULD_LOG)
            SystemAPI.log("Header Length=" + headerLength);
    }

    private Key generateAesKey() throws Exception {
        // Aims for 256 bits but stays within the JCE policy limit and never goes below 128.
        // Example: a limit of 128 gives min(256,128)=128 and max(128,128)=128; an unlimited policy
        // reports Integer.MAX_VALUE and keeps 256.
        int keylength = 256;
        keylength = Math.min(keylength, Cipher.getMaxAllowedKeyLength("AES"));
        keylength = Math.max(keylength, 128);

        try {
            KeyGenerator kgen = KeyGenerator.getInstance("AES");
            kgen.init(keylength);

            return kgen.generateKey();
        } catch (Exception e) {
            if (LibraryConfig.SHOULD_LOG)
                SystemAPI.log("Failed to generate the aes key.");

            throw e;
        }
    }

    // ===================
    // File Object to be written

    public File getRawFile() {
        // Null in memory and stream modes.
        return mConfigTargetFile;
    }

    // ===================
    // Data Live Cycle

    public boolean writeEntry(CharSequence line) {
        // Returns false when closed or when the write fails; a write failure is printed, not
        // thrown.
        boolean result = false;

        if (mClosed)
            return result;

        // Mixing is refused in both directions: this flag is set by getLowLevelOutput, and the
        // high-level flag set below blocks that method after a writeEntry.
        if (mFlagAccessLowLevelStream)
            throw new RuntimeException("could not mix writeEntry with getLowLevelOutput!");
        mFlagAccessHighLevelStream = true;

        try {
            BinaryIO.writeLine(mDataOutputStream, line);
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public DataOutput getLowLevelOutput() {
        // close nulls the field, but a reference already handed out still points at the closed
        // chain.
        if (mClosed)
            return null;

        if (mFlagAccessHighLevelStream)
            throw new RuntimeException("could not mix writeEntry with getLowLevelOutput!");

        mFlagAccessLowLevelStream = true;
        return mDataOutputStream;
    }

    public void flush() {
        if (mClosed)
            return;

        if (null == mDataOutputStream)
            return;

        // Flushes top-down so each layer pushes its buffered bytes into the next before the CRC
        // count is read; flush errors are swallowed.
        silentlyFlush(mDataOutputStream);
        silentlyFlush(mOSGZipBuffer);
        silentlyFlush(mOSGzip);
        silentlyFlush(mOSCipher);

        // Counts everything written to the destination so far, header included.
        long rawLength = mOSCrc32.getByteCount();

        // mSizeLimit is -1 until setFileSizeLimit runs, but mNotifier is null until then too.
        // Example: a limit of 1000 with 1200 counted bytes calls sizeReached(1200) on every flush
        // while the count stays over the limit.
        if (rawLength > mSizeLimit && null != mNotifier) {
            mNotifier.sizeReached(rawLength);
        }
    }

    public void close() {
        if (mClosed)
            return;

        // Flushing first lets the size notifier see the final payload before the layers are
        // closed.
        flush(); // flush all finished output

        // mClosed is set before any stream is closed, so a repeated or re-entrant close returns at
        // once.
        mClosed = true;
        mDataOutputStream = null;

        // Closing from the top lets GZIP write its trailer and the cipher emit its last bytes into
        // the CRC stream before the tail is added.
        silentlyClose(mEncyptedStream);
        silentlyClose(mOSGZipBuffer);
        silentlyClose(mOSGzip);
        silentlyClose(mOSCipher);

        long encryptedLength = mOSCrc32.getByteCount();

        if (LibraryConfig.SHOULD_LOG)
            SystemAPI.log("Encrypted Length=" + encryptedLength);

        // tail (including crc32 checksum)
        try {
            // The CRC and count are read before the tail is written, so they cover the header, the
            // length field and the ciphertext, but not the tail itself.
            BlackHoleFileFormat.writeFileTail(mPlainTextStream, mOSCrc32.getCrc32(),
                    mOSCrc32.getByteCount());
        } catch (IOException e) {
            e.printStackTrace();
        }

        mOSCrc32.closeStream();
        mAesCipher = null;

        silentlyClose(mOSCrc32);
        silentlyClose(mOSFile);

        mOSFile = null;
        mOSCrc32 = null;
        mOSCipher = null;
        mOSGzip = null;
        mPlainTextStream = null;
        mEncyptedStream = null;
    }

    /**
     * Null is ignored and any Throwable, errors included, is swallowed, so cleanup never
     * propagates a failure.
     */
    static void silentlyClose(Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (Throwable t) {
        }
    }

    static void silentlyFlush(OutputStream c) {
        try {
            if (c != null) {
                c.flush();
            }
        } catch (Throwable t) {
        }
    }

    public IBlackHoleFileSizeNotifier setFileSizeLimit(long sizeLimit,
            IBlackHoleFileSizeNotifier notifier) {
        // A non-positive limit or a null notifier leaves the current settings untouched; the
        // previous notifier is returned either way, and it is null before the first setting.
        IBlackHoleFileSizeNotifier old = mNotifier;

        if (sizeLimit > 0 && null != notifier) {
            mSizeLimit = sizeLimit;
            mNotifier = notifier;
        }

        return old;
    }

    // hasData
    public boolean hasData() {
        // True once either accessor has been called, even if nothing was written afterwards.
        return mFlagAccessLowLevelStream || mFlagAccessHighLevelStream;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // The cast to T is unchecked and erased, so t is thrown unchanged. The compiler accepts
        // the call without a throws clause because T is inferred as an unchecked type there, and
        // the return type lets callers write throw sneakyThrow(...).
        throw (T) t;
    }
}
