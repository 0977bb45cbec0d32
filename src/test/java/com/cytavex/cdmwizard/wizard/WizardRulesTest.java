/*
 * Checks the wizard's answer rules, response import and parcelling, answer saving and table-fed
 * choices, all against the bundled wizard under Robolectric. Before each test the wizard is
 * loaded, its questions are indexed by ref, every question not disabled is put in the enabled set,
 * and an empty registry is made. Tests write answers into that registry through the helpers, then
 * call ResponseValidator, where 0 means no violation. The fields are instance fields, and JUnit
 * builds a fresh instance per test, so no answers carry from one test to the next.
 */
package com.cytavex.cdmwizard.wizard;

import android.app.Activity;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.cytavex.cdmwizard.AppDriver;
import com.cytavex.cdmwizard.CdmApplication;
import com.cytavex.cdmwizard.R;
import com.cytavex.cdmwizard.api.GsonProvider;
import com.cytavex.cdmwizard.api.JsonDataProvider;
import com.cytavex.cdmwizard.model.api.EnabledQuestion;
import com.cytavex.cdmwizard.model.api.ResponseRegistry;
import com.cytavex.cdmwizard.model.api.input.AbstractChoice;
import com.cytavex.cdmwizard.model.api.input.MultiChoiceAnswer;
import com.cytavex.cdmwizard.model.api.input.Question;
import com.cytavex.cdmwizard.model.api.input.Wizard;
import com.cytavex.cdmwizard.model.api.output.AbstractChoiceResponseContent;
import com.cytavex.cdmwizard.model.api.output.DateResponseContent;
import com.cytavex.cdmwizard.model.api.output.FreeTextResponseContent;
import com.cytavex.cdmwizard.model.api.output.MultiLabelDateResponseContent;
import com.cytavex.cdmwizard.model.api.output.Response;
import com.cytavex.cdmwizard.model.api.output.ResponseContent;
import com.cytavex.cdmwizard.model.api.output.RevisionedResponse;
import com.cytavex.cdmwizard.model.api.output.TableResponseContent;
import com.cytavex.cdmwizard.model.api.validation.ResponseValidator;
import com.cytavex.cdmwizard.model.api.validation.Violation;
import com.cytavex.cdmwizard.savedresponse.ResponseSaver;
import com.cytavex.cdmwizard.savedresponse.SavedResponse;
import com.cytavex.cdmwizard.util.collection.ObservableSet;
import com.cytavex.cdmwizard.views.ChoiceAnswerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * What the wizard's jobs rest on: each validation rule as the validator applies it to the bundled
 * wizard's questions, the response registry's imports, the saved answers kept on submit, and the
 * choices pulled from a table.
 */
@RunWith(RobolectricTestRunner.class)
public class WizardRulesTest {
    private static final Object SERVER = AppDriver.SERVER;

    private Wizard wizard;
    /**
     * Filled once per test from the bundled wizard and looked up by ref everywhere below.
     */
    private final Map<String, Question> questions = new HashMap<>();
    /**
     * Passed to the validator as the set of shown questions; tests add a question here to make it
     * count as shown.
     */
    private final Set<Question> enabled = new HashSet<>();
    /**
     * Replaced by the imported registry in the revision test so that reason() validates against
     * imported answers.
     */
    private ResponseRegistry registry;

    @Before
    public void loadBundledWizard() {
        wizard = new JsonDataProvider(RuntimeEnvironment.getApplication()).wizard();
        wizard.streamQuestions().forEach(q -> {
            questions.put(q.ref(), q);
            if (!q.disabled()) enabled.add(q);
        });
        // Starts with no responses; getOrCreateResponse adds a response the first time it is asked
        // for a question.
        registry = ResponseRegistry.createEmpty(wizard, null);
    }

    @Test
    public void answerRuleChecksOnlyRequiredShownQuestions() {
        // Both questions give no reason while empty; demolition_survey only starts asking for text
        // once it is in the enabled set.
        assertEquals(0, reason("project_description"));
        assertEquals(0, reason("demolition_survey"));
        enabled.add(questions.get("demolition_survey"));
        assertEquals(R.string.rule_reason_enter_text, reason("demolition_survey"));
    }

