/*
 * Shuffles a key string with SecureRandom so that every arrangement of its characters is equally
 * likely.
 */
package com.misarel.safekb.keyboard;

import java.security.SecureRandom;

/**
 * 打乱按键字符的顺序，使按键位置无法从触摸坐标推算
 */
public class CharShuffler {
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Returns the characters unchanged when random is false, otherwise a Fisher-Yates shuffle of them.
     */
    public static String shuffle(String chars, boolean random) {
        if (!random || chars == null) return chars;
        char[] array = chars.toCharArray();
        for (int i = array.length - 1; i > 0; i--) {
            // j runs over 0..i inclusive, so for "abc" the first step swaps index 2 with index 0,
            // 1 or 2.
            int j = RANDOM.nextInt(i + 1);
            char c = array[i];
            array[i] = array[j];
            array[j] = c;
        }
        return new String(array);
    }
}
