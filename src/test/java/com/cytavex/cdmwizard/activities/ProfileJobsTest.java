/*
 * Tests ProfileActivity against the test API server, opened from the listing's or the wizard's
 * menu. Before each test a new user is registered and stored, and the listing is started. The
 * tests change the profile's fields through its dialogs and then read the user back from the
 * server with the stored token. They also upload images returned from a chooser, show the error
 * view and retry, close the screen when no user is stored, and stop a progress dialog's work when
 * nothing waits for it any more.
 */
package com.cytavex.cdmwizard.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.ViewSwitcher;

import com.cytavex.cdmwizard.AppDriver;
import com.cytavex.cdmwizard.R;
import com.cytavex.cdmwizard.api.CitbApiProvider;
import com.cytavex.cdmwizard.login.LoginStorage;
import com.cytavex.cdmwizard.model.api.input.User;
import com.cytavex.cdmwizard.wizard.WizardActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import rx.Subscription;
import rx.subjects.PublishSubject;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The profile screen, reached from the listing's and the wizard's menus, against the API server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {
    /**
     * Touching AppDriver.SERVER starts the server and sets api.url before any screen loads.
     */
    private static final Object SERVER = AppDriver.SERVER;

    private User user;
    private MainActivity main;

    @Before
    public void startAtTheListing() {
        // Each test has its own user with a unique email, so changes on the server made in one
        // test never reach another.
        user = AppDriver.logInNewUser();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void showsTheProfileAndSendsEachChange() {
        ProfileActivity profile = openFromListing();
        EditText email = (EditText) profile.findViewById(R.id.editEmail);
        EditText organisation = (EditText) profile.findViewById(R.id.editOrganizationName);
        Spinner size = (Spinner) profile.findViewById(R.id.editOrganizationSizeSpinner);
        CheckBox optIn = (CheckBox) profile.findViewById(R.id.communications_opt_in);
        // The fields are filled only after the user arrives from the server, so the email is
        // polled for before the other fields are read.
        AppDriver.waitUntil("profile shown", () -> user.email().equals(email.getText().toString()));
        assertEquals("Builders Ltd", organisation.getText().toString());
        // The registered organisation has sizes 10 to 49, which the spinner shows as this label.
        assertEquals("10-49 employees", size.getSelectedItem().toString());
        assertFalse(optIn.isChecked());

        String newEmail = "changed-" + user.email();
        change(profile, R.id.editEmailButton, newEmail);
        AppDriver.waitUntil("email shown", () -> newEmail.equals(email.getText().toString()));
        // server() fetches the user again, so this checks the stored value, not only what the
        // screen shows.
        assertEquals(newEmail, server().email());

        // The field that change returns must mask its input, since a typed password is never
        // shown.
        assertTrue("typed password hidden", change(profile, R.id.editPasswordButton, "secret2")
                .getTransformationMethod() instanceof PasswordTransformationMethod);
        // A password can't be read back, so the change is confirmed by logging in with the new
        // email and password; until it has applied the login throws and the check is retried.
        AppDriver.waitUntil("password changed", () -> {
            try {
                return CitbApiProvider.citbApi().login(newEmail, "secret2", 1).toBlocking().first() != null;
            } catch (RuntimeException stillOld) {
                return false;
            }
        });

        change(profile, R.id.editOrganizationNameButton, "Roofers plc");
        AppDriver.waitUntil("organisation shown", () -> "Roofers plc".equals(organisation.getText().toString()));
        assertEquals("Roofers plc", server().organization().name());

        // Position 2 is the 50 to 249 size; choosing it asks for confirmation before anything is
        // sent.
        size.setSelection(2);
        AlertDialog confirm = AppDriver.waitFor("size confirmation", AppDriver::latestAlert);
        assertTrue(AppDriver.texts(confirm.getWindow().getDecorView()).contains("Change the organisation size to 50-249 employees?"));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits until the server holds min size 50 and the latest dialog has closed, so the screen
        // has finished the update.
        AppDriver.waitUntil("size sent and shown back", () -> server().organization().minSize() == 50
                && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(249, server().organization().maxSize());
        // Changing the size keeps the organisation name set earlier.
        assertEquals("Roofers plc", server().organization().name());

        optIn.performClick();
        // The opt-in is confirmed by the server's stored flag, not by the checkbox.
        AppDriver.waitUntil("opt-in sent", () -> server().optInToCommunications());
        assertTrue(optIn.isChecked());
        assertEquals("50-249 employees", size.getSelectedItem().toString());
    }

    @Test
    public void uploadsPickedLogoAndSignatureAndDeletesThem() throws IOException {
        ProfileActivity profile = openFromListing();
        AppDriver.waitUntil("profile shown", () -> user.email().equals(
                ((EditText) profile.findViewById(R.id.editEmail)).getText().toString()));
        // Two 4 by 4 PNGs of different solid colours, so the two uploads' bytes differ.
        byte[] logo = png(0xff0000);
        byte[] signature = png(0x0000ff);

        upload(profile, R.id.logo_upload, "logo.png", logo, R.id.logo, R.id.logo_delete);
        upload(profile, R.id.signature_upload, "signature.png", signature, R.id.signature, R.id.signature_delete);
        // The server stores and returns each image byte for byte.
        assertArrayEquals(logo, userResource("logo"));
        assertArrayEquals(signature, userResource("signature"));

        // Each pair is a delete button and its image view; after a delete both are hidden.
        for (int[] ids : new int[][]{{R.id.logo_delete, R.id.logo}, {R.id.signature_delete, R.id.signature}}) {
            profile.findViewById(ids[0]).performClick();
            AppDriver.waitUntil("image hidden", () -> profile.findViewById(ids[0]).getVisibility() == View.GONE
                    && profile.findViewById(ids[1]).getVisibility() == View.GONE);
        }
        // After the deletes the server answers 404 for both tags.
        assertEquals(404, CitbApiProvider.citbApi().userResource("logo", token()).execute().code());
        assertEquals(404, CitbApiProvider.citbApi().userResource("signature", token()).execute().code());
    }

    @Test
    public void aFailedLoadShowsTheErrorViewAndRetryLoadsAgain() {
        AppDriver.waitUntil("listing loaded", () -> AppDriver.SERVER.requests().contains("GET /v1/responses"));
        main.findViewById(R.id.listing_add).performClick();
        WizardActivity wizard = AppDriver.next(main, WizardActivity.class);
        // The failure is armed just before the profile is opened, so the next GET /v1/users, the
        // profile's fetch, gets the 500.
        AppDriver.SERVER.failNext("GET /v1/users", 500);
        assertTrue(shadowOf(wizard).clickMenuItem(R.id.profile));
        ProfileActivity profile = AppDriver.next(wizard, ProfileActivity.class);
        ViewSwitcher switcher = (ViewSwitcher) profile.findViewById(R.id.activity_profile_switcher);
        // Child 1 of the switcher is the error view; child 0 is the profile form.
        AppDriver.waitUntil("error view", () -> switcher.getDisplayedChild() == 1);

        profile.findViewById(R.id.retry_user_refresh).performClick();
        AppDriver.waitUntil("profile shown", () -> switcher.getDisplayedChild() == 0 && user.email().equals(
                ((EditText) profile.findViewById(R.id.editEmail)).getText().toString()));
    }

    @Test
    public void withNobodyStoredTheProfileClosesAndIsDestroyedCleanly() {
        // With no stored user, the profile finishes during setup, and destroying it afterwards
        // must not throw.
        new LoginStorage(main).logout();
        ActivityController<ProfileActivity> profile = Robolectric.buildActivity(ProfileActivity.class).setup();
        assertTrue(profile.get().isFinishing());
        profile.destroy();
    }

    @Test
    public void aProgressDialogClosesAndItsWorkStopsWhenTheScreenStopsWaiting() {
        PublishSubject<User> work = PublishSubject.create();
        // Subscribing shows the progress dialog while the subject has not finished.
        Subscription waiting = main.progressDialogObservable(work, R.string.updating_profile).subscribe();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        waiting.unsubscribe();
        // Runs anything posted to the main looper, such as the dismissal, before the checks.
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        // Unsubscribing also drops the subscription to the work itself, so the subject is left
        // with no observers.
        assertFalse(work.hasObservers());
    }

    private ProfileActivity openFromListing() {
        // clickMenuItem returns true only if the activity handled the item.
        assertTrue(shadowOf(main).clickMenuItem(R.id.profile));
        return AppDriver.next(main, ProfileActivity.class);
    }

    private String token() {
        return user.accessToken().token();
    }

    private User server() {
        // Asks the server for the user each time, so callers see the latest stored values.
        return CitbApiProvider.citbApi().refreshUser(token()).toBlocking().first();
    }

    private byte[] userResource(String tag) throws IOException {
        return CitbApiProvider.citbApi().userResource(tag, token()).execute().body().bytes();
    }

    /** Opens the change dialog of the button, enters the value, applies it and gives the field. */
    private static EditText change(Activity profile, int button, String value) {
        // Remembers the current alert so that only a dialog newer than it counts as the change
        // dialog.
        AlertDialog before = AppDriver.latestAlert();
        profile.findViewById(button).performClick();
        AlertDialog dialog = AppDriver.waitFor("change dialog", () -> AppDriver.latestAlert() != before ? AppDriver.latestAlert() : null);
        // The first EditText found in the dialog's views is taken as the input field.
        EditText field = AppDriver.find(dialog.getWindow().getDecorView(), EditText.class, e -> true);
        field.setText(value);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return field;
    }

    /** Picks an image as a gallery app hands it back: a content uri the content resolver can open. */
    private static void upload(Activity profile, int button, String name, byte[] image, int imageView, int deleteButton) {
        profile.findViewById(button).performClick();
        Intent chooser = AppDriver.waitFor("image chooser", () -> shadowOf(profile).getNextStartedActivity());
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The file need not exist: the content resolver is given a stream for this uri, which the
        // screen opens as a gallery app's result.
        Uri picked = FileProvider.getUriForFile(profile, "co.uk.citb.cdmwizard.file_provider",
                new File(profile.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name));
        shadowOf(profile.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(image));
        // Hands the picked uri back as the result of the chooser intent, as the system would after
        // a pick.
        shadowOf(profile).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        AppDriver.waitUntil(name + " shown", () -> profile.findViewById(imageView).getVisibility() == View.VISIBLE
                && profile.findViewById(deleteButton).getVisibility() == View.VISIBLE);
    }

    private static byte[] png(int rgb) throws IOException {
        // A 4 by 4 RGB image filled with one colour keeps each PNG small and distinct.
        BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 4; x++) {
            for (int y = 0; y < 4; y++) image.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
