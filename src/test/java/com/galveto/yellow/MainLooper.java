/*
 * Polls a condition every 10 ms for up to 30 seconds and drains the main looper before each check,
 * so work that background threads post to the main thread runs. If the condition never holds, the
 * test fails with "timed out".
 */
package com.galveto.yellow;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/**
 * Test helper: waits for background work (loaders, tasks, the listings server) while running what
 * it posts to the main thread.
 */
public final class MainLooper {

    private MainLooper() {
    }

    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
