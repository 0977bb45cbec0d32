/*
 * Shows an alert dialog listing the current user's saved responses for one question and an
 * optional field, and lets the user reuse or delete them. show() opens the dialog and then queries
 * the database on an I/O thread; the results arrive on the main thread in showSavedResponses and
 * become the adapter's list. Row clicks come back here. Use dismisses the dialog and passes the
 * response to the listener. Delete asks for confirmation, removes the row from the database and
 * from the local list, and closes the dialog once none remain. currentSavedResponses is set by
 * each load and replaced by each delete.
 */
package com.cytavex.cdmwizard.savedresponse;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.cytavex.cdmwizard.CdmApplication;
import com.cytavex.cdmwizard.R;
import com.cytavex.cdmwizard.login.DbUser;
import com.cytavex.cdmwizard.login.LoginStorage;
import com.cytavex.cdmwizard.model.api.input.Question;
import com.cytavex.cdmwizard.util.DividerItemDecoration;
import com.cytavex.cdmwizard.util.OperatorTraceOnError;
import com.cytavex.cdmwizard.util.Throwables;
import com.cytavex.cdmwizard.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class SavedResponseDialog implements SavedResponseAdapter.InteractionListener {

    /**
     * 8dp converted to pixels once, when the class loads, and used as padding on all four sides of
     * the list.
     */
    private static final int DP_8 = ViewUtils.dpToPx(8.0);

    public interface InteractionListener {
        void onUse(SavedResponse response);

        void onClosed(SavedResponseDialog dialog);
    }

    private final Activity activity;
    private final SavedResponseAdapter adapter = new SavedResponseAdapter();
    private final Question question;
    @Nullable private final String fieldKey;
    private final InteractionListener listener;
    private final AlertDialog dialog;
    private final LoginStorage loginStorage;
    private List<SavedResponse> currentSavedResponses;

    /** @deprecated Use the other constructor. */
    @Deprecated public SavedResponseDialog() {
        // Always throws, so only the constructor with arguments can create a dialog.
        throw Throwables.NEVER_HAPPENS_EXCEPTION;
    }

    public SavedResponseDialog(Activity activity, Question question,
                               @Nullable String fieldKey, InteractionListener listener) {
        this.activity = activity;
        this.question = question;
        this.fieldKey = fieldKey;
        this.listener = listener;

        // setup contents
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.addItemDecoration(new DividerItemDecoration());
        recycler.setAdapter(adapter);
        recycler.setPadding(DP_8, DP_8, DP_8, DP_8);
        // The dialog registers itself so row clicks reach onDeleteRequest and onUseRequest.
        adapter.setListener(this);

        // setup final dialog
        dialog = new AlertDialog.Builder(activity)
                .setView(recycler)
                .create();

        loginStorage = new LoginStorage(activity);
    }

    public void show() {
        dialog.show();
        // Loading starts after showing, so the dialog opens empty and fills in when the query
        // completes.
        loadResponses();
    }

    private DbUser dbUser() {
        return loginStorage.dbUser();
    }

    private void loadResponses()
    {
        // A null fieldKey is matched as an empty string because field_id is non-nullable, and all
        // three filters must match. subscribeOn(io) keeps the query off the main thread, and
        // observeOn(mainThread) makes the adapter update on the UI thread.
        CdmApplication.app(activity).data().select(SavedResponse.class)
                .where(SavedResponse.FIELD_ID.eq(fieldKey == null ? "" : fieldKey))
                .and(SavedResponse.QUESTION_ID.eq(question.ref()))
                .and(SavedResponse.USER.eq(dbUser()))
                .get()
                .toObservable()
                .toList()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .lift(OperatorTraceOnError.traceOnError())
                .subscribe(new Action1<List<SavedResponse>>() {
                    @Override
                    public void call(List<SavedResponse> responses) {
                        showSavedResponses(responses);
                    }
                });
    }

    final void showSavedResponses(List<SavedResponse> responses) {
        // The list is kept so deleteAndRefresh can find and remove items by position.
        currentSavedResponses = responses;
        adapter.setSavedResponses(currentSavedResponses);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDeleteRequest(final SavedResponse response) {
        // Only the positive button deletes; the negative button just closes the confirmation.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.confirm_deletion)
                .setMessage(R.string.really_delete_saved_response)
                .setPositiveButton(R.string.delete_item, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteAndRefresh(response);
                    }
                })
                .setNegativeButton(R.string.keep_item, null)
                // once the confirmation dialog is dismissed, let our listener respond
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Runs on any dismissal of the confirmation, whether the user deleted or
                        // kept the item, so onClosed fires even when nothing was removed.
                        listener.onClosed(SavedResponseDialog.this);
                    }
                })
                .show();
    }

    private void deleteAndRefresh(SavedResponse response) {
        // The delete is not awaited, so the list below changes at once whatever the database
        // result.
        CdmApplication.app(activity).data().delete(response)
                .lift(OperatorTraceOnError.traceOnError())
                .subscribe();

        // Copying avoids mutating the list that came from the query or from an earlier delete, and
        // the copy then replaces it wholesale.
        List<SavedResponse> responses = new ArrayList<>(currentSavedResponses);
        // indexOf relies on SavedResponse.equals, and the response must be in the list, as it is
        // when it comes from a row bound to this list. For example, deleting the middle of three
        // items gives index 1, leaves two items and calls notifyItemRemoved(1).
        int index = responses.indexOf(response);
        responses.remove(index);
        currentSavedResponses = responses;

        // Removing the last item closes the dialog instead of showing an empty list.
        if (responses.isEmpty()) {
            dialog.dismiss();
        } else {
            adapter.setSavedResponses(responses);
            adapter.notifyItemRemoved(index);
        }
    }

    @Override
    public void onUseRequest(SavedResponse response) {
        // The dialog is dismissed before the listener is told, so the listener runs with it
        // already closed.
        dialog.dismiss();
        listener.onUse(response);
    }
}
