/*
 * Maps a response draft onto the response_drafts table for requery and lets it move between
 * Android components as a Parcelable. Each static attribute pairs a column with accessors that
 * read and write one inherited field and its PropertyState field. $TYPE then gathers the
 * attributes with a factory and a proxy provider. The public getters and setters go through the
 * per-instance EntityProxy instead of touching fields, so the store can see which values were
 * loaded or changed. Writing to and reading from a parcel both run through one EntityParceler
 * built from $TYPE.
 */
package com.cytavex.cdmwizard.persistance;

import android.os.Parcel;
import android.os.Parcelable;

import com.cytavex.cdmwizard.login.DbUser;
import com.cytavex.cdmwizard.model.api.input.Question;
import com.cytavex.cdmwizard.model.api.output.Response;

import io.requery.CascadeAction;
import io.requery.Persistable;
import io.requery.ReferentialAction;
import io.requery.android.EntityParceler;
import io.requery.meta.AttributeBuilder;
import io.requery.meta.Cardinality;
import io.requery.meta.QueryAttribute;
import io.requery.meta.QueryExpression;
import io.requery.meta.Type;
import io.requery.meta.TypeBuilder;
import io.requery.proxy.EntityProxy;
import io.requery.proxy.IntProperty;
import io.requery.proxy.Property;
import io.requery.proxy.PropertyState;

import java.util.Date;
import java.util.Map;

/**
 * The fields the accessors reach (id, registry, user and the rest) are not declared here, so they
 * come from AbstractResponseDraft. Persistable is what lets a requery store accept this class.
 */
public class ResponseDraft extends AbstractResponseDraft implements Persistable, Parcelable {

    /**
     * Primary key that the database fills in on insert, so a draft has no meaningful id until it
     * has been saved. IntProperty adds getInt and setInt so the store can move the key as a
     * primitive without boxing.
     */
    public static final QueryAttribute<ResponseDraft, Integer> ID =
            new AttributeBuilder<ResponseDraft, Integer>("id", int.class)
                    .setProperty(new IntProperty<ResponseDraft>() {
                        @Override
                        public Integer get(ResponseDraft draft) {
                            return draft.id;
                        }

                        @Override
                        public void set(ResponseDraft draft, Integer value) {
                            draft.id = value;
                        }

                        @Override
                        public int getInt(ResponseDraft draft) {
                            return draft.id;
                        }

                        @Override
                        public void setInt(ResponseDraft draft, int value) {
                            draft.id = value;
                        }
                    })
                    .setPropertyName("id")
                    .setPropertyState(new Property<ResponseDraft, PropertyState>() {
                        // The proxy keeps a state for each attribute apart from its value. Every
                        // attribute below repeats this pattern with its own $..._state field.
                        @Override
                        public PropertyState get(ResponseDraft draft) {
                            return draft.$id_state;
                        }

                        @Override
                        public void set(ResponseDraft draft, PropertyState state) {
                            draft.$id_state = state;
                        }
                    })
                    .setKey(true)
                    .setGenerated(true)
                    .setLazy(false)
                    .setNullable(false)
                    .setUnique(false)
                    .build();

    /**
     * A Map<Question, Response> class literal cannot be written, so the raw Map class is cast and
     * the unchecked warning is suppressed. A map is not a column type, so RegistryGsonConverter
     * turns it into a storable value on write and back into a map on read.
     */
    @SuppressWarnings("unchecked")
    public static final QueryAttribute<ResponseDraft, Map<Question, Response>> REGISTRY =
            new AttributeBuilder<ResponseDraft, Map<Question, Response>>("registry", (Class) Map.class)
                    .setProperty(new Property<ResponseDraft, Map<Question, Response>>() {
                        @Override
                        public Map<Question, Response> get(ResponseDraft draft) {
                            return draft.registry;
                        }

                        @Override
                        public void set(ResponseDraft draft, Map<Question, Response> value) {
                            draft.registry = value;
                        }
                    })
                    .setPropertyName("registry")
                    .setPropertyState(new Property<ResponseDraft, PropertyState>() {
                        @Override
                        public PropertyState get(ResponseDraft draft) {
                            return draft.$registry_state;
                        }

                        @Override
                        public void set(ResponseDraft draft, PropertyState state) {
                            draft.$registry_state = state;
                        }
                    })
                    .setGenerated(false)
                    .setLazy(false)
                    .setNullable(false)
                    .setUnique(false)
                    .setConverter(new RegistryGsonConverter())
                    .build();

    // Foreign key column referencing the owning user.
    public static final QueryExpression<Integer> USER_ID =
            new AttributeBuilder<ResponseDraft, Integer>("user", int.class)
                    .setGenerated(false)
                    .setLazy(false)
                    .setNullable(false)
                    .setUnique(false)
                    .setForeignKey(true)
                    .setReferencedClass(DbUser.class)
                    .setReferencedAttribute(() -> DbUser.ID)
                    .setDeleteAction(ReferentialAction.CASCADE)
                    .setUpdateAction(ReferentialAction.CASCADE)
                    .setCascadeAction(CascadeAction.SAVE)
                    .build();

