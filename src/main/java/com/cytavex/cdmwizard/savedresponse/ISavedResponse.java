/*
 * Declares the requery entity behind the saved_responses table, which stores one answer value per
 * question, field and user.
 */
package com.cytavex.cdmwizard.savedresponse;

import android.os.Parcelable;

import com.cytavex.cdmwizard.login.DbUser;

import io.requery.Column;
import io.requery.Entity;
import io.requery.ForeignKey;
import io.requery.Key;
import io.requery.ManyToOne;
import io.requery.Persistable;
import io.requery.Table;

@Entity
@Table(name = "saved_responses")
public interface ISavedResponse extends Persistable, Parcelable {

    @Key @Column(name = "question_id", nullable = false)
    String questionId();

    @Key @Column(name = "field_id", nullable = false)
    String fieldId();

    /**
     * The value is part of the composite key, so one question field can hold several distinct
     * saved values.
     */
    @Key @Column(name = "val", nullable = false)
    String value();

    @Key @ManyToOne @ForeignKey @Column(name = "user", nullable = false)
    DbUser user();

}
