/*
 * Base activity that ties RxJava work to modal progress dialogs and tracks whether it is resumed.
 * An observable wrapped by progressDialogObservable or bindToProgressDialog is lifted through
 * ProgressDialogOperator. That operator calls showProgressDialog on subscribe and
 * dismissProgressDialog when the stream ends or is unsubscribed. Both calls post to the UI thread
 * and share progressDialogsByText, which is keyed by string resource id. onPause closes and
 * forgets every open dialog.
 */
package com.cytavex.cdmwizard.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.util.ArrayMap;

import com.cytavex.cdmwizard.CdmApplication;
import com.cytavex.cdmwizard.R;
import com.cytavex.cdmwizard.util.HttpErrorHandler;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import io.requery.Persistable;
import io.requery.rx.SingleEntityStore;

import java.util.Map;

import java8.util.stream.StreamSupport;

import rx.Observable;

public class BaseActivity extends RxAppCompatActivity {
    private HttpErrorHandler httpErrorHandler;
    private boolean isResumed;
    /**
     * Holds one open dialog per text resource id, so the id alone identifies which dialog to
     * close.
     */
    private final Map<Integer, ProgressDialog> progressDialogsByText = new ArrayMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate, so httpErrorHandler() returns null if it is called before onCreate.
        httpErrorHandler = new HttpErrorHandler(this);
    }

    protected HttpErrorHandler httpErrorHandler() {
        return httpErrorHandler;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Crouton.cancelAllCroutons();
    }

    /**
     * Each subscription to the returned observable opens its own dialog through
     * ProgressDialogOperator.call.
     */
    synchronized public <T> Observable<T> progressDialogObservable(Observable<T> observable, @StringRes final int textRes) {
        return observable
                .lift(new ProgressDialogOperator<>(this, textRes));
    }

    void showProgressDialog(@StringRes int textRes) {
        runOnUiThread(() -> {
            synchronized (progressDialogsByText) {
                // A second subscription with the same textRes while the first is still open throws
                // here, on the UI thread rather than on the subscribing thread.
                if (progressDialogsByText.containsKey(textRes))
                    throw new IllegalStateException("There already exists a dialog for the specified" +
                            "text");

                // Indeterminate and not cancelable, so only dismissProgressDialog or onPause
                // closes it.
                ProgressDialog progressDialog = ProgressDialog.show(this,
                        getString(R.string.loading),
                        getString(textRes),
                        true,
                        false);

                progressDialogsByText.put(textRes, progressDialog);
            }
        });
    }

    void dismissProgressDialog(@StringRes int textRes) {
        runOnUiThread(() -> {
            synchronized (progressDialogsByText) {
                // The dialog may already have been dismissed in onPause
                ProgressDialog progressDialog = progressDialogsByText.remove(textRes);
                if (progressDialog != null)
                    progressDialog.dismiss();
            }
        });
    }

    /**
     * Returns a Transformer for compose() that applies the same lift as progressDialogObservable.
     */
    synchronized protected <T> Observable.Transformer<T, T> bindToProgressDialog(@StringRes final int textRes) {
        return observable -> progressDialogObservable(observable, textRes);
    }

    protected boolean isResumedCompat() {
        return isResumed;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause(), so isResumedCompat() already reports false while the
        // superclass pauses.
        isResumed = false;
        super.onPause();

        synchronized (this) {
            // Once the map is cleared, a later dismissProgressDialog for one of these textRes
            // values finds null and does nothing.
            StreamSupport.stream(progressDialogsByText.values())
                    .forEach(ProgressDialog::dismiss);
            progressDialogsByText.clear();
        }
    }

    /**
     * Gets the data store for this application.
     *
     * @return the applications data store
     */
    protected SingleEntityStore<Persistable> data() {
        return CdmApplication.app(this).data();
    }
}
