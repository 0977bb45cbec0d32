/*
 * Holds one user's answers to a wizard, as a map from question to response, and moves them between
 * server revisions, local drafts, upload wrappers and Android parcels. Three factories build it:
 * an empty one, one from a revision that drops responses whose question ref the wizard lacks, and
 * one from a saved draft. Each constructor that receives responses re-links their choice contents
 * to the wizard's choice objects through restoreAssociatedChoices. rebuildEnabledQuestionsSet
 * depends on those links to decide which disabled questions a chosen answer reveals.
 * toResponseWrapper, toResponseDraft and writeToParcel write the state back out, and the parcel
 * constructor must read fields in exactly the order writeToParcel wrote them.
 */
package com.cytavex.cdmwizard.model.api;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;

import com.cytavex.cdmwizard.api.GsonProvider;
import com.cytavex.cdmwizard.login.DbUser;
import com.cytavex.cdmwizard.model.api.input.AbstractChoice;
import com.cytavex.cdmwizard.model.api.input.Answer;
import com.cytavex.cdmwizard.model.api.input.FreeTextChoice;
import com.cytavex.cdmwizard.model.api.input.MultiChoiceAnswer;
import com.cytavex.cdmwizard.model.api.input.Question;
import com.cytavex.cdmwizard.model.api.input.Wizard;
import com.cytavex.cdmwizard.model.api.output.AbstractChoiceResponseContent;
import com.cytavex.cdmwizard.model.api.output.FreeTextResponseContent;
import com.cytavex.cdmwizard.model.api.output.Response;
import com.cytavex.cdmwizard.model.api.output.ResponseWrapper;
import com.cytavex.cdmwizard.model.api.output.RevisionedResponse;
import com.cytavex.cdmwizard.persistance.ResponseDraft;
import com.cytavex.cdmwizard.util.Gzip;
import com.cytavex.cdmwizard.util.collection.ObservableSet;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import java8.util.J8Arrays;
import java8.util.function.Functions;
import java8.util.stream.Collectors;
import java8.util.stream.Stream;
import java8.util.stream.StreamSupport;

@SuppressWarnings("WeakerAccess")
public class ResponseRegistry implements Parcelable {

    private final Wizard wizard;
    /**
     * Responses keyed by the wizard question they answer; the constructors back it with a
     * ConcurrentHashMap or a synchronized wrapper.
     */
    private final Map<Question, Response> registry;

    /**
     * Null when the answers have no server response id yet, as in a registry from createEmpty.
     */
    @Nullable private final Integer responseId;
    @Nullable private final Integer basedOnRevisionId;
    private final DbUser user;

    /**
     * Draft path: the draft's map is wrapped rather than copied, and choices are re-linked on the
     * same underlying map.
     */
    private ResponseRegistry(Wizard wizard, Map<Question, Response> registry,
        @Nullable Integer responseId, @Nullable Integer basedOnRevisionId, DbUser user) {
        this.wizard = wizard;
        this.registry = Collections.synchronizedMap(registry);
        this.responseId = responseId;
        this.basedOnRevisionId = basedOnRevisionId;
        this.user = user;

        restoreAssociatedChoices(registry);
    }

    private ResponseRegistry(Wizard wizard, DbUser user) {
        // A null revision selects the empty branch of the revision constructor.
        this(wizard, null, user);
    }

    private ResponseRegistry(
        Wizard wizard, @Nullable RevisionedResponse.Revision revision, DbUser user) {
        this.wizard = wizard;
        this.user = user;

        if (revision == null) {
            registry = new ConcurrentHashMap<>();
            responseId = null;
            basedOnRevisionId = null;
        } else {
            // Collectors.toMap without a merge function throws on a duplicate key, so two wizard
            // questions sharing a ref fail here.
            final Map<String, Question> questionMap = wizard
                    .streamQuestions()
                    .collect(Collectors.toMap(Question::ref, Functions.identity()));

            // Both ids come from the revision, so a draft made from this registry records which
            // server revision it was edited from.
            responseId = revision.responseId();
            basedOnRevisionId = revision.id();

            // Responses to questions unknown to this wizard are dropped
            registry = new ConcurrentHashMap<>(J8Arrays.stream(revision.responses())
                    .filter(response -> questionMap.containsKey(response.questionId()))
                    .collect(Collectors.toMap(response -> questionMap.get(response.questionId()), Functions.identity())));

            // Only the branch with a revision re-links choices; the empty map has no content to
            // link.
            restoreAssociatedChoices(registry);
        }
    }