    @Test
    public void dateRuleAsksOnceToKeepTheDefaultAndNeedsADateUnlessUnknownIsAllowed() {
        // A fixed non-null date; the first check asks the user to confirm keeping it, and the
        // repeat check passes, so the prompt is given only once.
        answer("start_date", new DateResponseContent(new Date(1735689600000L)));
        assertEquals(R.string.rule_reason_keep_default_date, reason("start_date"));
        assertEquals(0, reason("start_date"));
        // A null date is accepted for start_date, which is what letting the date be unknown looks
        // like here.
        answer("start_date", new DateResponseContent(null));
        assertEquals(0, reason("start_date"));

        // Built inline because the bundled wizard gives no question of this shape; question() also
        // adds it to the enabled set.
        Question strict = question("{'ref':'strict','answer':{'type':'Date','required':true,'default_date':0}}");
        // Registers an empty response so the first check sees a response with no content.
        registry.getOrCreateResponse(strict);
        assertEquals(R.string.rule_reason_set_date, reason(strict));
        registry.getOrCreateResponse(strict).setSingleContent(new DateResponseContent(null));
        // A null date still fails here, unlike start_date: this question needs a real date.
        assertEquals(R.string.rule_reason_set_date, reason(strict));
        registry.getOrCreateResponse(strict).setSingleContent(new DateResponseContent(new Date(86400000L)));
        assertEquals(0, reason(strict));
    }

    @Test
    public void multiChoiceRuleCountsTheChosenAnswers() {
        // Zero choices fail, one passes, and a second added choice fails with the same reason, so
        // exactly one choice must be chosen.
        assertEquals(R.string.rule_reason_set_single_choice, reason("project_type"));
        Response type = registry.getOrCreateResponse(questions.get("project_type"));
        type.content().add(new AbstractChoiceResponseContent(choice("project_type", 0)));
        assertEquals(0, reason("project_type"));
        type.content().add(new AbstractChoiceResponseContent(choice("project_type", 1)));
        assertEquals(R.string.rule_reason_set_single_choice, reason("project_type"));
    }

    @Test
    public void labelledDatesRuleNeedsLabelledDates() {
        Question dates = question("{'ref':'dates','answer':{'type':'MultipleLabelDate','required':true,'default_date':0}}");
        // Content entries are added to this response's live list, so the validator sees every
        // change without re-registering.
        Response response = registry.getOrCreateResponse(dates);
        assertEquals(R.string.rule_reason_at_least_one_date, reason(dates));
        response.content().add(new MultiLabelDateResponseContent(null, "Handover"));
        response.content().add(new MultiLabelDateResponseContent(new Date(), ""));
        // Entry 0 has a label but no date, and entry 1 has a date but an empty label; the labels
        // reason wins.
        assertEquals(R.string.rule_reason_set_date_labels, reason(dates));
        response.content().set(1, new MultiLabelDateResponseContent(new Date(), "Start"));
        // After entry 1 gains a label the check passes, even though entry 0 still has a null date.
        assertEquals(0, reason(dates));
        assertEquals(0, reason("key_dates"));
    }

    @Test
    public void multiPersonRuleNeedsEveryFieldOfEveryPerson() {
        // table() hands back the list stored in the response, so rows added below are seen by the
        // validator directly.
        List<Map<String, String>> people = table("team");
        assertEquals(R.string.rule_reason_at_least_one_person, reason("team"));
        people.add(row("name", "Ann", "role", "Lead"));
        assertEquals(R.string.rule_reason_fill_all_fields, reason("team"));
        // An empty value counts as unfilled, the same as a missing key.
        people.get(0).put("email", "");
        assertEquals(R.string.rule_reason_fill_all_fields, reason("team"));
        people.get(0).put("email", "ann@example.com");
        assertEquals(0, reason("team"));
    }