    /**
     * Uses the same "user" column as USER_ID, but exposes it as the related DbUser object: many
     * drafts to one user. Deleting or re-keying the user cascades in the database to that user's
     * drafts, and saving a draft also saves its user. USER_ID has no property, so it serves only
     * to compare the raw integer key in queries. Both attributes pass DbUser.ID through a lambda,
     * so it is read when needed rather than during this class's static initialisation.
     */
    public static final QueryAttribute<ResponseDraft, DbUser> USER =
            new AttributeBuilder<ResponseDraft, DbUser>("user", DbUser.class)
                    .setProperty(new Property<ResponseDraft, DbUser>() {
                        @Override
                        public DbUser get(ResponseDraft draft) {
                            return draft.user;
                        }

                        @Override
                        public void set(ResponseDraft draft, DbUser value) {
                            draft.user = value;
                        }
                    })
                    .setPropertyName("user")
                    .setPropertyState(new Property<ResponseDraft, PropertyState>() {
                        @Override
                        public PropertyState get(ResponseDraft draft) {
                            return draft.$user_state;
                        }

                        @Override
                        public void set(ResponseDraft draft, PropertyState state) {
                            draft.$user_state = state;
                        }
                    })
                    .setGenerated(false)
                    .setLazy(false)
                    .setNullable(false)
                    .setUnique(false)
                    .setForeignKey(true)
                    .setReferencedClass(DbUser.class)
                    .setReferencedAttribute(() -> DbUser.ID)
                    .setDeleteAction(ReferentialAction.CASCADE)
                    .setUpdateAction(ReferentialAction.CASCADE)
                    .setCascadeAction(CascadeAction.SAVE)
                    .setCardinality(Cardinality.MANY_TO_ONE)
                    .build();

    /**
     * Nullable yet unique: under SQL unique rules many drafts may hold null here. Two drafts with
     * the same non-null response id make the second insert or update fail.
     */
    public static final QueryAttribute<ResponseDraft, Integer> RESPONSE_ID =
            new AttributeBuilder<ResponseDraft, Integer>("response_id", Integer.class)
                    .setProperty(new Property<ResponseDraft, Integer>() {
                        @Override
                        public Integer get(ResponseDraft draft) {
                            return draft.responseId;
                        }

                        @Override
                        public void set(ResponseDraft draft, Integer value) {
                            draft.responseId = value;
                        }
                    })
                    .setPropertyName("responseId")
                    .setPropertyState(new Property<ResponseDraft, PropertyState>() {
                        @Override
                        public PropertyState get(ResponseDraft draft) {
                            return draft.$responseId_state;
                        }

                        @Override
                        public void set(ResponseDraft draft, PropertyState state) {
                            draft.$responseId_state = state;
                        }
                    })
                    .setGenerated(false)
                    .setLazy(false)
                    .setNullable(true)
                    .setUnique(true)
                    .build();

    /**
     * Follows the same nullable-unique rule as RESPONSE_ID, so a given revision id can back at
     * most one stored draft.
     */
    public static final QueryAttribute<ResponseDraft, Integer> BASED_ON_REVISION_ID =
            new AttributeBuilder<ResponseDraft, Integer>("based_on_revision_id", Integer.class)
                    .setProperty(new Property<ResponseDraft, Integer>() {
                        @Override
                        public Integer get(ResponseDraft draft) {
                            return draft.basedOnRevisionId;
                        }

                        @Override
                        public void set(ResponseDraft draft, Integer value) {
                            draft.basedOnRevisionId = value;
                        }
                    })
                    .setPropertyName("basedOnRevisionId")
                    .setPropertyState(new Property<ResponseDraft, PropertyState>() {
                        @Override
                        public PropertyState get(ResponseDraft draft) {
                            return draft.$basedOnRevisionId_state;
                        }

                        @Override
                        public void set(ResponseDraft draft, PropertyState state) {
                            draft.$basedOnRevisionId_state = state;
                        }
                    })
                    .setGenerated(false)
                    .setLazy(false)
                    .setNullable(true)
                    .setUnique(true)
                    .build();

    /**
     * Not nullable, so saving a draft whose createdDate was never set violates the column's NOT
     * NULL constraint.
     */
    public static final QueryAttribute<ResponseDraft, Date> CREATED_DATE =
            new AttributeBuilder<ResponseDraft, Date>("created_date", Date.class)
                    .setProperty(new Property<ResponseDraft, Date>() {
                        @Override
                        public Date get(ResponseDraft draft) {
                            return draft.createdDate;
                        }

                        @Override
                        public void set(ResponseDraft draft, Date value) {
                            draft.createdDate = value;
                        }
                    })
                    .setPropertyName("createdDate")
                    .setPropertyState(new Property<ResponseDraft, PropertyState>() {
                        @Override
                        public PropertyState get(ResponseDraft draft) {
                            return draft.$createdDate_state;
                        }

                        @Override
                        public void set(ResponseDraft draft, PropertyState state) {
                            draft.$createdDate_state = state;
                        }
                    })
                    .setGenerated(false)
                    .setLazy(false)
                    .setNullable(false)
                    .setUnique(false)
                    .build();