    public ObservableSet<EnabledQuestion> rebuildEnabledQuestionsSet() {
        // Every question of the wizard can be looked up, so a chosen answer enables a disabled
        // question that has no registry entry yet.
        final Map<String, Question> questionMap = wizard
                .streamQuestions()
                .collect(Collectors.toMap(Question::ref, Functions.identity()));
        // LinkedHashMap keeps the enabled questions in the order the chosen choices were first
        // met.
        final Map<Question, EnabledQuestion> enabledQuestionCache = new LinkedHashMap<>();

        // Disabled questions become enabled by the chosen answers that show them
        StreamSupport.stream(registeredQuestions())
                .map(this::getOrCreateResponse)
                .flatMap(response -> StreamSupport.stream(response.content()))
                .filter(AbstractChoiceResponseContent.class::isInstance)
                .map(AbstractChoiceResponseContent.class::cast)
                .filter(responseContent -> responseContent.associatedChoice() != null)
                .map(abstractChoiceResponseContent -> {
                    // Example: a chosen choice A shows refs q5 and q9, with q5 disabled and q9
                    // enabled; the pair becomes (A, [q5]).
                    final AbstractChoice choice = abstractChoiceResponseContent.associatedChoice();
                    // Refs with no wizard question are skipped. Enabled questions are skipped
                    // as well, because every non-disabled question is added further down anyway.
                    return new Pair<>(choice, J8Arrays.stream(choice.showQuestions())
                            .map(questionMap::get)
                            .filter(question -> question != null)
                            .filter(Question::disabled)
                            .collect(Collectors.toList()));
                })
                .filter(pair -> !pair.second.isEmpty())
                .forEach(pair -> {
                    final AbstractChoice choice = pair.first;

                    // When a second choice B also shows q5, the cached EnabledQuestion for q5
                    // records B as well instead of getting a second entry.
                    for (Question question : pair.second) {
                        EnabledQuestion enabledQuestion = enabledQuestionCache.get(question);

                        if (enabledQuestion == null) {
                            enabledQuestionCache.put(question, new EnabledQuestion(question, choice));
                        } else {
                            enabledQuestion.addEnabledBy(choice);
                        }
                    }
                });

        // Lazy stream over the wizard; it runs only in the forEach below, after the
        // disabled-but-shown questions are in the set.
        final Stream<Question> enabledQuestions = wizard
                .streamQuestions()
                .filter(question -> !question.disabled());

        ObservableSet<EnabledQuestion> enabledQuestionSet = ObservableSet.create();
        enabledQuestionSet.addAll(enabledQuestionCache.values());

        enabledQuestions.forEach(question -> enabledQuestionSet.add(new EnabledQuestion(question)));

        return enabledQuestionSet;
    }

    public Wizard wizard() {
        return wizard;
    }

