/*
 * Downloads the report PDF for a revision into the app's external downloads directory and records
 * each file in the cached_reports table with the time it was last fetched. After each download,
 * the file's cache date is upserted and the cache is pruned: rows beyond the 30 most recent are
 * deleted, then their files, with URI permissions revoked first. All database work goes through
 * the shared requery store held by the application object.
 */
package com.cytavex.cdmwizard.persistance;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;

import com.cytavex.cdmwizard.CdmApplication;
import com.cytavex.cdmwizard.api.CitbApiProvider;
import com.cytavex.cdmwizard.model.api.input.User;
import com.cytavex.cdmwizard.util.RxOkHttpDownloader;
import com.cytavex.cdmwizard.util.Utils;

import io.requery.BlockingEntityStore;
import io.requery.Persistable;
import io.requery.query.Return;
import io.requery.rx.SingleEntityStore;

import java.io.File;
import java.util.Date;
import java.util.List;

import rx.Observable;
import rx.Single;
import rx.schedulers.Schedulers;

/**
 * The cache of report files marked by a cache date.
 */
public class ReportCache {

    /** How many files to cache on the disk. */
    private static final int MAX_FILES = 30;

    /** Database. */
    private final SingleEntityStore<Persistable> data;

    /** Application context. */
    private final Context context;

    /**
     * Only the application context is kept, so the cache holds no reference to the activity.
     */
    public ReportCache(Activity activity) {
        data = CdmApplication.app(activity).data();
        context = activity.getApplicationContext();
    }

    private static File reportDir(Context context) {
        // Android returns null here when external storage is unavailable.
        return context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    }

    /**
     * @return Report pdf file from disk if exists or starts the download if not.
     */
    public Observable<File> downloadOrGetFromCache(User user, int revisionId) {
        // Each emitted file starts two side effects, each subscribed on its own: the cache-date
        // upsert and the pruning. The returned stream does not wait for either to finish.
        return Observable.just(CitbApiProvider.citbApi()
                .pdfForRevision(user.accessToken().token(), revisionId))
                .flatMap(httpCall -> RxOkHttpDownloader.downloadIntoDir(reportDir(context), httpCall, true))
                .doOnNext(file -> updateCacheDate(file).subscribe())
                .doOnNext(file -> deleteOldFiles().subscribe());
    }

    private Observable<Object> deleteOldFiles() {
        return Observable.fromCallable(() -> {
            BlockingEntityStore<Persistable> blockingData = data.toBlocking();
            List<CachedReport> filesForDeletion = blockingData.runInTransaction(() -> {
                // Subquery of the MAX_FILES newest file keys by cache date. With 35 rows, the 5
                // oldest fall outside it and are selected below.
                Return<?> mostRecentFiles =
                        blockingData.select(CachedReport.FILE).orderBy(CachedReport.CACHE_DATE.desc()).limit(MAX_FILES);

                // Select old files for deletion.
                List<CachedReport> list = blockingData.select(CachedReport.class)
                        .where(CachedReport.FILE.notIn(mostRecentFiles))
                        .get()
                        .toList();
                // Selection and deletion share one transaction, so exactly the selected rows are
                // removed.
                blockingData.delete(list);
                return list;
            });

            // Files on disk are handled only after the transaction returns. Permissions granted on
            // each file's URI are revoked before the file is deleted.
            for (CachedReport report : filesForDeletion) {
                File file = report.file();
                Utils.revokePermissionsForUriFile(file, context);
                file.delete();
            }
            return null;
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Mark report file as cached and set the cache date to now.
     */
    private Single<CachedReport> updateCacheDate(File reportFile) {
        // Because the file is the key, upsert adds a row for a new path or refreshes the date of
        // an existing one, which keeps it among the most recent.
        CachedReport cachedReport = new CachedReport();
        cachedReport.file(reportFile);
        cachedReport.cacheDate(new Date());
        return data.upsert(cachedReport);
    }
}
