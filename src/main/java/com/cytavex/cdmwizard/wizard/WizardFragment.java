/*
 * Hosts a paging wizard that shows either the app's introduction steps or the wizard's question
 * sections, rebuilding the adapter through setupPager whenever the mode flips. onCreate picks the
 * response registry (saved state, then arguments, then a new empty one), and onCreateView then
 * builds the enabled-question sets and the question map that the pager and adapter read. Outside
 * intro-only mode, ensureAutoSave runs a one-second timer that writes the registry as a
 * ResponseDraft to the entity store, skipping the insert while answers equal the startup snapshot.
 * Submitting saves locally, may check the server revision, uploads, downloads and shows the report
 * PDF, discards the draft and finishes the activity.
 */
package com.cytavex.cdmwizard.wizard;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cytavex.cdmwizard.AnalyticsConfig;
import com.cytavex.cdmwizard.AppInfoMenuDelegate;
import com.cytavex.cdmwizard.BaseFragment;
import com.cytavex.cdmwizard.CdmApplication;
import com.cytavex.cdmwizard.R;
import com.cytavex.cdmwizard.activities.ProfileActivity;
import com.cytavex.cdmwizard.api.CitbApiProvider;
import com.cytavex.cdmwizard.api.GsonProvider;
import com.cytavex.cdmwizard.api.JsonDataProvider;
import com.cytavex.cdmwizard.model.api.EnabledQuestion;
import com.cytavex.cdmwizard.model.api.ResponseRegistry;
import com.cytavex.cdmwizard.model.api.input.AppInfo;
import com.cytavex.cdmwizard.model.api.input.MenuItem;
import com.cytavex.cdmwizard.model.api.input.Question;
import com.cytavex.cdmwizard.model.api.input.Wizard;
import com.cytavex.cdmwizard.model.api.output.Response;
import com.cytavex.cdmwizard.model.api.output.RevisionedResponse;
import com.cytavex.cdmwizard.persistance.ReportCache;
import com.cytavex.cdmwizard.persistance.ResponseDraft;
import com.cytavex.cdmwizard.savedresponse.ResponseSaver;
import com.cytavex.cdmwizard.util.ModelUtils;
import com.cytavex.cdmwizard.util.OperatorTraceOnError;
import com.cytavex.cdmwizard.util.Utils;
import com.cytavex.cdmwizard.util.collection.ObservableSet;
import com.cytavex.cdmwizard.views.MarkdownView;
import com.cytavex.cdmwizard.views.QuestionSectionView;
import com.cytavex.cdmwizard.views.WizardPagerWrapper;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.reflect.TypeToken;

import io.requery.Persistable;
import io.requery.rx.SingleEntityStore;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import java8.util.stream.Collectors;
import java8.util.function.Functions;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Shows the wizard pages, optionally preceded by the introduction.
 * The parent activity must implement {@link InteractionListener}.
 * Use the factory methods to create new instances.
 */
public class WizardFragment extends BaseFragment {
    /**
     * Argument keys and saved-state keys live in different bundles (fragment arguments versus the
     * nested state bundle), so ARG_REGISTRY and STATE_REGISTRY sharing a string value do not
     * collide.
     */
    private static final String ARG_INTRO_ONLY = "intro_only";
    private static final String ARG_RESPONSE_ID = "response_id";
    private static final String ARG_DRAFT_ID = "draft_id";
    private static final String ARG_REGISTRY = "response_registry";
    private static final String STATE_DRAFT_ID = "draft";
    private static final String STATE_REGISTRY = "response_registry";
    private static final String STATE_TO_BE_OPENED_REPORT_FILE = "toBeOpenedReportFile";
    private static final String STATE_ORIGINAL_RESPONSES = "original_responses";
    private static final String STATE_INTRODUCTION = "ShowsIntroduction";

