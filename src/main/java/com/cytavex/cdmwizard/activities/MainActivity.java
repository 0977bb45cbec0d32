/*
 * Chooses the first screen from whether LoginStorage holds a user, then swaps the login and
 * listing fragments in one container as the fragments' listener callbacks arrive. It starts
 * WizardActivity for a result for both new and existing responses. After a premium purchase it
 * changes the user type on the server, writes the returned type into the stored user, and rebuilds
 * the listing. Logging out clears LoginStorage and shows the login screen, whether it comes from
 * the listing or from a wizard that finishes with RESULT_LOGOUT.
 */
package com.cytavex.cdmwizard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.cytavex.cdmwizard.BuildConfig;
import com.cytavex.cdmwizard.R;
import com.cytavex.cdmwizard.api.CitbApiProvider;
import com.cytavex.cdmwizard.listing.ListingFragment;
import com.cytavex.cdmwizard.login.LoginRegisterFragment;
import com.cytavex.cdmwizard.login.LoginStorage;
import com.cytavex.cdmwizard.model.api.ResponseRegistry;
import com.cytavex.cdmwizard.model.api.input.User;
import com.cytavex.cdmwizard.wizard.WizardActivity;
import com.dalmerel.androidiap.billing.BillingProcessor;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Hosts the login screen while nobody is logged in, else the listing, and starts the wizard.
 */
public class MainActivity extends BaseActivity
        implements ListingFragment.InteractionListener, LoginRegisterFragment.InteractionListener {

    private static final int REQUEST_WIZARD = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // After recreation the fragment manager restores the fragment that was already in the
        // container, and replacing it here would throw that restored fragment away.
        if (savedInstanceState == null) {
            if (new LoginStorage(this).user() == null) {
                show(LoginRegisterFragment.newInstance());
            } else {
                show(ListingFragment.newInstance());
            }
        }
    }

    /**
     * replace keeps exactly one fragment in the container, and with no back stack, Back never
     * returns from the listing to the login screen.
     */
    private void show(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .commit();
    }

    @Override
    public void onLogin(User user) {
        show(ListingFragment.newInstance());
    }

    @Override
    public void createNewResponse() {
        // Null registry, response id and draft id are the only difference from showResponse, so
        // they are what marks a new response.
        startActivityForResult(WizardActivity.newIntent(this, null, null, null), REQUEST_WIZARD);
    }

    @Override
    public void showResponse(ResponseRegistry responseRegistry, @Nullable Integer responseId,
                             Integer localDraftId) {
        startActivityForResult(WizardActivity.newIntent(this, responseRegistry, responseId, localDraftId),
                REQUEST_WIZARD);
    }

    @Override
    public void showUpgrade() {
        // When purchase returns false, the user sees a toast and neither the server nor the stored
        // user changes.
        if (!BillingProcessor.purchase(this, BuildConfig.PLAY_LICENSE_KEY, BuildConfig.PREMIUM_PRODUCT_ID)) {
            Toast.makeText(this, R.string.upgrade_not_purchased, Toast.LENGTH_LONG).show();
            return;
        }
        LoginStorage loginStorage = new LoginStorage(this);
        User current = loginStorage.user();
        // current is dereferenced without a check, so this relies on a stored user. The call runs
        // on the io scheduler and the result arrives on the main thread, so the fragment
        // transaction runs on the UI thread. bindToLifecycle ties the subscription to this
        // activity's lifecycle. handleErrorRx supplies the observable that takes over on an error.
        CitbApiProvider.citbApi()
                .changeUserType(current.accessToken().token(), User.Type.Value.PREMIUM.toJsonType())
                .onErrorResumeNext(httpErrorHandler()::handleErrorRx)
                .compose(bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(returned -> {
                    // Only the type is copied from the returned user, so the stored user keeps its
                    // own token and fields.
                    current.setTypeFrom(returned);
                    loginStorage.updateActiveUserFrom(current);
                    // The listing reads the user type only when it is created.
                    show(ListingFragment.newInstance());
                });
    }

    @Override
    public void logout() {
        new LoginStorage(this).logout();
        show(LoginRegisterFragment.newInstance());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result code is compared, because REQUEST_WIZARD is the only request code this
        // activity starts.
        if (resultCode == WizardActivity.RESULT_LOGOUT) {
            logout();
        }
    }
}
