/*
 * Test helpers that give each Robolectric test a fresh Config singleton, bound to that test's own
 * application and to a storage configuration named "ixvaren". They also wait for background work
 * by pumping the main looper until a condition holds.
 */
package cn.ixvaren.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import cn.ixvaren.config.Config;
import cn.ixvaren.config.storage.StorageConfiguration;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * Test plumbing for the library tests: a fresh Config singleton bound to the current test's
 * application (the singleton outlives one Robolectric test), and waiting for background work.
 */
public final class LibsTestSupport {

    private LibsTestSupport() {
    }

    /** Re-initialises Config with this test's application and a storage configuration "ixvaren". */
    public static Config initConfig() {
        try {
            // Config keeps its singleton in a private static field named instance. Clearing it
            // makes Config.init build a new one for this test's application instead of returning
            // the previous test's.
            Field instance = Config.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Context app = RuntimeEnvironment.getApplication();
        Config config = Config.init(app);
        config.initStorageConfiguration(new StorageConfiguration.Builder("ixvaren").build());
        return config;
    }

    /** Runs the main looper until the condition holds (background threads post to it), at most 10 s. */
    public static void idleUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            // Background threads deliver results by posting to the main looper, so the looper must
            // be idled here or the condition could never turn true.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last idle runs anything posted in the same round after the condition turned true,
        // before the caller starts asserting.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
