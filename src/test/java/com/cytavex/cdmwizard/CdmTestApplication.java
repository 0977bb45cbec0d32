package com.cytavex.cdmwizard;

import android.support.design.widget.Snackbar;
import android.support.v4.content.FileProvider;

import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * The app's own application, started as in a new process. Robolectric runs every test in one
 * process, where a device starts a new one for each start: the state that the libraries keep in
 * statics (Picasso's singleton, which the application may set only once; FileProvider's folder
 * roots, new for each test; the snackbar queue, whose shown snackbar would never time out) is
 * dropped first. The system's handler of uncaught exceptions, which ends the process, stands here
 * as one that keeps what it was handed. Named in robolectric.properties.
 */
public class CdmTestApplication extends CdmApplication {
    static volatile Throwable handedToSystem;

    @Override
    public void onCreate() {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedToSystem = e);
        try {
            clear(Picasso.class, "singleton");
            clear(FileProvider.class, "sCache");
            clear(Class.forName(Snackbar.class.getPackage().getName() + ".SnackbarManager"), "sSnackbarManager");
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        super.onCreate();
    }

    private static void clear(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        if (field.get(null) instanceof Map) {
            ((Map<?, ?>) field.get(null)).clear();
        } else {
            field.set(null, null);
        }
    }
}
