/*
 * Builds a ResponseRegistry for the wizard that JsonDataProvider loads, answers each question with
 * the content type its answer needs, and stores the result as a ResponseDraft. It then reads the
 * draft back through a second EntityDataStore and compares the maps of question to response on
 * both sides. The helpers question and choice look up questions and choices by ref, row builds
 * ordered table rows, and answer appends contents to a question's response. A ref missing from the
 * bundled wizard fails the test at the lookup, through Optional.get.
 */
package com.cytavex.cdmwizard.persistance;

import android.app.Activity;

import com.cytavex.cdmwizard.AppDriver;
import com.cytavex.cdmwizard.CdmApplication;
import com.cytavex.cdmwizard.Models;
import com.cytavex.cdmwizard.api.JsonDataProvider;
import com.cytavex.cdmwizard.login.DbUser;
import com.cytavex.cdmwizard.login.LoginStorage;
import com.cytavex.cdmwizard.model.api.EnabledQuestion;
import com.cytavex.cdmwizard.model.api.ResponseRegistry;
import com.cytavex.cdmwizard.model.api.input.AbstractChoice;
import com.cytavex.cdmwizard.model.api.input.CustomChoice;
import com.cytavex.cdmwizard.model.api.input.DateAnswer;
import com.cytavex.cdmwizard.model.api.input.FreeTextChoice;
import com.cytavex.cdmwizard.model.api.input.MultiChoiceAnswer;
import com.cytavex.cdmwizard.model.api.input.Question;
import com.cytavex.cdmwizard.model.api.input.Wizard;
import com.cytavex.cdmwizard.model.api.output.AbstractChoiceResponseContent;
import com.cytavex.cdmwizard.model.api.output.DateResponseContent;
import com.cytavex.cdmwizard.model.api.output.FreeTextResponseContent;
import com.cytavex.cdmwizard.model.api.output.MultiLabelDateResponseContent;
import com.cytavex.cdmwizard.model.api.output.MultiPersonResponseContent;
import com.cytavex.cdmwizard.model.api.output.Response;
import com.cytavex.cdmwizard.model.api.output.ResponseContent;
import com.cytavex.cdmwizard.model.api.output.TableResponseContent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import io.requery.Persistable;
import io.requery.android.sqlite.DatabaseSource;
import io.requery.sql.EntityDataStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * A response to the bundled wizard, with every answer type filled in, survives the draft
 * round trip as the wizard stores drafts (ResponseRegistry to ResponseDraft, inserted through the
 * app's store and its RegistryGsonConverter) and the listing reopens them (read from the database,
 * ResponseRegistry.importFromDraft).
 */
@RunWith(RobolectricTestRunner.class)
public class ResponseDraftTest {
    /**
     * Holding AppDriver.SERVER in a static field makes AppDriver initialise when this test class
     * does.
     */
    private static final Object SERVER = AppDriver.SERVER;

