/*
 * Maps one saved answer row of the saved_responses table to a requery entity that can also be
 * passed in a Parcel. The public getters and setters never touch the private fields directly. They
 * go through the EntityProxy, which reads and writes those fields using the Property callbacks in
 * each attribute and records change state in the matching PropertyState fields. The static
 * attributes are gathered into $TYPE, which supplies the factory and proxy lookup, and PARCELER
 * uses $TYPE to flatten and rebuild entities.
 */
package com.cytavex.cdmwizard.savedresponse;

import android.os.Parcel;
import android.os.Parcelable;

import com.cytavex.cdmwizard.login.DbUser;

import io.requery.CascadeAction;
import io.requery.Persistable;
import io.requery.ReferentialAction;
import io.requery.android.EntityParceler;
import io.requery.meta.Attribute;
import io.requery.meta.AttributeBuilder;
import io.requery.meta.Cardinality;
import io.requery.meta.QueryAttribute;
import io.requery.meta.QueryExpression;
import io.requery.meta.Type;
import io.requery.meta.TypeBuilder;
import io.requery.proxy.EntityProxy;
import io.requery.proxy.Property;
import io.requery.proxy.PropertyState;
import io.requery.util.function.Function;
import io.requery.util.function.Supplier;

public class SavedResponse implements ISavedResponse, Persistable, Parcelable {

    /**
     * Only the Property callbacks in the attributes below write these backing fields; other code
     * should use the accessor methods so the proxy can track loading and changes.
     */
    private DbUser user;

    private String questionId;

    private String fieldId;

    private String value;

    @Override
    public String questionId() {
        // Reads through the proxy, which calls QUESTION_ID's Property to fetch the questionId
        // field.
        return proxy.get(QUESTION_ID);
    }

    public void questionId(String object) {
        // Setting through the proxy rather than the field lets the proxy mark the attribute as
        // modified, so a later save writes it.
        proxy.set(QUESTION_ID, object);
    }

    @Override
    public String fieldId() {
        return proxy.get(FIELD_ID);
    }

    public void fieldId(String value) {
        proxy.set(FIELD_ID, value);
    }

    @Override
    public String value() {
        return proxy.get(VALUE);
    }

    public void value(String value) {
        proxy.set(VALUE, value);
    }

    @Override
    public DbUser user() {
        return proxy.get(USER);
    }

    public void user(DbUser user) {
        proxy.set(USER, user);
    }

    // Required boilerplate

    private final transient EntityProxy<SavedResponse> proxy =
            new EntityProxy<>(this, $TYPE);

    /**
     * Maps the question_id column. The key flag is set here and on FIELD_ID, VALUE and USER, so a
     * row is identified by all four together: one user can keep several values for the same
     * question and field, but not the same value twice.
     */
    public static final QueryAttribute<SavedResponse, String> QUESTION_ID =
            new AttributeBuilder<SavedResponse, String>("question_id", String.class)
                    .setProperty(new Property<SavedResponse, String>() {
                        @Override
                        public String get(SavedResponse entity) {
                            return entity.questionId;
                        }

                        @Override
                        public void set(SavedResponse entity, String value) {
                            entity.questionId = value;
                        }
                    })
                    .setPropertyName("questionId")
                    .setPropertyState(new Property<SavedResponse, PropertyState>() {
                        @Override
                        public PropertyState get(SavedResponse entity) {
                            return entity.questionIdState;
                        }

                        @Override
                        public void set(SavedResponse entity, PropertyState value) {
                            entity.questionIdState = value;
                        }
                    })
                    .setKey(true)
                    .setGenerated(false)
                    .setLazy(false)
                    .setNullable(false)
                    .setUnique(false)
                    .build();

    /**
     * Maps the non-nullable field_id column; the dialog matches it against an empty string when it
     * has no field key.
     */
    public static final QueryAttribute<SavedResponse, String> FIELD_ID =
            new AttributeBuilder<SavedResponse, String>("field_id", String.class)
                    .setProperty(new Property<SavedResponse, String>() {
                        @Override
                        public String get(SavedResponse entity) {
                            return entity.fieldId;
                        }

                        @Override
                        public void set(SavedResponse entity, String value) {
                            entity.fieldId = value;
                        }
                    })
                    .setPropertyName("fieldId")
                    .setPropertyState(new Property<SavedResponse, PropertyState>() {
                        @Override
                        public PropertyState get(SavedResponse entity) {
                            return entity.fieldIdState;
                        }

                        @Override
                        public void set(SavedResponse entity, PropertyState value) {
                            entity.fieldIdState = value;
                        }
                    })
                    .setKey(true)
                    .setGenerated(false)
                    .setLazy(false)
                    .setNullable(false)
                    .setUnique(false)
                    .build();

    /**
     * The column is named val while the property stays value; because the value is part of the
     * key, changing it changes which row the entity stands for.
     */
    public static final QueryAttribute<SavedResponse, String> VALUE =
            new AttributeBuilder<SavedResponse, String>("val", String.class)
                    .setProperty(new Property<SavedResponse, String>() {
                        @Override
                        public String get(SavedResponse entity) {
                            return entity.value;
                        }

                        @Override
                        public void set(SavedResponse entity, String value) {
                            entity.value = value;
                        }
                    })
                    .setPropertyName("value")
                    .setPropertyState(new Property<SavedResponse, PropertyState>() {
                        @Override
                        public PropertyState get(SavedResponse entity) {
                            return entity.valueState;
                        }

                        @Override
                        public void set(SavedResponse entity, PropertyState value) {
                            entity.valueState = value;
                        }
                    })
                    .setKey(true)
                    .setGenerated(false)
                    .setLazy(false)
                    .setNullable(false)
                    .setUnique(false)
                    .build();