    @Test
    public void tableRuleNeedsCompleteEntries() {
        List<Map<String, String>> rows = table("contractors");
        assertEquals(R.string.rule_reason_at_least_one_entry, reason("contractors"));
        // A row missing the phone does not count as an entry at all, so the reason stays the same
        // as for an empty table.
        rows.add(row("company", "Roofco", "trade", "Roofing"));
        assertEquals(R.string.rule_reason_at_least_one_entry, reason("contractors"));
        rows.get(0).put("phone", "");
        assertEquals(R.string.rule_reason_at_least_one_entry, reason("contractors"));
        rows.get(0).put("phone", "0123");
        assertEquals(0, reason("contractors"));
    }

    @Test
    public void registryImportsARevisionKeepsItThroughTheIntentAndRebuildsEnabledQuestions() {
        // Single quotes are swapped for double quotes to keep the JSON readable inside a Java
        // string.
        RevisionedResponse.Revision revision = GsonProvider.gson().fromJson(("{'id':7,'response_id':3,"
                + "'question_responses':[{'ref':'project_type','responses':[{'type':'Normal','ref':'demolition','label':'Demolition'}]},"
                + "{'ref':'demolition_survey','responses':[{'type':'FreeText','value':'Survey Co'}]},"
                + "{'ref':'site_access','responses':[{'type':'FreeText','value':'By boat'}]},"
                + "{'ref':'start_date','responses':[{'type':'Date','value':1735689600}]},"
                + "{'ref':'gone','responses':[{'type':'FreeText','value':'x'}]}]}").replace('\'', '"'),
                RevisionedResponse.Revision.class);
        ResponseRegistry imported = ResponseRegistry.importFromRevision(revision, wizard, null);
        assertEquals(Integer.valueOf(7), imported.basedOnRevisionId());
        // Five question responses go in; the one for the ref gone, which the wizard lacks, is
        // dropped, leaving 4.
        assertEquals("answers to unknown questions are dropped", 4, imported.registeredQuestions().size());
        assertLinkedAndEnabled(imported);
        registry = imported;
        // The imported date is not met with the keep-default prompt.
        assertEquals("a date from the server counts as kept", 0, reason("start_date"));

        Parcel parcel = Parcel.obtain();
        imported.writeToParcel(parcel, 0);
        // The write left the position at the end; rewinding is needed before the parcel can be
        // read back.
        parcel.setDataPosition(0);
        ResponseRegistry unparcelled = ResponseRegistry.CREATOR.createFromParcel(parcel);
        // Compares the drafts' registries, so the answers and not only the revision id must
        // survive the parcel.
        assertEquals(imported.toResponseDraft().registry(), unparcelled.toResponseDraft().registry());
        assertEquals(Integer.valueOf(7), unparcelled.basedOnRevisionId());
        assertLinkedAndEnabled(unparcelled);

        Set<String> fresh = refs(ResponseRegistry.createEmpty(wizard, null).rebuildEnabledQuestionsSet());
        // A fresh registry enables 11 questions; the imported one enables 12, the extra being
        // demolition_survey, shown once demolition is chosen.
        assertEquals(11, fresh.size());
        assertFalse(fresh.contains("demolition_survey"));

        RevisionedResponse.Revision surveyNotYetAnswered = GsonProvider.gson().fromJson(("{'id':8,'response_id':3,"
                + "'question_responses':[{'ref':'project_type','responses':[{'type':'Normal','ref':'demolition','label':'Demolition'}]}]}")
                .replace('\'', '"'), RevisionedResponse.Revision.class);
        // Only project_type is answered here, yet demolition_survey is still enabled: the choice
        // enables it, not an existing answer to it.
        assertTrue(refs(ResponseRegistry.importFromRevision(surveyNotYetAnswered, wizard, null)
                .rebuildEnabledQuestionsSet()).contains("demolition_survey"));
    }

