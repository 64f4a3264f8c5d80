/*
 * Verifies built-in assets against a manifest whose own SHA-256 must equal SHA256. It then walks
 * each manifest line, made of a tab-separated path, byte size and lowercase hex digest, and hashes
 * that asset in 64 KiB chunks. Any mismatch throws, so the caller gets either a fully matching
 * asset set or an exception.
 */
package uk.co.welvevel.zalnero.gecko;

import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** Checks built-in assets against a pinned manifest of sizes and SHA-256 digests. */
final class AssetPins {
    static final String SHA256 =
            "902bd145bd95a34f11718e5fdbb47485dee3cf7efce214a579af4e57a47f3b4b";

    static void verify(final AssetManager assets) throws Exception {
        final byte[] manifest;
        try (InputStream stream = assets.open("zalnero-gecko-assets.sha256")) {
            manifest = bounded(stream, 2097152);
        }
        // The manifest hash is checked before any parsing, so every path, size and digest used
        // below comes from these fixed bytes.
        if (!hash(manifest).equals(SHA256)) {
            throw new IOException("Built-in asset manifest pin differs.");
        }
        final Set<String> seen = new HashSet<>();
        long total = 0;
        for (final String line : new String(manifest, StandardCharsets.UTF_8).split("\n")) {
            final String[] field = line.split("\t", -1);
            // Paths must sit under one of the two asset folders, contain no "..", and appear only
            // once. Splitting with -1 keeps empty fields, so a line missing its digest fails the
            // count of three, as does a blank line inside the manifest.
            if (field.length != 3 || !field[0].matches("(?:zalnero-gecko-hud|zalnero-gecko-media)/[A-Za-z0-9_./ -]+") ||
                    field[0].contains("..") ||
                    !seen.add(field[0]) ||
                    !field[2].matches("[a-f0-9]{64}")) {
                throw new IOException("Invalid built-in asset manifest.");
            }
            final long expected = Long.parseLong(field[1]);
            // Each asset may be at most 64 MiB, and the running total at most 512 MiB. A
            // non-numeric size throws from parseLong.
            if (expected < 0L || expected > 67108864L || (total += expected) > 536870912L) {
                throw new IOException("Built-in asset budget exceeded.");
            }
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long size = 0L;
            try (InputStream stream = assets.open(field[0])) {
                final byte[] chunk = new byte[65536];
                for (int r; (r = stream.read(chunk)) != -1;) {
                    // Stops as soon as the stream passes the declared size, instead of hashing an
                    // oversized asset to its end.
                    if ((size += r) > expected) throw new IOException("Built-in asset grew.");
                    digest.update(chunk, 0, r);
                }
            }
            if (size != expected || !hex(digest.digest()).equals(field[2])) {
                throw new IOException("Built-in asset differs from its pinned bytes.");
            }
        }
    }

    static String hash(final byte[] data) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    /**
     * Masking each signed byte with 0xff makes -1 print as "ff". The lowercase output matches the
     * manifest digest pattern.
     */
    static String hex(final byte[] bytes) {
        final StringBuilder builder = new StringBuilder();
        for (final byte value : bytes) {
            builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return builder.toString();
    }

    static byte[] bounded(final InputStream stream, final int limit) throws Exception {
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        final byte[] chunk = new byte[8192];
        for (int read; (read = stream.read(chunk)) != -1;) {
            // Exactly limit bytes are accepted; one more byte throws.
            if (output.size() + read > limit) throw new IOException("Byte bound exceeded.");
            output.write(chunk, 0, read);
        }
        return output.toByteArray();
    }

    private AssetPins() {}
}
