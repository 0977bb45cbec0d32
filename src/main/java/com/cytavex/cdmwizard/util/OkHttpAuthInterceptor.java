package com.cytavex.cdmwizard.util;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Sends the given token verbatim as the Authorization header of every request.
 */
public class OkHttpAuthInterceptor implements Interceptor {

    private final String token;

    public OkHttpAuthInterceptor(String token) {
        this.token = token;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request().newBuilder()
                .header("Authorization", token)
                .build());
    }
}
