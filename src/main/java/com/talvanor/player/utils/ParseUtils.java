package com.talvanor.player.utils;

/**
 * Byte helpers for the stream heads, the private protocol and the cache file. 4-byte integers
 * are big-endian, except bytesToIntLittle.
 */
public class ParseUtils {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /** Big-endian int from b[off..off+3]. */
    public static int byteArrayToInt(byte[] b, int off) {
        // & 0xFF stops sign extension, without which a byte such as 0x80 would fill the upper bits
        // with ones. Bytes 00 00 01 02 give 258.
        return (b[off] & 0xFF) << 24 | (b[off + 1] & 0xFF) << 16 | (b[off + 2] & 0xFF) << 8 | (b[off + 3] & 0xFF);
    }

    /** Little-endian int from b[off..off+3]. */
    public static int bytesToIntLittle(byte[] b, int off) {
        // The same value stored low byte first, 02 01 00 00, gives 258 here.
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | (b[off + 3] & 0xFF) << 24;
    }

    /** 4 bytes, big-endian: the inverse of byteArrayToInt. */
    public static byte[] intToByteArray(int v) {
        byte[] b = new byte[4];
        intToByteArrayByCopy(v, b, 0);
        return b;
    }

    /** Writes v big-endian at dst[off..off+3]. */
    public static void intToByteArrayByCopy(int v, byte[] dst, int off) {
        // Unsigned shifts; the byte cast keeps only the low 8 bits of each.
        dst[off] = (byte) (v >>> 24);
        dst[off + 1] = (byte) (v >>> 16);
        dst[off + 2] = (byte) (v >>> 8);
        dst[off + 3] = (byte) v;
    }

    /** Writes the low 16 bits of v big-endian at dst[off], dst[off+1]. */
    public static void intTo2BytesAndCopy(int v, byte[] dst, int off) {
        // Bits above 16 are dropped: 0x12345 writes 23 45.
        dst[off] = (byte) (v >>> 8);
        dst[off + 1] = (byte) v;
    }

    /** Hex text to bytes, either case; two characters a byte. */
    public static byte[] hexStrToBytes(String hex) {
        // An odd length ignores the last character; a pair that is not hex throws
        // NumberFormatException.
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            // parseInt gives 0..255, and the cast turns 128..255 into negative bytes.
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    /** Plain lower-case hex; null gives null. */
    public static String bytesToHexString(byte[] b) {
        if (b == null) return null;
        char[] out = new char[b.length * 2];
        for (int i = 0; i < b.length; i++) {
            // A negative byte shifts in sign bits; & 0xF keeps only the high nibble.
            out[2 * i] = HEX[(b[i] >> 4) & 0xF];
            out[2 * i + 1] = HEX[b[i] & 0xF];
        }
        return new String(out);
    }

    /**
     * Hex dump for logs, each byte followed by '-', e.g. "aa-bb-b9-0b-". Callers build it on every
     * read, so it stays a single pass; null gives "null".
     */
    public static String bytesToHexStringLog(byte[] b) {
        if (b == null) return "null";
        // An empty array gives an empty string, not "null".
        char[] out = new char[b.length * 3];
        for (int i = 0; i < b.length; i++) {
            out[3 * i] = HEX[(b[i] >> 4) & 0xF];
            out[3 * i + 1] = HEX[b[i] & 0xF];
            out[3 * i + 2] = '-';
        }
        return new String(out);
    }
}
