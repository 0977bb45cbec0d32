/*
 * RxJava operator that shows a BaseActivity progress dialog while a subscription is active. call
 * runs once for each subscriber. It opens the dialog and returns a subscriber that forwards
 * events. That subscriber closes the dialog on completion, on error, or when the subscription is
 * unsubscribed.
 */
package com.cytavex.cdmwizard.activities;

import android.support.annotation.StringRes;

import rx.Observable;
import rx.Subscriber;
import rx.subscriptions.Subscriptions;

class ProgressDialogOperator<T> implements Observable.Operator<T, T> {
    @StringRes final private int textRes;
    private BaseActivity baseActivity;

    ProgressDialogOperator(BaseActivity baseActivity, @StringRes int textRes) {
        this.textRes = textRes;
        this.baseActivity = baseActivity;
    }

    @Override
    public Subscriber<? super T> call(Subscriber<? super T> s) {
        // Runs when the subscriber subscribes, before any event arrives.
        baseActivity.showProgressDialog(textRes);
        // Linked to the downstream subscriber, so leaving early unsubscribes upstream and closes
        // the dialog too.
        s.add(Subscriptions.create(() -> baseActivity.dismissProgressDialog(textRes)));
        // Passing s shares its subscription list, so unsubscribing either subscriber also runs the
        // hook added above.
        return new Subscriber<T>(s) {
            @Override public void onCompleted() {
                // The dialog may be dismissed twice, once here and again by the hook when s
                // unsubscribes; the second call finds no entry and does nothing.
                if (!s.isUnsubscribed()) {
                    baseActivity.dismissProgressDialog(textRes);
                    s.onCompleted();
                }
            }
            @Override public void onError(Throwable e) {
                if (!s.isUnsubscribed()) {
                    baseActivity.dismissProgressDialog(textRes);
                    s.onError(e);
                }
            }
            // Items arriving after s has unsubscribed are dropped rather than forwarded.
            @Override public void onNext(T o) {
                if (!s.isUnsubscribed()) {
                    s.onNext(o);
                }
            }
        };
    }
}