    /**
     * Sets each choice content's associated choice to the matching choice object of the question's
     * own multiple-choice answer. Questions whose answer is not a MultiChoiceAnswer are left as
     * they are. Every constructor that has responses calls this, so associatedChoice can be read
     * after construction.
     */
    public static void restoreAssociatedChoices(Map<Question, Response> questionMap) {
        for (Map.Entry<Question, Response> entry : questionMap.entrySet()) {
            final Question question = entry.getKey();
            final Response response = entry.getValue();

            final Answer answer = question.answer();
            if (answer instanceof MultiChoiceAnswer) {
                final MultiChoiceAnswer multiChoiceAnswer = (MultiChoiceAnswer) answer;

                assertOnlyOneFreeTextChoice(multiChoiceAnswer);

                // Choices that have a ref are matched by ref; toMap throws if two choices share a
                // ref.
                final Map<String, AbstractChoice> associatedRefChoices = J8Arrays.stream(multiChoiceAnswer.choices())
                        .filter(choice -> choice.ref() != null)
                        .collect(Collectors.toMap(AbstractChoice::ref, Functions.identity()));

                // Choices without a ref are matched by label instead, and two of them with the
                // same label make toMap throw.
                final Map<String, AbstractChoice> associatedLabelChoices = J8Arrays.stream(multiChoiceAnswer.choices())
                        .filter(choice -> choice.ref() == null)
                        .collect(Collectors.toMap(AbstractChoice::label, Functions.identity()));

                StreamSupport.stream(response.content())
                        .filter(AbstractChoiceResponseContent.class::isInstance)
                        .map(AbstractChoiceResponseContent.class::cast)
                        .forEach(content -> {
                            // A content's ref takes precedence over its label; if no choice
                            // matches, Map.get returns null and the association is cleared.
                            if (content.ref() != null) {
                                content.setAssociatedChoice(associatedRefChoices.get(content.ref()));
                            } else {
                                content.setAssociatedChoice(associatedLabelChoices.get(content.label()));
                            }
                        });

                // Only the first free-text content is linked, and it goes to the answer's first
                // FreeTextChoice.
                StreamSupport.stream(response.content())
                        .filter(FreeTextResponseContent.class::isInstance)
                        .map(FreeTextResponseContent.class::cast)
                        .findFirst()
                        .ifPresent(content -> {
                            J8Arrays.stream(multiChoiceAnswer.choices())
                                    .filter(choice -> choice instanceof FreeTextChoice)
                                    .map(FreeTextChoice.class::cast)
                                    .findFirst()
                                    .ifPresentOrElse(content::setAssociatedChoice,
                                            () -> {
                                                // A free-text response to an answer with no
                                                // free-text choice fails construction instead of
                                                // leaving the content unlinked.
                                                throw new IllegalStateException("Could not find choice for " + content);
                                            }
                                    );
                        });
            }
        }
    }

    @Nullable
    public Integer basedOnRevisionId() {
        return basedOnRevisionId;
    }

    /**
     * Builds the registry from a server revision; responses for questions absent from this wizard
     * are dropped.
     */
    public static ResponseRegistry importFromRevision(RevisionedResponse.Revision revision, Wizard wizard, DbUser user) {
        return new ResponseRegistry(wizard, revision, user);
    }

    /**
     * Takes the response map and both ids from the draft; the user is given separately.
     */
    public static ResponseRegistry importFromDraft(ResponseDraft draft, Wizard wizard, DbUser user) {
        return new ResponseRegistry(wizard, draft.registry(), draft.responseId(), draft.basedOnRevisionId(), user);
    }

    /**
     * Starts with no responses and no ids.
     */
    public static ResponseRegistry createEmpty(Wizard wizard, DbUser user) {
        return new ResponseRegistry(wizard, user);
    }

    /**
     * Replaces any earlier response for the same question.
     */
    public void setQuestionResponse(Question question, Response response) {
        registry.put(question, response);
    }

    public boolean containsResponse(Question question) {
        return registry.containsKey(question);
    }

    @NonNull
    public Response getOrCreateResponse(Question question) {
        // containsKey and get run as two separate calls, so the map is not locked across the check
        // and the read.
        if (registry.containsKey(question)) {
            return registry.get(question);
        } else {
            // The new Response carries the question's ref, which the revision constructor later
            // uses to match it back to a question.
            final Response response = new Response(question.ref());
            setQuestionResponse(question, response);

            return response;
        }
    }

    private static void assertOnlyOneFreeTextChoice(MultiChoiceAnswer multiChoiceAnswer) {
    }

    /**
     * Returns the map's live key view, so responses added later show up in it.
     */
    public Collection<Question> registeredQuestions() {
        return registry.keySet();
    }

    public ResponseWrapper toResponseWrapper() {
        // The responses are copied into a new list and tagged with the wizard's id and revision
        // for upload.
        return new ResponseWrapper(wizard.id(), wizard.revision(), new ArrayList<>(registry.values()));
    }

    public ResponseDraft toResponseDraft() {
        return toResponseDraft(null);
    }

