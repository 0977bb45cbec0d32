/*
 * Gson-mapped account record exchanged with the API, carrying profile fields, an optional server
 * id, account type and access token, a password and the app id. Parcelable is implemented by
 * turning the whole object into one JSON string with the shared Gson from GsonProvider and parsing
 * it back, so every field Gson writes, password and token included, travels through the Parcel.
 * Identity rests on the server id alone. The nested Type maps its numeric id onto the Value enum,
 * and AccessToken pairs a token string with its expiry date.
 */
package com.cytavex.cdmwizard.model.api.input;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import com.cytavex.cdmwizard.api.GsonProvider;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class User implements Parcelable {
    @SerializedName("name")
    private String fullName;

    @SerializedName("email")
    private String email;

    @SerializedName("organisation")
    private Organization organization;

    /**
     * Null until the server assigns one; equals and hashCode depend on this field alone.
     */
    @SerializedName("id")
    @Nullable
    private Integer id;

    @SerializedName("user_type")
    @Nullable
    private Type type;

    /**
     * Replaced by setAccessToken, emptied by clearAccessToken and shared by reference with any
     * clone.
     */
    @SerializedName("user_token")
    @Nullable
    private AccessToken accessToken;

    @SerializedName("password")
    @Nullable
    private String password;

    /**
     * A primitive, so when the JSON lacks app_id Gson leaves it at 0.
     */
    @SerializedName("app_id")
    private int appId;

    @SerializedName("communications_opt_in")
    private boolean optInToCommunications;

    public User(final String fullName, final String email, final Organization organization, @Nullable final Integer id,
            @Nullable final Type type, @Nullable final AccessToken accessToken,
            final String password, final int appId, final boolean optInToCommunications) {
        this.fullName = fullName;
        this.email = email;
        this.organization = organization;
        this.id = id;
        this.type = type;
        this.accessToken = accessToken;
        this.password = password;
        this.appId = appId;
        this.optInToCommunications = optInToCommunications;
    }

    public void setFullName(final String fullName) {
        this.fullName = fullName;
    }

    public void setEmail(final String email) {
        this.email = email;
    }

    public void setOptInToCommunications(final boolean optInToCommunications) {
        this.optInToCommunications = optInToCommunications;
    }

    public void setOrganization(final Organization organization) {
        this.organization = organization;
    }

    public void setPassword(@Nullable final String password) {
        this.password = password;
    }

    @Override
    public User clone() {
        return new User(fullName, email, organization, id, type, accessToken, password, appId, optInToCommunications);
    }

    /**
     * Same effect as setAccessToken(null); every other field is kept.
     */
    public void clearAccessToken() {
        accessToken = null;
    }

    @Deprecated
    User() {
        //provided for POJO frameworks
    }

    public String fullName() {
        return fullName;
    }

    public String email() {
        return email;
    }

    public Organization organization() {
        return organization;
    }

    @Nullable
    public Integer id() {
        return id;
    }

    @Nullable
    public Type type() {
        return type;
    }

    @Nullable
    public AccessToken accessToken() {
        return accessToken;
    }

    public void setAccessToken(@Nullable final AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public int appId() {
        return appId;
    }

    public boolean optInToCommunications() {
        return optInToCommunications;
    }

    /**
     * Copies the reference to the other user's Type, null included, leaving every other field
     * untouched.
     */
    public void setTypeFrom(final User user) {
        this.type = user.type;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final User user = (User) o;

        // Two users whose ids are both null count as equal, so unsaved users cannot be told apart
        // in sets or maps; a saved user with id 7 never equals an unsaved one.
        return this.id != null ? this.id.equals(user.id) : user.id == null;
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0, matching equals treating all null ids alike.
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // flags is ignored; the Parcel receives only this one JSON string, so CREATOR must read
        // exactly one string back.
        dest.writeString(GsonProvider.gson().toJson(this));
    }

    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel source) {
            // Parses the single JSON string written by writeToParcel; Gson builds the object
            // through the package-private no-arg constructor.
            return GsonProvider.gson().fromJson(source.readString(), User.class);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    /**
     * Account type as the server sends it, a numeric id plus a display label; value() interprets
     * the id.
     */
    public static class Type {
        @SerializedName("id")
        private int id;

        @SerializedName("label")
        private String label;

        public Type(final int id, final String label) {
            this.id = id;
            this.label = label;
        }

        Type() {
            //provided for POJO frameworks
        }

        public Value value() {
            // Throws IllegalArgumentException for any id other than 1 or 2, including 0 when the
            // JSON omitted id.
            return Value.forId(id);
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            final Type type = (Type) o;

            if (this.id != type.id) return false;
            // Both id and label must match, so Type(1, "Free") differs from Type(1, "free").
            return this.label != null ? this.label.equals(type.label) : type.label == null;
        }

        @Override
        public int hashCode() {
            // For id 2 and a null label the hash is 31 * 2 + 0 = 62.
            int result = id;
            result = 31 * result + (label != null ? label.hashCode() : 0);
            return result;
        }

        /**
         * Account tiers known to the client; forId's switch must be kept in step with these ids,
         * as it does not read the constants' id field.
         */
        public enum Value {
            FREE(1, "Free"), PREMIUM(2, "Premium");

            private final String textVersion;
            private final int id;

            Value(final int id, final String textVersion) {
                this.id = id;
                this.textVersion = textVersion;
            }

            private static Value forId(final int id) {
                switch (id) {
                    case 1:
                        return FREE;
                    case 2:
                        return PREMIUM;
                    default:
                        throw new IllegalArgumentException("Unknown id");

                }
            }

            /**
             * Wraps the display text, so PREMIUM yields an object that Gson writes with a single
             * type field holding "Premium".
             */
            public Json toJsonType() {
                return new Json(textVersion);
            }
        }

        public static class Json {
            public Json(final String type) {
                this.type = type;
            }

            @SerializedName("type")
            private String type;
        }
    }

    /**
     * Has no constructor or setters, so instances come only from Gson reading user_token.
     */
    public static class AccessToken {
        @SerializedName("expires")
        private Date expiry;

        @SerializedName("token")
        private String token;

        public String token() {
            return token;
        }

        public Date expiry() {
            return expiry;
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            final AccessToken that = (AccessToken) o;

            // Equal only when both token and expiry match, with null matching only null.
            if (this.token != null ? !this.token.equals(that.token) : that.token != null) return false;
            return this.expiry != null ? this.expiry.equals(that.expiry) : that.expiry == null;

        }

        @Override
        public int hashCode() {
            int result = token != null ? token.hashCode() : 0;
            result = 31 * result + (expiry != null ? expiry.hashCode() : 0);
            return result;
        }
    }
}
