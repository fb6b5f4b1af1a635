/*
 * Produces MD5 digests as hex strings in three ways. MD5 returns upper-case hex and MD52LoweerCase
 * lower-case hex; both encode the input with the platform default charset and return null after
 * printing the stack trace if anything throws, including for a null input. md5 instead uses only
 * the low 8 bits of each char, returns lower-case hex and rethrows a lookup failure as
 * RuntimeException.
 */
package cn.ixvaren.java.utils;

import java.security.MessageDigest;

public class MD5Util {
    public final static String MD5(String s) {
        char hexDigits[] = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8',
                '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        try {
            // getBytes uses the platform default charset, so non-ASCII input can hash differently
            // on platforms with different defaults.
            byte[] btInput = s.getBytes();
            // 获得MD5摘要算法的 MessageDigest 对象
            MessageDigest mdInst = MessageDigest.getInstance("MD5");
            // 使用指定的字节更新摘要
            mdInst.update(btInput);
            // 获得摘要
            byte[] md = mdInst.digest();
            // 把摘要转换成十六进制的字符串形式
            int j = md.length;
            // The 16-byte digest becomes 32 hex characters. The byte is promoted to int with sign
            // extension, but >>> 4 followed by & 0xf still isolates the high nibble, so a byte of
            // 0xA7 (-89) yields 'A' then '7'.
            char str[] = new char[j * 2];
            int k = 0;
            for (int i = 0; i < j; i++) {
                byte byte0 = md[i];
                str[k++] = hexDigits[byte0 >>> 4 & 0xf];
                str[k++] = hexDigits[byte0 & 0xf];
            }

            return new String(str);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    public final static String MD52LoweerCase(String s) {
        char hexDigits[] = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8',
                '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        try {
            // Same steps as MD5, differing only in the lower-case digit table.
            byte[] btInput = s.getBytes();
            // 获得MD5摘要算法的 MessageDigest 对象
            MessageDigest mdInst = MessageDigest.getInstance("MD5");
            // 使用指定的字节更新摘要
            mdInst.update(btInput);
            // 获得摘要
            byte[] md = mdInst.digest();
            // 把摘要转换成十六进制的字符串形式
            int j = md.length;
            char str[] = new char[j * 2];
            int k = 0;
            for (int i = 0; i < j; i++) {
                byte byte0 = md[i];
                str[k++] = hexDigits[byte0 >>> 4 & 0xf];
                str[k++] = hexDigits[byte0 & 0xf];
            }

            return new String(str);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    public static String md5(String string) {
        MessageDigest mdInst;
        try {
            mdInst = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // 每个字符只取低8位作为输入字节
        char[] cc = string.toCharArray();
        byte[] b = new byte[cc.length];
        // Casting to byte drops each char's high byte, so two chars that differ only above the low
        // 8 bits feed the digest identical input.
        for (int i = 0; i < cc.length; i++)
            b[i] = (byte) cc[i];

        byte[] hash = mdInst.digest(b);

        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte bt : hash) {
            // Integer.toHexString omits leading zeros, so bytes below 0x10 get an explicit '0' to
            // keep two digits each: 0x0A becomes "0a".
            if ((bt & 0xFF) < 0x10)
                hex.append("0");
            hex.append(Integer.toHexString(bt & 0xFF));
        }
        return hex.toString();
    }
}
