/*
 * Shows and edits the signed-in user's profile. It refreshes the stored user from the API, fills
 * the email, organization name, size spinner and opt-in box, and loads the logo and signature
 * through a Picasso whose OkHttp client carries the user's token. Each edit takes the stored user,
 * changes one field, sends it through updateUserFrom, then stores the server's answer and refills
 * the fields. Picked images are copied to a temp file, uploaded as multipart and reloaded, and
 * deletions hide the image with its button. The shared isRefreshing flag makes listeners and
 * upload or delete clicks do nothing while a refresh runs.
 */
package com.cytavex.cdmwizard.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.cytavex.cdmwizard.R;
import com.cytavex.cdmwizard.api.CitbApiProvider;
import com.cytavex.cdmwizard.api.JsonDataProvider;
import com.cytavex.cdmwizard.api.RetrofitDebugErrorLogger;
import com.cytavex.cdmwizard.login.LoginStorage;
import com.cytavex.cdmwizard.model.api.input.Organization;
import com.cytavex.cdmwizard.model.api.input.User;
import com.cytavex.cdmwizard.util.OkHttpAuthInterceptor;
import com.cytavex.cdmwizard.util.Throwables;
import com.cytavex.cdmwizard.util.ViewUtils;
import com.cytavex.cdmwizard.views.WorkingSpinner;
import com.squareup.picasso.Callback;
import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action2;
import rx.schedulers.Schedulers;

public class ProfileActivity extends BaseActivity {

    /**
     * Child 0 is shown after a successful refresh and child 1 after a failed one.
     */
    @BindView(R.id.activity_profile_switcher) ViewSwitcher errorSwitcher;
    @BindView(R.id.editOrganizationSizeSpinner) WorkingSpinner organizationSizeSpinner;
    @BindView(R.id.editOrganizationName) EditText organizationNameEditor;
    @BindView(R.id.editEmail) EditText emailEditor;
    @BindView(R.id.editPassword) EditText passwordEditor;
    @BindView(R.id.logo_delete) Button logoDeleteButton;
    @BindView(R.id.signature_delete) Button signatureDeleteButton;
    @BindView(R.id.logo_upload) Button logoUploadButton;
    @BindView(R.id.signature_upload) Button signatureUploadButton;
    @BindView(R.id.logo) ImageView logoView;
    @BindView(R.id.signature) ImageView signatureView;
    @BindView(R.id.communications_opt_in) CheckBox communicationsOptIn;

    /**
     * These names are sent to the API as the resource name and also pick which image view and
     * button belong to a request.
     */
    private static final String TAG_LOGO = "logo";
    private static final String TAG_SIGNATURE = "signature";
    /**
     * Request codes that let onActivityResult tell a logo pick from a signature pick.
     */
    private static final int REQ_PICK_LOGO = 1, REQ_PICK_SIGNATURE = 2;

    public static Intent newIntent(Context c) {
        return new Intent(c, ProfileActivity.class);
    }

    private Picasso picasso;
    /**
     * Captured once in onCreate and used for the refresh, image URLs, uploads and deletions;
     * updateUserFrom reads the token from storage instead.
     */
    private String userToken;
    /**
     * True from the start of a refresh until it succeeds or fails; checked by the opt-in, spinner,
     * upload and delete handlers.
     */
    private volatile boolean isRefreshing = false;
    private LoginStorage loginStorage;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        ButterKnife.bind(this);

        JsonDataProvider appData = new JsonDataProvider(this);
        communicationsOptIn.setText(getString(R.string.communications_opt_in, appData.appInfo().name()));

        loginStorage = new LoginStorage(this);
        User storedUser = loginStorage.user();
        // Without a stored user the activity closes before any view is filled, so picasso stays
        // null.
        if (storedUser == null) {
            finish();
            return;
        } else {
            userToken = storedUser.accessToken().token();
        }

        picasso = buildPicasso(this, userToken);