    @Test
    public void submittedAnswersAreKeptOnlyWhenFilledAndMarkedToSave() {
        AppDriver.logInNewUser();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A whitespace-only client name, a contractor row with a blank trade and an empty phone,
        // and a complete team row.
        answer("client_name", new FreeTextResponseContent("  "));
        answer("project_name", new FreeTextResponseContent("Quay"));
        table("contractors").add(row("company", "Roofco", "trade", " ", "phone", ""));
        table("team").add(row("name", "Ann", "role", "Lead", "email", "ann@example.com"));
        TestScheduler io = new TestScheduler();
        // Save work scheduled on the io scheduler waits in the TestScheduler until triggerActions,
        // so the store can be checked before it runs.
        RxJavaHooks.setOnIOScheduler(scheduler -> io);
        try {
            new ResponseSaver(activity).saveResponses(wizard, registry.toResponseWrapper());
            assertTrue("the store is not touched on the calling (UI) thread", saved(activity).isEmpty());
            io.triggerActions();
        } finally {
            // In finally so the hook cannot leak into later tests when an assertion fails.
            RxJavaHooks.reset();
        }
        // Polled because the stored rows may appear after triggerActions returns.
        AppDriver.waitUntil("answers kept", () -> !saved(activity).isEmpty());
        // Only the contractor's company was kept: blank and whitespace-only values, the project
        // name and the team row left nothing.
        assertEquals(new TreeSet<>(Arrays.asList("contractors/company=Roofco")), saved(activity));

        answer("client_name", new FreeTextResponseContent("Acme"));
        // This save runs on the real io scheduler, hence the wait below.
        new ResponseSaver(activity).saveResponses(wizard, registry.toResponseWrapper());
        AppDriver.waitUntil("client kept", () -> saved(activity).size() == 2);
        // The new client answer is stored with an empty field id, and the earlier contractor row
        // is still there.
        assertEquals(new TreeSet<>(Arrays.asList("client_name/=Acme", "contractors/company=Roofco")), saved(activity));
    }

    @Test
    public void choicesPulledFromTableEntriesFollowTheEntries() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Map<String, String>> rows = table("contractors");
        rows.add(row("company", "Roofco"));
        rows.add(row("company", "Buildco"));
        Response chosen = registry.getOrCreateResponse(questions.get("principal_contractor"));
        // The stored answer carries only a label; the view has to match it to a choice pulled from
        // the table.
        chosen.content().add(GsonProvider.gson().fromJson("{\"type\":\"Normal\",\"label\":\"Buildco\"}",
                ResponseContent.class));
        ObservableSet<EnabledQuestion> shown = ObservableSet.create();
        ChoiceAnswerView view = new ChoiceAnswerView(activity, questions.get("principal_contractor"), registry,
                shown, enabled, questions, q -> true);
        activity.setContentView(view);
        // Choices are pulled in the background, so the test waits for two rows rather than
        // checking at once.
        AppDriver.waitUntil("pulled choices", () -> labels(view).size() == 2);
        assertEquals(new TreeSet<>(Arrays.asList("Buildco", "Roofco")), new TreeSet<>(labels(view)));
        assertTrue("the stored answer is matched to its pulled choice", checked(view).contains("Buildco"));