    private WizardPagerWrapper pager;
    /**
     * True while the pages are introduction steps; in intro-only mode it must stay true, because
     * setupPager throws if it is false there.
     */
    private boolean showsIntroduction;
    private Wizard wizard;
    private AppInfo appInfo;
    private ResponseSaver responseSaver;
    private ResponseRegistry registry;

    /**
     * Every change to this set triggers notifyDataSetChanged on the current adapter, through the
     * observer that setupPager registers on its first call.
     */
    private ObservableSet<EnabledQuestion> enabledQuestions;
    private ObservableSet<Question> enabledQuestionsSimple;
    /**
     * Keyed by Question.ref; built with Collectors.toMap, so two questions sharing a ref would
     * make the build throw.
     */
    private Map<String, Question> questionsById;
    private File toBeOpenedReportFile;
    private AppInfoMenuDelegate menuDelegate;
    private WizardPagerAdapter pagerAdapter;

    /**
     * Rebuilt on each auto-save tick from the registry; null until the first tick or until a
     * stored draft is loaded, which draftEqualsOriginal treats as unchanged.
     */
    private ResponseDraft currentDraft;
    private Subscription autoSaveSubscription;
    private InteractionListener parentActivity;
    /**
     * Snapshot of the answers at startup; it decides whether a never-stored draft is worth
     * inserting, and it survives recreation as JSON in the saved state.
     */
    private Map<Question, Response> originalResponses;

    /**
     * Use {@link #newInstance} or {@link #newIntroOnlyInstance} instead.
     *
     * @deprecated
     */
    @Deprecated
    public WizardFragment() {
    }

