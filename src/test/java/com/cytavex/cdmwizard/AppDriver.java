package com.cytavex.cdmwizard;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.cytavex.cdmwizard.api.CitbApiProvider;
import com.cytavex.cdmwizard.api.GsonProvider;
import com.cytavex.cdmwizard.api.JsonDataProvider;
import com.cytavex.cdmwizard.login.LoginStorage;
import com.cytavex.cdmwizard.model.api.ResponseRegistry;
import com.cytavex.cdmwizard.model.api.input.User;
import com.cytavex.cdmwizard.model.api.input.Wizard;
import com.cytavex.cdmwizard.model.api.output.Response;
import com.cytavex.cdmwizard.stub.ApiServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app under Robolectric against the API server stand-in: one server per class loader,
 * started before any app class reads the api.url setting. Test classes touch {@link #SERVER} in a
 * static field so it is up before the app runs.
 */
public final class AppDriver {
    public static final ApiServer SERVER = ApiServer.start(0, new File("src/main/assets"));

    static {
        System.setProperty("api.url", SERVER.baseUrl());
    }

    private AppDriver() {
    }

    /**
     * Runs the main looper, its clock moving with real time (so that layout frames and delayed
     * posts run), until the condition holds; the app's calls run on io threads meanwhile.
     */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("Timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static <T> T waitFor(String what, Supplier<T> value) {
        Object[] holder = new Object[1];
        waitUntil(what, () -> (holder[0] = value.get()) != null);
        @SuppressWarnings("unchecked") T result = (T) holder[0];
        return result;
    }

    /**
     * Waits for the app's activity that {@code from} starts next, and brings it up. Intents for
     * other apps (no component, such as a report's viewer) started before it are passed over.
     */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        return nextController(from, type).get();
    }

    /** As {@link #next}, giving the controller that takes the activity through the rest of its life. */
    public static <T extends Activity> ActivityController<T> nextController(Activity from, Class<T> type) {
        Intent intent = waitFor(type.getSimpleName() + " started", () -> {
            Intent started = shadowOf(from).getNextStartedActivity();
            return started == null || started.getComponent() == null ? null : started;
        });
        if (!type.getName().equals(intent.getComponent().getClassName())) {
            fail("Expected " + type.getName() + " but " + intent.getComponent().getClassName() + " was started");
        }
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** A user registered on the server stand-in with a unique email, as the server returns it. */
    public static User registerUser(String password) {
        String email = "user-" + UUID.randomUUID() + "@example.com";
        User user = GsonProvider.gson().fromJson("{\"name\":\"Test User\",\"email\":\"" + email
                + "\",\"password\":\"" + password + "\",\"app_id\":1,\"communications_opt_in\":false,"
                + "\"organisation\":{\"name\":\"Builders Ltd\",\"min_size\":10,\"max_size\":49}}", User.class);
        return CitbApiProvider.citbApi().register(user).toBlocking().first();
    }

    /** Registers a user and stores it as the logged-in one, as a login does. */
    public static User logInNewUser() {
        User user = registerUser("secret1");
        Activity any = Robolectric.buildActivity(Activity.class).setup().get();
        new LoginStorage(any).updateActiveUserFrom(user);
        return user;
    }

    public static AlertDialog latestAlert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog ? (AlertDialog) dialog : null;
    }

    /** The texts of every shown TextView under the view, in layout order. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        for (TextView view : all(root, TextView.class, true)) {
            if (view.getText().length() > 0) texts.add(view.getText().toString());
        }
        return texts;
    }

    /** The first view of the type under root (root included), in layout order, that matches. */
    public static <T extends View> T find(View root, Class<T> type, Predicate<T> which) {
        for (T view : all(root, type, false)) {
            if (which.test(view)) return view;
        }
        return null;
    }

    /** Every view of the type under root (root included), in layout order; shownOnly skips hidden ones. */
    public static <T extends View> List<T> all(View root, Class<T> type, boolean shownOnly) {
        List<T> found = new ArrayList<>();
        collect(root, type, shownOnly, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, boolean shownOnly, List<T> found) {
        if (shownOnly && view.getVisibility() != View.VISIBLE) return;
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, shownOnly, found);
            }
        }
    }

    /** A registry of the bundled wizard for the logged-in user, holding these answers (JSON). */
    public static ResponseRegistry registryAnswering(Activity activity, String answers) {
        Wizard wizard = new JsonDataProvider(activity).wizard();
        ResponseRegistry registry = ResponseRegistry.createEmpty(wizard, new LoginStorage(activity).dbUser());
        for (Response answer : GsonProvider.gson().fromJson(answers, Response[].class)) {
            registry.setQuestionResponse(wizard.streamQuestions()
                    .filter(q -> q.ref().equals(answer.questionId())).findFirst().get(), answer);
        }
        return registry;
    }

    /** The analytics hits the app has sent so far, read from the lines the stand-in logs. */
    public static List<Map<String, String>> analyticsHits() {
        List<Map<String, String>> hits = new ArrayList<>();
        for (ShadowLog.LogItem line : ShadowLog.getLogsForTag("Analytics")) {
            Map<String, String> hit = new HashMap<>();
            for (String field : line.msg.substring(line.msg.indexOf('{') + 1, line.msg.length() - 1).split(", ")) {
                hit.put(field.substring(0, field.indexOf('=')), field.substring(field.indexOf('=') + 1));
            }
            hits.add(hit);
        }
        return hits;
    }

    /** Selects the item with this title in the options menu the activity shows. */
    public static void clickMenuItem(Activity activity, String title) {
        Menu menu = waitFor("options menu", () -> shadowOf(activity).getOptionsMenu());
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
                return;
            }
        }
        fail("No menu item " + title);
    }
}
