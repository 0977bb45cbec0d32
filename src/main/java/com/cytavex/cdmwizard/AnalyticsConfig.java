/*
 * String constants for analytics: three screen names, one event category for report generation,
 * and three action labels that distinguish how a report was produced.
 */
package com.cytavex.cdmwizard;

public class AnalyticsConfig {

    public static final String SCREEN_NAME_INTRODUCTION = "Introduction";
    public static final String SCREEN_NAME_SPLASH = "Splashscreen";
    public static final String SCREEN_NAME_WIZARD = "Wizard";

    public static final String CATEGORY_REPORT_GENERATION = "Report Generation";

    public static final String REPORT_GENERATION_ACTION_LOCAL = "Local";
    public static final String REPORT_GENERATION_ACTION_UPLOAD = "Upload";
    public static final String REPORT_GENERATION_ACTION_EMAIL = "Share";
}