        rows.remove(1);
        AppDriver.waitUntil("removed entry's choice gone", () -> labels(view).equals(Arrays.asList("Roofco")));
        // Removing the Buildco row drops its choice from the view and its stored answer from the
        // response.
        assertTrue("its answer is dropped", chosen.content().isEmpty());
        rows.add(row("company", "Tileco"));
        // A newly added row shows up as a choice without rebuilding the view.
        AppDriver.waitUntil("new entry offered", () -> labels(view).size() == 2);
        assertEquals(new TreeSet<>(Arrays.asList("Roofco", "Tileco")), new TreeSet<>(labels(view)));
    }

    // ---- helpers ----

    private int reason(String ref) {
        return reason(questions.get(ref));
    }

    private int reason(Question question) {
        // A null violation becomes 0; otherwise the string resource id of the reason is returned,
        // which the tests compare with R.string values.
        Violation violation = ResponseValidator.validate(question, registry, enabled);
        return violation == null ? 0 : violation.reason();
    }

    private Question question(String json) {
        // Quotes are swapped as in the import test; the question is also enabled so the validator
        // treats it as shown.
        Question question = GsonProvider.gson().fromJson(json.replace('\'', '"'), Question.class);
        enabled.add(question);
        return question;
    }

    private void answer(String ref, ResponseContent content) {
        // Replaces whatever content the response held with this one entry.
        registry.getOrCreateResponse(questions.get(ref)).setSingleContent(content);
    }

    private AbstractChoice choice(String ref, int index) {
        // Casts to MultiChoiceAnswer, so it works only for choice questions; the index is into the
        // wizard's own choice array.
        return ((MultiChoiceAnswer) questions.get(ref).answer()).choices()[index];
    }

    private List<Map<String, String>> table(String ref) {
        // The returned list is the one the content holds, so callers fill the table by editing it.
        List<Map<String, String>> rows = new ArrayList<>();
        answer(ref, new TableResponseContent(rows));
        return rows;
    }

    private static Map<String, String> row(String... keysAndValues) {
        Map<String, String> row = new HashMap<>();
        // Arguments are read as key, value pairs; an odd count makes keysAndValues[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2) row.put(keysAndValues[i], keysAndValues[i + 1]);
        return row;
    }

    private void assertLinkedAndEnabled(ResponseRegistry imported) {
        AbstractChoiceResponseContent type = (AbstractChoiceResponseContent)
                imported.getOrCreateResponse(questions.get("project_type")).singleContent();
        // The imported choice ref demolition must be tied to the wizard's third project_type
        // choice object.
        assertEquals(choice("project_type", 2), type.associatedChoice());
        FreeTextResponseContent access = (FreeTextResponseContent)
                imported.getOrCreateResponse(questions.get("site_access")).singleContent();
        // A free-text answer is also tied to a choice of its question, here the third site_access
        // choice.
        assertEquals(choice("site_access", 2), access.associatedChoice());
        Set<String> shown = refs(imported.rebuildEnabledQuestionsSet());
        assertEquals(12, shown.size());
        assertTrue(shown.contains("demolition_survey"));
    }

    private static Set<String> refs(Set<EnabledQuestion> enabledQuestions) {
        Set<String> refs = new HashSet<>();
        for (EnabledQuestion question : enabledQuestions) refs.add(question.getQuestion().ref());
        return refs;
    }

    private static Set<String> saved(Activity activity) {
        Set<String> saved = new TreeSet<>();
        // Reads every SavedResponse row with a blocking query; each becomes question/field=value
        // in a TreeSet so comparisons ignore the store's order.
        for (SavedResponse s : CdmApplication.app(activity).data().toBlocking().select(SavedResponse.class).get()) {
            saved.add(s.questionId() + "/" + s.fieldId() + "=" + s.value());
        }
        return saved;
    }

    /** The labels of the choice rows, in the order shown. */
    private static List<String> labels(ViewGroup choices) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < choices.getChildCount(); i++) {
            View row = choices.getChildAt(i);
            // Only ViewGroup children are choice rows; any other child is skipped, so labels keep
            // the order shown.
            if (row instanceof ViewGroup) labels.add(((TextView) row.findViewById(R.id.choiceTextView)).getText().toString());
        }
        return labels;
    }

    private static List<String> checked(ViewGroup choices) {
        List<String> checked = new ArrayList<>();
        for (int i = 0; i < choices.getChildCount(); i++) {
            View row = choices.getChildAt(i);
            // A row counts when its radio button is checked; its label is reported in row order.
            if (row instanceof ViewGroup && ((CompoundButton) row.findViewById(R.id.choiceRadioButton)).isChecked()) {
                checked.add(((TextView) row.findViewById(R.id.choiceTextView)).getText().toString());
            }
        }
        return checked;
    }
}
