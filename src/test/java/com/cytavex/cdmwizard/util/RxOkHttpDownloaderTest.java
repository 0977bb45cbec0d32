/*
 * Gives RxOkHttpDownloader.downloadIntoDir a retrofit Call that is already answered with a
 * three-byte PDF body and a chosen Content-Disposition header, then checks where the file lands. A
 * quoted filename with a space is kept as the file name inside the target folder. Headers without
 * a filename, with an unquoted one, or with a name that climbs out of the folder are rejected with
 * IllegalArgumentException, and nothing appears outside the folder. AnsweredCall serves the same
 * response to both execute and enqueue.
 */
package com.cytavex.cdmwizard.util;

import android.app.Application;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.ResponseBody;
import okio.Timeout;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

/** Runs in Robolectric's sandbox: OkHttp looks for Android's classes, which are only stubs outside it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RxOkHttpDownloaderTest {
    /**
     * A fresh temporary folder for each test, removed afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void namesTheFileFromTheHeaderAndKeepsItInsideTheDirectory() throws Exception {
        File dir = tmp.newFolder("out");
        // The size parameter after the filename must not become part of the name; the file is
        // expected to be named exactly "report 7.pdf".
        File file = download(dir, "attachment; filename=\"report 7.pdf\"; size=3");
        assertEquals(new File(dir, "report 7.pdf"), file);
        assertEquals("pdf", new String(Files.readAllBytes(file.toPath()), "UTF-8"));

        // The four rejected headers are: no filename, an unquoted filename, a name that would land
        // in the temporary root, and one that would land in a sibling folder.
        for (String header : new String[]{"attachment", "attachment; filename=a.pdf",
                "attachment; filename=\"../a.pdf\"", "attachment; filename=\"../out2/a.pdf\""}) {
            try {
                download(dir, header);
                fail("accepted " + header);
            } catch (IllegalArgumentException expected) {
                // no file is written for this header
            }
        }
        // These are the paths the two escaping names would have written to.
        assertFalse(new File(tmp.getRoot(), "a.pdf").exists());
        assertFalse(new File(tmp.getRoot(), "out2").exists());
    }

    private static File download(File dir, String contentDisposition) {
        Response<ResponseBody> response = Response.success(
                ResponseBody.create(MediaType.parse("application/pdf"), "pdf"),
                Headers.of("Content-Disposition", contentDisposition));
        // BlockingObservable.first rethrows a runtime exception from the stream as it is, so the
        // caller's catch sees the IllegalArgumentException itself.
        return RxOkHttpDownloader.downloadIntoDir(dir, new AnsweredCall(response), true).toBlocking().first();
    }

    /** A call that has already been answered with the given response. */
    private static final class AnsweredCall implements Call<ResponseBody> {
        private final Response<ResponseBody> response;

        AnsweredCall(Response<ResponseBody> response) {
            this.response = response;
        }

        @Override public Response<ResponseBody> execute() { return response; }
        @Override public void enqueue(Callback<ResponseBody> callback) { callback.onResponse(this, response); }
        @Override public boolean isExecuted() { return true; }
        @Override public void cancel() { }
        @Override public boolean isCanceled() { return false; }
        /**
         * Returning itself keeps the one prepared response, whichever of the call or a clone the
         * downloader runs.
         */
        @Override public Call<ResponseBody> clone() { return this; }
        /**
         * The request is the one inside the raw OkHttp response that Response.success builds.
         */
        @Override public Request request() { return response.raw().request(); }
        @Override public Timeout timeout() { return Timeout.NONE; }
    }
}
