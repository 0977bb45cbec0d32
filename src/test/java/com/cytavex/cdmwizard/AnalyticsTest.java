/*
 * Checks that the splash and wizard screens each send one screen view and that a report made on
 * the device sends one event, as read through AppDriver.analyticsHits. The test logs in a new user
 * and stores a fully answered draft so that every wizard page validates. It then goes from the
 * splash to the listing, opens the draft with its edit button, and presses Next across the pages
 * until the last press opens a PDF viewer. After each step it compares the whole list of hits,
 * which only grows.
 */
package com.cytavex.cdmwizard;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;

import com.cytavex.cdmwizard.activities.MainActivity;
import com.cytavex.cdmwizard.activities.SplashActivity;
import com.cytavex.cdmwizard.model.api.ResponseRegistry;
import com.cytavex.cdmwizard.wizard.WizardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The screen views and the report event that reach the analytics stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    /**
     * Reading AppDriver.SERVER here runs AppDriver's static setup, so the server is running and
     * api.url is set before any activity of the app is built.
     */
    private static final Object SERVER = AppDriver.SERVER;

    /** Every required question answered, so each page passes its checks. */
    private static final String ANSWERS = ("["
            + "{'ref':'project_name','responses':[{'type':'FreeText','value':'Tower'}]},"
            + "{'ref':'client_name','responses':[{'type':'FreeText','value':'ACME'}]},"
            + "{'ref':'project_type','responses':[{'type':'Normal','ref':'new_build','label':'New build'}]},"
            + "{'ref':'hazards','responses':[{'type':'Normal','ref':'excavation','label':'Excavation'}]},"
            + "{'ref':'site_access','responses':[{'type':'Normal','ref':'public_road','label':'From a public road'}]},"
            + "{'ref':'start_date','responses':[{'type':'Date','value':1767225600}]},"
            + "{'ref':'contractors','responses':[{'type':'Table','fields':[{'company':'Roofs','trade':'Roofing','phone':'1'}]}]},"
            + "{'ref':'team','responses':[{'type':'Table','fields':[{'name':'Ann','role':'Lead','email':'ann@example.com'}]}]}"
            + "]").replace('\'', '"');

    @Test
    public void splashAndWizardSendTheirScreenViewsAndASubmittedReportItsEvent() {
        AppDriver.logInNewUser();
        saveDraftAnsweringEverything();
        // The report is made at the end of this test, so the external storage state is set to
        // mounted before any screen starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Only the splash hit exists at this point, and the listing adds none: the next check
        // shows nothing between Splashscreen and Wizard.
        assertEquals(Arrays.asList("screenview Splashscreen"), hits());
        MainActivity main = AppDriver.next(splash, MainActivity.class);
        RecyclerView list = (RecyclerView) main.findViewById(R.id.listing_list);
        // The listing loads the draft on io threads, so the first row's holder exists only after
        // the looper has run its layout; clicking earlier would dereference null.
        AppDriver.waitUntil("draft listed", () -> list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.listing_edit).performClick();
        WizardActivity wizard = AppDriver.next(main, WizardActivity.class);
        assertEquals(Arrays.asList("screenview Splashscreen", "screenview Wizard"), hits());

        ViewPager pager = (ViewPager) wizard.findViewById(R.id.viewPager);
        // The wizard here has five pages (indexes 0 to 4), so four presses move the pager to 1, 2,
        // 3 and 4, each awaited before the next press.
        for (int page = 1; page < 5; page++) {
            wizard.findViewById(R.id.next).performClick();
            // The loop variable is copied into a local that never changes so the lambda can
            // capture it.
            int next = page;
            AppDriver.waitUntil("page " + next, () -> pager.getCurrentItem() == next);
        }
        // On the last page Next generates the report instead of turning the page.
        wizard.findViewById(R.id.next).performClick();
        // The report is generated off the main thread, so the test polls until an intent is
        // started, which is the viewer for the PDF.
        Intent viewer = AppDriver.waitFor("report opened", () -> shadowOf(wizard).getNextStartedActivity());
        assertEquals("application/pdf", viewer.getType());
        // The report event has category Report Generation and action Local, formatted by hits as
        // category/action.
        assertEquals(Arrays.asList("screenview Splashscreen", "screenview Wizard", "event Report Generation/Local"),
                hits());
    }

    private static void saveDraftAnsweringEverything() {
        // A bare activity gives a Context for reading the bundled wizard and the stored user.
        Activity any = Robolectric.buildActivity(Activity.class).setup().get();
        ResponseRegistry registry = AppDriver.registryAnswering(any, ANSWERS);
        // Blocking on the insert makes sure the draft is stored before the splash starts, so the
        // listing finds it.
        CdmApplication.app(any).data().insert(registry.toResponseDraft()).toBlocking().value();
    }

    private static List<String> hits() {
        List<String> hits = new ArrayList<>();
        for (Map<String, String> hit : AppDriver.analyticsHits()) {
            // Every hit, screen view or event, must carry this one tracking id.
            assertEquals("UA-00000000-1", hit.get("trackingId"));
            // A screen view with screenName Wizard becomes "screenview Wizard"; an event with
            // category Report Generation and action Local becomes "event Report Generation/Local".
            hits.add(hit.get("hitType") + " " + ("event".equals(hit.get("hitType"))
                    ? hit.get("category") + "/" + hit.get("action") : hit.get("screenName")));
        }
        return hits;
    }
}
