package com.cytavex.cdmwizard.persistance;

import android.os.Parcelable;

import com.cytavex.cdmwizard.login.DbUser;
import com.cytavex.cdmwizard.model.api.ResponseRegistry;
import com.cytavex.cdmwizard.model.api.input.Question;
import com.cytavex.cdmwizard.model.api.output.Response;

import io.requery.Column;
import io.requery.Convert;
import io.requery.Entity;
import io.requery.ForeignKey;
import io.requery.Generated;
import io.requery.Key;
import io.requery.ManyToOne;
import io.requery.Persistable;
import io.requery.Table;

import java.util.Date;
import java.util.Map;

@Entity
@Table(name = "response_drafts")
public abstract class AbstractResponseDraft implements Persistable, Parcelable {

    @Key
    @Generated
    int id;

    @Column(name = "user", nullable = false)
    @ManyToOne
    @ForeignKey
    DbUser user;

    @Column(name = "registry", nullable = false)
    @Convert(RegistryGsonConverter.class)
    Map<Question, Response> registry;

    @Column(name = "based_on_revision_id", unique = true)
    Integer basedOnRevisionId;

    @Column(name = "response_id", unique = true)
    Integer responseId;

    @Column(name = "created_date", nullable = false)
    Date createdDate;

    public int id() {
        return id;
    }

    public Map<Question, Response> registry() {
        return registry;
    }

    public Integer responseId() {
        return responseId;
    }

    public Integer basedOnRevisionId() {
        return basedOnRevisionId;
    }

    public void basedOnRevisionId(Integer basedOnRevisionId) {
        this.basedOnRevisionId = basedOnRevisionId;
    }

    public void registry(Map<Question, Response> registry) {
        this.registry = registry;
    }

    public void responseId(Integer responseId) {
        this.responseId = responseId;
    }

    public void createdDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public void user(DbUser user) {
        this.user = user;
    }

    public Date createdDate() {
        return createdDate;
    }

    public DbUser user() {
        return user;
    }

    public Map<Question, Response> deepCopyRegistry() {
        RegistryGsonConverter converter = new RegistryGsonConverter();
        Map<Question, Response> deepCopyRegistry =
                converter.convertToMapped(converter.convertToPersisted(registry));
        ResponseRegistry.restoreAssociatedChoices(deepCopyRegistry);
        return deepCopyRegistry;
    }
}
