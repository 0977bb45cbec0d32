/*
 * A WebView that fetches its own http and https resources with OkHttp, so each request carries an
 * Authorization header built by a caller-supplied function from the URL. Every constructor
 * installs the intercepting client. From Lollipop on, the request-object callback is used with the
 * page's method and headers; on older versions, the URL-only callback sends a bare GET. Whenever
 * interception returns null, the WebView loads the resource itself.
 */
package com.cytavex.cdmwizard.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import rx.functions.Func1;

import static java.nio.charset.StandardCharsets.UTF_8;

public class AuthenticatedWebView extends WebView {

    /**
     * One client shared by all instances, so connections are pooled across views.
     */
    private static final OkHttpClient HTTP_CLIENT = new OkHttpClient();
    /**
     * Receives the trimmed URL and returns the Authorization value; each request uses whatever
     * function is set at the moment it is intercepted.
     */
    private Func1<String, String> authTokenFactory = url -> "";

    public AuthenticatedWebView(Context context) {
        super(context);
        setWebViewClient(createWebViewClient());
    }

    public AuthenticatedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWebViewClient(createWebViewClient());
    }

    public AuthenticatedWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWebViewClient(createWebViewClient());
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AuthenticatedWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setWebViewClient(createWebViewClient());
    }

    public void setAuthTokenFactory(Func1<String, String> authTokenFactory) {
        this.authTokenFactory = authTokenFactory;
    }

    private WebViewClient createWebViewClient() {
        return new WebViewClient() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                final String method = request.getMethod();
                final Map<String, String> requestHeaders = request.getRequestHeaders();
                final String url = request.getUrl().toString();
                return shouldInterceptRequest(method, requestHeaders, url);
            }

            // Loads http(s) requests itself so that the Authorization header can be added
            private WebResourceResponse shouldInterceptRequest(String method, Map<String, String> requestHeaders, String url) {
                // Matches both http and https; other schemes such as data or file are not
                // intercepted.
                if (!url.startsWith("http")) {
                    return null;
                }
                try {
                    final Request request = new Request.Builder()
                            .method(method, null)
                            .url(url.trim())
                            .headers(Headers.of(requestHeaders))
                            .addHeader("Authorization", authTokenFactory.call(url.trim()))
                            .build();
                    // Blocking call; WebView invokes shouldInterceptRequest off the UI thread, so
                    // a synchronous execute is allowed here.
                    Response response = HTTP_CLIENT.newCall(request).execute();
                    MediaType contentType = response.body().contentType();
                    // Example: a header of text/html; charset=ISO-8859-1 gives that whole string
                    // as the MIME type and ISO-8859-1 as the encoding. With no charset,
                    // charset(UTF_8) yields UTF-8. With no body type, the MIME type is null and
                    // the encoding is utf-8.
                    return new WebResourceResponse(
                            response.header("content-type", contentType != null ? contentType.type() : null), // You can set something other as default content-type
                            contentType != null ? contentType.charset(UTF_8).name() : "utf-8", // the charset that the content-type names
                            response.body().byteStream()
                    );
                } catch (IOException | IllegalArgumentException e) {
                    // A request that can't be repeated here (a POST, whose body the WebView keeps)
                    // is left to the WebView.
                    return null;
                }
            }

            @SuppressWarnings("deprecation")
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // Before Lollipop only this overload is called, so it carries the interception,
                // with no headers to copy. Later versions use the request-object overload, and
                // this one defers to the default.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    return shouldInterceptRequest("GET", Collections.emptyMap(), url);
                } else {
                    return super.shouldInterceptRequest(view, url);
                }
            }
        };
    }
}
