package cn.ixvaren.android.utils.aes;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (ECB, PKCS5 padding) of a UTF-8 string, as Base64 text.
 * The key the server expects is not in the code: it is read from the system property
 * "cn.ixvaren.aes.key" (16, 24 or 32 bytes); without it encrypt fails.
 */
public class AesUtil {

    private static final String KEY_PROPERTY = "cn.ixvaren.aes.key";

    public static String encrypt(String content) {
        String key = System.getProperty(KEY_PROPERTY);
        if (key == null) {
            throw new IllegalStateException("no AES key: set the system property " + KEY_PROPERTY);
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            byte[] encrypted = cipher.doFinal(content.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
