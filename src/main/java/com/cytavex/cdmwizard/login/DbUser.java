/*
 * Maps rows of the users table to a requery entity. Each static QueryAttribute ties one column to
 * a private field, and to a PropertyState field, through anonymous accessors; $TYPE bundles those
 * attributes with a factory and a proxy provider. The public getters and setters never touch the
 * fields directly: they go through the per-instance EntityProxy, which reads and writes via the
 * attribute accessors and tracks each column's state. Parceling reuses the same metadata, because
 * EntityParceler is built from $TYPE and serves both writeToParcel and CREATOR.
 */
package com.cytavex.cdmwizard.login;

import android.os.Parcel;
import android.os.Parcelable;

import com.cytavex.cdmwizard.model.api.input.User;
import com.cytavex.cdmwizard.persistance.GsonConverter;

import io.requery.Persistable;
import io.requery.android.EntityParceler;
import io.requery.meta.AttributeBuilder;
import io.requery.meta.QueryAttribute;
import io.requery.meta.Type;
import io.requery.meta.TypeBuilder;
import io.requery.proxy.BooleanProperty;
import io.requery.proxy.EntityProxy;
import io.requery.proxy.IntProperty;
import io.requery.proxy.Property;
import io.requery.proxy.PropertyState;
import io.requery.util.function.Function;
import io.requery.util.function.Supplier;

/**
 * Each instance owns an EntityProxy built from $TYPE, which is declared further down. This works
 * because static fields are initialized when the class loads, before any instance exists. The
 * store and every accessor below go through that proxy.
 */
public class DbUser implements IDbUser, Persistable, Parcelable {

    /**
     * The {@link EntityProxy} holding the internal state of the entity.
     */
    private final transient EntityProxy<DbUser> $proxy = new EntityProxy<>(this, $TYPE);

