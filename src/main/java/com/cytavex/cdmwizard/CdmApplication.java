/*
 * Application object that sets up process-wide services at start and lazily provides two shared
 * objects: the analytics tracker and the reactive requery entity store. onCreate installs crash
 * logging, billing, icon fonts, Crashlytics and a Picasso singleton. The static helpers reach this
 * instance from an activity or fragment, so both lazy getters share one per-process state.
 */
package com.cytavex.cdmwizard;

import android.app.Activity;
import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.cytavex.cdmwizard.api.JsonDataProvider;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;
import com.dalmerel.androidiap.billing.BillingProcessor;
import com.squareup.picasso.Picasso;

import io.fabric.sdk.android.Fabric;
import io.requery.Persistable;
import io.requery.android.sqlite.DatabaseSource;
import io.requery.rx.RxSupport;
import io.requery.rx.SingleEntityStore;
import io.requery.sql.Configuration;
import io.requery.sql.EntityDataStore;
import io.requery.sql.SchemaModifier;
import io.requery.sql.TableCreationMode;

public class CdmApplication extends Application {

    private SingleEntityStore<Persistable> dataStore;
    private Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();

        // Uncaught exceptions from any thread are logged under this tag, then handed to the
        // system's handler, which ends the process.
        Thread.UncaughtExceptionHandler systemHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            Log.e("Uncaught Exception", Log.getStackTraceString(e));
            if (systemHandler != null) systemHandler.uncaughtException(thread, e);
        });

        // Billing and icon fonts are set up once, before any activity can use them.
        BillingProcessor.init(this);
        Iconify.with(new FontAwesomeModule());

        Fabric.with(this, new Crashlytics());

        // Set up Picasso with error handling
        Picasso picasso = new Picasso.Builder(this)
                                     .listener((picasso1, uri, exception) -> exception.printStackTrace())
                                     .build();

        // Picasso refuses a second singleton, so this must run before any other code obtains the
        // default Picasso instance.
        Picasso.setSingletonInstance(picasso);
    }

    /**
     * Synchronized so concurrent first calls create a single tracker; the tracking id comes from
     * the bundled app info.
     */
    public synchronized Tracker getDefaultTracker() {
        if (tracker == null) {
            String gaId = new JsonDataProvider(this).appInfo().getAnalyticsId();
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            // Dry run off means hits are actually sent.
            analytics.setDryRun(false);
            tracker = analytics.newTracker(gaId);
        }

        return tracker;
    }

    public static Tracker getDefaultTracker(Activity activity) {
        return CdmApplication.app(activity).getDefaultTracker();
    }

    public static CdmApplication app(Activity activity) {
        // The cast requires the manifest to declare this class as the application.
        return (CdmApplication) activity.getApplication();
    }

    public static CdmApplication app(Fragment fragment) {
        // A detached fragment gives a null activity, which then throws in app(Activity).
        return app(fragment.getActivity());
    }

    public SingleEntityStore<Persistable> data() {
        if (dataStore == null) {
            // override onUpgrade to handle migrating to a new version
            DatabaseSource source = new DatabaseSource(this, Models.DEFAULT, 12) {
                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                    super.onUpgrade(db, oldVersion, newVersion);

                    // When upgrading to version 12 (for example from 11), all tables are dropped
                    // and recreated, so stored rows are lost.
                    if (newVersion == 12) {
                        new SchemaModifier(getConfiguration()).createTables(TableCreationMode.DROP_CREATE);
                    }
                }
            };

            Configuration configuration = source.getConfiguration();

            // The store wraps the configuration from the source; the field caches it, so later
            // calls return the same store.
            dataStore = RxSupport.toReactiveStore(new EntityDataStore<Persistable>(configuration));
        }

        return dataStore;
    }
}
