/*
 * Base fragment that creates an HTTP error handler and login storage in onCreate and exposes them
 * and the stored user to subclasses. Progress-dialog helpers forward to the host BaseActivity, so
 * this fragment must be attached to one.
 */
package com.cytavex.cdmwizard;

import android.os.Bundle;
import android.support.annotation.StringRes;

import com.cytavex.cdmwizard.activities.BaseActivity;
import com.cytavex.cdmwizard.login.DbUser;
import com.cytavex.cdmwizard.login.LoginStorage;
import com.cytavex.cdmwizard.model.api.input.User;
import com.cytavex.cdmwizard.util.HttpErrorHandler;
import com.trello.rxlifecycle.components.support.RxFragment;

import rx.Observable;

public class BaseFragment extends RxFragment {

    private HttpErrorHandler httpErrorHandler;
    private LoginStorage loginStorage;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both helpers are created here, so the accessors below return null if called before
        // onCreate.
        httpErrorHandler = new HttpErrorHandler(getContext());
        loginStorage = new LoginStorage(getActivity());
    }


    protected HttpErrorHandler httpErrorHandler() {
        return httpErrorHandler;
    }
    public LoginStorage loginStorage() { return loginStorage; }

    protected DbUser dbUser() { return loginStorage.dbUser(); }
    protected User user() { return loginStorage.user(); }

    protected synchronized <T> Observable<T> progressDialogObservable(Observable<T> observable, @StringRes int message) {
        // The cast throws ClassCastException when the host activity is not a BaseActivity, and
        // fails on null if the fragment is detached.
        return ((BaseActivity) getActivity()).progressDialogObservable(observable, message);
    }

    /**
     * Returns a transformer that shows a progress dialog with the given message while the observable runs
     */
    protected synchronized <T> Observable.Transformer<T,T> bindToProgressDialog(@StringRes int message) {
        return observable -> progressDialogObservable(observable, message);
    }

    public boolean onBackPressed() {
        // Returns false in this base class; subclasses override it to report a different result.
        return false;
    }
}