        refreshUserAndShowData();
    }

    @OnClick(R.id.retry_user_refresh) void onRetryClicked() {
        refreshUserAndShowData();
    }

    /**
     * Sets the flag before the request and clears it only after the views are refilled. This keeps
     * the setChecked and setSelection calls in reloadUserData from firing update requests through
     * the listeners.
     */
    private void refreshUserAndShowData() {
        isRefreshing = true;
        CitbApiProvider.citbApi().refreshUser(userToken)
                .compose(bindToLifecycle())
                .compose(bindToProgressDialog(R.string.refreshing_profile))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doOnError(e -> {
                    // onErrorResumeNext below turns the failure into an empty stream, so this is
                    // the only place the error is handled and the subscriber sees no error.
                    new RetrofitDebugErrorLogger().call(e);
                    runOnUiThread(() -> errorSwitcher.setDisplayedChild(1));
                    isRefreshing = false;
                })
                .onErrorResumeNext(Observable.empty())
                .subscribe(user -> {
                    errorSwitcher.setDisplayedChild(0);
                    // Storage is updated first because reloadUserData reads the user from
                    // loginStorage, not from this callback.
                    loginStorage.updateActiveUserFrom(user);

                    reloadLogo();
                    reloadSignature();
                    reloadUserData();

                    isRefreshing = false;
                });
    }

    @OnCheckedChanged(R.id.communications_opt_in) void onCommunicationsOptInChanged(CheckBox box) {
        // Programmatic setChecked during a refresh also calls this listener, so such changes are
        // not sent back to the server.
        if (isRefreshing) return;
        // Starts from the stored user so every field except the opt-in flag is sent as stored.
        User updated = loginStorage.user();
        updated.setOptInToCommunications(box.isChecked());
        updateUserFrom(updated);
    }

    @OnClick(R.id.editEmailButton) void onEditEmailButtonClicked() {
        showDialogForChanging(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, R.string.change_email,
                loginStorage.user().email(), (user, str) -> user.setEmail(str));
    }

    @OnClick(R.id.editPasswordButton) void onEditPasswordButtonClicked() {
        // Prefilled with an empty string, so the dialog never shows a current password.
        showDialogForChanging(InputType.TYPE_TEXT_VARIATION_PASSWORD, R.string.change_password,
                "", (user, str) -> user.setPassword(str));
    }

    @OnClick(R.id.editOrganizationNameButton) void onEditOrganizationNameButtonClicked() {
        showDialogForChanging(InputType.TYPE_TEXT_VARIATION_PERSON_NAME, R.string.change_organization_name,
                loginStorage.user().organization().name(), (user, str) -> {
                    // A new Organization is built with the entered name and the old minimum and
                    // maximum sizes, so only the name changes.
                    Organization old = user.organization();
                    user.setOrganization(new Organization(str, old.minSize(), old.maxSize()));
                });

    }

    private void reloadUserData() {
        User activeUser = loginStorage.user();
        emailEditor.setText(activeUser.email());
        // Shows a run of spaces as a placeholder instead of any stored password.
        passwordEditor.setText("                 ");
        organizationNameEditor.setText(activeUser.organization().name());
        communicationsOptIn.setChecked(activeUser.optInToCommunications());
        setupSpinner(activeUser);
    }

    /**
     * The field's input class is text combined with the given variation. On apply, the stored user
     * is read at that moment, the update action writes the entered text into it, and the result is
     * sent. Abort closes the dialog without a request.
     */
    private void showDialogForChanging(int inputType, @StringRes int title, String prefill, Action2<User, String> update) {
        AppCompatEditText editText = new AppCompatEditText(this);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | inputType);
        editText.setText(prefill);

        new AlertDialog.Builder(this)
                .setTitle(title)
                .setPositiveButton(R.string.apply_changes, (di, i) -> {
                    User updatedUser = loginStorage.user();
                    update.call(updatedUser, editText.getText().toString());
                    updateUserFrom(updatedUser);
                })
                .setNegativeButton(R.string.abort, null)
                .setView(editText)
                .show();
    }

    /**
     * The request body is a clone with its access token cleared, so the token travels only as the
     * separate argument read from storage. HTTP errors go to httpErrorHandler. On success the
     * returned user replaces the stored one and the fields are refilled.
     */
    private void updateUserFrom(User updated) {
        User cloned = updated.clone();
        cloned.clearAccessToken();

        CitbApiProvider.citbApi()
                .updateUser(cloned, loginStorage.user().accessToken().token())
                .onErrorResumeNext(httpErrorHandler()::handleErrorRx)
                .compose(bindToProgressDialog(R.string.updating_profile))
                .compose(bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(user -> {
                    loginStorage.updateActiveUserFrom(user);
                    reloadUserData();
                });
    }

    private void setupSpinner(User user) {
        // Fill the spinner with data
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this,
                R.array.organization_sizes_human,
                android.R.layout.simple_spinner_item
        );
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        organizationSizeSpinner.setAdapter(adapter);

        // The position comes from a binary search over the minimum sizes, so that array must be
        // sorted ascending and contain the user's minimum. For example, with minimums {1, 10, 50}
        // and a stored minimum of 10, pos is 1 and the second label is selected.
        int minSizeOfCurrentUser = user.organization().minSize();
        int[] values = getResources().getIntArray(R.array.organization_sizes_mins);
        int pos = Arrays.binarySearch(values, minSizeOfCurrentUser);
        organizationSizeSpinner.setSelection(pos, false, false);
        // Any selection callback that arrives while a refresh is still filling views is ignored by
        // the flag check below.
        organizationSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (isRefreshing) {
                    return;
                }

                confirmAndUploadOrgaSize();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * The human, minimum and maximum arrays are read at the same index, so all three must have the
     * same length and order. The new organization keeps the current name and takes the selected
     * size range.
     */
    private void confirmAndUploadOrgaSize() {
        int pos = organizationSizeSpinner.getSelectedItemPosition();
        String humanSelected = getResources().getStringArray(R.array.organization_sizes_human)[pos];
        int orgaSizeMin = getResources().getIntArray(R.array.organization_sizes_mins)[pos];
        int orgaSizeMax = getResources().getIntArray(R.array.organization_sizes_maxs)[pos];

        User changedUser = loginStorage.user();
        Organization old = changedUser.organization();
        Organization changedOrga = new Organization(old.name(), orgaSizeMin, orgaSizeMax);

        new AlertDialog.Builder(this)
                .setTitle(R.string.change_organization_size)
                .setMessage(getString(R.string.change_organization_size_to, humanSelected))
                .setPositiveButton(R.string.apply_changes, (d, i) -> {
                    // The organization is set on the user only when the change is confirmed, and
                    // that user is the one read when the dialog was built.
                    changedUser.setOrganization(changedOrga);
                    updateUserFrom(changedUser);
                })
                .setNegativeButton(R.string.abort, null)
                .show();
    }

    /**
     * Reloads the signature image from the server and shows its view and delete button when
     * loading succeeds.
     */
    final void reloadSignature() {
        loadUserResource(TAG_SIGNATURE, userToken, picasso, signatureView, signatureDeleteButton);
    }

    final void reloadLogo() {
        loadUserResource(TAG_LOGO, userToken, picasso, logoView, logoDeleteButton);
    }

    /**
     * Maps the clicked button to its request code and opens a chooser for any image type. The
     * result arrives in onActivityResult.
     */
    @OnClick({R.id.logo_upload, R.id.signature_upload}) void onResourceUpload(View uploadButton) {
        if (isRefreshing) {
            return;
        }

        int requestCode;
        switch (uploadButton.getId()) {
            case R.id.logo_upload:        requestCode = REQ_PICK_LOGO;      break;
            case R.id.signature_upload:   requestCode = REQ_PICK_SIGNATURE; break;
            // Reached only if this handler is bound to a view other than the two upload buttons.
            default: throw new AssertionError();
        }

        // Lets the user choose an app he wants to use for fetching an image.
        Intent imageIntent = new Intent();
        imageIntent.setType("image/*");
        imageIntent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(imageIntent, getString(R.string.select_image)), requestCode);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posted to the view's queue, so the keyboard is hidden on a later main-loop pass after
        // resume.
        emailEditor.post(() -> {ViewUtils.hideKeyboard(emailEditor);});
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed pick does nothing.
        if (resultCode != RESULT_OK) return;

        switch (requestCode) {
            // The picked content URI is uploaded under the matching resource name, and the
            // matching image is reloaded afterwards.
            case REQ_PICK_LOGO:         uploadUri(TAG_LOGO, data.getData(), this::reloadLogo); break;
            case REQ_PICK_SIGNATURE:    uploadUri(TAG_SIGNATURE, data.getData(), this::reloadSignature); break;
        }
    }

    /**
     * Lazy: the copy runs only on subscription, and in uploadUri that happens on the io scheduler.
     * A null stream from the resolver becomes an IllegalArgumentException delivered as an error.
     * The try block closes the sink and the source, which wraps the input stream.
     */
    private Observable<File> download(Uri uri, File saveTo) {
        return Observable.fromCallable(() -> {
            InputStream inputStream = getContentResolver().openInputStream(uri);

            if (inputStream == null) {
                throw new IllegalArgumentException("Unresolvable uri");
            }

            try (BufferedSource source = Okio.buffer(Okio.source(inputStream));
                 BufferedSink target = Okio.buffer(Okio.sink(saveTo))) {
                target.writeAll(source);
            }
            return saveTo;
        });
    }

    /**
     * The temp file is created on the calling thread and the MIME type is read from the resolver
     * before the chain starts. The copied file is sent with that type as a form part named
     * "resource" with file name "resource_file". The file is deleted on success and on error.
     */
    private void uploadUri(String resourceName, Uri uri, Action0 onUploadDone) {

        File cache = Throwables.executeSneaky(() -> File.createTempFile("tmpphoto", null));
        String mimeType = getContentResolver().getType(uri);

        download(uri, cache)
                .map(f -> RequestBody.create(MediaType.parse(mimeType), f))
                .flatMap(rb -> CitbApiProvider.citbApi().uploadUserResource(
                                MultipartBody.Part.createFormData("resource", "resource_file", rb),
                                resourceName, userToken
                        )
                )
                .doOnError(e -> cache.delete())
                .onErrorResumeNext(httpErrorHandler()::handleErrorRx)
                .compose(bindToProgressDialog(R.string.uploading_image))
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(responseBody -> {
                    cache.delete();
                    onUploadDone.call();
                });
    }

    /**
     * Picks the resource name and the image view with its delete button. After a successful
     * deletion both views are set to GONE.
     */
    @OnClick({R.id.logo_delete, R.id.signature_delete}) void onResourceDeletion(View deleteButton) {
        if (isRefreshing) {
            return;
        }

        String resourceName; View[] viewsToHide;
        switch (deleteButton.getId()) {
            case R.id.logo_delete:
                resourceName = TAG_LOGO;
                viewsToHide = new View[]{ logoView, logoDeleteButton };
                break;

            case R.id.signature_delete:
                resourceName = TAG_SIGNATURE;
                viewsToHide = new View[]{ signatureView, signatureDeleteButton };
                break;
            default: throw new AssertionError();
        }

        CitbApiProvider.citbApi()
                .deleteUserResource(resourceName, userToken)
                .onErrorResumeNext(httpErrorHandler()::handleErrorRx)
                .compose(bindToProgressDialog(R.string.deleting_image))
                .compose(bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(resp -> {
                    for (View view : viewsToHide) {
                        view.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * The URL comes from the Retrofit call's request without running the call. Picasso then
     * fetches it with the token added by its own client. On success the image view and the given
     * view become visible. On error nothing changes, so views stay as they were.
     */
    private static void loadUserResource(String resourceName, String userToken, Picasso picasso, ImageView intoView, View showViewOnSuccess) {
        String url = CitbApiProvider.citbApi()
                .userResource(resourceName, userToken)
                .request()
                .url()
                .toString();

        // Drop any cached image for this url before loading it again.
        picasso.invalidate(url);
        // The image is fitted inside the profile dimensions. Images already smaller than those
        // dimensions are not enlarged.
        picasso.load(url).resizeDimen(R.dimen.profile_user_res_width, R.dimen.profile_user_res_height)
                .centerInside()
                .onlyScaleDown()
                .into(intoView, new Callback() {
                    @Override
                    public void onSuccess() {
                        intoView.setVisibility(View.VISIBLE);
                        showViewOnSuccess.setVisibility(View.VISIBLE);
                    }

                    @Override public void onError() {}
                });
    }

    @Override
    protected void onDestroy() {
        // This Picasso instance belongs to this activity only, so it is shut down along with it.
        // It is never built when onCreate finished early for want of a stored user.
        if (picasso != null) picasso.shutdown();
        super.onDestroy();
    }

    /**
     * Every network request from this Picasso gets the token through OkHttpAuthInterceptor. The
     * API's logging interceptor is added as an application interceptor.
     */
    private static Picasso buildPicasso(Context c, String userToken) {
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(CitbApiProvider.LOGGING_INTERCEPTOR)
                .addNetworkInterceptor(new OkHttpAuthInterceptor(userToken))
                .build();

        return new Picasso.Builder(c)
                .downloader(new OkHttp3Downloader(client))
                .build();
    }

}
