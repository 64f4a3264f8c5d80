/*
 * Checks a downloaded APK against a signed release policy. It first parses the raw
 * end-of-central-directory record and every central entry to require one disk, no ZIP64, the exact
 * entry count and no symbolic links. It then reopens the file with ZipFile and checks every entry
 * name for safety and uniqueness. Declared sizes must sum exactly to the policy's expanded size,
 * every native library must be an ARM64 ELF, and lib/arm64-v8a/libil2cpp.so must be present. Each
 * check is passed to StrictJson.need with its rejection message.
 */
package uk.co.welvevel.zalnero.updater;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.text.Normalizer;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class NativeApkContents {
    static void inspect(File apk, NativeReleasePolicy.Release release) throws Exception {
        // The raw directory scan runs first, so the count and symlink checks do not depend on how
        // ZipFile reads the archive.
        centralAttributes(apk, release.entries);
        try (ZipFile zip = new ZipFile(apk)) {
            StrictJson.need(zip.size() == release.entries, "APK entry count differs from signed policy.");
            Set<String> names = new HashSet<>(); boolean core = false; long total = 0;
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
                ZipEntry entry = entries.nextElement(); String name = entry.getName();
                // Dropping the trailing slash makes a directory "a/" and a file "a" collide as
                // duplicates.
                if (name.endsWith("/")) name = name.substring(0, name.length() - 1);
                // A name must be 1 to 240 characters in NFC form, with no leading slash,
                // backslash, colon, percent, control character or any of the characters in the
                // quoted list.
                StrictJson.need(name.length() > 0 && name.length() <= 240 && !name.startsWith("/") && !name.contains("\\") && !name.contains(":") && !name.contains("%") && name.chars().noneMatch(character -> Character.isISOControl(character) || "<>\"|?*".indexOf(character) >= 0) && Normalizer.isNormalized(name, Normalizer.Form.NFC), "Unsafe APK entry.");
                // The limit of -1 keeps empty pieces, so "a//b" fails the empty-component check.
                for (String component : name.split("/", -1)) {
                    // Reserved device names are rejected case-insensitively, with or without an
                    // extension, for example "nul.txt" or "COM1".
                    StrictJson.need(!component.isEmpty() && !component.equals(".") && !component.equals("..") && component.trim().equals(component) && !component.endsWith(".") && !component.matches("(?i)(CON|PRN|AUX|NUL|COM[1-9]|LPT[1-9])(?:\\..*)?"), "Unsafe APK entry component.");
                }
                StrictJson.need(names.add(name) && entry.getSize() >= 0, "Duplicate or unknown-size APK entry.");
                // addExact throws ArithmeticException on overflow rather than wrapping.
                total = Math.addExact(total, entry.getSize());
                // Checked after each entry, so the scan stops as soon as the running total passes
                // the policy.
                StrictJson.need(total <= release.expanded, "APK expansion exceeds signed policy.");
                if (name.startsWith("lib/") && name.endsWith(".so")) {
                    StrictJson.need(name.startsWith("lib/arm64-v8a/"), "Unexpected native APK ABI.");
                    try (InputStream input = zip.getInputStream(entry)) {
                        byte[] header = new byte[20]; int read = 0;
                        // The loop handles short reads and stops at end of stream, leaving read
                        // below 20 for short files.
                        while (read < header.length) { int count = input.read(header, read, header.length - read); if (count <= 0) break; read += count; }
                        // 64-bit little-endian ELF for AArch64 (e_machine 0xb7)
                        StrictJson.need(read == 20 && header[0] == 0x7f && header[1] == 'E' && header[2] == 'L' && header[3] == 'F' && header[4] == 2 && header[5] == 1 && (header[18] & 0xff) == 0xb7 && header[19] == 0, "APK native ELF architecture rejected.");
                    }
                    if (name.equals("lib/arm64-v8a/libil2cpp.so")) core = true;
                }
            }
            // The total must match exactly, not just stay within the policy.
            StrictJson.need(core && total == release.expanded, "APK ARM64 inventory is incomplete.");
        }
    }
    private static long u32(byte[] bytes, int offset) { return (bytes[offset] & 255L) | ((bytes[offset + 1] & 255L) << 8) | ((bytes[offset + 2] & 255L) << 16) | ((bytes[offset + 3] & 255L) << 24); }
    private static int u16(byte[] bytes, int offset) { return (bytes[offset] & 255) | ((bytes[offset + 1] & 255) << 8); }
    private static void centralAttributes(File apk, int expected) throws Exception {
        try (RandomAccessFile file = new RandomAccessFile(apk, "r")) {
            // 65557 is the 22-byte end record plus the largest possible 65535-byte comment.
            int tail = (int) Math.min(file.length(), 65_557L); StrictJson.need(tail >= 22, "Truncated APK directory.");
            byte[] buffer = new byte[tail]; long start = file.length() - tail; file.seek(start); file.readFully(buffer);
            int eocd = -1;
            // Scans backwards for the end-record signature whose comment length ends exactly at
            // the file end; with no comment, it must be the last 22 bytes.
            for (int offset = buffer.length - 22; offset >= 0; offset--) if (u32(buffer, offset) == 0x06054b50L && offset + 22 + u16(buffer, offset + 20) == buffer.length) { eocd = offset; break; }
            // The disk numbers at offsets 4 and 6 must be zero, and both entry counts must equal
            // the policy count.
            StrictJson.need(eocd >= 0 && u16(buffer, eocd + 4) == 0 && u16(buffer, eocd + 6) == 0 && u16(buffer, eocd + 8) == expected && u16(buffer, eocd + 10) == expected, "Split or mismatched APK directory rejected.");
            // 0xffffffff in either field marks ZIP64. The directory must end exactly where the end
            // record begins; end is that record's absolute file offset.
            long directory = u32(buffer, eocd + 16), size = u32(buffer, eocd + 12), end = start + eocd; StrictJson.need(directory != 0xffff_ffffL && size != 0xffff_ffffL && directory + size == end, "ZIP64 or inconsistent APK directory rejected.");
            file.seek(directory); byte[] record = new byte[46];
            for (int index = 0; index < expected; index++) {
                // Each record needs the central-header signature and disk-start number 0.
                StrictJson.need(file.getFilePointer() + record.length <= end, "APK directory bound."); file.readFully(record); StrictJson.need(u32(record, 0) == 0x02014b50L && u16(record, 34) == 0, "APK directory entry rejected.");
                // The top 16 bits of the external attributes hold the Unix mode, where file type
                // 0xa000 is a symbolic link.
                StrictJson.need((u32(record, 38) >>> 16 & 0xf000) != 0xa000, "APK symbolic links are forbidden.");
                // Skips the name, extra and comment fields, whose lengths sit at offsets 28, 30
                // and 32.
                long next = file.getFilePointer() + u16(record, 28) + u16(record, 30) + u16(record, 32); StrictJson.need(next <= end, "APK directory field bound."); file.seek(next);
            }
            // No bytes may sit between the last record and the end record.
            StrictJson.need(file.getFilePointer() == end, "Unexpected APK central-directory content.");
        }
    }
    private NativeApkContents() {}
}
