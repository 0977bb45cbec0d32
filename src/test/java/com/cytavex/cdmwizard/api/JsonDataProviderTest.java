/*
 * Checks when JsonDataProvider puts the bundled app info and wizard in place of the copies that an
 * earlier run stored in its SharedPreferences. The test stores the bundled JSON at revision 0 for
 * info and revision 1 for the wizard. A new provider takes bundled info, because 1 > 0, and keeps
 * the stored wizard, because 1 is not greater than 1. The stale info is then written back, and a
 * second provider keeps it, so the comparison happens only once.
 */
package com.cytavex.cdmwizard.api;

import android.app.Application;
import android.content.SharedPreferences;

import com.cytavex.cdmwizard.AppDriver;
import com.google.common.io.CharStreams;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStreamReader;

import static org.junit.Assert.assertEquals;

/** The rule by which bundled app info and wizard replace what an earlier run stored. */
@RunWith(RobolectricTestRunner.class)
public class JsonDataProviderTest {
    private static final Object SERVER = AppDriver.SERVER;

    @Test
    public void onlyStrictlyNewerBundledRevisionReplacesStoredOnceAfterInstall() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // Mode 0 is Context.MODE_PRIVATE, and the preferences name must match the one the provider
        // reads.
        SharedPreferences store = app.getSharedPreferences("JsonDataProviderStore_release", 0);
        // Bundled app info and wizard are both at revision 1.
        store.edit().putString("info", stored(app, "app_info.json", 0, "Older name"))
                .putString("wizard", stored(app, "wizard.json", 1, "client_name")).commit();

        JsonDataProvider provider = new JsonDataProvider(app);
        assertEquals("bundled revision 1 replaces stored 0", "CDM Wizard", provider.appInfo().name());
        assertEquals("bundled revision 1 keeps stored 1", "client_name", provider.wizard().nameQuestionId());

        store.edit().putString("info", stored(app, "app_info.json", 0, "Older name")).commit();
        // A second provider over the same store no longer compares revisions, so the stale name
        // survives.
        assertEquals("compared once only", "Older name", new JsonDataProvider(app).appInfo().name());
    }

    /** The bundled JSON at another revision and with another "name". */
    private static String stored(Application app, String file, int revision, String name) throws IOException {
        // Reads the release asset and parses it into a JsonObject so that single properties can be
        // overwritten before it is written back out as a string.
        JsonObject json = GsonProvider.gson().fromJson(CharStreams.toString(new InputStreamReader(
                app.getAssets().open("bundled_info_release/" + file))), JsonObject.class);
        json.addProperty("revision", revision);
        json.addProperty("name", name);
        return json.toString();
    }
}