    /**
     * The {@link QueryAttribute} for the field/column id identified by the name
     * "id" with a value of int.
     * @see #id()
     * @see #id(int)
     */
    public static final QueryAttribute<DbUser, Integer> ID =
            new AttributeBuilder<DbUser, Integer>("id", int.class)
            .setProperty(new IntProperty<DbUser>() {
                // This is the primary key, and setGenerated(false) means the store does not assign
                // it, so the caller must supply it through id(int) before inserting. The boxed and
                // primitive accessor pairs both read and write the same int field.
                @Override
                public Integer get(DbUser instance) {
                    return instance.id;
                }

                @Override
                public void set(DbUser instance, Integer value) {
                    instance.id = value;
                }

                @Override
                public int getInt(DbUser instance) {
                    return instance.id;
                }

                @Override
                public void setInt(DbUser instance, int value) {
                    instance.id = value;
                }
            }).setPropertyName("id")
            .setPropertyState(new Property<DbUser, PropertyState>() {
                // The state accessors let the proxy record, per column, the PropertyState of that
                // value. Each attribute points only at its own state field, so a new column needs
                // its own state field and its own pair of these accessors.
                @Override
                public PropertyState get(DbUser instance) {
                    return instance.$id_state;
                }

                @Override
                public void set(DbUser instance, PropertyState value) {
                    instance.$id_state = value;
                }
            }).setKey(true).setGenerated(false).setLazy(false)
            .setNullable(false).setUnique(false).build();
    /**
     * The {@link QueryAttribute} for the field/column serialized_user identified
     * by the name "serialized_user" with a value of User.
     * @see #serializedUser()
     * @see #serializedUser(User)
     */
    public static final QueryAttribute<DbUser, User> SERIALIZED_USER =
            new AttributeBuilder<DbUser, User>("serialized_user", User.class)
            .setProperty(new Property<DbUser, User>() {
                // The field holds the User object itself, and GsonConverter translates it to and
                // from the stored column value. Because the column is non-nullable, a null User
                // cannot be persisted.
                @Override
                public User get(DbUser instance) {
                    return instance.serializedUser;
                }

                @Override
                public void set(DbUser instance, User value) {
                    instance.serializedUser = value;
                }
            }).setPropertyName("serializedUser")
            .setPropertyState(new Property<DbUser, PropertyState>() {
                @Override
                public PropertyState get(DbUser instance) {
                    return instance.$serializedUser_state;
                }

                @Override
                public void set(DbUser instance, PropertyState value) {
                    instance.$serializedUser_state = value;
                }
            }).setGenerated(false).setLazy(false)
            .setNullable(false).setUnique(false).setConverter(new GsonConverter<User>())
            .build();
    /**
     * The {@link QueryAttribute} for the field/column is_active identified by
     * the name "is_active" with a value of boolean.
     * @see #isActive()
     * @see #setActive(boolean)
     */
    public static final QueryAttribute<DbUser, Boolean> ACTIVE =
            new AttributeBuilder<DbUser, Boolean>("is_active", boolean.class)
            .setProperty(new BooleanProperty<DbUser>() {
                @Override
                public Boolean get(DbUser instance) {
                    return instance.active;
                }

                @Override
                public void set(DbUser instance, Boolean value) {
                    // The is_active column is nullable but the field is a primitive, so a null
                    // value is skipped and the field keeps its previous value, which is false on a
                    // freshly created instance.
                    if (value != null) {
                        instance.active = value;
                    }
                }

                @Override
                public boolean getBoolean(DbUser instance) {
                    return instance.active;
                }

                @Override
                public void setBoolean(DbUser instance, boolean value) {
                    instance.active = value;
                }
            }).setPropertyName("isActive")
            .setPropertyState(new Property<DbUser, PropertyState>() {
                @Override
                public PropertyState get(DbUser instance) {
                    return instance.$active_state;
                }

                @Override
                public void set(DbUser instance, PropertyState value) {
                    instance.$active_state = value;
                }
            }).setGenerated(false).setLazy(false).setNullable(true)
            .setUnique(false).build();
    /**
     * The {@link Type} describing the entity DbUser.
     */
    public static final Type<DbUser> $TYPE =
            new TypeBuilder<>(DbUser.class, "users").setBaseType(IDbUser.class)
            .setCacheable(true).setImmutable(false).setReadOnly(false)
            .setStateless(false).setFactory(new Supplier<DbUser>() {
                // The factory lets requery create blank DbUser instances when it builds entities
                // from rows. The proxy provider below returns each instance's own $proxy.
                @Override
                public DbUser get() {
                    return new DbUser();
                }
            }).setProxyProvider(new Function<DbUser, EntityProxy<DbUser>>() {
                @Override
                public EntityProxy<DbUser> apply(DbUser entity) {
                    return entity.$proxy;
                }
            }).addAttribute(ACTIVE).addAttribute(SERIALIZED_USER)
            .addAttribute(ID).build();
    /**
     * The android.os.Parcelable creator.
     */
    public static final Parcelable.Creator<DbUser> CREATOR =
            new Creator<DbUser>() {
        @Override
        public DbUser createFromParcel(Parcel source) {
            // Unparcelling delegates to PARCELER, so the parcel format is whatever writeToParcel
            // writes through the same parceler, and the two must stay paired.
            return PARCELER.readFromParcel(source);
        }

        @Override
        public DbUser[] newArray(int size) {
            return new DbUser[size];
        }
    };

    /**
     * CREATOR only reaches this when a parcel is read, so declaring it after CREATOR does not
     * leave it null at the point of use.
     */
    private static final EntityParceler<DbUser> PARCELER = new EntityParceler<>($TYPE);

    private boolean active;
    private User serializedUser;
    private int id;
    private PropertyState $id_state;
    private PropertyState $serializedUser_state;
    private PropertyState $active_state;

    /**
     * Reading through the proxy rather than the field lets requery apply its state tracking; every
     * getter and setter below does the same.
     */
    @Override
    public int id() {
        return $proxy.get(ID);
    }

    /**
     * Setting through the proxy lets it record the change in $id_state, which a direct field write
     * would bypass.
     */
    public void id(int id) {
        $proxy.set(ID, id);
    }

    @Override
    public User serializedUser() {
        return $proxy.get(SERIALIZED_USER);
    }

    public void serializedUser(User serializedUser) {
        $proxy.set(SERIALIZED_USER, serializedUser);
    }

    @Override
    public boolean isActive() {
        return $proxy.get(ACTIVE);
    }

    public void setActive(boolean active) {
        $proxy.set(ACTIVE, active);
    }

    /**
     * Equality, hashing and the text form all come from the proxy, which keeps equals and hashCode
     * consistent with each other.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof DbUser && ((DbUser) obj).$proxy.equals($proxy);
    }

    @Override
    public int hashCode() {
        return $proxy.hashCode();
    }

    @Override
    public String toString() {
        return $proxy.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        PARCELER.writeToParcel(this, dest);
    }

    /**
     * No file descriptors are written into the parcel, so the flag mask is 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }
}
