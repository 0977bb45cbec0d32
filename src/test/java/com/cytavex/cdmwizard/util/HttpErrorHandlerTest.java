/*
 * Drives HttpErrorHandler.handleErrorRx with retrofit HttpExceptions built from a status and a
 * JSON body, and reads what it shows from ShadowToast after idling the main looper. One test
 * checks which bodies become a server message and which become the generic error. The other checks
 * that statuses and exceptions the handler does not take are thrown back as the same object, with
 * no toast.
 */
package com.cytavex.cdmwizard.util;

import android.app.Application;

import com.cytavex.cdmwizard.AppDriver;
import com.cytavex.cdmwizard.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;


import okhttp3.MediaType;
import okhttp3.ResponseBody;
import retrofit2.Response;
import retrofit2.adapter.rxjava.HttpException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The branches behind every job's error messages that the jobs' own runs (network, 404, 400, 5xx,
 * a 401 body) leave out: the parsed 422 list, a body that is no error list, and failures that are
 * not the handler's to show. Without an activity the message is a toast.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpErrorHandlerTest {
    /**
     * Holding AppDriver.SERVER in a static field makes AppDriver initialise when this test class
     * does.
     */
    private static final Object SERVER = AppDriver.SERVER;

    @Test
    public void errorBodiesAreShownAsServerMessagesOrGenericError() {
        Application app = RuntimeEnvironment.getApplication();
        HttpErrorHandler handler = new HttpErrorHandler(app);

        // A handled error comes back as an observable that completes without items, so toList
        // gives an empty list. The two errors are joined by a newline: one with a context becomes
        // "email: is required", the one without stays "Too short".
        assertTrue(handler.handleErrorRx(http(422, "{\"errors\":[{\"message\":\"is required\",\"context\":\"email\"},"
                + "{\"message\":\"Too short\"}]}")).toList().toBlocking().single().isEmpty());
        assertEquals(app.getString(R.string.server_error_message, "email: is required\nToo short"), toast());

        // The 401 body has errors as a string rather than a list, and the 422 below has an empty
        // body. Both fall back to the generic server_error text.
        handler.handleErrorRx(http(401, "{\"errors\":\"none\"}"));
        assertEquals(app.getString(R.string.server_error), toast());
        handler.handleErrorRx(http(422, ""));
        assertEquals(app.getString(R.string.server_error), toast());
        // One toast for each handled call, three in all.
        assertEquals(3, ShadowToast.shownToastCount());
    }

    @Test
    public void otherFailuresAreRethrownUnchanged() {
        HttpErrorHandler handler = new HttpErrorHandler(RuntimeEnvironment.getApplication());
        // A 403, a status above the HTTP range and an exception that is not HTTP at all must each
        // escape the handler.
        for (Throwable failure : new Throwable[]{http(403, "{}"), http(600, "{}"), new IllegalStateException("bug")}) {
            try {
                handler.handleErrorRx(failure);
                fail("handled " + failure);
            } catch (Throwable thrown) {
                // assertSame requires the very instance thrown, not a wrapper around it.
                assertSame(failure, thrown);
            }
        }
        // The looper is idled before counting, so any toast posted by the calls above would
        // already be shown.
        ShadowLooper.idleMainLooper();
        assertEquals("nothing shown", 0, ShadowToast.shownToastCount());
    }

    private static HttpException http(int status, String body) {
        // Response.error only accepts statuses of 400 and above, which every status used here
        // meets.
        return new HttpException(Response.error(status,
                ResponseBody.create(MediaType.parse("application/json"), body)));
    }

    private static String toast() {
        // Toasts appear only once the main looper runs its posted work, so it is idled before
        // reading the latest one.
        ShadowLooper.idleMainLooper();
        return ShadowToast.getTextOfLatestToast();
    }
}
