/*
 * Runs the app from its splash screen against the test API server and records each screen it
 * reaches, for a person to look at. It waits for the splash progress view to be gone, prints that
 * screen's title and visible texts and saves it as a PNG, then does the same for MainActivity once
 * its login view exists. With no user stored, the main screen is expected to show its login view.
 * Native graphics mode makes drawing the views produce real pixels.
 */
package com.cytavex.cdmwizard;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.cytavex.cdmwizard.activities.MainActivity;
import com.cytavex.cdmwizard.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start (README): runs the app from its launcher activity under Robolectric against the API
 * server stand-in, printing each screen reached and saving a PNG of it under target/screens/.
 * Not part of the default test run: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    /**
     * Touching AppDriver.SERVER starts the server and sets api.url before the splash screen runs.
     */
    private static final Object SERVER = AppDriver.SERVER;

    @Test
    public void start() throws IOException {
        System.out.println("API server stand-in at " + AppDriver.SERVER.baseUrl());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The progress view is gone once the splash has finished loading, so the screenshot shows
        // the loaded image.
        AppDriver.waitUntil("splash image", () -> splash.findViewById(R.id.splash_progress).getVisibility() == View.GONE);
        show(splash, "1-splash");
        MainActivity main = AppDriver.next(splash, MainActivity.class);
        AppDriver.waitUntil("login screen", () -> main.findViewById(R.id.login) != null);
        show(main, "2-main");
        System.out.println("Requests served: " + AppDriver.SERVER.requests());
    }

    private static void show(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        System.out.println("== Screen " + name + ": " + activity.getClass().getSimpleName()
                + ", title \"" + activity.getTitle() + "\"");
        for (String text : AppDriver.texts(root)) System.out.println("   " + text);
        // The bitmap takes the decor view's laid-out size, so the screen must have been laid out
        // first.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // Creates target/screens on the first run so the file can be opened.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   saved " + file);
    }
}
