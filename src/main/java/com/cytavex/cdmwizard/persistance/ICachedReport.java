/*
 * Declares the requery entity for a report file kept on disk, keyed by the file and stamped with
 * the date it was last cached.
 */
package com.cytavex.cdmwizard.persistance;

import android.os.Parcelable;

import io.requery.Column;
import io.requery.Convert;
import io.requery.Entity;
import io.requery.Key;
import io.requery.Persistable;
import io.requery.Table;

import java.io.File;
import java.util.Date;

@Table(name = ICachedReport.TABLE_NAME)
@Entity
public interface ICachedReport extends Parcelable, Persistable {

    String TABLE_NAME = "cached_reports";

    /**
     * The file is the primary key, stored as its path through FileConverter, so saving the same
     * path again targets the same row.
     */
    @Key
    @Column(name = "file")
    @Convert(FileConverter.class)
    File file();

    @Column(name = "cache_date", nullable = false)
    Date cacheDate();
}
