/*
 * Shows a splash image and opens the main activity only once several background refreshes and a
 * minimum display time have all finished. onCreate reads the cached app info, has loadSplash fetch
 * and display the splash image, then merges the app info refresh, wizard refresh, user refresh and
 * a timer into one stream. If the activity is not resumed when that stream delivers its value, the
 * continueOnResume flag hands the launch over to onResume. Errors from the merged stream and from
 * the image fetch are passed to HttpErrorHandler.
 */
package com.cytavex.cdmwizard.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.CheckResult;
import android.support.customtabs.CustomTabsIntent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.cytavex.cdmwizard.AnalyticsConfig;
import com.cytavex.cdmwizard.CdmApplication;
import com.cytavex.cdmwizard.R;
import com.cytavex.cdmwizard.api.ApiResourceManager;
import com.cytavex.cdmwizard.api.CitbApiProvider;
import com.cytavex.cdmwizard.api.JsonDataProvider;
import com.cytavex.cdmwizard.api.RetrofitDebugErrorLogger;
import com.cytavex.cdmwizard.login.LoginStorage;
import com.cytavex.cdmwizard.model.api.input.AppInfo;
import com.cytavex.cdmwizard.model.api.input.User;
import com.cytavex.cdmwizard.util.HttpErrorHandler;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SplashActivity extends BaseActivity {
    private static final Class<? extends Activity> MAIN_ACTIVITY_CLASS = MainActivity.class;

    @BindView(R.id.splash)
    ImageView splashView;
    @BindView(R.id.splash_progress)
    ProgressBar splashProgress;

    // Set when loading finished while the activity was not resumed
    private boolean continueOnResume = false;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_splash);
        ButterKnife.bind(this);
        getSupportActionBar().hide();

        JsonDataProvider jsonDataProvider = new JsonDataProvider(this);
        AppInfo appInfo = jsonDataProvider.appInfo();
        loadSplash(appInfo);

        HttpErrorHandler httpErrorHandler = new HttpErrorHandler(this);
        // Merge completes only when every source completes, so the slowest one decides the timing.
        // The timer always emits one item, so takeLast(1) has a value even when the update streams
        // emit nothing. For example, with a 2000 ms minimum and updates done in 500 ms, the launch
        // happens at about 2000 ms.
        Observable.merge(
                jsonDataProvider.updateAppInfo(),
                jsonDataProvider.updateWizard(),
                updateUser(),
                Observable.timer(appInfo.getSplash().getMinDisplayMs(), TimeUnit.MILLISECONDS)
        )
                .takeLast(1)
                .compose(this.<Object>bindToLifecycle())
                .onErrorResumeNext(httpErrorHandler::handleErrorRx)
                .subscribe(nothing -> {
                    // If loading ends while the activity is paused, the main activity is not
                    // started from the background; onResume starts it later.
                    if (isResumedCompat()) {
                        launchMainActivity();
                    } else {
                        continueOnResume = true;
                    }
                });
    }

    private void launchMainActivity() {
        Intent intent = new Intent(this, MAIN_ACTIVITY_CLASS);
        startActivity(intent);
        // Finishing here keeps Back in the main activity from returning to the splash screen.
        finish();
    }

    @CheckResult
    private Observable<Void> updateUser() {
        final LoginStorage loginStorage = new LoginStorage(this);
        final User user = loginStorage.user();
        if (user == null) {
            return Observable.empty();
        }
        return CitbApiProvider.citbApi()
                .refreshUser(user.accessToken().token())
                .compose(this.<User>bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doOnNext(loginStorage::updateActiveUserFrom)
                .doOnError(new RetrofitDebugErrorLogger())
                .onErrorResumeNext(Observable.empty())
                .map(__ -> null);
    }

    private void loadSplash(AppInfo appInfo) {
        String clickUrl = appInfo.getSplash().getClickUrl();
        // The image becomes clickable only when the app info provides a click URL. The URL opens
        // in a Custom Tab.
        if (clickUrl != null) {
            splashView.setOnClickListener(v ->
                    (new CustomTabsIntent.Builder())
                            .enableUrlBarHiding()
                            .build()
                            .launchUrl(this, Uri.parse(clickUrl))
            );
        }
        ApiResourceManager apiResourceManager = new ApiResourceManager(this, CitbApiProvider.citbApi());
        HttpErrorHandler httpErrorHandler = new HttpErrorHandler(this);
        // The image file is looked up by its resource tag. The progress bar is hidden only after
        // Picasso loads it successfully; on failure it stays visible.
        apiResourceManager
                .resource(appInfo.getSplash().getResourceTag())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.<File>bindToLifecycle())
                .onErrorResumeNext(httpErrorHandler::handleErrorRx)
                .subscribe(file -> Picasso.with(this)
                        .load(file)
                        .fit()
                        .centerInside()
                        .into(splashView, new Callback() {
                            @Override
                            public void onSuccess() {
                                splashProgress.setVisibility(View.GONE);
                            }

                            @Override
                            public void onError() {
                            }
                        })
                );
    }

    @Override
    protected void onResume() {
        super.onResume();
        Tracker tracker = CdmApplication.getDefaultTracker(this);
        tracker.setScreenName(AnalyticsConfig.SCREEN_NAME_SPLASH);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        // This is true only when the merged stream finished while the activity was not resumed.
        if (continueOnResume) {
            launchMainActivity();
        }
    }
}
