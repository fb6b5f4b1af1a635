/*
 * Encrypts the password buffer held in memory. Each SecType gets one random key, created on first
 * use or by initAsync and kept in a static map guarded by the class lock. encrypt draws a fresh
 * IV, prepends it to the cipher output and Base64-encodes the result. decrypt splits the IV back
 * off with the same type's ivLength. Keys are never written out, so only the running process can
 * decrypt a ciphertext.
 */
package com.misarel.safekb.sec;

import android.util.Base64;

import com.misarel.safekb.log.SafeKBLog;

import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.EnumMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * 密码缓冲区的内存加密：每种安全类型在进程内生成一把随机密钥，密文为 Base64(IV + 密文)
 */
public class SafeKBCrypter {

    /**
     * ivLength equals the cipher's block size, 16 bytes for AES and 8 for DESede, because CBC
     * needs a full-block IV.
     */
    public enum SecType {
        AES("AES", "AES/CBC/PKCS5Padding", 128, 16),
        DESEDE("DESede", "DESede/CBC/PKCS5Padding", 168, 8);

        final String keyAlgorithm;
        final String transformation;
        final int keyBits;
        final int ivLength;

        SecType(String keyAlgorithm, String transformation, int keyBits, int ivLength) {
            this.keyAlgorithm = keyAlgorithm;
            this.transformation = transformation;
            this.keyBits = keyBits;
            this.ivLength = ivLength;
        }
    }

    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * One SecureRandom serves both key generation and IVs.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Entries are read and written only inside the synchronized keyFor.
     */
    private static final Map<SecType, SecretKey> KEYS = new EnumMap<SecType, SecretKey>(SecType.class);

    /**
     * Generates the keys on a background thread; encrypt and decrypt wait for it or generate them
     * themselves when called first.
     */
    public static void initAsync() {
        new Thread() {
            @Override
            public void run() {
                for (SecType type : SecType.values()) keyFor(type);
            }
        }.start();
    }

    /**
     * The method is synchronized, so the initAsync thread and a first encrypt cannot both generate
     * a key for the same type; the later caller waits and reuses the stored one.
     */
    private static synchronized SecretKey keyFor(SecType type) {
        SecretKey key = KEYS.get(type);
        if (key == null) {
            try {
                KeyGenerator generator = KeyGenerator.getInstance(type.keyAlgorithm);
                generator.init(type.keyBits, RANDOM);
                key = generator.generateKey();
                KEYS.put(type, key);
            } catch (Exception e) {
                // Nothing is stored on failure, so the next call tries again.
                throw new IllegalStateException("No key for " + type, e);
            }
        }
        return key;
    }

    /**
     * Empty text stays empty, so an empty ciphertext always means an empty password.
     */
    public static String encrypt(CharSequence plain, SecType type) {
        if (plain == null || plain.length() == 0) return "";
        try {
            byte[] iv = new byte[type.ivLength];
            // A fresh IV on every call makes the same password encrypt to a different string each
            // time.
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(type.transformation);
            cipher.init(Cipher.ENCRYPT_MODE, keyFor(type), new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(plain.toString().getBytes(UTF8));
            byte[] out = new byte[iv.length + body.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(body, 0, out, iv.length, body.length);
            // For "abc" with AES, 3 bytes pad to 16, plus the 16-byte IV gives 32 bytes, which is
            // 44 Base64 characters; with DESede it is 8 + 8 bytes, 24 characters.
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            // Encryption failures are thrown, unlike decrypt, which logs them and returns an empty
            // string.
            throw new IllegalStateException("encrypt failed", e);
        }
    }

    /**
     * Text that is empty or was not made by encrypt with the same type gives "".
     */
    public static String decrypt(String encrypted, SecType type) {
        if (encrypted == null || encrypted.length() == 0) return "";
        try {
            byte[] in = Base64.decode(encrypted, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(type.transformation);
            // The first ivLength bytes are the IV; input shorter than that throws and ends in the
            // catch below.
            cipher.init(Cipher.DECRYPT_MODE, keyFor(type), new IvParameterSpec(in, 0, type.ivLength));
            // The body runs from ivLength to the end, so its length is the total minus the IV.
            return new String(cipher.doFinal(in, type.ivLength, in.length - type.ivLength), UTF8);
        } catch (Exception e) {
            SafeKBLog.error("decrypt failed", e);
            return "";
        }
    }
}
