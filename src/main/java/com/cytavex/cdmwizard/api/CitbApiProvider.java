/*
 * Builds, once at class load, a single OkHttp client, Retrofit instance and CitbApi service that
 * the whole app shares through static getters. Each request passes first through the body-level
 * logging interceptor and then through a network interceptor that adds JSON content headers and a
 * default bearer Authorization header, but only where the request lacks them. The base URL comes
 * from the api.url system property when it is set, and otherwise from the build config. Gson
 * conversion uses the shared GsonProvider setup, and Rx calls are subscribed on the io scheduler.
 */
package com.cytavex.cdmwizard.api;

import android.util.Log;

import com.cytavex.cdmwizard.BuildConfig;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.functions.Func1;
import rx.schedulers.Schedulers;

public final class CitbApiProvider {
    public static final HttpLoggingInterceptor LOGGING_INTERCEPTOR = new HttpLoggingInterceptor(message -> Log.v("HTTP Response", message));
    private static final OkHttpClient okHttp;
    private static final Retrofit retrofit;
    private static final CitbApi citbApi;

    static {
        // BODY level sends the headers and full bodies of every request and response to Log.v.
        LOGGING_INTERCEPTOR.setLevel(HttpLoggingInterceptor.Level.BODY);
        okHttp = new OkHttpClient.Builder()
                .addInterceptor(LOGGING_INTERCEPTOR)
                .addNetworkInterceptor(chain -> {
                    Request.Builder builder = chain.request().newBuilder();
                    // Headers the caller already set take priority; for example, a request
                    // carrying its own Authorization keeps it and only gets Content-Type and
                    // Accept added.
                    if (chain.request().header("Content-Type") == null) {
                        builder.addHeader("Content-Type", "application/json");
                    }

                    if (chain.request().header("Accept") == null) {
                        builder.addHeader("Accept", "application/json");
                    }

                    if (chain.request().header("Authorization") == null) {
                        builder.addHeader("Authorization", "bearer YOUR_API_TOKEN");
                    }
                    return chain.proceed(builder.build());
                })
                .build();

        retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("api.url", BuildConfig.API_URL))
                .addConverterFactory(GsonConverterFactory.create(GsonProvider.gson()))
                .addCallAdapterFactory(RxJavaCallAdapterFactory.createWithScheduler(Schedulers.io()))
                .client(okHttp)
                .build();

        citbApi = retrofit.create(CitbApi.class);
    }

    private CitbApiProvider() {

    }

    // Resource URLs get the given user token, everything else the default app token
    public static Func1<String, String> authTokenForResourceUrls(String token) {
        // The prefix checked is the Retrofit base URL joined directly to the user resource path.
        return url -> {
            // Matching is exact and case-sensitive, and a null url throws NullPointerException.
            if (url.startsWith(retrofit.baseUrl() + CitbApi.USER_RESOURCE_BASE)) {
                // The given token is returned as it is, with no bearer prefix added here.
                return token;
            } else {
                return "bearer YOUR_API_TOKEN";
            }
        };
    }

    public static CitbApi citbApi() {
        return citbApi;
    }

    public static Retrofit retrofit() {
        return retrofit;
    }
}
