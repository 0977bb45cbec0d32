/*
 * Checks that an exception nobody catches on any thread is logged once by the app and still
 * reaches the handler set in CdmTestApplication.
 */
package com.cytavex.cdmwizard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/** What the application sets up for every job at its start. */
@RunWith(RobolectricTestRunner.class)
public class CdmApplicationTest {
    private static final Object SERVER = AppDriver.SERVER;

    @Test
    public void anUncaughtExceptionIsLoggedAndStillEndsTheProcess() throws InterruptedException {
        IllegalStateException crash = new IllegalStateException("crash");
        Thread thread = new Thread(() -> {
            throw crash;
        });
        thread.start();
        thread.join();
        // Joining guarantees the dying thread has run the handler, so the field holds the very
        // same exception.
        assertSame(crash, CdmTestApplication.handedToSystem);
        // The app logs exactly one line under this tag before passing the exception on.
        assertEquals(1, ShadowLog.getLogsForTag("Uncaught Exception").size());
    }
}
