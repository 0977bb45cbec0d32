/*
 * Shows one list that combines local response drafts with the user's responses from the server.
 * From that list the user can edit an item, view it as a PDF or discard it. The list is rebuilt on
 * every resume, on pull-to-refresh, from the refresh menu item and every 30 seconds. loadListing
 * first emits drafts that have no server response id, then the server responses sorted by latest
 * modification. Each server response is replaced by its local draft when one exists, and the
 * collected list is handed to the adapter. Edit, upgrade and logout go to the host activity, which
 * onAttach requires to implement InteractionListener. The swipe layout's refreshing flag is shared
 * state that lets automatic and menu refreshes skip while a refresh is already showing.
 */
package com.cytavex.cdmwizard.listing;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.cytavex.cdmwizard.AppInfoMenuDelegate;
import com.cytavex.cdmwizard.BaseFragment;
import com.cytavex.cdmwizard.CdmApplication;
import com.cytavex.cdmwizard.R;
import com.cytavex.cdmwizard.activities.ProfileActivity;
import com.cytavex.cdmwizard.api.CitbApiProvider;
import com.cytavex.cdmwizard.api.JsonDataProvider;
import com.cytavex.cdmwizard.model.api.ResponseRegistry;
import com.cytavex.cdmwizard.model.api.input.MenuItem;
import com.cytavex.cdmwizard.model.api.input.User;
import com.cytavex.cdmwizard.model.api.input.Wizard;
import com.cytavex.cdmwizard.model.api.output.RevisionedResponse;
import com.cytavex.cdmwizard.persistance.ReportCache;
import com.cytavex.cdmwizard.persistance.ResponseDraft;
import com.cytavex.cdmwizard.util.DividerItemDecoration;
import com.cytavex.cdmwizard.util.IdentityTransformer;
import com.cytavex.cdmwizard.util.OperatorTraceOnError;
import com.cytavex.cdmwizard.util.Utils;
import com.cytavex.cdmwizard.wizard.WizardActivity;

