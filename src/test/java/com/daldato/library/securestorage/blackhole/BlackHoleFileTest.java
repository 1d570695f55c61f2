/*
 * Tests the encrypted file and buffer format BlackHoleFile using RSA key pairs made once for the
 * class. A file written with one key can be decoded only with the matching key of the pair, in
 * either direction. The low-level encodeWithCipher and decodeWithCipher calls are checked for
 * round trips, for 0 on bad arguments, for -1 on a foreign key and for the cache that skips RSA.
 * Further tests cover verify and repair of a file's tail, reading the key fingerprint, the
 * size-limit notifier, and the rule that entry writes and low-level output cannot share one file.
 */
package com.daldato.library.securestorage.blackhole;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlackHoleFileTest {

    /**
     * KEYS writes and reads. OTHER_KEYS is a second, unrelated pair for the cases that must be
     * refused.
     */
    private static final KeyPair KEYS = newKeyPair();

    private static final KeyPair OTHER_KEYS = newKeyPair();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Wraps the checked exceptions so it can initialise static fields.
     */
    private static KeyPair newKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Keys go to the file API as Base64 text of their encoded form: X.509 for the public key and
     * PKCS#8 for the private one, which is how Java encodes RSA keys.
     */
    private static String base64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    /**
     * The SHA-1 of the encoded public key is the fingerprint the low-level calls take. The wrong
     * one gives -1.
     */
    private static byte[] sha1(byte[] bytes) throws Exception {
        return MessageDigest.getInstance("SHA-1").digest(bytes);
    }

    private String path(String name) {
        return new File(folder.getRoot(), name).getPath();
    }

    /**
     * Writes each line as one entry, each of which must succeed, and closes the file so it is
     * complete.
     */
    private String writeLines(String name, String... lines) {
        BlackHoleFile file = BlackHoleFile.create(path(name), base64(KEYS.getPublic().getEncoded()));
        for (String line : lines) {
            assertTrue(file.writeEntry(line));
        }
        file.close();
        return path(name);
    }

    /**
     * Decodes into source + ".txt" with KEYS' private key and reads back one UTF-8 line per entry.
     */
    private List<String> decodedLines(String source) throws Exception {
        String target = source + ".txt";
        assertTrue(BlackHoleFile.decode(source, target, base64(KEYS.getPrivate().getEncoded())));
        return Files.readAllLines(new File(target).toPath(), StandardCharsets.UTF_8);
    }

    @Test
    public void linesWrittenWithPublicKeyDecodeWithItsPrivateKeyOnly() throws Exception {
        // The non-ASCII character checks that UTF-8 survives the round trip.
        String source = writeLines("log.bh", "first line", "zweite Zeile ä");

        assertEquals(Arrays.asList("first line", "zweite Zeile ä"), decodedLines(source));
        // The wrong private key fails, and no output file is left behind.
        assertFalse(BlackHoleFile.decode(source, path("other.txt"),
                base64(OTHER_KEYS.getPrivate().getEncoded())));
        assertFalse(new File(path("other.txt")).exists());
    }

    @Test
    public void fileMadeWithPrivateKeyDecodesWithPublicKey() throws Exception {
        // The reverse direction: entries written with the private key are read back with the
        // public one.
        BlackHoleFile file = BlackHoleFile.createPrivate(path("private.bh"),
                base64(KEYS.getPrivate().getEncoded()), base64(KEYS.getPublic().getEncoded()));
        file.writeEntry("signed by the owner");
        file.close();

        assertTrue(BlackHoleFile.decodeWithPublic(path("private.bh"), path("private.txt"),
                base64(KEYS.getPublic().getEncoded())));
        assertEquals(Arrays.asList("signed by the owner"),
                Files.readAllLines(new File(path("private.txt")).toPath()));
    }

    @Test
    public void buffersEncodedWithCipherDecodeBackCompressedOrNot() throws Exception {
        // The repeated text gives compression something to shrink.
        byte[] raw = "payload kept in memory, payload kept in memory".getBytes(StandardCharsets.UTF_8);
        byte[] fingerprint = sha1(KEYS.getPublic().getEncoded());
        for (boolean compress : new boolean[] {true, false}) {
            byte[] encoded = new byte[1024];
            // Encodes at offset 10 with 1000 bytes of room to check that offsets are honoured.
            // Decoding reads from that same offset 10 for the returned length.
            int encodedLength = BlackHoleFile.encodeWithCipher(raw, 0, raw.length, encoded, 10, 1000,
                    fingerprint, BlackHoleFile.newRsaCipher(true, KEYS.getPublic()),
                    BlackHoleFile.newAesCipher(), compress);
            assertTrue(encodedLength > 0);

            byte[] decoded = new byte[200];
            // A null cache means every decode runs the RSA step. There is no compress flag here,
            // so decoding must work out from the buffer whether it was compressed.
            int decodedLength = BlackHoleFile.decodeWithCipher(encoded, 10, encodedLength, decoded, 0,
                    200, fingerprint, BlackHoleFile.newRsaCipher(false, KEYS.getPrivate()),
                    BlackHoleFile.newAesCipher(), null);
            assertArrayEquals(raw, Arrays.copyOf(decoded, decodedLength));
        }
    }

    @Test
    public void decodeWithCipherRefusesOtherKeysAndBadArguments() throws Exception {
        byte[] raw = {1, 2, 3};
        byte[] encoded = new byte[600];
        int length = BlackHoleFile.encodeWithCipher(raw, 0, 3, encoded, 0, 600,
                sha1(KEYS.getPublic().getEncoded()), BlackHoleFile.newRsaCipher(true, KEYS.getPublic()),
                BlackHoleFile.newAesCipher(), false);
        byte[] out = new byte[16];
        Cipher otherRsa = BlackHoleFile.newRsaCipher(false, OTHER_KEYS.getPrivate());

        // The fingerprint of another key gives -1.
        assertEquals(-1, BlackHoleFile.decodeWithCipher(encoded, 0, length, out, 0, 16,
                sha1(OTHER_KEYS.getPublic().getEncoded()), otherRsa, BlackHoleFile.newAesCipher(), null));
        // The right fingerprint with the wrong private key also gives -1.
        assertEquals(-1, BlackHoleFile.decodeWithCipher(encoded, 0, length, out, 0, 16,
                sha1(KEYS.getPublic().getEncoded()), otherRsa, BlackHoleFile.newAesCipher(), null));
        // Argument errors give 0 instead of -1, even though otherRsa would otherwise give -1. The
        // first is an input length one past the array.
        assertEquals(0, BlackHoleFile.decodeWithCipher(encoded, 0, encoded.length + 1, out, 0, 16,
                sha1(KEYS.getPublic().getEncoded()), otherRsa, BlackHoleFile.newAesCipher(), null));
        // An output length past the output array: 17 > 16.
        assertEquals(0, BlackHoleFile.decodeWithCipher(encoded, 0, length, out, 0, 17,
                sha1(KEYS.getPublic().getEncoded()), otherRsa, BlackHoleFile.newAesCipher(), null));
        // A 19-byte fingerprint, where SHA-1 gives 20.
        assertEquals(0, BlackHoleFile.decodeWithCipher(encoded, 0, length, out, 0, 16,
                new byte[19], otherRsa, BlackHoleFile.newAesCipher(), null));
        // An AES cipher passed where the RSA cipher belongs.
        assertEquals(0, BlackHoleFile.decodeWithCipher(encoded, 0, length, out, 0, 16,
                sha1(KEYS.getPublic().getEncoded()), BlackHoleFile.newAesCipher(),
                BlackHoleFile.newAesCipher(), null));
    }

    @Test
    public void keyMaterialCacheSkipsTheRsaStepForTheSameWrappedKey() throws Exception {
        byte[] raw = {7, 8, 9};
        byte[] fingerprint = sha1(KEYS.getPublic().getEncoded());
        byte[] encoded = new byte[600];
        int length = BlackHoleFile.encodeWithCipher(raw, 0, 3, encoded, 0, 600, fingerprint,
                BlackHoleFile.newRsaCipher(true, KEYS.getPublic()), BlackHoleFile.newAesCipher(), false);
        // The first decode fills this cache for the buffer, and the second decode is read from it.
        byte[] cache = new byte[512];
        byte[] out = new byte[3];

        assertEquals(3, BlackHoleFile.decodeWithCipher(encoded, 0, length, out, 0, 3, fingerprint,
                BlackHoleFile.newRsaCipher(false, KEYS.getPrivate()), BlackHoleFile.newAesCipher(), cache));
        // the wrong RSA key is never used: the cache already holds this buffer's AES key
        Arrays.fill(out, (byte) 0);
        assertEquals(3, BlackHoleFile.decodeWithCipher(encoded, 0, length, out, 0, 3, fingerprint,
                BlackHoleFile.newRsaCipher(false, OTHER_KEYS.getPrivate()), BlackHoleFile.newAesCipher(),
                cache));
        assertArrayEquals(raw, out);
    }

    @Test
    public void verifyChecksTheTailAndRepairGivesACutFileItsTail() throws Exception {
        String source = writeLines("whole.bh", "alpha", "beta");
        // A freshly closed file passes verify.
        assertTrue(BlackHoleFile.verify(source));

        byte[] bytes = Files.readAllBytes(new File(source).toPath());
        File cut = new File(path("cut.bh"));
        // Dropping the last 16 bytes cuts off the file's tail.
        Files.write(cut.toPath(), Arrays.copyOf(bytes, bytes.length - 16));
        assertFalse(BlackHoleFile.verify(cut.getPath()));

        // The two-argument repair writes the fixed file elsewhere and leaves the cut one
        // unchanged, as the in-place repair below shows. Every entry survives the cut.
        assertEquals(BlackHoleVerifier.REPAIR_DONE, BlackHoleFile.repair(cut.getPath(), path("fixed.bh")));
        assertTrue(BlackHoleFile.verify(path("fixed.bh")));
        assertEquals(Arrays.asList("alpha", "beta"), decodedLines(path("fixed.bh")));

        // The one-argument repair works in place. A second repair then reports REPAIR_NOT_NEEDED.
        assertEquals(BlackHoleVerifier.REPAIR_DONE, BlackHoleFile.repair(cut.getPath()));
        assertTrue(BlackHoleFile.verify(cut.getPath()));
        assertEquals(BlackHoleVerifier.REPAIR_NOT_NEEDED, BlackHoleFile.repair(cut.getPath()));
    }

    @Test
    public void alteredFileFailsVerifyAndIsNotRepaired() throws Exception {
        String source = writeLines("altered.bh", "alpha");
        try (RandomAccessFile raf = new RandomAccessFile(source, "rw")) {
            // Flips every bit of the byte 20 from the end. Repair refuses a change like this,
            // unlike a cut.
            raf.seek(raf.length() - 20);
            int b = raf.read();
            raf.seek(raf.length() - 20);
            raf.write(b ^ 0xff);
        }
        assertFalse(BlackHoleFile.verify(source));
        assertEquals(BlackHoleVerifier.REPAIR_FAILED, BlackHoleFile.repair(source, path("out.bh")));

        // 64 zero bytes, which are not a file of this format, fail both verify and in-place
        // repair.
        Files.write(new File(path("junk.bh")).toPath(), new byte[64]);
        assertFalse(BlackHoleFile.verify(path("junk.bh")));
        assertEquals(BlackHoleVerifier.REPAIR_FAILED, BlackHoleFile.repair(path("junk.bh")));
    }

    @Test
    public void readPublicKeySha1GivesTheFingerprintOfTheFilesKey() throws Exception {
        String source = writeLines("fp.bh", "x");
        try (FileInputStream is = new FileInputStream(source)) {
            // The fingerprint read from the file's stream equals the SHA-1 of the writer's encoded
            // public key.
            assertArrayEquals(sha1(KEYS.getPublic().getEncoded()), BlackHoleFile.readPublicKeySha1(is));
        }
    }

    @Test
    public void flushPastTheSizeLimitTellsTheNotifier() {
        // This overload takes the encoded key bytes directly rather than as Base64.
        BlackHoleFile file = BlackHoleFile.create(path("limit.bh"), KEYS.getPublic().getEncoded(), false);
        final long[] reached = {-1};
        file.setFileSizeLimit(300, new IBlackHoleFileSizeNotifier() {
            @Override
            public void sizeReached(long size) {
                reached[0] = size;
            }
        });
        // A flush below the 300-byte limit leaves the notifier silent.
        file.flush();
        assertEquals(-1, reached[0]);

        char[] text = new char[400];
        Arrays.fill(text, 'x');
        // A 400-character entry pushes the file past 300 bytes. At the next flush the notifier
        // gets the file's actual length.
        file.writeEntry(new String(text));
        file.flush();
        assertTrue(reached[0] > 300);
        assertEquals(file.getRawFile().length(), reached[0]);
        file.close();
    }

    @Test
    public void writeEntryAndLowLevelOutputDoNotMix() throws Exception {
        BlackHoleFile file = BlackHoleFile.create(path("mix.bh"), KEYS.getPublic().getEncoded());
        file.writeEntry("line");
        try {
            // Asking for the low-level output after an entry write throws.
            file.getLowLevelOutput();
            fail();
        } catch (RuntimeException expected) {
        }
        file.close();

        BlackHoleFile lowLevel = BlackHoleFile.create(path("mix2.bh"), KEYS.getPublic().getEncoded());
        lowLevel.getLowLevelOutput().writeInt(42);
        try {
            // The reverse also throws: writeEntry after the low-level output has been used.
            lowLevel.writeEntry("line");
            fail();
        } catch (RuntimeException expected) {
        }
        lowLevel.close();
    }
}
