/*
 * Serves as the doOnError action in JsonDataProvider's update streams.
 */
package com.cytavex.cdmwizard.api;

import rx.functions.Action1;

public class RetrofitDebugErrorLogger implements Action1<Throwable> {
    @Override
    public void call(Throwable throwable) {
    }
}