import io.requery.Persistable;
import io.requery.rx.SingleEntityStore;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class ListingFragment extends BaseFragment implements ListingAdapter.InteractionListener {
    /**
     * Used both as the initial delay and as the period of the timer, so the first automatic reload
     * comes 30 s after initiateAutoRefresh, not at once; onResume already loads right away.
     */
    private static final int AUTO_REFRESH_INTERVAL_MS = 30000;

    @BindView(R.id.listing_list)
    RecyclerView list;
    @BindView(R.id.listing_swipe_refresh)
    SwipeRefreshLayout swipeRefreshLayout;

    private ListingAdapter listingAdapter;
    /**
     * Set only between onAttach and onDetach; every user action in this fragment is forwarded
     * through it.
     */
    private InteractionListener interactionListener;
    /**
     * Kept so that repeated onResume calls can see a live timer and not start a second one.
     */
    private Subscription autoRefreshSubscription;
    private AppInfoMenuDelegate menuDelegate;

    public interface InteractionListener {
        void createNewResponse();

        void showResponse(ResponseRegistry responseRegistry, @Nullable Integer responseId,
                          Integer localDraftId);

        void showUpgrade();

        void logout();
    }

    public static ListingFragment newInstance() {
        return new ListingFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must implement InteractionListener; any other context fails fast here instead
        // of failing later on the first callback.
        if (!(context instanceof InteractionListener)) {
            throw new IllegalArgumentException("Parent must implement InteractionListener.");
        }
        interactionListener = (InteractionListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        interactionListener = null;
    }

    @OnClick(R.id.listing_add)
    void onAddResponseClicked() {
        interactionListener.createNewResponse();
    }

    @Override
    public void edit(Listing listing) {
        ResponseRegistry responseRegistry;
        Integer responseId;
        Integer localDraftId;
        JsonDataProvider jsonDataProvider = new JsonDataProvider(getContext());
        Wizard wizard = jsonDataProvider.wizard();

        // Server responses need their full latest revision, so this branch fetches it
        // asynchronously and returns early. The host is called later with the server id and a null
        // draft id.
        if (listing instanceof RevisionedResponseListing) {
            RevisionedResponse revisionedResponse = ((RevisionedResponseListing) listing)
                    .revisionedResponse();

            CitbApiProvider.citbApi()
                    .fullResponseRevision(accessToken(), revisionedResponse.latestRevision().id())
                    .compose(bindToLifecycle())
                    .compose(bindToProgressDialog(R.string.loading))
                    .observeOn(AndroidSchedulers.mainThread())
                    .map(revision -> ResponseRegistry.importFromRevision(revision, wizard, dbUser()))
                    .doOnError(throwable -> {
                        // A 404 means the listing is stale. The reload is posted to the swipe
                        // layout so it runs after this callback, while the error itself still goes
                        // on to the HTTP error handler.
                        if (throwable instanceof HttpException &&
                                ((HttpException) throwable).code() == HttpURLConnection.HTTP_NOT_FOUND) {
                            // The response no longer exists on the server, so reload the listing
                            swipeRefreshLayout.post(() -> loadListing(true));
                        }
                    })
                    .onErrorResumeNext(httpErrorHandler()::handleErrorRx)
                    .subscribe(registry -> {
                        // Runs only when the revision was fetched and imported. After an error
                        // handled by onErrorResumeNext, nothing is shown.
                        interactionListener.showResponse(registry, revisionedResponse.id(), null);
                    });

            return;
        } else if (listing instanceof DraftListing) {
            // Drafts are imported synchronously. responseId is null for a draft that was never
            // linked to a server response, and localDraftId always identifies the local row.
            ResponseDraft draft = ((DraftListing) listing).draft();
            responseRegistry = ResponseRegistry
                    .importFromDraft(draft, wizard, dbUser());
            responseId = draft.responseId();
            localDraftId = draft.id();
        } else {
            throw new IllegalArgumentException("Unknown listing type.");
        }

        interactionListener.showResponse(responseRegistry, responseId, localDraftId);
    }

    @Override
    public void showUpgrade() {
        interactionListener.showUpgrade();
    }

    @Override
    public void view(Listing listing) {
        // Only server responses have a report to view; passing a draft is a programming error.
        if (!(listing instanceof RevisionedResponseListing)) {
            throw new IllegalArgumentException("Only RevisionedResponseListings can be viewn");
        }

        // The report is written to external storage, so nothing is downloaded when it isn't
        // writable. The snackbar is skipped if the view is already gone.
        if (!Utils.isExternalStorageWritable()) {
            View view = getView();

            if (view != null) {
                Snackbar.make(view, R.string.external_storage_unavailable, Snackbar.LENGTH_SHORT).show();
            }

            return;
        }

        RevisionedResponse revisionedResponse = ((RevisionedResponseListing) listing).revisionedResponse();

        // Asks ReportCache for the file of the latest revision of this response for the logged-in
        // user; the resulting file is opened as a PDF on the main thread.
        final ReportCache reportCache = new ReportCache(getActivity());
        reportCache.downloadOrGetFromCache(loginStorage().user(),
                revisionedResponse.latestRevision().id())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .compose(bindToProgressDialog(R.string.loading))
                .doOnError(throwable -> {
                    if (throwable instanceof HttpException &&
                            ((HttpException) throwable).code() == HttpURLConnection.HTTP_NOT_FOUND) {
                        // The response no longer exists on the server, so reload the listing
                        swipeRefreshLayout.post(() -> loadListing(true));
                    }
                })
                .onErrorResumeNext(httpErrorHandler()::handleErrorRx)
                .subscribe(file -> {
                    Utils.showPdf(getActivity(), file);
                });
    }

    @Override
    public void discard(final Listing listing) {
        // Drafts are deleted from the local store and servers responses through the API. Both
        // paths reload the list with progress afterwards. The local delete has no error handler.
        if (listing instanceof DraftListing) {
            data().delete(((DraftListing) listing).draft())
                    .toObservable()
                    .observeOn(AndroidSchedulers.mainThread())
                    .compose(bindToLifecycle())
                    .subscribe(ignored -> loadListing(true));

        } else if (listing instanceof RevisionedResponseListing) {
            CitbApiProvider.citbApi()
                    .deleteResponse(
                            listing.responseId(),
                            loginStorage().user().accessToken().token())
                    .compose(bindToLifecycle())
                    .compose(bindToProgressDialog(R.string.deleting))
                    .observeOn(AndroidSchedulers.mainThread())
                    .onErrorResumeNext(httpErrorHandler()::handleErrorRx)
                    .subscribe(ignored -> loadListing(true));
        } else {
            throw new IllegalArgumentException("Unexpected type of listing: " +
                    listing.getClass());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        listingAdapter = new ListingAdapter(getContext());
        // A missing user type counts as FREE. For example, a FREE or untyped user passes true to
        // the adapter, and any other type passes false.
        User.Type type = loginStorage().user().type();
        listingAdapter.setOnlyEnableEditingMostRecent(
                type == null || type.value() == User.Type.Value.FREE);
        listingAdapter.setListener(this);

        // The delegate is built with INTRODUCTION as its only link below, so that is the only link
        // this handler accepts; any other throws.
        AppInfoMenuDelegate.AppLinkHandler appLinkHandler = appLink -> {
            if (appLink != MenuItem.AppLink.INTRODUCTION) {
                throw new IllegalArgumentException("Unsupported applink!");
            }
            startActivity(WizardActivity.newIntroOnlyIntent(getContext()));
        };

        JsonDataProvider dataProvider = new JsonDataProvider(getContext());
        menuDelegate =
                new AppInfoMenuDelegate(
                        dataProvider.appInfo(), appLinkHandler, MenuItem.AppLink.INTRODUCTION);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Loads with visible progress on every resume, then starts the timer if it isn't already
        // running.
        loadListing(true);
        initiateAutoRefresh();
    }

    private synchronized void initiateAutoRefresh() {
        // Prevents a second timer when the previous subscription is still active.
        if (autoRefreshSubscription != null && !autoRefreshSubscription.isUnsubscribed()) {
            return;
        }
        autoRefreshSubscription =
                Observable
                        .interval(
                                AUTO_REFRESH_INTERVAL_MS, AUTO_REFRESH_INTERVAL_MS,
                                TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                        .compose(bindToLifecycle())
                        .doOnNext(tick -> {
                            // Ticks that arrive while a refresh is showing are dropped. Otherwise
                            // the reload is quiet: no spinner and no progress dialog.
                            if (!swipeRefreshLayout.isRefreshing()) {
                                loadListing(false);
                            }
                        })
                        .lift(OperatorTraceOnError.traceOnError())
                        .subscribe();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_listing, container, false);
        ButterKnife.bind(this, view);

        // Pull-to-refresh always reloads with progress.
        swipeRefreshLayout.setOnRefreshListener(() -> loadListing(true));

        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.addItemDecoration(new DividerItemDecoration());
        list.setAdapter(listingAdapter);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Inflation order sets the menu order: action items, then the delegate's app info items,
        // then the overflow items.
        inflater.inflate(R.menu.menu_listing_action, menu);
        menuDelegate.createMenuItems(menu);
        inflater.inflate(R.menu.menu_listing_overflow, menu);
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        // The delegate gets the first chance at each click; only items it does not handle reach
        // the switch below.
        if (menuDelegate.handleMenuItemClick(getActivity(), item)) {
            return true;
        }

        switch (item.getItemId()) {
            case R.id.refresh:
                // A tap during a running refresh is consumed but starts no second load.
                if (!swipeRefreshLayout.isRefreshing()) {
                    loadListing(true);
                }
                return true;
            case R.id.profile:
                startActivity(ProfileActivity.newIntent(getContext()));
                return true;
            case R.id.logout:
                interactionListener.logout();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Drafts with a null response id that belong to the current database user are those never sent
     * to the server. They appear ahead of all server responses.
     */
    private Observable<Listing> unassociatedDraftListings() {
        final JsonDataProvider jsonDataProvider = new JsonDataProvider(getContext());
        final Wizard wizard = jsonDataProvider.wizard();

        return data().select(ResponseDraft.class)
                .where(ResponseDraft.RESPONSE_ID.isNull())
                .and(ResponseDraft.USER.eq(dbUser()))
                .get()
                .toObservable()
                .map(responseDraft -> new DraftListing(responseDraft, wizard));
    }

    private Observable<Listing> apiListings() {
        final JsonDataProvider jsonDataProvider = new JsonDataProvider(getContext());
        final Wizard wizard = jsonDataProvider.wizard();

        // Fetches the user's responses and copies them into a new list before sorting, so the
        // received collection is not modified.
        return CitbApiProvider.citbApi()
                .response(accessToken())
                .observeOn(AndroidSchedulers.mainThread())
                .map(responses -> {
                    ArrayList<RevisionedResponse> sorted = new ArrayList<>(responses);
                    Collections.sort(sorted, Collections.reverseOrder(ListingFragment::compareRevResponses));
                    return sorted;
                })
                .flatMap(Observable::from)
                .flatMap(r -> data().select(ResponseDraft.class)
                        .where(ResponseDraft.RESPONSE_ID.eq(r.id()))
                        .and(ResponseDraft.USER.eq(dbUser()))
                        .get()
                        .toObservable()
                        .<Listing>map(d -> new DraftListing(d, wizard))
                        .firstOrDefault(new RevisionedResponseListing(r)));
    }

    /**
     * When displayProgress is false, the call also clears the spinner and skips the progress
     * dialog, which is how the quiet timer reload works.
     */
    private void loadListing(boolean displayProgress) {
        // Show swipe to refresh control...
        swipeRefreshLayout.setRefreshing(displayProgress);

        // concatWith subscribes to server listings only after local drafts complete, and toList
        // gathers everything into one list. On error, the spinner is cleared and the error handler
        // takes over; the adapter keeps its old data.
        unassociatedDraftListings()
                .concatWith(apiListings())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .toList()
                .doOnError(e -> swipeRefreshLayout.setRefreshing(false))
                .onErrorResumeNext(httpErrorHandler()::handleErrorRx)
                .compose(displayProgress ? bindToProgressDialog(R.string.loading) : IdentityTransformer.identityTransformer())
                .subscribe(listings -> {
                    showResponses(listings);
                });
    }

    // Orders responses by the modification time of their latest revision
    static int compareRevResponses(RevisionedResponse first, RevisionedResponse second) {
        // Ascending by modification time. If the first was modified before the second, this is
        // negative, so Collections.reverseOrder puts the later one first in apiListings.
        return first.latestRevision().modified().compareTo(second.latestRevision().modified());
    }

    private String accessToken() {
        // Read from login storage on each call, so a token changed there is used by the next
        // request.
        return loginStorage().user().accessToken().token();
    }

    /**
     * Replaces the adapter's whole data set and clears the spinner. notifyDataSetChanged redraws
     * every row because no per-item changes are computed.
     */
    final void showResponses(List<Listing> listings) {
        swipeRefreshLayout.setRefreshing(false);
        listingAdapter.setResponses(listings);
        listingAdapter.notifyDataSetChanged();
    }

    /**
     * The shared entity store from the application, used for the draft queries and the local
     * delete.
     */
    private SingleEntityStore<Persistable> data() {
        return CdmApplication.app(this).data();
    }
}
