/*
 * Checks RememberedTokenStore, which keeps one 72-byte token encrypted in a no-backup file under a
 * key held in the AndroidKeyStore keystore type. Each test starts from a deleted store and writes
 * through write. It then reads or tampers with the file bytes directly before calling read, and
 * counts keystore aliases to see when a key exists.
 */
package com.zalnero.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import uk.co.welvevel.zalnero.host.AndroidKeyStoreProvider;
import uk.co.welvevel.zalnero.host.UnityHostActivity;

@RunWith(RobolectricTestRunner.class)
public class RememberedTokenStoreTest {
    private UnityHostActivity game;
    private File file;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreProvider.install();
        game = Robolectric.buildActivity(UnityHostActivity.class).setup().get();
        // This is the store's file path, which the tests read and overwrite directly.
        file = new File(game.getNoBackupFilesDir(), "zalnero-remembered-session-v1.gcm");
        // Clears any file and key left by an earlier test, so every test starts with no record.
        RememberedTokenStore.delete(game);
    }

    private static byte[] token(int size, int seed) {
        byte[] t = new byte[size];
        // Produces deterministic bytes seed, seed+7, seed+14 and so on, truncated to a byte, so
        // different seeds give different tokens.
        for (int i = 0; i < size; i++) t[i] = (byte) (seed + 7 * i);
        return t;
    }

    private static KeyStore keys() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // load(null) opens an AndroidKeyStore instance, and size counts its aliases.
        store.load(null);
        return store;
    }

    @Test
    public void writeReadDeleteAsTheGameDoes() throws Exception {
        byte[] token = token(72, 1);
        RememberedTokenStore.write(game, token);
        byte[] first = Files.readAllBytes(file.toPath());
        RememberedTokenStore.write(game, token);
        byte[] second = Files.readAllBytes(file.toPath());
        // A 72-byte token becomes a 104-byte file.
        assertEquals(104, second.length);
        // The 8 token bytes at offset 16 must not appear verbatim anywhere in the file.
        assertFalse(new String(second, "ISO-8859-1").contains(new String(token, 16, 8, "ISO-8859-1")));
        // Bytes 4 to 15 differ between two writes of the same token, so each write puts fresh
        // bytes there.
        assertFalse(Arrays.equals(Arrays.copyOfRange(first, 4, 16), Arrays.copyOfRange(second, 4, 16)));
        assertArrayEquals(token, RememberedTokenStore.read(game));
        // Two writes share one key, and delete removes both the file and the key.
        assertEquals(1, keys().size());
        RememberedTokenStore.delete(game);
        assertNull(RememberedTokenStore.read(game));
        assertFalse(file.exists());
        assertEquals(0, keys().size());
    }

    @Test
    public void readRefusesShortLongForeignOrAlteredRecords() throws Exception {
        RememberedTokenStore.write(game, token(72, 2));
        byte[] good = Files.readAllBytes(file.toPath());
        byte[] header = good.clone(), altered = good.clone();
        // The three IOException cases share one message: one byte short (103), one byte long
        // (105), and byte 3 changed to 2.
        header[3] = 2;
        // Flipping one bit at offset 60 keeps the length and header valid, so read fails with
        // GeneralSecurityException instead of the IOException above.
        altered[60] ^= 1;
        for (byte[] bad : new byte[][] {Arrays.copyOf(good, 103), Arrays.copyOf(good, 105), header}) {
            Files.write(file.toPath(), bad);
            assertEquals("Invalid encrypted token file.",
                    assertThrows(IOException.class, () -> RememberedTokenStore.read(game)).getMessage());
        }
        Files.write(file.toPath(), altered);
        assertThrows(GeneralSecurityException.class, () -> RememberedTokenStore.read(game));
        // Once the good bytes are restored, the token reads again, so the failed reads left the
        // store usable.
        Files.write(file.toPath(), good);
        assertArrayEquals(token(72, 2), RememberedTokenStore.read(game));
    }

    @Test
    public void wrongSizeOrFailedWriteKeepsEarlierRecord() throws Exception {
        RememberedTokenStore.write(game, token(72, 3));
        // Tokens of 71 or 73 bytes are refused.
        assertThrows(IOException.class, () -> RememberedTokenStore.write(game, token(71, 4)));
        assertThrows(IOException.class, () -> RememberedTokenStore.write(game, token(73, 4)));
        // A directory sitting at the .new path makes the next write fail, yet the earlier token
        // must still read back afterwards.
        assertTrue(new File(file.getPath() + ".new").mkdir());
        assertThrows(IOException.class, () -> RememberedTokenStore.write(game, token(72, 5)));
        assertArrayEquals(token(72, 3), RememberedTokenStore.read(game));
    }

    @Test
    public void readWithKeyGoneFailsAndCreatesNoKey() throws Exception {
        RememberedTokenStore.write(game, token(72, 6));
        KeyStore store = keys();
        // Removes every alias so the token's key is gone.
        for (String alias : Collections.list(store.aliases())) store.deleteEntry(alias);
        // read then fails with a sign-in message and must not create a replacement key, as the
        // zero count shows. A later write does create a key and works again.
        assertEquals("Token key is unavailable. Sign in again.",
                assertThrows(IOException.class, () -> RememberedTokenStore.read(game)).getMessage());
        assertEquals(0, keys().size());
        RememberedTokenStore.write(game, token(72, 7));
        assertArrayEquals(token(72, 7), RememberedTokenStore.read(game));
    }
}
