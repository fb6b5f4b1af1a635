/*
 * Encrypts and decrypts strings with DES in CBC mode, using a key built from SECRET_KEY and the
 * shared IV. Ciphertext is exchanged as Base64 text and plaintext as UTF-8 bytes. Each call builds
 * its own key and Cipher, so calls share no mutable state, and any failure is logged and becomes a
 * null result.
 */
package com.talnetec.ixvaren.util;

import cn.ixvaren.java.utils.Base64;

import com.talnetec.ixvaren.App;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * 对接数据的加密/解密实现
 */
public class Des3Util {

    //加密工具，算法/模式/填充

    //"算法/模式/补码方式"
    public static final String ALGORITHM_5 = "DES/CBC/PKCS5Padding";
    /**
     * Transformations for the two-argument overloads; with NoPadding the UTF-8 input length must
     * be a multiple of 8 bytes, or doFinal throws and null is returned.
     */
    public static final String ALGORITHM_NO = "DES/CBC/NoPadding";
    //密钥
    private static final String SECRET_KEY = "CHANGEME";

    private static final String ENCODING = "utf-8";

    /**
     * Shared by all four methods, so text encrypted here decrypts only with this same IV.
     */
    private static final byte[] IV = { 0, 0, 0, 0, 0, 0, 0, 0 };

    /**
     * 加密
     *
     * @param data 源字符串
     * @return 返回加密后的字符串
     */
    public static String encode(String data) {
        String result = null;
        try {
            // DESKeySpec takes the first 8 bytes of SECRET_KEY in the platform default encoding
            // and throws if fewer are present.
            DESKeySpec dks = new DESKeySpec(SECRET_KEY.getBytes());
            SecretKey sk = SecretKeyFactory.getInstance("des").generateSecret(dks);
            // 从中获取某个算法的 Cipher 对象
            Cipher cp = Cipher.getInstance(ALGORITHM_5);
            IvParameterSpec algorithmIV = new IvParameterSpec(IV);
            cp.init(Cipher.ENCRYPT_MODE, sk, algorithmIV);
            // The ciphertext bytes are Base64-encoded so the result can travel as text; decode
            // reverses both steps.
            result = Base64.encodeBytes(cp.doFinal(data.getBytes(ENCODING)));
        } catch (Exception e) {
            App.Logger.e("aaa", "aaa", e);
        }
        return result;
    }

    /**
     * 加密
     *
     * @param data 源字符串
     * @param algorithm 算法
     * @return 返回加密后的字符串
     */
    public static String encode(String data, String algorithm) {
        String result = null;
        try {
            DESKeySpec dks = new DESKeySpec(SECRET_KEY.getBytes());
            SecretKey sk = SecretKeyFactory.getInstance("des").generateSecret(dks);
            // 从中获取某个算法的 Cipher 对象
            Cipher cp = Cipher.getInstance(algorithm);
            IvParameterSpec algorithmIV = new IvParameterSpec(IV);
            cp.init(Cipher.ENCRYPT_MODE, sk, algorithmIV);
            result = Base64.encodeBytes(cp.doFinal(data.getBytes(ENCODING)));
        } catch (Exception e) {
            App.Logger.e("aaa", "aaa", e);
        }
        return result;
    }

    /**
     * 解密
     *
     * @param data 源字符串
     * @return 返回解密后的字符串
     */
    public static String decode(String data) {
        String result = null;
        try {
            DESKeySpec dks = new DESKeySpec(SECRET_KEY.getBytes());
            SecretKey sk = SecretKeyFactory.getInstance("des").generateSecret(dks);
            // 从中获取某个算法的 Cipher 对象
            Cipher cp = Cipher.getInstance(ALGORITHM_5);
            IvParameterSpec algorithmIV = new IvParameterSpec(IV);
            cp.init(Cipher.DECRYPT_MODE, sk, algorithmIV);
            // Base64 decoding comes first; bad Base64, a wrong key or bad padding all end in the
            // catch and a null return.
            byte[] bytes = cp.doFinal(Base64.decode(data));
            result = new String(bytes, ENCODING);
        } catch (Exception e) {
            App.Logger.e("aaa", "aaa", e);
        }
        return result;
    }


    /**
     * 解密
     *
     * @param data 源字符串
     * @param algorithm 算法
     * @return 返回解密后的字符串
     */
    public static String decode(String data, String algorithm) {
        String result = null;
        try {
            DESKeySpec dks = new DESKeySpec(SECRET_KEY.getBytes());
            SecretKey sk = SecretKeyFactory.getInstance("des").generateSecret(dks);
            // 从中获取某个算法的 Cipher 对象
            Cipher cp = Cipher.getInstance(algorithm);
            IvParameterSpec algorithmIV = new IvParameterSpec(IV);
            cp.init(Cipher.DECRYPT_MODE, sk, algorithmIV);
            byte[] bytes = cp.doFinal(Base64.decode(data));
            result = new String(bytes, ENCODING);
        } catch (Exception e) {
            App.Logger.e("aaa", "aaa", e);
        }
        return result;
    }
}