    /**
     * Static fields initialise in declaration order, so every attribute above must be declared
     * before $TYPE; moved below it, addAttribute would receive null. The store uses the factory to
     * create empty instances that it fills when reading rows.
     */
    public static final Type<ResponseDraft> $TYPE =
            new TypeBuilder<ResponseDraft>(ResponseDraft.class, "response_drafts")
                    .setBaseType(AbstractResponseDraft.class)
                    .setCacheable(true)
                    .setImmutable(false)
                    .setReadOnly(false)
                    .setStateless(false)
                    .setFactory(() -> new ResponseDraft())
                    .setProxyProvider(draft -> draft.$proxy)
                    .addAttribute(BASED_ON_REVISION_ID)
                    .addAttribute(CREATED_DATE)
                    .addAttribute(RESPONSE_ID)
                    .addAttribute(ID)
                    .addAttribute(USER)
                    .addAttribute(REGISTRY)
                    .addExpression(USER_ID)
                    .build();

    /**
     * Rebuilds a draft from what writeToParcel wrote. PARCELER is only read when a parcel arrives,
     * so declaring it after CREATOR is harmless.
     */
    public static final Parcelable.Creator<ResponseDraft> CREATOR = new Parcelable.Creator<ResponseDraft>() {
        @Override
        public ResponseDraft createFromParcel(Parcel parcel) {
            return PARCELER.readFromParcel(parcel);
        }

        @Override
        public ResponseDraft[] newArray(int size) {
            return new ResponseDraft[size];
        }
    };

    /**
     * Must stay below $TYPE, because it is built from $TYPE during static initialisation and would
     * capture null if declared earlier.
     */
    private static final EntityParceler<ResponseDraft> PARCELER = new EntityParceler<>($TYPE);

    /**
     * These states are read and written only through the accessors registered in the attributes
     * above; the proxy uses them to tell whether a value was loaded or modified.
     */
    private PropertyState $basedOnRevisionId_state;
    private PropertyState $createdDate_state;
    private PropertyState $id_state;
    private PropertyState $registry_state;
    private PropertyState $responseId_state;
    private PropertyState $user_state;

    /**
     * Created with each instance and handed to requery by the proxy provider in $TYPE. Marking it
     * transient keeps it out of Java serialization; parceling goes through PARCELER instead.
     */
    private final transient EntityProxy<ResponseDraft> $proxy = new EntityProxy<>(this, $TYPE);

    /**
     * Like every accessor below, this reads through the proxy rather than the field, so requery's
     * view of the attribute stays current.
     */
    public int getId() {
        return $proxy.get(ID).intValue();
    }

    /**
     * Mutating the returned map calls no proxy setter. Only setRegistry records a new value
     * through the proxy.
     */
    public Map<Question, Response> getRegistry() {
        return $proxy.get(REGISTRY);
    }

    public void setRegistry(Map<Question, Response> registry) {
        $proxy.set(REGISTRY, registry);
    }

    public DbUser getUser() {
        return $proxy.get(USER);
    }

    public void setUser(DbUser user) {
        $proxy.set(USER, user);
    }

    public Integer getResponseId() {
        return $proxy.get(RESPONSE_ID);
    }

    public void setResponseId(Integer responseId) {
        $proxy.set(RESPONSE_ID, responseId);
    }

    public Integer getBasedOnRevisionId() {
        return $proxy.get(BASED_ON_REVISION_ID);
    }

    public void setBasedOnRevisionId(Integer basedOnRevisionId) {
        $proxy.set(BASED_ON_REVISION_ID, basedOnRevisionId);
    }

    public Date getCreatedDate() {
        return $proxy.get(CREATED_DATE);
    }

    public void setCreatedDate(Date createdDate) {
        $proxy.set(CREATED_DATE, createdDate);
    }

    /**
     * Equality and the hash code both come from the proxy, so they stay consistent. Two distinct
     * instances can compare equal when their proxies do.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof ResponseDraft && ((ResponseDraft) obj).$proxy.equals($proxy);
    }

    @Override
    public int hashCode() {
        return $proxy.hashCode();
    }

    @Override
    public String toString() {
        return $proxy.toString();
    }

    /**
     * Writes the attribute values through PARCELER, the counterpart of CREATOR.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        PARCELER.writeToParcel(this, parcel);
    }

    /**
     * Returns zero because the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }
}
