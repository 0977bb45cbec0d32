/*
 * Prints a throwable's stack trace and sends it to Crashlytics.
 */
package com.cytavex.cdmwizard.util;

import com.crashlytics.android.Crashlytics;

public class Logger {

    public static void log(Throwable e) {
        e.printStackTrace();
        Crashlytics.logException(e);
    }
}
