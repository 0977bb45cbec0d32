/*
 * Downloads one HTTP response body into a directory as a lazy Observable that runs the blocking
 * call on the IO scheduler when subscribed. The file name comes from the Content-Disposition
 * header and must resolve inside the output directory. The body is then streamed to disk, unless
 * an existing file of the same length may be kept.
 */
package com.cytavex.cdmwizard.util;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;
import rx.schedulers.Schedulers;

public final class RxOkHttpDownloader {

    /**
     * Captures the text between filename=" and the next quote, e.g. attachment; filename="a.pdf"
     * gives a.pdf.
     */
    private static Pattern filenameHeaderRegex = Pattern.compile("(?<=filename=\").*?(?=\")");

    private RxOkHttpDownloader() {}

    public static Observable<File> downloadIntoDir(File outputDir, Call<ResponseBody> httpCall, boolean skipExisting) {
        return Observable.fromCallable(() -> {
            final Response<ResponseBody> response = httpCall.execute();
            checkNoError(response);

            final File outputFile = generateFileFor(response, outputDir);
            // Skips only when the sizes agree; an unknown length, reported as -1, never matches an
            // existing file.
            if (skipExisting && outputFile.exists() && outputFile.length() == response.body().contentLength()) {
                response.body().close();
            } else {
                FileUtils.createFileAndParentDirs(outputFile);

                try (BufferedSink out = Okio.buffer(Okio.sink(outputFile));
                     BufferedSource source = response.body().source()) {
                    out.writeAll(source);
                }
            }
            return outputFile;
        })
        .subscribeOn(Schedulers.io());
    }

    private static void checkNoError(Response<ResponseBody> response) {
        // Any 4xx or 5xx status is raised as Retrofit's HttpException, which HttpErrorHandler maps
        // to a message.
        if (400 <= response.code() && response.code() < 600) {
            throw Throwables.sneaky(new HttpException(response));
        }
    }


    private static File generateFileFor(Response<ResponseBody> response, File outputDir) {
        final File outputFile = new File(outputDir, fileNameFromHeader(response));
        final String dirPath = Throwables.executeSneaky(outputDir::getCanonicalPath);
        final String filePath = Throwables.executeSneaky(outputFile::getCanonicalPath);
        // Adding the separator stops a sibling such as /out-other passing the prefix test for
        // /out; canonical paths have already resolved any .. segments.
        final String dirPrefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        if (!filePath.startsWith(dirPrefix)) {
            throw new IllegalArgumentException("Filename points outside the output directory!");
        }
        return outputFile;
    }

    private static String fileNameFromHeader(Response<ResponseBody> response) {
        final String contentDispositionHeader = response.headers().get("Content-Disposition");
        Matcher m = filenameHeaderRegex.matcher(contentDispositionHeader);
        if (!m.find()) {
            throw new IllegalArgumentException("Header did not contain filename!");
        }
        return m.group();
    }
}
