/*
 * Keeps the current app-info and wizard definitions as JSON strings in private SharedPreferences,
 * seeded from JSON files bundled in the APK assets and refreshed from the server. The constructor
 * runs the seeding check, so appInfo() and wizard() can read the store right away. Each update
 * Observable reads the stored id and revision, asks the API with them, and serializes every
 * emitted object back into the store. Server errors go to the logger and are then swallowed, so
 * the Observable completes without emitting.
 */
package com.cytavex.cdmwizard.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.CheckResult;

import com.cytavex.cdmwizard.BuildConfig;
import com.cytavex.cdmwizard.model.api.input.AppInfo;
import com.cytavex.cdmwizard.model.api.input.Wizard;
import com.google.common.io.CharStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

public class JsonDataProvider {
    private static final String PREF_FILE = "JsonDataProviderStore_release";
    private static final String PREF_KEY_APP_VERSION = "app_version";
    private static final String PREF_KEY_APP_INFO = "info";
    private static final String PREF_KEY_WIZARD = "wizard";
    private static final String BUNDLED_INFO_ASSET_FOLDER = "bundled_info_release";
    private static final String APP_INFO_JSON_FILENAME = "app_info.json";
    private static final String WIZARD_JSON_FILENAME = "wizard.json";
    private final Context context;
    private final SharedPreferences store;

    public JsonDataProvider(Context context) {
        this.context = context.getApplicationContext();
        this.store = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        checkApkUpdate();
    }

    /**
     * Checks the server for a newer app-info object to update and store
     */
    @CheckResult
    public Observable<Void> updateAppInfo() {
        // about would be null if no app info were stored; the constructor's seeding normally fills
        // it first.
        AppInfo about = appInfo();
        return CitbApiProvider.citbApi().appInfo(about.id(), about.revision())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(new RetrofitDebugErrorLogger())
                .onErrorResumeNext(Observable.empty())
                .doOnNext(fetched -> updateAppInfo(fetched))
                .map(fetched -> null);
    }

    /**
     * Checks the server for a newer wizard object to update and store
     */
    @CheckResult
    public Observable<Void> updateWizard() {
        Wizard wizard = wizard();
        return CitbApiProvider.citbApi().wizardById(wizard.id(), wizard.revision())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(new RetrofitDebugErrorLogger())
                .onErrorResumeNext(Observable.empty())
                .doOnNext(updated -> updateWizard(updated))
                .map(fetched -> null);
    }

    final void updateAppInfo(AppInfo info) {
        String json = GsonProvider.gson().toJson(info);
        // apply() writes to disk asynchronously, but the in-memory preferences change at once, so
        // a following appInfo() already sees the new JSON.
        store.edit().putString(PREF_KEY_APP_INFO, json).apply();
    }

    final void updateWizard(Wizard wizard) {
        String json = GsonProvider.gson().toJson(wizard);
        store.edit().putString(PREF_KEY_WIZARD, json).apply();
    }

    private void checkApkUpdate() {
        // -1 stands for "never stored", so any version code of 0 or more runs the check.
        int appVersion = store.getInt(PREF_KEY_APP_VERSION, -1);

        // Once this version code is stored, the bundled files are never compared again.
        if (appVersion >= BuildConfig.VERSION_CODE) {
            return;
        }

        final SharedPreferences.Editor editor = store.edit();

        AppInfo appInfo = null;
        String infoJson = store.getString(PREF_KEY_APP_INFO, null);
        if (infoJson != null) {
            appInfo = GsonProvider.gson().fromJson(infoJson, AppInfo.class);
        }

        String bundledInfoJson = bundledJson(APP_INFO_JSON_FILENAME);
        AppInfo bundledInfo = GsonProvider.gson().fromJson(bundledInfoJson, AppInfo.class);
        // Stored data is replaced only by a strictly newer bundled revision; for example, stored
        // revision 5 from the server survives an APK bundling revision 3, while a bundled revision
        // 6 replaces it.
        if (appInfo == null || bundledInfo.revision() > appInfo.revision()) {
            editor.putString(PREF_KEY_APP_INFO, bundledInfoJson);
        }

        Wizard wizard = null;
        String wizardJson = store.getString(PREF_KEY_WIZARD, null);
        if (wizardJson != null) {
            wizard = GsonProvider.gson().fromJson(wizardJson, Wizard.class);
        }

        String bundledWizardJson = bundledJson(WIZARD_JSON_FILENAME);
        Wizard bundledWizard = GsonProvider.gson().fromJson(bundledWizardJson, Wizard.class);
        if (wizard == null || bundledWizard.revision() > wizard.revision()) {
            editor.putString(PREF_KEY_WIZARD, bundledWizardJson);
        }

        // All puts are committed in one apply together with the new version code, so the check
        // runs once per version code.
        editor.putInt(PREF_KEY_APP_VERSION, BuildConfig.VERSION_CODE).apply();
    }

    private String bundledJson(String file) {
        try (InputStream data = context.getAssets().open(BUNDLED_INFO_ASSET_FOLDER + "/" + file)) {
            return CharStreams.toString(new InputStreamReader(data));
        } catch (IOException e) {
            // one of the files doesn't exist, we cannot recover
            throw new RuntimeException(e);
        }
    }

    public AppInfo appInfo() {
        String json = store.getString(PREF_KEY_APP_INFO, null);
        // Returns null when nothing is stored, because Gson maps a null string to null.
        return GsonProvider.gson().fromJson(json, AppInfo.class);
    }

    public Wizard wizard() {
        String json = store.getString(PREF_KEY_WIZARD, null);
        return GsonProvider.gson().fromJson(json, Wizard.class);
    }
}
