/*
 * Keeps one 72-byte token payload on disk, encrypted with AES-GCM under a 256-bit Android Keystore
 * key, as a fixed 104-byte record: a 4-byte header, the 12-byte IV, then ciphertext and tag. write
 * creates the key on first use and replaces the file atomically. read checks the record layout and
 * decrypts it, and delete removes both the file and the key. All three public methods synchronize
 * on the class, so calls from this process never interleave.
 */
package com.zalnero.services;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** Stores only AES-GCM ciphertext; its key never leaves Android Keystore. */
public final class RememberedTokenStore {
    private static final String ALIAS = "com.zalnero.remembered-session.v1";
    private static final byte[] AAD = "https://zalnero-sessions.example/remembered-session/v1"
            .getBytes(StandardCharsets.US_ASCII);

    /**
     * The file lives in the no-backup directory, so Android backup does not copy ciphertext whose
     * key stays on this device.
     */
    private static AtomicFile file(final Context context) {
        return new AtomicFile(new File(context.getNoBackupFilesDir(), "zalnero-remembered-session-v1.gcm"));
    }

    private static KeyStore store() throws Exception {
        final KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        return store;
    }

    /**
     * With create false, a missing key returns null instead of being generated, so read can report
     * a lost key apart from a bad file. Randomized encryption makes the Keystore pick every IV,
     * which is why write reads the IV back from the cipher.
     */
    private static SecretKey key(final boolean create) throws Exception {
        final SecretKey existing = (SecretKey) store().getKey(ALIAS, null);
        if (existing != null || !create) return existing;
        final KeyGenerator generator =
                KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true)
                .build());
        return generator.generateKey();
    }

    public static synchronized void write(final Context context, final byte[] payload)
            throws Exception {
        if (payload == null || payload.length != 72) {
            throw new IOException("Invalid token payload.");
        }
        final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key(true));
        cipher.updateAAD(AAD);
        final byte[] iv = cipher.getIV();
        final byte[] encrypted = cipher.doFinal(payload);
        // GCM appends a 16-byte tag, so 72 payload bytes give 88. With the 4-byte header and the
        // 12-byte IV, the record is 4 + 12 + 88 = 104 bytes, the size read expects.
        if (iv.length != 12 || encrypted.length != 88) {
            throw new IOException("Unexpected GCM format.");
        }
        final AtomicFile atomic = file(context);
        FileOutputStream output = null;
        try {
            output = atomic.startWrite();
            output.write(new byte[]{'S', 'H', 'T', 1});
            output.write(iv);
            output.write(encrypted);
            atomic.finishWrite(output);
        } catch (final Throwable error) {
            // failWrite discards the partly written new file, so the previous record stays in
            // place.
            if (output != null) atomic.failWrite(output);
            Arrays.fill(encrypted, (byte) 0);
            Arrays.fill(iv, (byte) 0);
            throw error;
        }
        Arrays.fill(encrypted, (byte) 0);
        Arrays.fill(iv, (byte) 0);
    }

    public static synchronized byte[] read(final Context context) throws Exception {
        final AtomicFile atomic = file(context);
        if (!atomic.getBaseFile().exists()) return null;
        final byte[] record = new byte[104];
        try (InputStream input = atomic.openRead()) {
            int total = 0;
            int read;
            // A read may return fewer bytes than asked for, so this loops until 104 bytes or end
            // of stream. The extra read below rejects any trailing byte.
            while (total < record.length && (read = input.read(record, total, record.length - total)) > 0) {
                total += read;
            }
            if (total != record.length || input.read() != -1 ||
                    record[0] != 'S' || record[1] != 'H' || record[2] != 'T' || record[3] != 1) {
                throw new IOException("Invalid encrypted token file.");
            }
            final SecretKey secret = key(false);
            if (secret == null) throw new IOException("Token key is unavailable. Sign in again.");
            final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag length matches the 16-byte tag that write produces. The IV is read
            // from offsets 4 to 15 and the ciphertext from offset 16. doFinal throws if the key,
            // AAD or tag does not match.
            cipher.init(Cipher.DECRYPT_MODE, secret, new GCMParameterSpec(128, record, 4, 12));
            cipher.updateAAD(AAD);
            final byte[] plain = cipher.doFinal(record, 16, 88);
            if (plain.length != 72) {
                Arrays.fill(plain, (byte) 0);
                throw new IOException("Invalid token payload.");
            }
            return plain;
        } finally {
            Arrays.fill(record, (byte) 0);
        }
    }

    public static synchronized void delete(final Context context) throws Exception {
        file(context).delete();
        store().deleteEntry(ALIAS);
    }

    private RememberedTokenStore() {}
}
