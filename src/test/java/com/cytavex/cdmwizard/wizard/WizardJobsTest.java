/*
 * Starts each test with external storage mounted, a new user logged in and MainActivity showing
 * its listing. It then drives the wizard by clicking views found by text or type, and checks the
 * outcome in views, dialogs, the app's requery store and the server's API. The fields
 * wizardController and wizard are shared by the helpers: openNew and openWizard set them from the
 * next started WizardActivity, and closeWizard tears that activity down and resumes the listing,
 * so each visit needs an open before it and a close after it. AppDriver.waitUntil and waitFor poll
 * until asynchronous loading, saving or sending has caught up.
 */
package com.cytavex.cdmwizard.wizard;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.cytavex.cdmwizard.AppDriver;
import com.cytavex.cdmwizard.CdmApplication;
import com.cytavex.cdmwizard.R;
import com.cytavex.cdmwizard.activities.MainActivity;
import com.cytavex.cdmwizard.api.CitbApiProvider;
import com.cytavex.cdmwizard.api.GsonProvider;
import com.cytavex.cdmwizard.model.api.ResponseRegistry;
import com.cytavex.cdmwizard.model.api.input.User;
import com.cytavex.cdmwizard.model.api.output.ResponseWrapper;
import com.cytavex.cdmwizard.model.api.output.RevisionedResponse;
import com.cytavex.cdmwizard.persistance.ResponseDraft;
import com.cytavex.cdmwizard.savedresponse.SavedResponse;
import com.cytavex.cdmwizard.views.MarkdownView;
import com.cytavex.cdmwizard.views.QuestionSectionView;
import com.cytavex.cdmwizard.views.QuestionView;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The wizard's jobs, each run as a user does it from the listing of MainActivity (a user logged
 * in) through the app's own screens against the API server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class WizardJobsTest {
    /**
     * Holding AppDriver.SERVER in a static field makes AppDriver initialise when this test class
     * does.
     */
    private static final Object SERVER = AppDriver.SERVER;

    private User user;
    /**
     * The listing activity lives for the whole test, while the wizard fields are replaced on every
     * open and on recreate.
     */
    private ActivityController<MainActivity> mainController;
    private MainActivity main;
    private ActivityController<WizardActivity> wizardController;
    private WizardActivity wizard;

    @Before
    public void startLoggedIn() {
        // The app is told that external storage is mounted; the report test reads the PDF from the
        // external Downloads folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        user = AppDriver.logInNewUser();
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
        // The add button appears only once the listing has loaded, so the tests start from a ready
        // screen.
        AppDriver.waitUntil("listing", () -> main.findViewById(R.id.listing_add) != null);
    }

    /**
     * Opened from the menu, the introduction finishes the activity after its third step. In a new
     * wizard it sits before the first page, where back and skip lead into it and out of it.
     */
    @Test
    public void introductionPagesMoveOnAndFinishOrGoOnToTheWizard() {
        AppDriver.clickMenuItem(main, "Introduction");
        wizard = AppDriver.next(main, WizardActivity.class);
        assertTrue(introPage(0).contains("<h1>Welcome</h1>"));
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.skip).getVisibility());
        next();
        assertTrue(introPage(1).contains("<h2>How it works</h2>"));
        next();
        assertTrue(introPage(2).contains("<h2>Your report</h2>"));
        next();
        assertTrue("intro only finishes", wizard.isFinishing());

        openNew();
        // Back on the first page of a new wizard returns to the introduction rather than closing,
        // and three steps forward reach the Project page again.
        wizard.findViewById(R.id.back).performClick();
        assertTrue(introPage(0).contains("Welcome"));
        next();
        next();
        next();
        assertPage(0, "Project");
        wizard.findViewById(R.id.back).performClick();
        introPage(0);
        wizard.findViewById(R.id.skip).performClick();
        assertPage(0, "Project");
        assertFalse(wizard.isFinishing());
    }

    @Test
    public void newResponseTakesEveryAnswerTypePageByPage() {
        openNew();
        assertPage(0, "Project");
        next();
        assertMessage("Please enter some text.");
        assertPage(0, "Project");
        // The keyboard's next action runs the same empty-text check as the next button.
        edit("project_name", 0).onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertMessage("Please enter some text.");
        type("project_name", "Harbour Wall");
        type("client_name", "Port Authority");
        EditText description = edit("project_description", 0);
        assertTrue((description.getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0);
        description.setText("Line one\nLine two");
        next();

        assertPage(1, "Type of work");
        // The hint appears only for Refurbishment, and demolition_survey is shown only while
        // Demolition is ticked. The toggling checks that it hides again when another type is
        // chosen.
        tick("project_type", "Refurbishment");
        assertTrue(AppDriver.texts(question("project_type")).contains("Check the building for asbestos before work starts."));
        assertEquals(View.GONE, question("demolition_survey").getVisibility());
        tick("project_type", "Demolition");
        assertEquals(View.VISIBLE, question("demolition_survey").getVisibility());
        tick("project_type", "New build");
        assertEquals(View.GONE, question("demolition_survey").getVisibility());
        tick("project_type", "Demolition");
        next();
        assertMessage("Please enter some text.");
        type("demolition_survey", "Survey Co");
        next();
        assertMessage("Please tick at least one choice.");
        tick("hazards", "Work at height");
        // Ticking "None of these" clears the other ticks, and ticking Other clears "None of
        // these". A ticked Other then needs its text.
        tick("hazards", "None of these");
        assertFalse(box("hazards", "Work at height").isChecked());
        tick("hazards", "Other");
        assertFalse(box("hazards", "None of these").isChecked());
        next();
        assertMessage("Please enter some text.");
        edit("hazards", 0).setText("Asbestos");
        // Other is unticked and ticked again, and the typed text must survive: Asbestos is
        // expected in the sent JSON at the end.
        tick("hazards", "Other");
        tick("hazards", "Other");
        Spinner access = AppDriver.find(question("site_access"), Spinner.class, s -> true);
        // Position 2 is the choice that opens a text box, as the wait below shows before the text
        // is typed.
        access.setSelection(2);
        assertTrue("the chosen row uses the spinner's item layout, not the drop-down's",
                access.getSelectedView() != null && !(access.getSelectedView() instanceof CheckedTextView));
        AppDriver.waitUntil("access text box", () -> !AppDriver.all(question("site_access"), EditText.class, true).isEmpty());
        edit("site_access", 0).setText("By boat");
        next();

        assertPage(2, "Dates");
        Button date = pickDate("start_date", 2026);
        assertTrue(date.getText().toString(), date.getText().toString().contains("2026"));
        // Ticking Unknown clears the date and disables the button. The sent JSON below then holds
        // a Date response with no value.
        box("start_date", "Unknown").performClick();
        assertEquals("Unknown", date.getText().toString());
        assertFalse(date.isEnabled());
        click(button("key_dates", "Add a key date"));
        edit("key_dates", 0).setText("Handover");
        Button keyDate = pickDate("key_dates", 2027);
        assertTrue(keyDate.getText().toString(), keyDate.getText().toString().contains("2027"));
        next();

        assertPage(3, "Contractors");
        next();
        assertMessage("Please add at least one entry and fill in all of its fields.");
        fillRow("contractors", "Roofco", "Roofing", "0123");
        // The principal contractor's choices are built from the contractors table, so the new
        // company's row is awaited before it is ticked.
        AppDriver.waitUntil("choice pulled from the table", () -> AppDriver.find(question("principal_contractor"),
                TextView.class, t -> "Roofco".contentEquals(t.getText())) != null);
        tick("principal_contractor", "Roofco");
        next();

        assertPage(4, "Team");
        // Recreating the activity, as after a rotation, must keep the last page. The wizard field
        // is reassigned because the old instance is gone.
        wizard = wizardController.recreate().get();
        assertPage(4, "Team");
        assertEquals("Generate report", ((Button) wizard.findViewById(R.id.next)).getText().toString());
        next();
        assertMessage("Please add at least one person.");
        click(button("team", "Add details"));
        click(button("team", "Add details"));
        // Two person rows are added and the second one's Remove button is used, leaving one row
        // whose three fields are edit indexes 0 to 2.
        List<Button> remove = AppDriver.all(question("team"), Button.class, true);
        remove.removeIf(b -> !"Remove".contentEquals(b.getText()));
        click(remove.get(1));
        edit("team", 0).setText("Ann Lee");
        next();
        assertMessage("Please fill in all fields.");
        edit("team", 1).setText("Site manager");
        edit("team", 2).setText("ann@example.com");
        next();

        AppDriver.waitUntil("wizard closed", wizard::isFinishing);
        // The server's copy of the latest revision is serialised with the app's Gson. The
        // multi-line answer shows up with its newline escaped as \n.
        String sent = GsonProvider.gson().toJson(fullRevision(latestResponse().latestRevision().id()).responses());
        for (String answer : new String[]{"Harbour Wall", "Line one\\nLine two", "\"ref\":\"demolition\"",
                "Survey Co", "Asbestos", "By boat", "{\"type\":\"Date\"}", "Handover", "\"phone\":\"0123\"",
                "\"label\":\"Roofco\"", "ann@example.com"}) {
            assertTrue(answer + " in " + sent, sent.contains(answer));
        }
    }

    /**
     * A changed response is auto-saved as a draft, listed with a "Draft of" subtitle and resumed
     * with its text. Discarding it removes the draft, and since this response was never sent the
     * listing then becomes empty.
     */
    @Test
    public void draftIsSavedListedResumedAndDiscarded() {
        openNew();
        type("project_name", "Draft Hall");
        awaitDraftHolding("Draft Hall");
        leaveWizard("Keep draft");

        View row = listingRow("Draft Hall");
        assertTrue(AppDriver.texts(row).toString(), AppDriver.texts(row).get(1).startsWith("Draft of "));
        row.findViewById(R.id.listing_edit).performClick();
        openWizard();
        assertEquals("Draft Hall", edit("project_name", 0).getText().toString());
        type("client_name", "Changed");
        awaitDraftHolding("Changed");
        leaveWizard("Discard draft");
        AppDriver.waitUntil("draft removed", () -> drafts().isEmpty());
        AppDriver.waitUntil("listing emptied", () -> listing().getAdapter().getItemCount() == 0);
    }

    @Test
    public void savedAnswersAreOfferedUsedAndDeleted() {
        openNew();
        fillValidResponse("First");
        next();
        closeWizard();

        openNew();
        View search = searchButton(edit("client_name", 0));
        // The button is captured before it becomes visible and polled until the saved answers for
        // this field have loaded.
        AppDriver.waitUntil("saved answers offered", () -> search.getVisibility() == View.VISIBLE);
        search.performClick();
        AlertDialog saved = AppDriver.latestAlert();
        assertEquals(Arrays.asList("Acme Client"), savedRows(saved));
        rowOf(saved, "Acme Client").findViewById(R.id.saved_response_use).performClick();
        assertEquals("Acme Client", edit("client_name", 0).getText().toString());
        assertFalse(saved.isShowing());

        search.performClick();
        saved = AppDriver.latestAlert();
        savedRows(saved);
        rowOf(saved, "Acme Client").findViewById(R.id.saved_response_delete).performClick();
        answer("Delete");
        AppDriver.waitUntil("saved answer deleted", () -> search.getVisibility() == View.GONE);
        assertEquals(3, savedAnswers().size());
        assertTrue(savedAnswers().stream().noneMatch(a -> a.value().equals("Acme Client")));

        type("project_name", "Second");
        next();
        fillTypeOfWork();
        next();
        fillDates();
        next();
        click(button("contractors", "Add details"));
        View companySearch = searchButton(edit("contractors", 0));
        AppDriver.waitUntil("saved company offered", () -> companySearch.getVisibility() == View.VISIBLE);
        companySearch.performClick();
        // Saved answers are offered for each field of a table row too, here the company of a
        // contractor row.
        assertEquals(Arrays.asList("Buildco"), savedRows(AppDriver.latestAlert()));
    }

    /**
     * Sending opens the report as an ACTION_VIEW intent for a PDF whose file, found by the
     * intent's last path segment in the Downloads folder, holds the answers. The draft is dropped
     * and the listing shows the sent response with its view button.
     */
    @Test
    public void submitSendsOpensReportPdfDropsDraftAndListsSentResponse() throws IOException {
        openNew();
        fillValidResponse("Bridge Deck");
        next();
        Intent view = AppDriver.waitFor("PDF viewer", () -> shadowOf(wizard).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        String report;
        try (PDDocument pdf = PDDocument.load(new File(wizard.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                view.getData().getLastPathSegment()))) {
            report = new PDFTextStripper().getText(pdf);
        }
        assertTrue(report, report.contains("Bridge Deck") && report.contains("Acme Client") && report.contains("Buildco"));
        assertTrue(wizard.isFinishing());
        AppDriver.waitUntil("draft dropped", () -> drafts().isEmpty());

        closeWizard();
        View row = listingRow("Bridge Deck");
        assertEquals(View.VISIBLE, row.findViewById(R.id.listing_view).getVisibility());
        assertFalse(AppDriver.texts(row).get(1).startsWith("Draft"));
    }

    @Test
    public void editingSentResponseAsksNothingUntilChangedThenUpdatesItAndAsksBeforeOverwritingNewer() {
        // As the app sends it: an empty response for each question shown on the first two pages.
        sendElsewhere("[{'ref':'project_name','responses':[{'type':'FreeText','value':'Untouched'}]},"
                + "{'ref':'client_name','responses':[]},{'ref':'project_description','responses':[]},"
                + "{'ref':'project_type','responses':[]},{'ref':'demolition_survey','responses':[]},{'ref':'hazards','responses':[]},"
                + "{'ref':'site_access','responses':[{'type':'Normal','ref':'public_road','label':'From a public road'}]}]");
        listingRow("Untouched").findViewById(R.id.listing_edit).performClick();
        openWizard();
        long untouchedUntil = System.currentTimeMillis() + 2000;
        AppDriver.waitUntil("two seconds untouched", () -> System.currentTimeMillis() > untouchedUntil);
        shadowOf(wizard).clickMenuItem(android.R.id.home);
        assertTrue("left unchanged without a draft question", wizard.isFinishing());
        closeWizard();
        assertTrue(drafts().isEmpty());

        openNew();
        fillValidResponse("Old Name");
        next();
        closeWizard();

        listingRow("Old Name").findViewById(R.id.listing_edit).performClick();
        openWizard();
        assertEquals("Old Name", edit("project_name", 0).getText().toString());
        type("project_name", "New Name");
        next();
        // Five next clicks in all pass pages 0 to 4, and the last one sends. The contractor row
        // comes back filled from the sent revision.
        next();
        next();
        assertEquals("Buildco", edit("contractors", 0).getText().toString());
        next();
        next();
        AppDriver.waitUntil("update sent", () -> wizard.isFinishing());
        RevisionedResponse sent = latestResponse();
        assertEquals(2, sent.revisions().length);
        assertEquals("New Name", sent.name(main));
        closeWizard();

        listingRow("New Name").findViewById(R.id.listing_edit).performClick();
        openWizard();
        RevisionedResponse.Revision latest = fullRevision(sent.latestRevision().id());
        // A third revision is made behind the open wizard through the API, so sending makes the
        // app ask before overwriting it. The Overwrite answer makes the fourth revision.
        CitbApiProvider.citbApi().updateResponse(new ResponseWrapper(1, 1, Arrays.asList(latest.responses())),
                sent.id(), user.accessToken().token()).toBlocking().first();
        submitFilled();
        AppDriver.waitUntil("overwrite question", () -> dialogTexts().contains("Newer version found"));
        assertEquals(3, latestResponse().revisions().length);
        answer("Overwrite");
        AppDriver.waitUntil("overwritten", () -> wizard.isFinishing());
        assertEquals(4, latestResponse().revisions().length);
        // Three report events: the first send, the renamed update and the overwrite. The responses
        // sent straight through the API add none.
        assertEquals("one report event a submission", 3, AppDriver.analyticsHits()
                .stream().filter(hit -> "event".equals(hit.get("hitType"))).count());
    }

    @Test
    public void menuRestartAfterConfirmingStartsAnEmptyWizard() {
        openNew();
        type("project_name", "Scrapped");
        AppDriver.clickMenuItem(wizard, "Start again");
        assertTrue(dialogTexts().contains("Start again? All answers of this report will be lost."));
        answer("OK");
        AppDriver.waitUntil("empty wizard", () -> section() != null && edit("project_name", 0).length() == 0);
        assertPage(0, "Project");
    }

    // ---- a whole valid response, page by page ----

    private void fillValidResponse(String name) {
        // Fills pages 0 to 4 and leaves the wizard on the Team page without pressing the final
        // next, which the callers do themselves.
        type("project_name", name);
        type("client_name", "Acme Client");
        next();
        fillTypeOfWork();
        next();
        fillDates();
        next();
        fillRow("contractors", "Buildco", "Building", "0456");
        next();
        fillRow("team", "Bo Dee", "Planner", "bo@example.com");
    }

    private void fillTypeOfWork() {
        tick("project_type", "New build");
        tick("hazards", "Excavation");
    }

    private void fillDates() {
        // Ticking Unknown satisfies the date page without opening a picker.
        box("start_date", "Unknown").performClick();
    }

    /** Goes page by page through an already valid response and generates the report. */
    private void submitFilled() {
        for (int page = 0; page < 5; page++) {
            // Each next must land on the expected page. The fifth click, on page 4, generates the
            // report.
            assertEquals(page, pager().getCurrentItem());
            next();
        }
    }

    // ---- driving the screens ----

    private void openNew() {
        main.findViewById(R.id.listing_add).performClick();
        openWizard();
    }

    private void openWizard() {
        // The wizard is the activity that the listing started. The listing is paused as it would
        // be under the wizard.
        wizardController = AppDriver.nextController(main, WizardActivity.class);
        wizard = wizardController.get();
        mainController.pause();
        AppDriver.waitUntil("wizard page", () -> section() != null);
    }

    /**
     * Once the wizard has finished, the system destroys it (its auto-save stops) and the listing
     * comes back to the front.
     */
    private void closeWizard() {
        AppDriver.waitUntil("wizard finished", wizard::isFinishing);
        // The wizard goes through pause, stop and destroy in lifecycle order before the listing
        // resumes, so its auto-save stops before the next visit.
        wizardController.pause().stop().destroy();
        mainController.resume();
    }

    /** Leaves the changed wizard by its up button and answers the discard question. */
    private void leaveWizard(String text) {
        shadowOf(wizard).clickMenuItem(android.R.id.home);
        assertTrue(dialogTexts().contains("Would you like to discard this draft?"));
        answer(text);
        closeWizard();
    }

    private static List<String> dialogTexts() {
        return AppDriver.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /** Clicks the button of the latest dialog that shows the text. */
    private static void answer(String button) {
        click(AppDriver.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class,
                b -> button.contentEquals(b.getText())));
    }

    private RecyclerView listing() {
        return (RecyclerView) main.findViewById(R.id.listing_list);
    }

    private View listingRow(String title) {
        // Only direct children of the list count as rows, so a nested group that shows the title
        // is not taken for the row.
        return AppDriver.waitFor("listing row " + title, () -> AppDriver.find(listing(), ViewGroup.class,
                v -> v.getParent() == listing() && AppDriver.texts(v).contains(title)));
    }

    private ViewPager pager() {
        return (ViewPager) wizard.findViewById(R.id.viewPager);
    }

    private QuestionSectionView section() {
        // Gives null until the current page's section view exists, which the waits use as a sign
        // that the page is ready.
        return ((WizardFragment.WizardPagerAdapter) pager().getAdapter())
                .getCurrentQuestionSectionView(pager().getCurrentItem());
    }

    /** The HTML of the introduction step shown at the given position. */
    private String introPage(int position) {
        // Gives null until the pager is at the position, so waitFor keeps polling. Robolectric
        // records each MarkdownView's loaded data Base64-encoded, and the step classes count from
        // 1, so position 0 looks for class='step1'.
        return AppDriver.waitFor("introduction step " + (position + 1), () -> {
            if (pager().getCurrentItem() != position) return null;
            for (MarkdownView page : AppDriver.all(pager(), MarkdownView.class, false)) {
                String html = new String(Base64.decode(shadowOf(page).getLastLoadData().data, Base64.DEFAULT));
                if (html.contains("class='step" + (position + 1) + "'")) return html;
            }
            return null;
        });
    }

    private void assertPage(int index, String title) {
        // Five pages give progress 0 to 4 with a maximum of 4.
        AppDriver.waitUntil("page " + title, () -> pager().getCurrentItem() == index && section() != null);
        assertEquals(title, ((TextView) wizard.findViewById(R.id.sectionTitle)).getText().toString());
        ProgressBar progress = (ProgressBar) wizard.findViewById(R.id.wizardProgress);
        assertEquals(index, progress.getProgress());
        assertEquals(4, progress.getMax());
    }

    private void next() {
        click(wizard.findViewById(R.id.next));
    }

    private static void click(View view) {
        view.performClick();
        AppDriver.waitUntil("click handled", () -> true);
    }

    /** The rule's message is shown (as a crouton) and the page stays. */
    private void assertMessage(String message) {
        // The page is read before the wait, so a page change while the message shows fails the
        // check.
        int page = pager().getCurrentItem();
        AppDriver.waitUntil(message, () -> AppDriver.texts(wizard.getWindow().getDecorView()).contains(message));
        assertEquals(page, pager().getCurrentItem());
        // Clearing the croutons keeps an old message from answering the next assertMessage.
        Crouton.cancelAllCroutons();
    }

    private QuestionView question(String ref) {
        // The search covers only the current page's section, so a ref on another page is not
        // found.
        return AppDriver.find(section(), QuestionView.class, q -> q.getQuestion().ref().equals(ref));
    }

    private void type(String ref, String text) {
        edit(ref, 0).setText(text);
    }

    private EditText edit(String ref, int index) {
        return AppDriver.all(question(ref), EditText.class, true).get(index);
    }

    /** Clicks the choice row of the question that shows the label. */
    private void tick(String ref, String label) {
        click(choiceRow(ref, label));
    }

    private ViewGroup choiceRow(String ref, String label) {
        // Choice rows are matched by the simple class name ChoiceRowView and by the label among
        // their texts.
        return AppDriver.find(question(ref), ViewGroup.class, row -> row.getClass().getSimpleName().equals("ChoiceRowView")
                && AppDriver.texts(row).contains(label));
    }

    private CheckBox box(String ref, String label) {
        // Only shown checkboxes match. The label can be the box's own text or a text beside it in
        // the same parent.
        return AppDriver.find(question(ref), CheckBox.class, b -> b.isShown()
                && (label.contentEquals(b.getText()) || AppDriver.texts((View) b.getParent()).contains(label)));
    }

    private Button button(String ref, String text) {
        return AppDriver.find(question(ref), Button.class, b -> text.contentEquals(b.getText()));
    }

    /** Picks 14 March of the year in the question's first date dialog, and returns its date button. */
    private Button pickDate(String ref, int year) {
        Button date = AppDriver.find(question(ref), Button.class, b -> b.getId() == R.id.date_button);
        date.performClick();
        AlertDialog picker = AppDriver.latestAlert();
        // DatePicker months start at 0, so 2 is March.
        AppDriver.find(picker.getWindow().getDecorView(), DatePicker.class, p -> true).updateDate(year, 2, 14);
        click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        return date;
    }

    private void fillRow(String ref, String... values) {
        // Fields are counted before the click so the new row's fields start at index before. For
        // an empty contractors table that is 0, and the values go to indexes 0, 1 and 2.
        int before = AppDriver.all(question(ref), EditText.class, true).size();
        click(button(ref, "Add details"));
        for (int i = 0; i < values.length; i++) edit(ref, before + i).setText(values[i]);
    }

    /** The saved-answers button beside a text field. */
    private static View searchButton(EditText field) {
        ViewGroup row = (ViewGroup) field.getParent();
        // The saved-answers button is taken to be the last child of the row that holds the field.
        return row.getChildAt(row.getChildCount() - 1);
    }

    private static List<String> savedRows(AlertDialog dialog) {
        RecyclerView list = AppDriver.find(dialog.getWindow().getDecorView(), RecyclerView.class, r -> true);
        // Rows are bound after the dialog shows, so they are awaited before their labels are read.
        AppDriver.waitUntil("saved answers listed", () -> list.getChildCount() > 0);
        List<String> values = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            values.add(((TextView) list.getChildAt(i).findViewById(R.id.saved_response_label)).getText().toString());
        }
        return values;
    }

    private static View rowOf(AlertDialog dialog, String value) {
        RecyclerView list = AppDriver.find(dialog.getWindow().getDecorView(), RecyclerView.class, r -> true);
        return AppDriver.find(list, ViewGroup.class, v -> v.getParent() == list && AppDriver.texts(v).contains(value));
    }

    private List<ResponseDraft> drafts() {
        return CdmApplication.app(main).data().toBlocking().select(ResponseDraft.class).get().toList();
    }

    /** A changed response is saved on its own within a second or so. */
    private void awaitDraftHolding(String text) {
        // The draft's registry text puts answers in single quotes, so the typed text is looked for
        // as 'text'.
        AppDriver.waitUntil("draft holding " + text, () -> drafts().size() == 1
                && drafts().get(0).registry().toString().contains("'" + text + "'"));
    }

    private List<SavedResponse> savedAnswers() {
        return CdmApplication.app(main).data().toBlocking().select(SavedResponse.class).get().toList();
    }

    /** Sends a response with these answers as another device does, and refreshes the listing. */
    private void sendElsewhere(String answers) {
        // Single quotes keep the JSON readable in Java strings and are turned into double quotes
        // here. The refresh menu item reloads the listing with the new response.
        ResponseRegistry registry = AppDriver.registryAnswering(main, answers.replace('\'', '"'));
        CitbApiProvider.citbApi().addResponse(registry.toResponseWrapper(), user.accessToken().token()).toBlocking().first();
        shadowOf(main).clickMenuItem(R.id.refresh);
    }

    private RevisionedResponse latestResponse() {
        List<RevisionedResponse> responses = CitbApiProvider.citbApi()
                .response(user.accessToken().token()).toBlocking().first();
        // The last response in the server's list is taken as the newest one.
        return responses.get(responses.size() - 1);
    }

    private RevisionedResponse.Revision fullRevision(int id) {
        // Fetches one revision with all its responses, as stored by the server.
        return CitbApiProvider.citbApi().fullResponseRevision(user.accessToken().token(), id).toBlocking().first();
    }
}
