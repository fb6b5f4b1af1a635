/*
 * Encodes bytes to Base64 text and decodes it back with the JDK's java.util.Base64 codecs.
 */
package cn.ixvaren.java.utils;

import java.nio.charset.StandardCharsets;

/**
 * Standard Base64 (RFC 4648 alphabet, with padding).
 */
public class Base64 {

    public static String encodeBytes(byte[] source) {
        // Uses the basic encoder: one line with no breaks, padded with "=".
        return java.util.Base64.getEncoder().encodeToString(source);
    }

    /**
     * Decodes Base64 text; line breaks and other characters outside the alphabet are skipped.
     */
    public static byte[] decode(String s) {
        // A null string throws NullPointerException at getBytes.
        return java.util.Base64.getMimeDecoder().decode(s.getBytes(StandardCharsets.US_ASCII));
    }
}