    @Test
    public void everyAnswerTypeSurvivesTheDraftRoundTrip() {
        AppDriver.logInNewUser();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DbUser user = new LoginStorage(activity).dbUser();
        Wizard wizard = new JsonDataProvider(activity).wizard();
        // The registry starts with no responses; each answer call below creates a question's
        // response on first use through getOrCreateResponse.
        ResponseRegistry registry = ResponseRegistry.createEmpty(wizard, user);

        answer(registry, wizard, "project_name", new FreeTextResponseContent("Riverside flats"));
        answer(registry, wizard, "client_name", new FreeTextResponseContent("River Homes plc"));
        answer(registry, wizard, "project_description", new FreeTextResponseContent("Two blocks.\nSix floors each."));
        answer(registry, wizard, "project_type", new AbstractChoiceResponseContent(choice(wizard, "project_type", "demolition")));
        answer(registry, wizard, "demolition_survey", new FreeTextResponseContent("Survey Co"));
        // Hazards gets two contents, a plain choice and a free-text choice that carries the typed
        // text, so both kinds must survive in one response.
        answer(registry, wizard, "hazards", new AbstractChoiceResponseContent(choice(wizard, "hazards", "work_at_height")),
                new FreeTextResponseContent("Asbestos", (FreeTextChoice) choice(wizard, "hazards", "other_hazard")));
        // Site access is answered only by the free text tied to its other_access choice, with no
        // plain choice beside it.
        answer(registry, wizard, "site_access",
                new FreeTextResponseContent("By boat", (FreeTextChoice) choice(wizard, "site_access", "other_access")));
        // The start date is taken from the question's own default, so the stored date matches what
        // the wizard itself would offer.
        Date defaultDate = ((DateAnswer) question(wizard, "start_date").answer()).defaultDate().getTime();
        answer(registry, wizard, "start_date", new DateResponseContent(defaultDate));
        // The second key date is a fixed instant different from the first, so two label and date
        // pairs in one response are compared.
        answer(registry, wizard, "key_dates", new MultiLabelDateResponseContent(defaultDate, "Handover"),
                new MultiLabelDateResponseContent(new Date(1767225600000L), "Topping out"));
        // Rows are LinkedHashMaps built by row, so column order is fixed and the comparison does
        // not depend on map iteration order.
        answer(registry, wizard, "contractors", new TableResponseContent(Arrays.asList(
                row("company", "Acme Build", "trade", "Groundworks", "phone", "0123"),
                row("company", "Roof Ltd", "trade", "Roofing", "phone", "0456"))));
        // A CustomChoice carries a label that is not one of the wizard's own choices, like a
        // contractor name taken from the table.
        answer(registry, wizard, "principal_contractor", new AbstractChoiceResponseContent(new CustomChoice("Acme Build")));
        answer(registry, wizard, "team", new MultiPersonResponseContent(Arrays.asList(
                row("name", "Ann Lee", "role", "Site manager", "email", "ann@example.com"))));
        // Comparing against the wizard's question count makes this fail as soon as the bundled
        // wizard gains a question that is not answered here.
        assertEquals("every question of the bundled wizard is answered",
                wizard.streamQuestions().count(), registry.registeredQuestions().size());

        // Stored as WizardFragment's auto-save does, then read back from the database by a new
        // store, as after a restart, and reopened as ListingFragment does.
        ResponseDraft draft = registry.toResponseDraft();
        // The insert blocks until the row is written; findByKey below then uses the id the draft
        // holds.
        CdmApplication.app(activity).data().insert(draft).toBlocking().value();
        // A second store on the same database, built from DatabaseSource with Models.DEFAULT and
        // schema version 12, reads the row back from SQLite instead of from the first store's
        // entity cache, as after a restart.
        EntityDataStore<Persistable> reopened = new EntityDataStore<>(
                new DatabaseSource(activity, Models.DEFAULT, 12).getConfiguration());
        ResponseDraft stored = reopened.findByKey(ResponseDraft.class, draft.id());
        ResponseRegistry back = ResponseRegistry.importFromDraft(stored, wizard, user);

        // A fresh draft from the original registry is the reference map. Both the reimported
        // registry and the stored copy must equal it, so the check relies on Question and Response
        // equality.
        Map<Question, Response> answers = registry.toResponseDraft().registry();
        assertEquals(answers, back.toResponseDraft().registry());
        assertEquals(answers, stored.deepCopyRegistry());
        // The listing name comes from the project_name answer of the stored draft.
        assertEquals("Riverside flats", ResponseDrafts.extractName(activity, wizard, stored));
        // Choices are linked again, so the question the demolition choice shows stays shown.
        Response projectType = back.getOrCreateResponse(question(wizard, "project_type"));
        assertNotNull(((AbstractChoiceResponseContent) projectType.singleContent()).associatedChoice());
        // Refs are collected as strings so that a failing assertion prints the whole enabled set.
        Set<String> enabled = back.rebuildEnabledQuestionsSet().stream()
                .map(q -> q.getQuestion().ref()).collect(Collectors.toSet());
        assertTrue(enabled.toString(), enabled.contains("demolition_survey"));
    }

    private static void answer(ResponseRegistry registry, Wizard wizard, String ref, ResponseContent... contents) {
        // Appends to the response's content list, so a second call for the same ref adds to the
        // earlier contents rather than replacing them.
        registry.getOrCreateResponse(question(wizard, ref)).content().addAll(Arrays.asList(contents));
    }

    private static Question question(Wizard wizard, String ref) {
        return wizard.streamQuestions().filter(q -> q.ref().equals(ref)).findFirst().get();
    }

    private static AbstractChoice choice(Wizard wizard, String questionRef, String choiceRef) {
        // The cast throws ClassCastException if the question's answer is not a multiple choice.
        MultiChoiceAnswer answer = (MultiChoiceAnswer) question(wizard, questionRef).answer();
        return Arrays.stream(answer.choices()).filter(c -> choiceRef.equals(c.ref())).findFirst().get();
    }

    private static Map<String, String> row(String... keysAndValues) {
        Map<String, String> row = new LinkedHashMap<>();
        // Reads pairs of key and value, e.g. row("name", "x", "role", "y") gives {name=x, role=y}.
        // An odd count throws ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) row.put(keysAndValues[i], keysAndValues[i + 1]);
        return row;
    }
}
