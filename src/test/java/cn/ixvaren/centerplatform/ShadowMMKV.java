/*
 * Keeps every encoded string in one static map, so all MMKV handles share the same data.
 * Robolectric calls the resetter between tests to empty it.
 */
package cn.ixvaren.centerplatform;

import android.content.Context;

import com.tencent.mmkv.MMKV;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * MMKV's native library (libmmkv.so) does not load on the JVM, so under Robolectric the calls the
 * app makes (initialize, defaultMMKV, encode/decodeString) are served by a map that lives as long
 * as the test. Enabled for every test in src/test/resources/robolectric.properties
 * (instrumentedPackages=com.tencent.mmkv, shadows=cn.ixvaren.centerplatform.ShadowMMKV).
 */
@Implements(MMKV.class)
public class ShadowMMKV {

    /**
     * Concurrent because app work under test runs on background threads as well as the main
     * looper.
     */
    private static final Map<String, String> STRINGS = new ConcurrentHashMap<>();

    @Implementation
    protected static String initialize(Context context) {
        // Only builds the directory path; nothing is created on disk.
        return context.getFilesDir().getAbsolutePath() + "/mmkv";
    }

    @Implementation
    protected static MMKV defaultMMKV() {
        // Builds an MMKV through its long-argument constructor; the shadowed methods never read
        // that handle.
        return ReflectionHelpers.callConstructor(MMKV.class, ClassParameter.from(long.class, 1L));
    }

    @Implementation
    protected boolean encode(String key, String value) {
        // A null value removes the key, so decodeString then returns null for it.
        if (value == null) {
            STRINGS.remove(key);
        } else {
            STRINGS.put(key, value);
        }
        return true;
    }

    @Implementation
    protected String decodeString(String key) {
        return STRINGS.get(key);
    }

    @Resetter
    public static void reset() {
        // Runs between tests, so auth cached in one test cannot leak into the next.
        STRINGS.clear();
    }
}
