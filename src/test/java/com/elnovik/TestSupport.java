package com.elnovik;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elnovik.stubserver.StubServer;

import java.util.concurrent.Callable;

/** Shared by the tests: the server stand-in, and waiting for background work to reach the main thread. */
public final class TestSupport {

    private TestSupport() {
    }

    public static StubServer server() {
        // Tests call this both to start the stub server and to read the requests it has received.
        return StubServer.start();
    }

    /** Runs the main looper until the condition holds; fails after 20 s. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        // A wall-clock deadline, 20000 ms from now.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Idles before each check, so results posted by background threads run first.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not met in 20 s");
            }
            // The pause gives background threads time to post their results.
            Thread.sleep(20);
        }
    }
}
