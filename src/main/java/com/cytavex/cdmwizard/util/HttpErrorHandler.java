/*
 * Turns failures from Rx network calls into messages on the main thread. handleErrorRx calls
 * tryHandleError, which sorts the throwable, shows a message through toast and reports whether it
 * did. Handled errors become an empty Observable and others are rethrown. A message shows as a
 * Snackbar while the Activity passed in is still reachable, otherwise as a Toast on the
 * application context.
 */
package com.cytavex.cdmwizard.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.cytavex.cdmwizard.R;
import com.cytavex.cdmwizard.api.CitbApiProvider;
import com.cytavex.cdmwizard.model.api.output.Errors;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.ref.WeakReference;

import retrofit2.Converter;
import retrofit2.Response;
import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;

public class HttpErrorHandler {

    private final Context context;
    private final WeakReference<Activity> activityRef;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Keeps the application context for strings and Toasts, and holds the Activity only weakly so
     * a pending message does not keep it alive.
     */
    public HttpErrorHandler(Context context) {
        this.context = context.getApplicationContext();
        if (context instanceof Activity) {
            this.activityRef = new WeakReference<>((Activity) context);
        } else {
            this.activityRef = new WeakReference<>(null);
        }
    }

    private static Errors parseErrors(Response<?> response) {
        // Decodes the error body with the app's Retrofit converter for Errors. A body that can't be
        // read as JSON (empty, or not JSON) is reported as a JsonSyntaxException.
        Converter converter = CitbApiProvider.retrofit().responseBodyConverter(Errors.class, new Annotation[0]);
        try {
            return (Errors) converter.convert(response.errorBody());
        } catch (IOException e) {
            throw new JsonSyntaxException(e);
        }

    }

    private void toast(@StringRes int messageId) {
        toast(context.getString(messageId));
    }

    private void toast(String message) {
        // Posted to the main looper since callers may be on background threads; the Activity is
        // read when the message runs, so a collected one falls back to a Toast.
        handler.post(() -> {
            Context ctx = activityRef.get();
            if (ctx == null) {
                ctx = context;
            }
            if (ctx instanceof Activity) {
                final Snackbar snackbar = Snackbar.make(((Activity) ctx).getWindow()
                                .getDecorView().findViewById(android.R.id.content),
                        message, Snackbar.LENGTH_LONG);

                TextView tv = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                // Lets a long joined server message show in full instead of being cut short.
                tv.setMaxLines(30);

                snackbar.show();
            } else {
                Toast.makeText(ctx,
                        message,
                        Toast.LENGTH_LONG
                ).show();
            }
        });
    }

    /**
     * Returns true once a message is shown; IOException means a connection failure, HttpException
     * is split by status code, and any other throwable or code is left to the caller.
     */
    private boolean tryHandleError(Throwable e) {
        if (e instanceof IOException) {
            toast(R.string.networkError);
            return true;
        } else if (e instanceof HttpException) {
            HttpException he = (HttpException) e;
            int code = he.code();

            // For 422 and 401 the body's error strings are joined with newlines into one message;
            // an unparseable body shows and logs the generic server error instead.
            if (code == 422 || code == 401) {
                try {
                    Errors errors = parseErrors(he.response());
                    String joined = TextUtils.join("\n", errors.errors());
                    
                    toast(context.getString(R.string.server_error_message, joined));
                    
                    return true;
                } catch (JsonSyntaxException e1) {
                    toast(R.string.server_error);
                    Logger.log(e1);
                    return true;
                }
            } else if (code == 400) {
            	toast(R.string.error_processing_request);
                Logger.log(he);
                return true;
            } else if (code == 404) {
                toast(R.string.error_item_not_found);
                Logger.log(he);
                return true;
            } else if (500 <= code && code < 600) {
                toast(R.string.server_error);
                Logger.log(he);
                return true;
            }
        }

        return false;
    }

    /**
     * Handled errors yield an empty Observable, so the stream completes without items; unhandled
     * ones are rethrown unchanged through Throwables.sneaky, even when checked.
     */
    public <T> Observable<T> handleErrorRx(Throwable e) {
        if (!tryHandleError(e)) {
            throw Throwables.sneaky(e);
        }
        return Observable.empty();
    }
}
