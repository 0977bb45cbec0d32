/*
 * Turns a wizard's submitted responses into stored rows and reads them back per question, field
 * and user. saveResponses indexes responses by question id and keeps only questions whose answer
 * is flagged saveable and whose response has content. It expands each kept response into one row
 * per free-text value or per non-blank table cell, then writes the new rows on an io thread.
 * responsesFor queries the rows for one question, field and user. The entity store and the current
 * user are fetched once, in the constructor.
 */
package com.cytavex.cdmwizard.savedresponse;

import android.app.Activity;
import android.support.annotation.Nullable;

import com.cytavex.cdmwizard.CdmApplication;
import com.cytavex.cdmwizard.login.DbUser;
import com.cytavex.cdmwizard.login.LoginStorage;
import com.cytavex.cdmwizard.model.api.SaveableAnswer;
import com.cytavex.cdmwizard.model.api.input.Answer;
import com.cytavex.cdmwizard.model.api.input.FreeTextAnswer;
import com.cytavex.cdmwizard.model.api.input.Question;
import com.cytavex.cdmwizard.model.api.input.TableAnswer;
import com.cytavex.cdmwizard.model.api.input.Wizard;
import com.cytavex.cdmwizard.model.api.output.FreeTextResponseContent;
import com.cytavex.cdmwizard.model.api.output.Response;
import com.cytavex.cdmwizard.model.api.output.ResponseContent;
import com.cytavex.cdmwizard.model.api.output.ResponseWrapper;
import com.cytavex.cdmwizard.model.api.output.TableResponseContent;

import io.requery.Persistable;
import io.requery.rx.SingleEntityStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import java8.util.J8Arrays;
import java8.util.function.Functions;
import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import rx.Observable;
import rx.schedulers.Schedulers;

public class ResponseSaver {

    private final SingleEntityStore<Persistable> data;
    private final DbUser user;

    /**
     * Takes the shared entity store from the application and the logged-in user's database record,
     * so every row this saver writes belongs to that user.
     */
    public ResponseSaver(Activity activity) {
        data = CdmApplication.app(activity).data();
        user = new LoginStorage(activity).dbUser();
    }

    public void saveResponses(final Wizard wizard, Collection<ResponseWrapper> responseCollection) {
        saveResponses(wizard, responseCollection.toArray(new ResponseWrapper[responseCollection.size()]));
    }

    public void saveResponses(final Wizard wizard, ResponseWrapper... responseWrappers) {
        // Collectors.toMap throws IllegalStateException when two responses share a question id, so
        // each question may appear in at most one response across all wrappers.
        Map<String, Response> responseMap = J8Arrays.stream(responseWrappers)
                .flatMap(r -> StreamSupport.stream(r.responses()))
                .collect(Collectors.toMap(Response::questionId, Functions.identity()));

        // A question flagged saveable whose answer is neither a table nor a free-text answer makes
        // verifySaveable throw. Questions with no matching response, or with an empty one, are
        // dropped before any rows are built.
        List<SavedResponse> savedResponses = wizard.streamQuestions()
                .filter(question -> question.answer() instanceof SaveableAnswer)
                .filter(question -> ((SaveableAnswer) question.answer()).saveAnswer())
                .peek(ResponseSaver::verifySaveable)
                .filter(question -> responseMap.containsKey(question.ref()))
                .map(question -> responseMap.get(question.ref()))
                .filter(ResponseSaver::isNotEmpty)
                .map(response -> createSavedResponses(response, user))
                .flatMap(list -> StreamSupport.stream(list))
                .collect(Collectors.toList());

        // Skip responses that are already stored, then upsert the rest
        data.select(SavedResponse.class).get().toObservable().toList()
                .doOnNext(responses -> savedResponses.removeAll(responses))
                .flatMap(responses -> data.upsert(savedResponses).toObservable())
                .subscribeOn(Schedulers.io())
                .subscribe();

    }

    /**
     * Returns false for a response with no content, or with a single free-text content that is
     * null or only whitespace. Any other case counts as non-empty, including a single table
     * content or several contents.
     */
    static boolean isNotEmpty(Response response) {
        if (response.content().isEmpty()) {
            return false;
        }
        if (response.content().size() == 1) {
            ResponseContent content = response.singleContent();
            if (content instanceof FreeTextResponseContent) {
                String val = ((FreeTextResponseContent) content).value();
                return val != null && !val.trim().isEmpty();
            } else if (content instanceof TableResponseContent) {
                return true;
            }
        }
        return true;
    }

    /**
     * Builds one row per free-text content, with an empty field id and a null value stored as "".
     * It builds one row per non-blank cell of each table map, using the cell's map key as the
     * field id. A table whose cells are all blank adds no rows.
     */
    private static List<SavedResponse> createSavedResponses(Response response, DbUser user) {
        List<SavedResponse> savedResponses = new ArrayList<>();
        for (ResponseContent responseContent : response.content()) {
            if (responseContent instanceof FreeTextResponseContent) {
                String val = ((FreeTextResponseContent) responseContent).value();
                SavedResponse savedResponse = new SavedResponse();
                savedResponse.questionId(response.questionId());
                // The empty field id marks free-text rows; responsesFor maps a null fieldId to the
                // same empty string to find them.
                savedResponse.fieldId("");
                savedResponse.value(val != null ? val : "");
                savedResponse.user(user);
                savedResponses.add(savedResponse);
            } else if (responseContent instanceof TableResponseContent) {
                StreamSupport.stream(((TableResponseContent) responseContent).fields())
                        .flatMap(tableContentMap -> StreamSupport.stream(tableContentMap.entrySet()))
                        .filter(entry -> entry.getValue() != null && !entry.getValue().trim().isEmpty())
                        .forEach(entry -> {
                            String fieldId = entry.getKey();
                            String val = entry.getValue();
                            SavedResponse savedResponse = new SavedResponse();
                            savedResponse.questionId(response.questionId());
                            savedResponse.fieldId(fieldId);
                            savedResponse.value(val);
                            savedResponse.user(user);
                            savedResponses.add(savedResponse);
                        });
            } else {
                throw new IllegalArgumentException("Unsupported response type.");
            }
        }
        return savedResponses;
    }

    /**
     * Throws rather than filtering, so one misconfigured question aborts the whole save.
     */
    static void verifySaveable(Question question) {
        Answer answer = question.answer();
        boolean correctType = answer instanceof TableAnswer || answer instanceof FreeTextAnswer;
        if (!correctType) {
            throw new IllegalArgumentException("Answer to question is not saveable!");
        }
    }

    /**
     * Returns the distinct rows matching the question's ref, the field id and the given user. The
     * query runs on an io thread and its rows are gathered into one list, with an empty list as
     * the fallback.
     */
    public Observable<List<SavedResponse>> responsesFor(Question question, @Nullable String fieldId, DbUser user) {

        return data
                .select(SavedResponse.class).distinct()
                .where(SavedResponse.QUESTION_ID.eq(question.ref()))
                .and(SavedResponse.FIELD_ID.eq(fieldId == null ? "" : fieldId))
                .and(SavedResponse.USER.eq(user))
                .get().toObservable()
                .subscribeOn(Schedulers.io())
                .toList()
                .firstOrDefault(Collections.<SavedResponse>emptyList());

    }

}