    /**
     * Raw integer foreign key column user, pointing at DbUser.ID and registered in $TYPE as an
     * expression rather than an attribute; deletes and updates of the referenced user cascade to
     * these rows.
     */
    public static final QueryExpression<Integer> USER_ID =
            new AttributeBuilder<>("user", int.class)
                    .setKey(true)
                    .setGenerated(false)
                    .setLazy(false)
                    .setNullable(false)
                    .setUnique(false)
                    .setForeignKey(true)
                    .setReferencedClass(DbUser.class)
                    .setReferencedAttribute(new Supplier<Attribute>() {
                        @Override
                        public Attribute get() {
                            return DbUser.ID;
                        }
                    })
                    .setDeleteAction(ReferentialAction.CASCADE)
                    .setUpdateAction(ReferentialAction.CASCADE).setCascadeAction(CascadeAction.SAVE)
                    .build();

    /**
     * Object side of the same user column, with many responses per user; CascadeAction.SAVE makes
     * saving a response save its user too, and the dialog filters on this attribute.
     */
    public static final QueryAttribute<SavedResponse, DbUser> USER =
            new AttributeBuilder<SavedResponse, DbUser>("user", DbUser.class)
                    .setProperty(new Property<SavedResponse, DbUser>() {
                        @Override
                        public DbUser get(SavedResponse entity) {
                            return entity.user;
                        }

                        @Override
                        public void set(SavedResponse entity, DbUser value) {
                            entity.user = value;
                        }
                    })
                    .setPropertyName("user")
                    .setPropertyState(new Property<SavedResponse, PropertyState>() {
                        @Override
                        public PropertyState get(SavedResponse entity) {
                            return entity.userState;
                        }

                        @Override
                        public void set(SavedResponse entity, PropertyState value) {
                            entity.userState = value;
                        }
                    })
                    .setKey(true)
                    .setGenerated(false)
                    .setLazy(false)
                    .setNullable(false)
                    .setUnique(false)
                    .setForeignKey(true)
                    .setReferencedClass(DbUser.class)
                    .setReferencedAttribute(new Supplier<Attribute>() {
                        @Override
                        public Attribute get() {
                            return DbUser.ID;
                        }
                    })
                    .setDeleteAction(ReferentialAction.CASCADE)
                    .setUpdateAction(ReferentialAction.CASCADE).setCascadeAction(CascadeAction.SAVE)
                    .setCardinality(Cardinality.MANY_TO_ONE)
                    .build();

    /**
     * Describes the saved_responses table. It must stay below the attributes it adds, because
     * static fields are initialised in textual order and an attribute declared later would still
     * be null here. The factory makes blank instances to fill from rows, and the proxy provider
     * hands back each instance's own proxy.
     */
    public static final Type<SavedResponse> $TYPE =
            new TypeBuilder<>(SavedResponse.class, "saved_responses")
                    .setBaseType(ISavedResponse.class)
                    .setCacheable(true)
                    .setImmutable(false)
                    .setReadOnly(false)
                    .setStateless(false)
                    .setFactory(new Supplier<SavedResponse>() {
                        @Override
                        public SavedResponse get() {
                            return new SavedResponse();
                        }
                    })
                    .setProxyProvider(new Function<SavedResponse, EntityProxy<SavedResponse>>() {
                        @Override
                        public EntityProxy<SavedResponse> apply(SavedResponse entity) {
                            return entity.proxy;
                        }
                    })
                    .addAttribute(FIELD_ID)
                    .addAttribute(QUESTION_ID)
                    .addAttribute(VALUE)
                    .addAttribute(USER)
                    .addExpression(USER_ID).build();

    /**
     * State slots read and written only through the setPropertyState callbacks, one per attribute.
     */
    private PropertyState valueState;

    private PropertyState fieldIdState;

    private PropertyState questionIdState;

    private PropertyState userState;

    /**
     * Unparceling is delegated to PARCELER; PARCELER is declared after CREATOR, but it is only
     * used when createFromParcel runs, by which time class initialisation has finished.
     */
    public static final Creator<SavedResponse> CREATOR = new Creator<SavedResponse>() {
        @Override
        public SavedResponse createFromParcel(Parcel source) {
            return PARCELER.readFromParcel(source);
        }

        @Override
        public SavedResponse[] newArray(int size) {
            return new SavedResponse[size];
        }
    };
    /**
     * Must stay after $TYPE, because it is built from $TYPE during static initialisation.
     */
    private static final EntityParceler<SavedResponse> PARCELER =
            new EntityParceler<>($TYPE);

    @Override
    public boolean equals(Object o) {
        // Equality and hash both come from the proxy, so they stay consistent; the dialog's
        // indexOf on its list relies on this equals.
        return o instanceof SavedResponse && ((SavedResponse) o).proxy.equals(proxy);
    }

    @Override
    public int hashCode() {
        return proxy.hashCode();
    }

    @Override
    public String toString() {
        return proxy.toString();
    }

    @Override
    public int describeContents() {
        // Zero means the flattened form carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, int flags) {
        // The flags are not used; PARCELER writes the attribute values described by $TYPE.
        PARCELER.writeToParcel(this, dest);
    }
}
