/*
 * Shows a login form and a registration form on one screen, switching between them by toggling the
 * visibility of two view groups. Login, registration and password recovery each send a request
 * through CitbApiProvider with the application id read in onCreate, observe the reply on the main
 * thread and pass errors to the HTTP error handler. A successful login or registration stores the
 * returned user as the active one, notifies the host through InteractionListener and opens the
 * wizard intro. For this reason the host must implement that interface before the fragment
 * attaches.
 */
package com.cytavex.cdmwizard.login;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.cytavex.cdmwizard.BaseFragment;
import com.cytavex.cdmwizard.R;
import com.cytavex.cdmwizard.adapter.TextWatcherAdapter;
import com.cytavex.cdmwizard.api.CitbApiProvider;
import com.cytavex.cdmwizard.api.JsonDataProvider;
import com.cytavex.cdmwizard.model.api.PasswordRecoveryRequest;
import com.cytavex.cdmwizard.model.api.input.AppInfo;
import com.cytavex.cdmwizard.model.api.input.Organization;
import com.cytavex.cdmwizard.model.api.input.User;
import com.cytavex.cdmwizard.util.ViewUtils;
import com.cytavex.cdmwizard.wizard.WizardActivity;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

public class LoginRegisterFragment extends BaseFragment {

    /**
     * ButterKnife binds these views in onCreateView, and they stay null until then, so no code may
     * touch them earlier.
     */
    @BindView(R.id.registerName) EditText name;
    @BindView(R.id.loginRegisterEmail) EditText email;
    @BindView(R.id.registerOrganisation) EditText organisation;
    @BindView(R.id.registerOrganizationSizeSpinner) Spinner organizationSize;
    @BindView(R.id.loginRegisterPassword) EditText password;
    @BindView(R.id.communications_opt_in) CheckBox communicationsOptIn;
    @BindView(R.id.agreeWithTos) CheckBox agreeWithTos;
    @BindView(R.id.registerGroup) ViewGroup registerGroup;
    @BindView(R.id.loginGroup) ViewGroup loginGroup;
    @BindView(R.id.register) Button register;
    @BindView(R.id.login) Button login;
    @BindView(R.id.forgot_password) Button forgotPassword;

    /**
     * This is set in onAttach and cleared in onDetach, so it is null whenever the fragment is
     * detached.
     */
    private InteractionListener listener;

    /**
     * This is loaded once in onCreate, and its id goes into every login, registration and recovery
     * request.
     */
    private AppInfo appInfo;

    public LoginRegisterFragment() {
    }

