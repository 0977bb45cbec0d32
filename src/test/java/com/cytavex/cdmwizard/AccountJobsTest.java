/*
 * Drives the app through Robolectric from SplashActivity into MainActivity and checks each account
 * flow against AppDriver.SERVER, which lists requests as "METHOD path" strings and can fail a
 * chosen call with a status. The server is shared, so a test either reads only the requests after
 * a count taken beforehand or filters by exact request text, and each test makes its own users.
 * Network results arrive off the main thread, so checks wait through AppDriver.waitUntil or
 * waitFor instead of asserting at once. Screens are told apart by which view ids are shown.
 */
package com.cytavex.cdmwizard;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.cytavex.cdmwizard.activities.MainActivity;
import com.cytavex.cdmwizard.activities.SplashActivity;
import com.cytavex.cdmwizard.api.CitbApiProvider;
import com.cytavex.cdmwizard.login.LoginStorage;
import com.cytavex.cdmwizard.model.api.input.User;
import com.cytavex.cdmwizard.persistance.ResponseDraft;
import com.cytavex.cdmwizard.stub.ApiServer;
import com.cytavex.cdmwizard.views.QuestionView;
import com.cytavex.cdmwizard.wizard.WizardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account jobs, each run as a user would from the launcher (SplashActivity) against the API
 * server stand-in: start, register, log in, password recovery, the login menu's links, log out and
 * the error messages.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Static and shared with AppDriver, so requests made by earlier tests remain in its list.
     */
    private static final ApiServer SERVER = AppDriver.SERVER;
    private static final long SPLASH_MIN_DISPLAY_MS = 1500; // app_info.json splash.timeout_min_ms

    @Test
    public void startWithNobodyStoredShowsSplashRefreshesAndOpensLogin() {
        // Everything before this index belongs to earlier tests, and the sublist taken from it
        // holds only this start's calls.
        int before = SERVER.requests().size();
        long started = System.currentTimeMillis();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AppDriver.waitUntil("splash image", () -> splash.findViewById(R.id.splash_progress).getVisibility() == View.GONE);
        assertNotNull(((ImageView) splash.findViewById(R.id.splash)).getDrawable());

        MainActivity main = AppDriver.next(splash, MainActivity.class);
        // The start time is taken before the splash is built, so the elapsed time covers the
        // splash's whole life and must reach the minimum display time.
        assertTrue(System.currentTimeMillis() - started >= SPLASH_MIN_DISPLAY_MS);
        assertTrue(splash.isFinishing());
        List<String> requests = SERVER.requests().subList(before, SERVER.requests().size());
        assertTrue(requests.toString(), requests.contains("GET /v1/apps/1?local_revision=1"));
        assertTrue(requests.toString(), requests.contains("GET /v1/wizards/1?local_revision=1"));
        // With nobody stored, the app info and wizard are fetched but no user refresh is sent.
        assertFalse(requests.toString(), requests.contains("GET /v1/users"));
        AppDriver.waitUntil("login screen", () -> shown(main, R.id.login));
    }

    @Test
    public void startWithStoredUserRefreshesItAndOpensListing() {
        User user = AppDriver.logInNewUser();
        User renamed = user.clone();
        renamed.setFullName("Renamed On Server");
        // The rename goes straight to the API with the user's token, so only the app's refresh on
        // start can bring the new name into LoginStorage. toBlocking().first() waits for the
        // update before the app starts.
        CitbApiProvider.citbApi().updateUser(renamed, user.accessToken().token()).toBlocking().first();
        int before = SERVER.requests().size();

        MainActivity main = startApp();
        assertTrue(SERVER.requests().subList(before, SERVER.requests().size()).contains("GET /v1/users"));
        User stored = new LoginStorage(main).user();
        assertEquals("Renamed On Server", stored.fullName());
        // The refresh updates the stored fields but keeps the same access token.
        assertEquals(user.accessToken().token(), stored.accessToken().token());
        AppDriver.waitUntil("listing", () -> shown(main, R.id.listing_list));
    }

    @Test
    public void registerNeedsTermsThenStoresNewUserAndOpensIntroductionAndListing() {
        MainActivity main = startApp();
        click(main, R.id.createNewAccount);
        String email = "new-" + UUID.randomUUID() + "@example.com";
        type(main, R.id.registerName, "Jane Builder");
        type(main, R.id.loginRegisterEmail, email);
        type(main, R.id.registerOrganisation, "Builders Ltd");
        ((Spinner) main.findViewById(R.id.registerOrganizationSizeSpinner)).setSelection(2);
        type(main, R.id.loginRegisterPassword, "secret9");
        ((CheckBox) main.findViewById(R.id.communications_opt_in)).setChecked(true);

        // The count is taken before the first click, so the later check proves that clicking with
        // the terms box unticked sent no registration.
        long registrations = registrations();
        click(main, R.id.register);
        // With the terms box unticked, register only shows a toast and stores nobody.
        assertEquals(main.getString(R.string.please_agree_with_tos), ShadowToast.getTextOfLatestToast());
        assertNull(new LoginStorage(main).user());

        ((CheckBox) main.findViewById(R.id.agreeWithTos)).setChecked(true);
        click(main, R.id.register);
        assertIntroductionOpened(main);
        assertEquals("sent once, after the box was ticked", registrations + 1, registrations());
        User stored = new LoginStorage(main).user();
        assertEquals(email, stored.email());
        assertEquals("Jane Builder", stored.fullName());
        assertEquals("Builders Ltd", stored.organization().name());
        assertEquals(50, stored.organization().minSize());
        assertEquals(249, stored.organization().maxSize());
        assertTrue(stored.optInToCommunications());
        assertNotNull(stored.id());
        assertNotNull(stored.accessToken());
        // A fresh login with the same email and password returns the same id, which shows the
        // account exists on the server.
        assertEquals("the server knows the new user", stored.id(),
                CitbApiProvider.citbApi().login(email, "secret9", 1).toBlocking().first().id());
        AppDriver.waitUntil("listing", () -> shown(main, R.id.listing_list));
    }

    @Test
    public void logInRejectsWrongPasswordWithServerMessageThenStoresUserAndOpensIntroductionAndListing() {
        User user = AppDriver.registerUser("right-pass");
        MainActivity main = startApp();
        type(main, R.id.loginRegisterEmail, user.email());
        type(main, R.id.loginRegisterPassword, "wrong-pass");
        click(main, R.id.login);
        // The server's own text appears inside server_error_message, and a failed login stores
        // nobody and starts no activity.
        waitForMessage(main, main.getString(R.string.server_error_message, "Wrong email or password"));
        assertNull(new LoginStorage(main).user());
        assertNull(shadowOf(main).getNextStartedActivity());

        type(main, R.id.loginRegisterPassword, "right-pass");
        click(main, R.id.login);
        assertIntroductionOpened(main);
        User stored = new LoginStorage(main).user();
        assertEquals(user.id(), stored.id());
        assertNotNull(stored.accessToken());
        // Both passwords end in "-pass", and no recorded request line contains it, so neither went
        // into a path or query.
        assertTrue("passwords travel in the body, not the address",
                SERVER.requests().stream().noneMatch(request -> request.contains("-pass")));
        AppDriver.waitUntil("listing", () -> shown(main, R.id.listing_list));
    }

    @Test
    public void passwordRecoveryShowsOnceEmailTypedAndSendsItOnConfirm() {
        User user = AppDriver.registerUser("forgotten");
        MainActivity main = startApp();
        View forgot = main.findViewById(R.id.forgot_password);
        // The recovery link stays invisible while the email field is empty, and setting an email
        // makes it visible.
        assertEquals(View.INVISIBLE, forgot.getVisibility());
        type(main, R.id.loginRegisterEmail, user.email());
        assertEquals(View.VISIBLE, forgot.getVisibility());

        click(main, R.id.forgot_password);
        AlertDialog ask = AppDriver.latestAlert();
        // The confirmation quotes the typed email, and its positive button sends the recovery
        // request.
        assertEquals(main.getString(R.string.password_recovery_message, user.email()), message(ask));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The success dialog is recognised as a showing alert other than the confirmation one.
        AppDriver.waitUntil("success dialog", () -> AppDriver.latestAlert() != ask
                && AppDriver.latestAlert() != null && AppDriver.latestAlert().isShowing());
        assertEquals(main.getString(R.string.recover_password_success), message(AppDriver.latestAlert()));
        assertTrue(SERVER.passwordRecoveries().contains(user.email()));
    }

    @Test
    public void loginMenuOpensPrivacyPolicyAndTerms() {
        MainActivity main = startApp();
        AppDriver.waitUntil("login screen", () -> shown(main, R.id.login));
        clickMenu(main, R.id.privacy_policy);
        // getNextStartedActivity consumes the intent it returns, so the second call sees only the
        // terms intent.
        Intent privacy = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals(main.getString(R.string.privacy_policy_url), privacy.getDataString());
        clickMenu(main, R.id.tos);
        Intent tos = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tos.getAction());
        assertEquals(main.getString(R.string.tos_url), tos.getDataString());
    }

    @Test
    public void logOutFromListingMenu() {
        AppDriver.logInNewUser();
        MainActivity main = startApp();
        AppDriver.waitUntil("listing", () -> shown(main, R.id.listing_list));
        clickMenu(main, R.id.logout);
        assertNull(new LoginStorage(main).user());
        AppDriver.waitUntil("login screen", () -> shown(main, R.id.login));
    }

    @Test
    public void logOutFromWizardMenu() {
        AppDriver.logInNewUser();
        MainActivity main = startApp();
        AppDriver.waitUntil("listing", () -> shown(main, R.id.listing_list));
        click(main, R.id.listing_add);
        WizardActivity wizard = AppDriver.next(main, WizardActivity.class);
        // The project name question is the QuestionView whose inquiry text starts with that
        // question, and text is set into its first EditText.
        View nameQuestion = AppDriver.waitFor("project name question", () -> AppDriver.find(wizard.getWindow().getDecorView(), View.class,
                v -> v instanceof QuestionView && ((TextView) v.findViewById(R.id.inquiry)).getText()
                        .toString().startsWith("What is the name of the project?")));
        ((EditText) AppDriver.find(nameQuestion, View.class, v -> v instanceof EditText)).setText("Riverside flats");
        // Waiting for a stored ResponseDraft makes sure the logout below meets a draft and asks
        // whether to discard it.
        AppDriver.waitUntil("draft saved", () -> CdmApplication.app(wizard).data().toBlocking()
                .count(ResponseDraft.class).get().value() > 0);
        clickMenu(wizard, R.id.logout);
        AlertDialog discard = AppDriver.latestAlert();
        assertEquals(wizard.getString(R.string.would_you_like_to_discard_draft), message(discard));
        discard.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.waitUntil("wizard finished", wizard::isFinishing);
        assertEquals(WizardActivity.RESULT_LOGOUT, shadowOf(wizard).getResultCode());
        // Robolectric does not deliver the wizard's result to the main activity by itself, so it
        // is passed by hand, and MainActivity.onActivityResult then logs out.
        shadowOf(main).receiveResult(wizard.getIntent(), shadowOf(wizard).getResultCode(), null);
        assertNull(new LoginStorage(main).user());
        AppDriver.waitUntil("login screen", () -> shown(main, R.id.login));
    }

    @Test
    public void failedCallsShowNetworkNotFoundBadRequestAndServerMessages() {
        MainActivity main = startApp();
        type(main, R.id.loginRegisterEmail, "someone@example.com");
        type(main, R.id.loginRegisterPassword, "whatever");
        // 407 without a proxy makes OkHttp fail the call itself with a ProtocolException (an
        // IOException), as a broken connection does.
        int[] statuses = {407, 404, 400, 503};
        // Statuses and messages pair by index: 407 gives networkError, 404 gives
        // error_item_not_found, 400 gives error_processing_request and 503 gives server_error.
        int[] messages = {R.string.networkError, R.string.error_item_not_found,
                R.string.error_processing_request, R.string.server_error};
        for (int i = 0; i < statuses.length; i++) {
            // Each round sets a failure for the login that is clicked next.
            SERVER.failNext("POST /v1/users/auth", statuses[i]);
            click(main, R.id.login);
            String message = main.getString(messages[i]);
            waitForMessage(main, message);
            // The next message waits for this one to go. The design library holds a waiting
            // snackbar only weakly, so a garbage collection in that time would drop it.
            AppDriver.waitUntil("message gone", () -> {
                // Idling the main looper by a second on each check moves the snackbar's timeout
                // forward.
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
                return !AppDriver.texts(main.getWindow().getDecorView()).contains(message);
            });
        }
        // None of the four failed logins stored a user.
        assertNull(new LoginStorage(main).user());
    }

    private static long registrations() {
        // The exact match counts registrations only, so "POST /v1/users/auth" logins are left out.
        return SERVER.requests().stream().filter("POST /v1/users"::equals).count();
    }

    private static MainActivity startApp() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Nothing waits for the splash here, because AppDriver.next waits for the MainActivity it
        // starts.
        return AppDriver.next(splash, MainActivity.class);
    }

    private static void assertIntroductionOpened(MainActivity main) {
        // The introduction is a WizardActivity started with intro_only set to true.
        Intent intent = AppDriver.waitFor("introduction", () -> shadowOf(main).getNextStartedActivity());
        assertEquals(WizardActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("intro_only", false));
    }

    private static boolean shown(MainActivity main, int id) {
        // The id may not exist yet while a fragment swap is pending, and isShown also needs every
        // ancestor to be visible.
        View view = main.findViewById(id);
        return view != null && view.isShown();
    }

    /** Clicks as a user does: after the frame that re-enables ButterKnife's debounced clicks. */
    private static void click(MainActivity main, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(id).performClick();
    }

    /** Clicks an item of the options menu the activity shows. */
    private static void clickMenu(Activity activity, int id) {
        // The options menu may not be built yet, or may lack the item until the current fragment
        // has added it, so both are awaited. clickMenuItem returns true only when the click is
        // handled.
        AppDriver.waitUntil("menu item", () -> shadowOf(activity).getOptionsMenu() != null
                && shadowOf(activity).getOptionsMenu().findItem(id) != null);
        assertTrue(shadowOf(activity).clickMenuItem(id));
    }

    /**
     * setText fires the field's text watchers, which is what makes the recovery link appear.
     */
    private static void type(MainActivity main, int id, String text) {
        ((EditText) main.findViewById(id)).setText(text);
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void waitForMessage(MainActivity main, String message) {
        // Only texts inside the window's view tree are searched, so this finds snackbar messages,
        // while toasts are read through ShadowToast.
        AppDriver.waitUntil("message " + message,
                () -> AppDriver.texts(main.getWindow().getDecorView()).contains(message));
    }
}
