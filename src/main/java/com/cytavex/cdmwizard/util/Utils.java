/*
 * Static helpers. showPdf opens a file in an external viewer through a content URI, granting read
 * access first; if no viewer exists, it opens a store page instead. revokePermissionsForUriFile
 * later withdraws that access. mappedEnabledQuestions builds an observable set of plain questions
 * that follows a source set through its AdvancedObserver callbacks.
 */
package com.cytavex.cdmwizard.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.cytavex.cdmwizard.R;
import com.cytavex.cdmwizard.model.api.EnabledQuestion;
import com.cytavex.cdmwizard.model.api.input.Question;
import com.cytavex.cdmwizard.util.collection.ObservableSet;

import java.io.File;
import java.util.List;
import java.util.Set;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

public class Utils {

    /**
     * Package id appended to both store links opened when no PDF viewer is installed.
     */
    private static final String ADOBE_READER_PACKAGE = "com.adobe.reader";

    public static void showPdf(Activity context, File file) {
        Uri uri = uriFromFile(file, context);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        // NO_HISTORY finishes the viewer activity once the user leaves it, rather than keeping it
        // in the back stack.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NO_HISTORY);
        grantPermissions(context, intent, uri);

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No activity handles PDFs, so the store app link is tried first, then the web page if
            // no store app is present.
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ADOBE_READER_PACKAGE)));
            } catch (ActivityNotFoundException e2) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + ADOBE_READER_PACKAGE)));
            }

            // Toast must be shown from the UI thread; runOnUiThread runs it at once when the
            // caller is already there.
            context.runOnUiThread(() ->
                    Toast.makeText(context, R.string.noPdfReader, Toast.LENGTH_SHORT).show());
        }
    }

    private static void grantPermissions(Context context, Intent intent, Uri uri) {
        // The described below code is necessary only for versions below Android 5
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            List<ResolveInfo> resInfoList = context.getPackageManager()
                    .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

            // Each activity that could answer the intent gets its own read grant, because which
            // viewer the user picks is not known here.
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }
    }

    public static void revokePermissionsForUriFile(File file, Context context) {
        // Rebuilds the same URI that showPdf used, so the revoke matches the grants made there.
        Uri uri = uriFromFile(file, context);
        context.revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    private static Uri uriFromFile(File file, Context context) {
        // FileProvider throws IllegalArgumentException when the file lies outside the paths
        // configured for this authority.
        return FileProvider.getUriForFile(
                context, "co.uk.citb.cdmwizard.file_provider", file);
    }

    public static boolean isExternalStorageWritable() {
        // MEDIA_MOUNTED means a read-write mount; a read-only mount reports
        // MEDIA_MOUNTED_READ_ONLY and yields false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Keeps a set of plain questions in sync with the given set of enabled questions
    public static ObservableSet<Question> mappedEnabledQuestions(
            final ObservableSet<EnabledQuestion> enabledQuestionsSet) {
        // Seeds the result with the questions already present; later changes arrive only through
        // the observer below, and direct edits of the result are not copied back to the source.
        Set<Question> initialSet = StreamSupport.stream(enabledQuestionsSet)
                .map(EnabledQuestion::getQuestion)
                .collect(Collectors.toSet());

        // Observable is needed here
        final ObservableSet<Question> enabledQuestionsSimple = ObservableSet.of(initialSet);

        enabledQuestionsSet.addObserver(new ObservableSet.AdvancedObserver<EnabledQuestion>() {
            @Override
            public void onAdded(EnabledQuestion enabledQuestion) {
                // A question already present makes ObservableSet.add return false, so the derived
                // set sends no notification for it.
                enabledQuestionsSimple.add(enabledQuestion.getQuestion());
            }

            @Override
            public void onRemoved(EnabledQuestion enabledQuestion) {
                enabledQuestionsSimple.remove(enabledQuestion.getQuestion());
            }

            @Override
            public void onClear() {
                enabledQuestionsSimple.clear();
            }
        });

        return enabledQuestionsSimple;
    }

}