    public static LoginRegisterFragment newInstance() {
        Bundle args = new Bundle();
        LoginRegisterFragment fragment = new LoginRegisterFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Failing here means a host that lacks the interface crashes at attach time instead of
        // quietly losing the login callback.
        if (context instanceof InteractionListener) {
            listener = (InteractionListener) context;
        } else {
            throw new IllegalArgumentException("Parent context must implement InteractionListener.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        appInfo = new JsonDataProvider(getContext()).appInfo();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_login_register, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String url = null;

        // Only the privacy-policy and terms items set url, and every other item returns early, so
        // url is never null when it is parsed below.
        switch (item.getItemId()) {
            case R.id.privacy_policy:
                url = getString(R.string.privacy_policy_url);
                break;
            case R.id.tos:
                url = getString(R.string.tos_url);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);

        return true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_register, container, false);
        ButterKnife.bind(this, view);

        // The app name is inserted as a format argument into both checkbox labels.
        final String appName = new JsonDataProvider(getContext()).appInfo().name();
        communicationsOptIn.setText(getString(R.string.communications_opt_in, appName));
        agreeWithTos.setText(getString(R.string.agree_with_tos, appName));

        setupSpinner();

        email.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                updateForgotPasswordVisibility();
            }
        });
        // This is called once after the watcher is attached, so the button starts hidden when the
        // email field is empty, for example on first display.
        updateForgotPasswordVisibility();

        return view;
    }

    private void setupSpinner() {
        // The spinner lists organization_sizes_human, and its positions must line up with the min
        // and max arrays read in createUserFromInput.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(), R.array.organization_sizes_human, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        organizationSize.setAdapter(adapter);
    }

    private void updateForgotPasswordVisibility() {
        boolean emailVisible = email.getText().length() > 0;
        // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift when
        // the first character is typed or the last one is deleted.
        forgotPassword.setVisibility(emailVisible ? View.VISIBLE : View.INVISIBLE);
    }

    @OnClick(R.id.backToLogin)
    void onBackToLoginButtonClicked() {
        registerGroup.setVisibility(View.GONE);
        loginGroup.setVisibility(View.VISIBLE);
    }

    @OnClick(R.id.createNewAccount)
    void onCreateNewAccountButtonClicked() {
        registerGroup.setVisibility(View.VISIBLE);
        loginGroup.setVisibility(View.GONE);
    }

    @OnClick(R.id.forgot_password)
    void onForgotPasswordClicked() {
        ViewUtils.hideKeyboard(email);

        // The field must be qualified, because the local variable of the same name is already in
        // scope inside its own initializer. The address is captured now, so the dialog message and
        // the request both use the text present at click time.
        final String email = LoginRegisterFragment.this.email.getText().toString();
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.password_recovery)
                .setMessage(getString(R.string.password_recovery_message, email))
                .setPositiveButton(R.string.confirm_email,
                        (dialog, which) -> recoverPassword(email))
                .setNegativeButton(R.string.abort, null)
                .show();
    }

    private void recoverPassword(String email) {
        final int applicationId = appInfo.id();

        PasswordRecoveryRequest request = new PasswordRecoveryRequest(email, applicationId);
        Observable<User> recoverObservable = CitbApiProvider.citbApi().recoverPassword(request);
        // onErrorResumeNext swaps a failure for whatever handleErrorRx returns, so subscribe needs
        // no error callback. The emitted User is ignored; it only triggers the success dialog.
        recoverObservable
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.<User>bindToLifecycle())
                .compose(this.<User>bindToProgressDialog(R.string.recovering_password))
                .onErrorResumeNext(this.httpErrorHandler()::handleErrorRx)
                .subscribe(user -> new AlertDialog.Builder(getContext())
                        .setTitle(R.string.password_recovery)
                        .setMessage(R.string.recover_password_success)
                        .setPositiveButton(R.string.ok, null)
                        .show());
    }

    @OnClick(R.id.login)
    void onLoginButtonClicked() {
        ViewUtils.hideKeyboard(loginGroup);

        String email = this.email.getText().toString();
        String password = this.password.getText().toString();
        int applicationId = appInfo.id();

        // Fields are read exactly as entered, with no trimming, so empty input is sent as empty
        // strings.
        Observable<User> loginObservable = CitbApiProvider.citbApi().login(email, password, applicationId);
        loginObservable
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.<User>bindToLifecycle())
                .compose(this.<User>bindToProgressDialog(R.string.loggingIn))
                .onErrorResumeNext(this.httpErrorHandler()::handleErrorRx)
                .subscribe(this::onLoginComplete);
    }

    @OnClick(R.id.register)
    void onRegisterButtonClicked() {
        // Registration stops here, before any input is read or any request is made, until the
        // terms checkbox is ticked.
        if (!agreeWithTos.isChecked()) {
            Toast.makeText(getContext(), R.string.please_agree_with_tos, Toast.LENGTH_SHORT).show();
            return;
        }

        final User user = createUserFromInput();

        ViewUtils.hideKeyboard(registerGroup);

        Observable<User> registerObservable = CitbApiProvider.citbApi().register(user);
        registerObservable
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.<User>bindToLifecycle())
                .compose(this.<User>bindToProgressDialog(R.string.registering))
                .onErrorResumeNext(this.httpErrorHandler()::handleErrorRx)
                .subscribe(this::onLoginComplete);
    }

    final void onLoginComplete(User user) {
        // The user is stored first, so it is saved as the active user before the listener or the
        // wizard reacts to the login.
        storeUser(user);

        // The null check covers a reply that arrives after onDetach has cleared the listener.
        if (listener != null) {
            listener.onLogin(user);
        }

        startActivity(WizardActivity.newIntroOnlyIntent(getContext()));
    }

    /**
     * Store the user and set it as the logged in user.
     *
     * @param user user
     */
    private void storeUser(User user) {
        loginStorage().updateActiveUserFrom(user);
    }

    private User createUserFromInput() {
        // The selected position indexes two parallel integer arrays. For example, position 2 takes
        // element 2 of organization_sizes_mins and element 2 of organization_sizes_maxs, so all
        // three arrays need the same length or this throws ArrayIndexOutOfBoundsException.
        int position = organizationSize.getSelectedItemPosition();
        int minSize = getResources().getIntArray(R.array.organization_sizes_mins)[position];
        int maxSize = getResources().getIntArray(R.array.organization_sizes_maxs)[position];

        // The organization gets the typed name and the selected bounds. The User below is built
        // positionally: three slots are left null, and the password and opt-in flag come straight
        // from the form.
        Organization org = new Organization(organisation.getText().toString(), minSize, maxSize);

        //noinspection ConstantConditions
        return new User(name.getText().toString(), email.getText().toString(), org,
                null, null, null, password.getText().toString(),
                appInfo.id(), communicationsOptIn.isChecked());
    }

    /**
     * The hosting activity implements this, and onLogin receives the same User that was just
     * stored.
     */
    public interface InteractionListener {
        void onLogin(User user);
    }
}
