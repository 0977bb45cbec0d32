/*
 * Drives MainActivity's listing under Robolectric against AppDriver's server, with a newly
 * logged-in user for each test. Each test first seeds the server through CitbApi with send and the
 * local database with save, and only then starts MainActivity, so the first load sees that data.
 * awaitRows polls the RecyclerView until the swipe spinner has stopped and the row titles match.
 * The tests cover row order, opening and caching reports, deletion and discarding, the refresh
 * triggers, free and premium editing, and compareRevResponses on its own.
 */
package com.cytavex.cdmwizard.listing;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.cytavex.cdmwizard.AppDriver;
import com.cytavex.cdmwizard.BuildConfig;
import com.cytavex.cdmwizard.CdmApplication;
import com.cytavex.cdmwizard.R;
import com.cytavex.cdmwizard.activities.MainActivity;
import com.cytavex.cdmwizard.api.CitbApi;
import com.cytavex.cdmwizard.api.CitbApiProvider;
import com.cytavex.cdmwizard.api.GsonProvider;
import com.cytavex.cdmwizard.api.JsonDataProvider;
import com.cytavex.cdmwizard.login.LoginStorage;
import com.cytavex.cdmwizard.model.api.ResponseRegistry;
import com.cytavex.cdmwizard.model.api.input.User;
import com.cytavex.cdmwizard.model.api.input.Wizard;
import com.cytavex.cdmwizard.model.api.output.FreeTextResponseContent;
import com.cytavex.cdmwizard.model.api.output.RevisionedResponse;
import com.cytavex.cdmwizard.persistance.ResponseDraft;
import com.cytavex.cdmwizard.wizard.WizardActivity;
import com.dalmerel.androidiap.billing.Purchases;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The listing's jobs, each from MainActivity with a logged-in user, against the API server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ListingJobsTest {
    private static final Object SERVER = AppDriver.SERVER;

    private User user;
    /**
     * A plain activity that serves as the context for storage, the database and the wizard JSON
     * before MainActivity exists.
     */
    private Activity any;
    /**
     * Null until startMain runs, so the helpers that read views must be called after it.
     */
    private MainActivity main;

    @Before
    public void logIn() {
        // Runs before each test, so every test starts with its own user and token on the server.
        user = AppDriver.logInNewUser();
        any = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void listsNewDraftsFirstThenSentResponsesNewestFirstShowingTheirDrafts() {
        // Gamma is sent first but gets three more revisions below, so its latest revision is the
        // newest of all: expected order is Gamma, Alpha (sent last), then Beta.
        RevisionedResponse gamma = send("Gamma", 1);
        RevisionedResponse beta = send("Beta", 1);
        send("Alpha", 2);
        for (int i = 0; i < 3; i++) {
            api().updateResponse(registry("Gamma").toResponseWrapper(), gamma.id(), token()).toBlocking().first();
        }
        // Builds an edit of Beta's latest revision, fetched in full from the server, so the saved
        // draft is based on that revision.
        ResponseRegistry betaEdit = ResponseRegistry.importFromRevision(api().fullResponseRevision(token(),
                beta.latestRevision().id()).toBlocking().first(), wizard(), new LoginStorage(any).dbUser());
        betaEdit.getOrCreateResponse(wizard().streamQuestions().filter(q -> q.ref().equals("project_name"))
                .findFirst().get()).setSingleContent(new FreeTextResponseContent("Beta edited"));
        save(betaEdit.toResponseDraft());
        save(registry("New one").toResponseDraft());

        startMain();
        // The unsent draft comes first, and Beta's row shows its draft's name in place of the sent
        // one.
        awaitRows(true, "New one", "Gamma", "Alpha", "Beta edited");
        assertTrue(holder(3).listingLastModified.getText().toString().startsWith("Draft of "));
        // The row shown as a draft hides its view control, while the plain sent row beside it
        // keeps it visible.
        assertEquals(View.GONE, holder(3).view.getVisibility());
        assertEquals(View.VISIBLE, holder(2).view.getVisibility());
    }

    @Test
    public void viewingDownloadsTheReportOrTakesItFromTheCacheAndOpensAViewer() throws Exception {
        int revision = send("Report", 1).latestRevision().id();
        startMain();
        awaitRows(true, "Report");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        holder(0).view.performClick();
        Intent viewer = AppDriver.waitFor("PDF viewer", () -> shadowOf(main).getNextStartedActivity());
        // The cached report is named after the latest revision's id, so a new revision gets a new
        // file.
        File file = new File(main.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "report_" + revision + ".pdf");
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        assertEquals(FileProvider.getUriForFile(main, "co.uk.citb.cdmwizard.file_provider", file), viewer.getData());
        byte[] pdf = Files.readAllBytes(file.toPath());
        // The downloaded bytes must start with the PDF signature.
        assertEquals("%PDF", new String(pdf, 0, 4, "US-ASCII"));

        // Already there with the same size: taken from the cache, not written again.
        pdf[pdf.length - 1] = 'X';
        Files.write(file.toPath(), pdf);
        holder(0).view.performClick();
        AppDriver.waitFor("PDF viewer again", () -> shadowOf(main).getNextStartedActivity());
        assertArrayEquals(pdf, Files.readAllBytes(file.toPath()));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        holder(0).view.performClick();
        AppDriver.waitUntil("storage message", () -> AppDriver.texts(main.getWindow().getDecorView())
                .contains(main.getString(R.string.external_storage_unavailable)));
        // With storage unmounted, only the message is shown and no viewer is started.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void deletesSentAndDiscardsDraftsAfterConfirmingAndReloadsWhenDeletedElsewhere() {
        RevisionedResponse viewedGone = send("Viewed", 1);
        send("Deleted", 1);
        RevisionedResponse editedGone = send("Edited", 2);
        save(registry("Draft").toResponseDraft());
        startMain();
        // Unordered, because only the set of four rows is checked before the deletes.
        awaitRows(false, "Draft", "Edited", "Viewed", "Deleted");

        holder(row("Deleted")).discard.performClick();
        confirm(R.string.would_you_like_to_delete_report);
        awaitRows(false, "Draft", "Edited", "Viewed");
        // The server keeps the two sent responses that were not deleted.
        assertEquals(2, api().response(token()).toBlocking().first().size());

        holder(row("Draft")).discard.performClick();
        confirm(R.string.would_you_like_to_discard_draft);
        // Edited was sent after Viewed and has the later revision, so it is listed first.
        awaitRows(true, "Edited", "Viewed");
        assertEquals(0, CdmApplication.app(any).data().count(ResponseDraft.class).get().value().intValue());

        // Storage is mounted so the view click below does not stop at the storage message.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        api().deleteResponse(viewedGone.id(), token()).toBlocking().first();
        // Clicking view on a response that was deleted on the server reloads the listing and drops
        // that row.
        holder(1).view.performClick();
        awaitRows(true, "Edited");
        api().deleteResponse(editedGone.id(), token()).toBlocking().first();
        // Clicking edit on a response deleted on the server also reloads, leaving no rows.
        holder(0).edit.performClick();
        awaitRows(true);
        // getNextStartedActivity has not been called earlier in this test, so null shows that
        // neither the view click nor the edit click started an activity.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void refreshesByPullByMenuAgainAfterAFailureAndEveryThirtySeconds() throws ReflectiveOperationException {
        startMain();
        awaitRows(true);

        send("Pulled", 1);
        pull();
        awaitRows(true, "Pulled");

        send("Menu", 1);
        assertTrue(shadowOf(main).clickMenuItem(R.id.refresh));
        awaitRows(false, "Pulled", "Menu");

        // Only the next listing request fails with 500, so the refresh after the error message
        // succeeds.
        AppDriver.SERVER.failNext("GET /v1/responses", 500);
        send("After failure", 1);
        assertTrue(shadowOf(main).clickMenuItem(R.id.refresh));
        AppDriver.waitUntil("error shown", () -> AppDriver.texts(main.getWindow().getDecorView())
                .contains(main.getString(R.string.server_error)));
        assertTrue(shadowOf(main).clickMenuItem(R.id.refresh));
        awaitRows(false, "Pulled", "Menu", "After failure");

        send("Auto", 1);
        // Advancing the main looper by thirty seconds runs the periodic refresh without any user
        // action.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        awaitRows(false, "Pulled", "Menu", "After failure", "Auto");
    }

    @Test
    public void freeUserEditsOnlyTheNewestRowAndAnUnpaidUpgradeChangesNothing() {
        send("Older", 1);
        RevisionedResponse newer = send("Newer", 2);
        startMain();
        awaitRows(true, "Newer", "Older");

        holder(1).edit.performClick();
        // Editing any row but the newest as a free user only shows this toast: no wizard opens and
        // the server still reports FREE.
        AppDriver.waitUntil("upgrade toast", () -> main.getString(R.string.upgrade_not_purchased)
                .equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(User.Type.Value.FREE, refreshedUser().type().value());

        holder(0).edit.performClick();
        Intent wizard = AppDriver.waitFor("wizard", () -> shadowOf(main).getNextStartedActivity());
        assertEquals(WizardActivity.class.getName(), wizard.getComponent().getClassName());
        // The wizard gets the response id and a registry based on the response's latest revision.
        assertEquals(newer.id(), wizard.getIntExtra("response_id", -1));
        ResponseRegistry registry = wizard.getParcelableExtra("response_registry");
        assertEquals(newer.latestRevision().id(), registry.basedOnRevisionId().intValue());
    }

    @Test
    public void paidUpgradeMakesTheUserPremiumAndEveryRowEditable() {
        RevisionedResponse older = send("Older", 1);
        send("Newer", 2);
        startMain();
        awaitRows(true, "Newer", "Older");

        // The current fragment is kept so that its replacement after the upgrade can be detected.
        Object listing = main.getSupportFragmentManager().findFragmentById(R.id.container);
        // With the purchase marked as paid, the click on a locked row performs the upgrade in
        // place of the toast.
        Purchases.markPaid(BuildConfig.PREMIUM_PRODUCT_ID);
        try {
            holder(1).edit.performClick();
            AppDriver.waitUntil("premium listing", () -> main.getSupportFragmentManager().findFragmentById(R.id.container) != listing);
        } finally {
            // Cleared in finally, so the paid mark does not outlast this test even when the wait
            // fails.
            Purchases.clear();
        }
        // Both the stored login and the server's user must be PREMIUM.
        assertEquals(User.Type.Value.PREMIUM, new LoginStorage(main).user().type().value());
        assertEquals(User.Type.Value.PREMIUM, refreshedUser().type().value());
        awaitRows(true, "Newer", "Older");
        // Once premium, the older row opens the wizard too.
        holder(1).edit.performClick();
        Intent wizard = AppDriver.waitFor("wizard", () -> shadowOf(main).getNextStartedActivity());
        assertEquals(older.id(), wizard.getIntExtra("response_id", -1));
    }

    @Test
    public void ordersByTheLatestRevisionsModifiedTime() {
        // The latest revision is the one modified last, wherever it stands; the response's own date is not used.
        RevisionedResponse a = response("{'id':1,'modified':900,'response_revisions':[{'id':1,'modified':300},{'id':2,'modified':100}]}");
        RevisionedResponse b = response("{'id':2,'modified':100,'response_revisions':[{'id':3,'modified':200},{'id':4,'modified':250}]}");
        RevisionedResponse c = response("{'id':3,'modified':50,'response_revisions':[{'id':5,'modified':400}]}");
        List<RevisionedResponse> sorted = new ArrayList<>(Arrays.asList(b, a, c));
        // Latest modified times are a 300, b 250 and c 400, so reverse order gives c, a, b.
        Collections.sort(sorted, Collections.reverseOrder(ListingFragment::compareRevResponses));
        assertEquals(Arrays.asList(c, a, b), sorted);
        assertEquals(1, a.latestRevision().id());
        assertEquals(4, b.latestRevision().id());
        // Both latest revisions were modified at 300, so the comparison is 0 even though their
        // other fields differ.
        assertEquals(0, ListingFragment.compareRevResponses(a, response("{'id':4,'response_revisions':[{'id':6,'modified':300}]}")));
    }

    private static RevisionedResponse response(String json) {
        // Single quotes let the JSON sit in Java strings without escapes; they are swapped for
        // double quotes before parsing.
        return GsonProvider.gson().fromJson(json.replace('\'', '"'), RevisionedResponse.class);
    }

    private static CitbApi api() {
        return CitbApiProvider.citbApi();
    }

    private String token() {
        return user.accessToken().token();
    }

    private User refreshedUser() {
        // Fetches the user from the server, so the check does not rely on what the app stored.
        return api().refreshUser(token()).toBlocking().first();
    }

    private Wizard wizard() {
        return new JsonDataProvider(any).wizard();
    }

    /** A new response answering the name question, as the wizard builds it. */
    private ResponseRegistry registry(String name) {
        // Each call starts a new empty registry for the stored database user, so separate calls
        // never share answers.
        ResponseRegistry registry = ResponseRegistry.createEmpty(wizard(), new LoginStorage(any).dbUser());
        registry.getOrCreateResponse(wizard().streamQuestions().filter(q -> q.ref().equals("project_name"))
                .findFirst().get()).setSingleContent(new FreeTextResponseContent(name));
        return registry;
    }

    /** Sends a response elsewhere, with the given number of revisions. */
    private RevisionedResponse send(String name, int revisions) {
        // One add plus revisions - 1 updates gives the response that many revisions; the last
        // server reply, carrying the latest revision, is returned.
        RevisionedResponse response = api().addResponse(registry(name).toResponseWrapper(), token()).toBlocking().first();
        for (int i = 1; i < revisions; i++) {
            response = api().updateResponse(registry(name).toResponseWrapper(), response.id(), token()).toBlocking().first();
        }
        return response;
    }

    private void save(ResponseDraft draft) {
        // Blocks until the draft is inserted, so MainActivity's first load finds it.
        CdmApplication.app(any).data().insert(draft).toBlocking().value();
    }

    private void startMain() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private RecyclerView list() {
        return (RecyclerView) main.findViewById(R.id.listing_list);
    }

    private ListingViewHolder holder(int position) {
        // Returns null for a position whose row has not been laid out, and also for -1.
        return (ListingViewHolder) list().findViewHolderForAdapterPosition(position);
    }

    private List<String> rows() {
        List<String> titles = new ArrayList<>();
        RecyclerView list = list();
        // Reads as empty while the list or its adapter is missing, so polling can start before the
        // listing exists.
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            ListingViewHolder holder = holder(i);
            // A row that is not yet bound is recorded as null, which keeps awaitRows from matching
            // early.
            titles.add(holder == null ? null : holder.listingName.getText().toString());
        }
        return titles;
    }

    private int row(String title) {
        // Gives -1 for a missing title, and holder(-1) then returns null.
        return rows().indexOf(title);
    }

    /** Waits until the listing has finished loading and shows these rows (in this order when ordered). */
    private void awaitRows(boolean ordered, String... titles) {
        List<String> expected = new ArrayList<>(Arrays.asList(titles));
        // For unordered checks both lists are sorted, so only the set of titles is compared.
        if (!ordered) Collections.sort(expected);
        List<String> actual = new ArrayList<>();
        try {
            AppDriver.waitUntil("rows " + expected, () -> {
                actual.clear();
                actual.addAll(rows());
                if (!ordered) actual.sort(null);
                SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.listing_swipe_refresh);
                // The spinner must have stopped too, so rows left from before a refresh cannot
                // satisfy the wait.
                return !swipe.isRefreshing() && actual.equals(expected);
            });
        } catch (AssertionError e) {
            // On timeout this reports the last rows seen against the expected ones; if they did
            // match, the spinner was still running, and the original error is rethrown.
            assertEquals(expected, actual);
            throw e;
        }
    }

    private void confirm(int message) {
        AlertDialog dialog = AppDriver.waitFor("confirmation", AppDriver::latestAlert);
        assertTrue(AppDriver.texts(dialog.getWindow().getDecorView()).contains(main.getString(message)));
        // The positive button confirms the delete or discard.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Drags the list down past the refresh threshold, as a finger does. */
    private void pull() throws ReflectiveOperationException {
        View swipe = main.findViewById(R.id.listing_swipe_refresh);
        long t = SystemClock.uptimeMillis();
        // Event times advance by one millisecond for each pixel moved, from y 10 down to 1000.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 20; y <= 1000; y += 20) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 100, 1000, 0));
        // Robolectric does not draw, so the spinner's animation is ended as a frame would end it.
        ViewGroup layout = (ViewGroup) swipe;
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i).getClass().getSimpleName().equals("CircleImageView")) {
                // View.onAnimationEnd is protected, so it is called through reflection on each
                // child whose class is named CircleImageView.
                Method end = View.class.getDeclaredMethod("onAnimationEnd");
                end.setAccessible(true);
                end.invoke(layout.getChildAt(i));
            }
        }
    }
}
