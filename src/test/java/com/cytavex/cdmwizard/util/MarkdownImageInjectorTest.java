/*
 * Checks that MarkdownImageInjector.injectImageReferences points relative image targets, in inline
 * images and reference definitions alike, at the server's resources address, maps the user: prefix
 * to the users' resources address, and leaves absolute addresses and plain links untouched.
 */
package com.cytavex.cdmwizard.util;

import android.app.Application;

import com.cytavex.cdmwizard.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MarkdownImageInjectorTest {
    /**
     * Holding AppDriver.SERVER in a static field makes AppDriver initialise when this test class
     * does.
     */
    private static final Object SERVER = AppDriver.SERVER;

    @Test
    public void pointsRelativeImagePathsAtTheServersResources() {
        String resources = AppDriver.SERVER.baseUrl() + "resources/";
        String users = AppDriver.SERVER.baseUrl() + "users/resources/";
        // The input's last line has no newline but the expected output ends with one, so each
        // rewritten line is expected back with a line end.
        assertEquals("# Site\n\nSee ![alt text](" + resources + "img/site.png \"Site\") here.\n"
                        + "![Logo](" + users + "logo \"Logo\")\n"
                        + "[1]: " + resources + "img/bulb.gif \"Light bulb\"\n",
                MarkdownImageInjector.injectImageReferences("# Site\n\nSee ![alt text](img/site.png \"Site\") here.\n"
                        + "![Logo](user:logo \"Logo\")\n"
                        + "[1]: img/bulb.gif \"Light bulb\""));

        // Absolute addresses and plain links stay as they are.
        String untouched = "![alt text](https://example.com/a.png \"A\")\n"
                + "[2]: http://example.com/c.gif \"C\"\nA [link](d.html) and [e]: f\n";
        // The unchanged sample ends with its own newline, so it comes back equal only if no line
        // is altered and no line end is added.
        assertEquals(untouched, MarkdownImageInjector.injectImageReferences(untouched));
    }
}
