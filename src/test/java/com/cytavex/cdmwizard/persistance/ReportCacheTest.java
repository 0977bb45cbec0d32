/*
 * Checks that ReportCache, asked for a revision whose report file is already listed in the cache
 * table with stale content and the oldest date, downloads the report again over that file, gives
 * its row a fresh date and prunes the table to the thirty newest rows. The test logs in a new
 * user, sends an empty response to get a real revision id, then seeds the Downloads folder and the
 * requery store with the stale report row dated 0 and 31 other rows dated 1 to 31 seconds before
 * calling downloadOrGetFromCache.
 */
package com.cytavex.cdmwizard.persistance;

import android.app.Activity;
import android.os.Environment;

import com.cytavex.cdmwizard.AppDriver;
import com.cytavex.cdmwizard.CdmApplication;
import com.cytavex.cdmwizard.api.CitbApiProvider;
import com.cytavex.cdmwizard.api.GsonProvider;
import com.cytavex.cdmwizard.model.api.input.User;
import com.cytavex.cdmwizard.model.api.output.ResponseWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import io.requery.Persistable;
import io.requery.rx.SingleEntityStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ReportCacheTest {
    /**
     * Holding AppDriver.SERVER in a static field makes AppDriver initialise when this test class
     * does, before any test method runs.
     */
    private static final Object SERVER = AppDriver.SERVER;

    @Test
    public void replacesAStaleFileRestampsItAndKeepsOnlyTheThirtyNewest() throws Exception {
        User user = AppDriver.logInNewUser();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ResponseWrapper wrapper = GsonProvider.gson().fromJson(
                "{\"wizard_id\":1,\"wizard_revision\":1,\"question_responses\":[]}", ResponseWrapper.class);
        // The report file name is built from this server-assigned revision id, so the seeded stale
        // file below has the name ReportCache will look for.
        int revision = CitbApiProvider.citbApi().addResponse(wrapper, user.accessToken().token())
                .toBlocking().first().latestRevision().id();
        File dir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();
        SingleEntityStore<Persistable> data = CdmApplication.app(activity).data();

        // The report's name is cached already, oldest of all, with other content of another size.
        File report = new File(dir, "report_" + revision + ".pdf");
        // Five bytes with no PDF header, so the header check after the call proves the file was
        // written again rather than served from the cache.
        Files.write(report.toPath(), "stale".getBytes("UTF-8"));
        cache(data, report, 0);
        // With the report row this makes 32 rows, two over the limit of 30. Because the report row
        // is restamped, the two oldest become older[0] and older[1] (1 and 2 seconds), and those
        // are the ones expected to go.
        File[] older = new File[31];
        for (int i = 0; i < older.length; i++) {
            older[i] = new File(dir, "older" + i + ".pdf");
            Files.write(older[i].toPath(), new byte[]{1});
            cache(data, older[i], i + 1);
        }

        assertEquals(report, new ReportCache(activity).downloadOrGetFromCache(user, revision).toBlocking().first());
        assertEquals("%PDF", new String(Files.readAllBytes(report.toPath()), 0, 4, "US-ASCII"));
        // Pruning is polled for, since it may finish after the observable has already emitted the
        // file.
        AppDriver.waitUntil("pruned to 30", () -> data.count(CachedReport.class).get().value() == 30
                && !older[0].exists() && !older[1].exists());
        // The report's own row, the oldest before, was stamped anew and so is kept.
        assertTrue(report.exists() && older[2].exists() && older[30].exists());
    }

    /**
     * Stores a cache row for the file dated the given number of seconds after the epoch, e.g. 3
     * gives new Date(3000). The insert blocks until the row is written, so the rows exist before
     * ReportCache runs.
     */
    private static void cache(SingleEntityStore<Persistable> data, File file, long date) {
        CachedReport row = new CachedReport();
        row.file(file);
        row.cacheDate(new Date(date * 1000));
        data.insert(row).toBlocking().value();
    }
}