    /**
     * Passing an existing draft updates it in place; with null a new draft is made.
     */
    public ResponseDraft toResponseDraft(@Nullable ResponseDraft responseDraft) {
        final ResponseDraft newResponseDraft = responseDraft == null ? new ResponseDraft() : responseDraft;

        // The registry is copied into a LinkedHashMap, so later edits to this registry do not
        // change the draft's map.
        newResponseDraft.registry(new LinkedHashMap<>(registry));
        newResponseDraft.responseId(responseId);
        newResponseDraft.basedOnRevisionId(basedOnRevisionId);
        newResponseDraft.user(user);

        // Only new drafts get a creation date, so updating a draft keeps its original one.
        if (responseDraft == null) {
            newResponseDraft.createdDate(new Date());
        }

        return newResponseDraft;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Gson turns each large part into JSON, and Gzip compresses it before it goes into the parcel.
     * The order of writes is part of the format that the parcel constructor reads back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        final Gson gson = GsonProvider.gson();

        final byte[] compressedRegistry = Gzip.compress(gson.toJson(registry));
        // The length is written first so the reader can size the array before readByteArray fills
        // it.
        dest.writeInt(compressedRegistry.length);
        dest.writeByteArray(compressedRegistry);

        final byte[] compressedWizard = Gzip.compress(gson.toJson(wizard));
        dest.writeInt(compressedWizard.length);
        dest.writeByteArray(compressedWizard);

        // Each nullable id takes a flag byte and then an int, so the layout is the same either
        // way: 42 is written as 0x01 and 42, and null as 0x00 and -1.
        dest.writeByte((byte) (responseId != null ? 0x01 : 0x00));
        if (responseId != null) {
            dest.writeInt(responseId);
        } else {
            dest.writeInt(-1);
        }

        dest.writeByte((byte) (basedOnRevisionId == null ? 0x00 : 0x01));
        if (basedOnRevisionId != null) {
            dest.writeInt(basedOnRevisionId);
        } else {
            dest.writeInt(-1);
        }

        // The user is written through its own Parcelable implementation, after all the
        // fixed-layout fields.
        dest.writeParcelable(user, 0);
    }

    /**
     * Reads fields in the same order writeToParcel wrote them: registry, wizard, responseId,
     * basedOnRevisionId, user.
     */
    private ResponseRegistry(Parcel source) {
        final Gson gson = GsonProvider.gson();

        final int compressedRegistryLength = source.readInt();
        final byte[] compressedRegistry = new byte[compressedRegistryLength];
        source.readByteArray(compressedRegistry);

        final String uncompressedRegistryString = Gzip.decompressToString(compressedRegistry);

        // The TypeToken keeps the generic key and value types, which a raw Map class would lose to
        // erasure.
        registry = new ConcurrentHashMap<>(gson.<Map<Question, Response>>fromJson(
                uncompressedRegistryString,
                new TypeToken<Map<Question, Response>>() {}.getType()
        ));

        final int compressedWizardLength = source.readInt();
        final byte[] compressedWizard = new byte[compressedWizardLength];
        source.readByteArray(compressedWizard);

        final String uncompressedWizardString = Gzip.decompressToString(compressedWizard);

        // The wizard is deserialized separately from the registry's question keys.
        wizard = gson.fromJson(uncompressedWizardString, Wizard.class);

        final boolean hasResponse = source.readByte() == 0x01;
        // The int is always read, even when the flag says null, to stay aligned with the layout
        // the writer produced.
        final int readResponseId = source.readInt();
        responseId = hasResponse ? readResponseId : null;

        final boolean hasBasedOnRevision = source.readByte() == 0x01;
        final int readBasedOnRevisionId = source.readInt();
        basedOnRevisionId = hasBasedOnRevision ? readBasedOnRevisionId : null;

        // DbUser's class loader is passed so the Parcelable user can be rebuilt.
        user = source.readParcelable(DbUser.class.getClassLoader());

        // The choice links are restored on the deserialized content, the same way the other
        // constructors restore them.
        restoreAssociatedChoices(registry);
    }

    /**
     * Android rebuilds parcelled objects through this public static CREATOR field, which sends
     * each parcel to the private parcel constructor.
     */
    public static final Creator<ResponseRegistry> CREATOR =
            new Creator<ResponseRegistry>() {

                @Override
                public ResponseRegistry createFromParcel(Parcel source) {
                    return new ResponseRegistry(source);
                }

                @Override
                public ResponseRegistry[] newArray(int size) {
                    return new ResponseRegistry[size];
                }
            };

}
