/*
 * Checks that bytes form an SWF file whose header length matches its content. The uncompressed "F"
 * form must be exactly the declared size. The zlib "C" form, version 6 or later, must inflate to
 * exactly the declared size with no trailing input.
 */
package uk.co.welvevel.zalnero.gecko;

import java.util.zip.Inflater;

final class SwfBoundary {
    static boolean valid(byte[] bytes) {
        // Byte 3 is the version and must be 1 to 50; input is capped at 16 MiB.
        if (bytes == null || bytes.length < 8 || bytes.length > 16_777_216 || bytes[1] != 'W' || bytes[2] != 'S' || bytes[3] < 1 || bytes[3] > 50) return false;
        // Declared length is an unsigned little-endian 32-bit value that counts the 8-byte header.
        long declared = (bytes[4] & 255L) | ((bytes[5] & 255L) << 8) | ((bytes[6] & 255L) << 16) | ((bytes[7] & 255L) << 24);
        if (declared < 8 || declared > 67_108_864) return false;
        if (bytes[0] == 'F') return declared == bytes.length;
        if (bytes[0] != 'C' || bytes[3] < 6 || bytes.length < 14) return false;
        // zlib header: deflate method, window size, checksum, no preset dictionary
        int cmf = bytes[8] & 255, flg = bytes[9] & 255;
        // For example, CMF 0x78 with FLG 0x9c gives 0x789c = 30876 = 31 × 996, so it passes.
        if ((cmf & 15) != 8 || (cmf >>> 4) > 7 || ((cmf << 8) + flg) % 31 != 0 || (flg & 32) != 0) return false;
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(bytes, 8, bytes.length - 8);
            byte[] scratch = new byte[65_536];
            // Starts at 8 because the declared length includes the uncompressed header.
            long produced = 8;
            while (!inflater.finished()) {
                int count = inflater.inflate(scratch);
                // Zero output while not finished means truncated input or a needed dictionary;
                // rejecting it here also stops an endless loop.
                if (count == 0) {
                    if (!inflater.finished()) return false;
                    break;
                }
                produced += count;
                if (produced > declared || produced > 67_108_864) return false;
            }
            // No remaining input means nothing trails the zlib stream.
            return produced == declared && inflater.getRemaining() == 0;
        } catch (Exception error) {
            return false;
        } finally {
            inflater.end();
        }
    }
    private SwfBoundary() {}
}
