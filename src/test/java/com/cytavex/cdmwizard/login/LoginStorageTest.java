/*
 * Checks how LoginStorage.updateActiveUserFrom treats a user without a token, and what logout
 * clears. With no active user, a token-less user is rejected. After a full login, a token-less
 * edit updates the name, keeps the stored token and leaves the caller's object without one. Logout
 * empties both user and dbUser, and logging in again restores the kept row.
 */
package com.cytavex.cdmwizard.login;

import android.app.Activity;

import com.cytavex.cdmwizard.AppDriver;
import com.cytavex.cdmwizard.api.GsonProvider;
import com.cytavex.cdmwizard.model.api.input.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

/** The stored login that the start, login, register, profile and logout jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class LoginStorageTest {
    private static final Object SERVER = AppDriver.SERVER;

    @Test
    public void updateWithoutTokenKeepsStoredTokenAndLogoutClearsActiveUser() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LoginStorage storage = new LoginStorage(activity);
        User loggedIn = GsonProvider.gson().fromJson("{\"id\":7,\"name\":\"Ann\",\"email\":\"ann@example.com\","
                + "\"user_token\":{\"token\":\"t-1\",\"expires\":1900000000}}", User.class);
        // The clone keeps loggedIn's token, so only the edited copy loses it.
        User edited = loggedIn.clone();
        edited.clearAccessToken();
        edited.setFullName("Ann Lee");

        assertThrows("no active user to take a token from", IllegalArgumentException.class,
                () -> storage.updateActiveUserFrom(edited));
        storage.updateActiveUserFrom(loggedIn);
        storage.updateActiveUserFrom(edited);
        assertEquals("Ann Lee", storage.user().fullName());
        assertEquals("t-1", storage.user().accessToken().token());
        assertNull("the caller's user keeps its missing token", edited.accessToken());

        storage.logout();
        assertNull(storage.user());
        // Logout clears dbUser as well as user.
        assertNull(storage.dbUser());
        storage.updateActiveUserFrom(loggedIn);
        assertEquals("a later login makes the kept row active again", "Ann", storage.user().fullName());
    }
}