    /**
     * Creates a new instance.
     *
     * @param registry          Pre-filled data.
     * @param responseId        Optional id if submitting data to the server.
     * @param draftId           Optional draft id.
     * @return A new instance containing the given data.
     */
    public static WizardFragment newInstance(@Nullable ResponseRegistry registry,
                                             @Nullable Integer responseId,
                                             @Nullable Integer draftId) {
        // Null parameters are left out of the bundle, and later code tests containsKey rather than
        // a sentinel value.
        Bundle args = new Bundle();
        args.putBoolean(ARG_INTRO_ONLY, false);
        if (registry != null) {
            args.putParcelable(ARG_REGISTRY, registry);
        }
        if (responseId != null) {
            args.putInt(ARG_RESPONSE_ID, responseId);
        }
        if (draftId != null) {
            args.putInt(ARG_DRAFT_ID, draftId);
        }

        WizardFragment fragment = new WizardFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Creates a new instance that only shows the introduction. No draft is saved.
     * @return A new instance that only shows intro.
     */
    public static WizardFragment newIntroOnlyInstance() {
        // Only the flag is set, so onCreate builds an empty registry from the bundled wizard and
        // no auto-save is started.
        Bundle args = new Bundle();
        args.putBoolean(ARG_INTRO_ONLY, true);
        WizardFragment fragment = new WizardFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The listener is required for restart, logout and back handling, so attaching to any
        // other activity fails at once.
        if (activity instanceof InteractionListener) {
            parentActivity = (InteractionListener) activity;
        } else {
            throw new IllegalArgumentException("Parent activity must implement InteractionListener.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The activity reference is held only between attach and detach.
        parentActivity = null;
    }

    private void goToIntroduction() {
        // Rebuilds the adapter with introduction pages; firstTime is false so the
        // enabled-questions observer is not added a second time.
        showsIntroduction = true;
        setupPager(null, false);
    }

    /**
     * The menu delegate is created with only RESTART and INTRODUCTION, so any other link reaching
     * this handler throws; a restart asks for confirmation first.
     */
    private final AppInfoMenuDelegate.AppLinkHandler appLinkHandler = appLink -> {
        switch (appLink) {
        case INTRODUCTION:
            goToIntroduction();
            break;
        case RESTART:
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.confirmWizardReset)
                    .setPositiveButton(R.string.ok, (dialog, which) ->
                        parentActivity.restartWizard()
                    )
                    .setNegativeButton(R.string.abort, null)
                    .show();
            break;
        default:
            throw new IllegalArgumentException("Unsupported applink");
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Relies on onCreate having already set wizard and registry.
        pager = (WizardPagerWrapper) inflater.inflate(R.layout.fragment_wizard, container, false);

        // All state sits in one nested bundle keyed by the class name, written by
        // onSaveInstanceState.
        Bundle restoreData = savedInstanceState != null
                ? savedInstanceState.getBundle(WizardFragment.class.getName())
                : null;

        // set up questions
        if (restoreData == null && !getArguments().containsKey(ARG_REGISTRY)) {
            // On a fresh start with no passed registry, every question not marked disabled starts
            // enabled; otherwise the set is rebuilt from the registry so the enabled state behind
            // earlier answers carries over.
            enabledQuestions = ObservableSet.of(wizard.streamQuestions()
                    .filter(q -> !q.disabled())
                    .map(EnabledQuestion::new)
                    .collect(Collectors.toSet()));
        } else {
            enabledQuestions = registry.rebuildEnabledQuestionsSet();
        }
        // The plain Question view of the set is what the pager, the section views and
        // ModelUtils.isEmpty read.
        enabledQuestionsSimple = Utils.mappedEnabledQuestions(enabledQuestions);
        // final map of references
        questionsById = wizard.streamQuestions().collect(
                Collectors.toMap(Question::ref, Functions.identity()));

        pager.setEnabledQuestions(enabledQuestionsSimple);
        pager.setRegistry(registry);

        // Auto-save is started before setupPager and only in full mode; ensureAutoSave itself
        // returns early if a live subscription exists.
        if (!showIntroOnly()) {
            ensureAutoSave(savedInstanceState);
        }
        // firstTime true is passed only here, so the enabled-questions observer is registered once
        // per view creation.
        setupPager(savedInstanceState, true);
        return pager;
    }

    private boolean showIntroOnly() {
        return getArguments().getBoolean(ARG_INTRO_ONLY);
    }

    /**
     * Synchronized with discardDraft so starting and cancelling auto-save do not interleave on
     * autoSaveSubscription.
     */
    private synchronized void ensureAutoSave(@Nullable Bundle savedInstanceState) {
        if (autoSaveSubscription != null && !autoSaveSubscription.isUnsubscribed())
            return;
        // auto save anything to db
        // If there is an ongoing subscription we do not create a new one.
        Observable<ResponseDraft> autoSave = Observable.interval(0, 1, TimeUnit.SECONDS)
                .compose(bindToLifecycle())
                .flatMap(i -> {
                    // Each tick converts the registry into a draft reusing currentDraft, looks the
                    // draft up by id, and inserts if absent or updates if present. Example: with
                    // no answers yet, ticks at 0 s, 1 s, 2 s find no row and equal the snapshot,
                    // so nothing is stored; the first tick after an answer inserts and later ticks
                    // update.
                    currentDraft = registry.toResponseDraft(currentDraft);
                    synchronized (data()) {
                        return data().findByKey(ResponseDraft.class, currentDraft.id())
                                .flatMap(prevDraft -> {
                                    if (prevDraft == null) {
                                        // do not save the response if it has not been modified in comparison
                                        // to the startup value.
                                        if (currentDraft.registry().equals(originalResponses)) {
                                            return Observable.just(currentDraft).toSingle();
                                        }
                                        return data().insert(currentDraft);
                                    }

                                    // already stored, update it
                                    currentDraft.setRegistry(currentDraft.registry());
                                    return data().update(currentDraft);
                                }).toObservable();
                    }
                })
                .lift(OperatorTraceOnError.traceOnError());
        // try load last entry
        Integer draftId = null;
        // The draft id comes from the arguments first, else from saved state; the snapshot JSON is
        // read only in the saved-state branch.
        if (getArguments().containsKey(ARG_DRAFT_ID)) {
            draftId = getArguments().getInt(ARG_DRAFT_ID);
        } else if (savedInstanceState != null) {
            Bundle restored = savedInstanceState.getBundle(WizardFragment.class.getName());
            if (restored != null) {
                if (restored.containsKey(STATE_DRAFT_ID)) {
                    draftId = restored.getInt(STATE_DRAFT_ID);
                }
                // A missing snapshot string makes Gson return null, and the branches below then
                // derive a fresh snapshot.
                String originalJson = restored.getString(STATE_ORIGINAL_RESPONSES);
                originalResponses = GsonProvider.gson().fromJson(
                        originalJson,
                        new TypeToken<Map<Question, Response>>() {}.getType());
            }
        }
        // With a draft id the timer starts only after the stored draft is loaded, so the first
        // tick builds on that draft; the snapshot is taken from it unless one was restored.
        if (draftId != null) {
            // schedule auto save
            data().findByKey(ResponseDraft.class, draftId).doOnSuccess(draft -> {
                currentDraft = draft;
                if (originalResponses == null) originalResponses = currentDraft.deepCopyRegistry();
                autoSaveSubscription = autoSave.subscribe();
            }).lift(OperatorTraceOnError.traceOnError()).subscribe();
        } else {
            // Without a stored draft, the snapshot is a deep copy of the current registry's
            // answers, so later edits do not alter it.
            if (originalResponses == null) {
                originalResponses = registry.toResponseDraft().deepCopyRegistry();
            }
            // schedule auto save
            autoSaveSubscription = autoSave.subscribe();
        }
    }

    /**
     * True when no draft exists yet or its answers still equal the startup snapshot.
     */
    public boolean draftEqualsOriginal() {
        return currentDraft == null
                || originalResponses.equals(currentDraft.registry());
    }

    /**
     * The timer is stopped before deleting so no later tick writes the draft back; the delete runs
     * only if a stored row is found.
     */
    public synchronized void discardDraft() {
        if (autoSaveSubscription != null) {
            autoSaveSubscription.unsubscribe();
            autoSaveSubscription = null;
        }
        if (currentDraft != null) {
            // delete only if it has been stored
            data().findByKey(ResponseDraft.class, currentDraft.id())
                    .flatMapObservable(dbEntity ->
                            dbEntity == null
                                    ? Observable.empty()
                                    : data().delete(currentDraft).toObservable())
                    .subscribe();
        }
    }

    private SingleEntityStore<Persistable> data() {
        return CdmApplication.app(this).data();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Menu order is the upper resource, then the app-info items added by the delegate, then
        // the lower resource.
        inflater.inflate(R.menu.menu_wizard_upper, menu);

        menuDelegate.createMenuItems(menu);

        inflater.inflate(R.menu.menu_wizard_lower, menu);
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        // The app-info delegate gets the first chance at every item; only unhandled items reach
        // the switch.
        if (menuDelegate.handleMenuItemClick(getActivity(), item)) {
            return true;
        }

        switch (item.getItemId()) {
            case R.id.profile:
                startActivity(ProfileActivity.newIntent(getContext()));
                return true;
            case R.id.logout:
                // The pager is switched back to the introduction before the activity closes and
                // logs out.
                goToIntroduction();
                parentActivity.closeAndLogout();
                return true;
            case R.id.response_overview:
                goToIntroduction();
                getActivity().onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs in two phases for an existing response: with performServerRevisionCheck it only starts
     * the check, which calls back here with false. A first-time submission skips the check and
     * adds a new response.
     */
    private void makeSendReport(boolean performServerRevisionCheck) {
        if (showIntroOnly()) {
            throw new AssertionError("Method should not be called in intro only mode.");
        }
        Observable<RevisionedResponse> submission;
        if (!getArguments().containsKey(ARG_RESPONSE_ID)) {
            // this is a first-time submission
            submission = CitbApiProvider.citbApi().addResponse(
                    registry.toResponseWrapper(), user().accessToken().token());
        } else {
            int responseId = getArguments().getInt(ARG_RESPONSE_ID);

            if (performServerRevisionCheck) {
                verifyServerVersionNotNewer(responseId);
                return;
            }

            submission = CitbApiProvider.citbApi().updateResponse(
                    registry.toResponseWrapper(),
                    responseId,
                    user().accessToken().token());
        }
        // send tracking report, once a submission: not before the revision check, which calls back
        // here
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
                .setCategory(AnalyticsConfig.CATEGORY_REPORT_GENERATION)
                .setAction(AnalyticsConfig.REPORT_GENERATION_ACTION_LOCAL);
        // The event is sent once per actual upload, since the revision-check path returns before
        // reaching here.
        CdmApplication.getDefaultTracker(getActivity()).send(builder.build());
        // The latest revision id from the upload selects the report PDF, fetched through
        // ReportCache; on success the draft is discarded, the PDF shown and the activity finished.
        submission.map(RevisionedResponse::latestRevision)
                .flatMap(revision -> new ReportCache(getActivity()).downloadOrGetFromCache(
                            dbUser().serializedUser(),
                        revision.id()
                ))
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .compose(bindToProgressDialog(R.string.submitting))
                .onErrorResumeNext(httpErrorHandler()::handleErrorRx)
                .lift(OperatorTraceOnError.traceOnError())
                .subscribe(file -> {
                    discardDraft();
                    Utils.showPdf(getActivity(), file);
                    getActivity().finish();
                });
    }

    /**
     * Fetches the server's current revision of this response behind a progress dialog before
     * allowing the update.
     */
    private void verifyServerVersionNotNewer(int responseId) {
        Observable<RevisionedResponse> serverResponse =
                CitbApiProvider.citbApi().response(
                        responseId, user().accessToken().token())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .compose(bindToLifecycle())
                        .compose(bindToProgressDialog(R.string.verifying))
                        .onErrorResumeNext(httpErrorHandler()::handleErrorRx)
                        .lift(OperatorTraceOnError.traceOnError());
        serverResponse.subscribe(r -> {
            // Example: a registry based on revision 5 while the server's latest is 7 shows the
            // overwrite dialog; a latest of 5, or no base revision, submits directly. Aborting
            // sends nothing.
            if (registry.basedOnRevisionId() != null &&
                    r.latestRevision().id() > registry.basedOnRevisionId()) {
                // ask before overwriting a newer version on the server
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.newer_version_detected)
                        .setMessage(R.string.newer_version_on_server_message)
                        .setPositiveButton(R.string.overwrite, (d, which) ->
                                makeSendReport(false))
                        .setNegativeButton(R.string.abort, null)
                        .show();
            } else {
                makeSendReport(false);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        JsonDataProvider dataProvider = new JsonDataProvider(getContext());
        this.appInfo = dataProvider.appInfo();
        // Taken from the arguments first and then overridden by the saved state when one exists.
        showsIntroduction = getArguments().getBoolean(ARG_INTRO_ONLY);
        responseSaver = new ResponseSaver(getActivity());
        // Registry precedence is saved state, then passed arguments, then a new empty registry for
        // the current user.
        if (savedInstanceState != null) {
            Bundle restoreState =
                    savedInstanceState.getBundle(WizardFragment.class.getName());
            showsIntroduction = restoreState.getBoolean(STATE_INTRODUCTION);
            registry = restoreState.getParcelable(STATE_REGISTRY);
            toBeOpenedReportFile = (File) restoreState.getSerializable(STATE_TO_BE_OPENED_REPORT_FILE);
        } else if (getArguments().containsKey(ARG_REGISTRY)) {
            registry = getArguments().getParcelable(ARG_REGISTRY);
        } else {
            registry = ResponseRegistry.createEmpty(dataProvider.wizard(), dbUser());
        }
        // The wizard comes from the registry, so questions and stored answers always describe the
        // same wizard.
        wizard = registry.wizard();

        menuDelegate = new AppInfoMenuDelegate(appInfo, appLinkHandler,
                MenuItem.AppLink.RESTART, MenuItem.AppLink.INTRODUCTION);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Everything goes into one nested bundle, read back later by onCreate, onCreateView,
        // ensureAutoSave and setupPager; the pager writes its own state into the same bundle.
        Bundle restoreState = new Bundle();
        restoreState.putBoolean(STATE_INTRODUCTION, showsIntroduction);
        pager.saveState(restoreState);
        restoreState.putParcelable(STATE_REGISTRY, registry);
        restoreState.putSerializable(STATE_TO_BE_OPENED_REPORT_FILE, toBeOpenedReportFile);
        // The draft id is stored only once a draft exists; the snapshot is stored as JSON.
        if (currentDraft != null) {
            restoreState.putInt(STATE_DRAFT_ID, currentDraft.getId());
        }
        restoreState.putString(STATE_ORIGINAL_RESPONSES,
                GsonProvider.gson().toJson(originalResponses));
        outState.putBundle(WizardFragment.class.getName(), restoreState);

        super.onSaveInstanceState(outState);
    }

    /**
     * Saves response data.
     */
    private void saveData() {
        // Intro-only mode has no answers to save, so it returns without writing.
        if (showIntroOnly()) {
            return;
        }
        responseSaver.saveResponses(wizard, registry.toResponseWrapper());
    }

    private void setupPager(Bundle savedInstanceState, boolean firstTime) {
        // A new adapter is created on every call because page count, items and titles all switch
        // on showsIntroduction.
        pagerAdapter = new WizardPagerAdapter();
        pager.setAdapter(pagerAdapter);

        // In the introduction, submit either finishes the activity (intro-only) or switches to the
        // questions.
        if (showsIntroduction) {
            pager.setSkipButtonActive(true);
            pager.setFirstPageBackAction(null);
            if (showIntroOnly()) {
                pager.setSubmitAction(() ->
                        getActivity().finish());
            } else {
                pager.setSubmitAction(() -> {
                    showsIntroduction = false;
                    pager.setSkipButtonActive(false);
                    setupPager(null, false);
                });
            }
            pager.setSubmitTextResource(R.string.next);
        } else {
            // Question mode is not allowed in intro-only mode.
            if (showIntroOnly()) {
                throw new IllegalStateException("showsIntroduction == false and " +
                        "showIntroOnly == false is illegal!");
            }
            pager.setSkipButtonActive(false);
            // Backing out of the first question page returns to the introduction.
            pager.setFirstPageBackAction(() -> {
                showsIntroduction = true;
                pager.setSkipButtonActive(true);
                setupPager(null, false);
            });
            // Submitting saves locally first, then uploads with the server revision check enabled.
            pager.setSubmitAction(() -> {
                saveData();
                makeSendReport(true);
            });
            pager.setSubmitTextResource(R.string.generateReport);
        }

        // The pager position is restored only when building from saved state; mode switches start
        // with fresh state.
        if (savedInstanceState != null) {
            pager.restoreState(savedInstanceState.getBundle(WizardFragment.class.getName()));
        }

        // hook on question enabled status change
        if (firstTime) {
            // The observer reads the pagerAdapter field when it fires, so it always notifies
            // whichever adapter is current.
            enabledQuestions.addObserver(set ->
                    pagerAdapter.notifyDataSetChanged());
        }
        pager.update();
        trackScreenUpdate();
    }

    private void trackScreenUpdate() {
        // A screen view is recorded for every pager setup, named by the current mode.
        String screenName = showsIntroduction ? AnalyticsConfig.SCREEN_NAME_INTRODUCTION : AnalyticsConfig.SCREEN_NAME_WIZARD;
        Tracker tracker = CdmApplication.getDefaultTracker(getActivity());
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public boolean onBackPressed() {
        // Back moves one page; on the first question page it restarts the wizard; on the first
        // intro page it returns false so the activity handles it.
        if (pager.canGoBack()) {
            pager.back();
            return true;
        } else if (!showsIntroduction) {
            parentActivity.restartWizard();
            return true;
        }
        return false;
    }

    public interface InteractionListener {
        void restartWizard();
        void closeAndLogout();
    }

    public class WizardPagerAdapter extends PagerAdapter {
        /**
         * Titles are captured once per adapter; section views are held weakly so the adapter does
         * not keep removed pages alive.
         */
        private final List<String> wizardTitles = wizard.titles();
        private final SparseArray<WeakReference<QuestionSectionView>> sectionsByPosition =
                new SparseArray<>();

        public Object getDisplayedItem(int position) {
            // Returns an introduction step string or a question section, following the current
            // mode.
            if (showsIntroduction) {
                String[] intro = appInfo.introductionSteps();
                if (intro == null)
                    throw new IllegalStateException("showsIntroduction must be false if intro == null!");
                return intro[position];
            } else {
                return wizard.questionSections()[position];
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view;
            if (showsIntroduction) {
                // Each step gets a name from its 1-based index, so position 0 becomes "step1".
                MarkdownView presentation = new MarkdownView(getContext(),
                        (String) getDisplayedItem(position),
                        appInfo.markdownCss(),
                        "step" + (position + 1));
                presentation.setAuthTokenFactory(
                        CitbApiProvider.authTokenForResourceUrls(user().accessToken().token()));
                view = presentation;
            } else {
                QuestionSectionView questions =
                        new QuestionSectionView(getContext(),
                                wizard.questionSections()[position],
                                registry,
                                questionsById,
                                enabledQuestions, enabledQuestionsSimple,
                                responseSaver);
                view = questions;

                // reference the newly created section
                sectionsByPosition.put(position, new WeakReference<>(questions));
            }
            container.addView(view, 0);
            return view;
        }

        /**
         * Gets the current question section view for a position previously
         * added with {@link #instantiateItem(ViewGroup, int)}.
         * @param position A position ranging from 0 to {@link #getCount()} - 1.
         * @return A question section or null if it does not exist (for example if
         * {@code showsIntroduction} is {@code true}).
         */
        @Nullable
        public QuestionSectionView getCurrentQuestionSectionView(int position) {
            // Null when nothing was instantiated at that position or the view has been garbage
            // collected.
            WeakReference<QuestionSectionView> reference = sectionsByPosition.get(position);
            return reference == null ? null : reference.get();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Introduction pages have no titles.
            if (showsIntroduction)
                return null;
            return wizardTitles.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object pageCard) {
            container.removeView((View) pageCard);
        }

        /**
         * Gets the amount of "real" pages, that is pages that are not empty
         * with respect to the enabled questions.
         * @return The visual amount of pages
         */
        public int getRealCount() {
            // Counts pages that have an item and are not empty under the current enabled
            // questions. Example: five sections, two whose questions are all disabled, gives 3.
            int result = 0;
            for (int i = 0; i < getCount(); ++i) {
                if (getDisplayedItem(i) != null && !ModelUtils.isEmpty(getDisplayedItem(i),
                        enabledQuestionsSimple))
                    result++;
            }
            return result;
        }

        @Override
        public int getCount() {
            // Question mode counts titles, and getDisplayedItem indexes questionSections with
            // positions below that count.
            if (showsIntroduction) {
                String[] introductionSteps = appInfo.introductionSteps();
                if (introductionSteps == null) {
                    throw new IllegalStateException("intro == null => !showsIntroduction violated!");
                }
                return introductionSteps.length;
            } else {
                return wizardTitles.size();
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Each page view is its own key object, as instantiateItem returns the view itself.
            return view == o;
        }
    }
}
