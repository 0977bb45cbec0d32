/*
 * Declares the users table for requery, and DbUser implements it: id is the non-null key,
 * serialized_user stores a User through GsonConverter, and is_active is a nullable flag.
 */
package com.cytavex.cdmwizard.login;

import android.os.Parcelable;

import com.cytavex.cdmwizard.model.api.input.User;
import com.cytavex.cdmwizard.persistance.GsonConverter;

import io.requery.Column;
import io.requery.Convert;
import io.requery.Entity;
import io.requery.Key;
import io.requery.Persistable;
import io.requery.Table;

@Entity
@Table(name = "users")
interface IDbUser extends Persistable, Parcelable {

    @Key
    @Column(name = "id", nullable = false)
    int id();

    @Column(name = "serialized_user", nullable = false)
    @Convert(GsonConverter.class)
    User serializedUser();

    @Column(name = "is_active")
    boolean isActive();
}
