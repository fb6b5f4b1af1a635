/*
 * Encrypts a string with the key read from app resources through Config and returns Base64 text
 * without line breaks.
 */
package cn.ixvaren.android.utils.aes;

import android.util.Base64;

import cn.ixvaren.R;
import cn.ixvaren.config.Config;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (ECB, PKCS5 padding) of a UTF-8 string, as Base64 text.
 * The key the server expects is the setting aes_key in res (values; 16, 24 or 32 bytes).
 */
public class AesUtil {

    public static String encrypt(String content) {
        String key = Config.getInstance().getContext().getString(R.string.aes_key);
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            byte[] encrypted = cipher.doFinal(content.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            // Any failure, including a key of the wrong length or null content, surfaces as an
            // unchecked IllegalStateException that carries the cause.
            throw new IllegalStateException(e);
        }
    }
}
