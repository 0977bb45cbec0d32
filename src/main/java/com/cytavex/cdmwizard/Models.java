/*
 * Builds the requery entity model named default from four persistable types. CdmApplication.data()
 * opens its database with this model, so the tables created and recreated there come from these
 * types.
 */
package com.cytavex.cdmwizard;

import com.cytavex.cdmwizard.login.DbUser;
import com.cytavex.cdmwizard.persistance.CachedReport;
import com.cytavex.cdmwizard.persistance.ResponseDraft;
import com.cytavex.cdmwizard.savedresponse.SavedResponse;

import io.requery.meta.EntityModel;
import io.requery.meta.EntityModelBuilder;

public class Models {

    public static final EntityModel DEFAULT = new EntityModelBuilder("default")
                .addType(SavedResponse.$TYPE)
                .addType(ResponseDraft.$TYPE)
                .addType(DbUser.$TYPE)
                .addType(CachedReport.$TYPE)
                .build();

    private Models() { }
}
