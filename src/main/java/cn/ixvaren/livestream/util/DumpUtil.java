/*
 * Formats byte arrays as lowercase hex, two characters per byte, and writes them with their length
 * to the verbose Android log.
 */
package cn.ixvaren.livestream.util;

import android.util.Log;

/**
 * byte[]->hex string
 */
public class DumpUtil {

    private final static String HEX = "0123456789abcdef";

    public static String toHex(byte[] buf) {
        StringBuilder result = new StringBuilder(2 * buf.length);
        for (byte b : buf) {
            // The high nibble comes first. Masking after the shift drops sign extension, so byte
            // -1 gives "ff".
            result.append(HEX.charAt((b >> 4) & 0x0f)).append(
                    HEX.charAt(b & 0x0f));
        }
        return result.toString();
    }

    public static void echoHex(String tag, final String label, byte[] buf) {
        Log.v(tag, label + ": " + toHex(buf));
        Log.v(tag, label + ".length = " + buf.length);
    }

    public static void echoHex(String tag, byte[] buf) {
        Log.v(tag, toHex(buf));
        Log.v(tag, "length = " + buf.length);
    }

}
