/*
 * Keeps the logged-in user in the local requery store as a DbUser row flagged active, with the
 * User object serialized inside the row. updateActiveUserFrom writes through storeAsActive and
 * fills in a missing access token from the row that is already active. user and dbUser read the
 * active row back, and logout clears the flag.
 */
package com.cytavex.cdmwizard.login;

import android.app.Activity;
import android.support.annotation.Nullable;

import com.cytavex.cdmwizard.CdmApplication;
import com.cytavex.cdmwizard.model.api.input.User;

import io.requery.BlockingEntityStore;
import io.requery.Persistable;
import io.requery.rx.SingleEntityStore;

public class LoginStorage {
    private final SingleEntityStore<Persistable> data;

    public LoginStorage(Activity parent) {
        data = CdmApplication
                .app(parent)
                .data();
    }

    /**
     * Example: a User with no access token takes the token of the stored active user. If no row is
     * active yet, it throws instead of storing a user without a token.
     */
    public void updateActiveUserFrom(User from) {
        User existing = user();

        if (from.accessToken() != null) {
            storeAsActive(from);
        } else {
            if (existing == null) {
                throw new IllegalArgumentException("Can't update from a user without an access token: No active user in DB yet.");
            }
            User clone = from.clone();
            clone.setAccessToken(existing.accessToken());
            storeAsActive(clone);
        }
    }

    private void storeAsActive(User from) {
        // The ID is turned into the row's int id, so it is checked before anything is written.
        if (from.id() == null) throw new IllegalArgumentException("User ID must not be null.");

        DbUser dbUser = new DbUser();
        dbUser.id(from.id().intValue());
        dbUser.serializedUser(from);
        dbUser.setActive(true);

        BlockingEntityStore<Persistable> blockingData = data.toBlocking();
        // Runs through the blocking store, so the upsert has finished when this method returns.
        blockingData.runInTransaction(() -> {
            blockingData.upsert(dbUser);
            return null;
        });
    }

    @Nullable
    public User user() {
        // Blocks until the query ends. It returns null when no row is active, and the first row
        // found if several are active.
        return data.select(DbUser.class)
                .where(DbUser.ACTIVE.eq(true))
                .get().toObservable()
                .map(DbUser::serializedUser)
                .toBlocking().firstOrDefault(null);
    }

    @Nullable
    public DbUser dbUser() {
        return data.select(DbUser.class)
                .where(DbUser.ACTIVE.eq(true))
                .get().firstOrNull();
    }

    /**
     * Only clears the flag, so the users' rows stay in the table.
     */
    public void logout() {
        data.update(DbUser.class)
                .set(DbUser.ACTIVE, false)
                .where(DbUser.ACTIVE.eq(true))
                .get()
                .toSingle()
                .subscribe();
    }
}
