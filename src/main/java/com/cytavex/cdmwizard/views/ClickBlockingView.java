/*
 * A view that, while its flag is set (the default), consumes every touch that reaches it, so other
 * views in the same area do not get those touches. Clearing the flag with setIsBlockingClicks lets
 * touches pass on.
 */
package com.cytavex.cdmwizard.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ClickBlockingView extends View {

    private boolean isBlockingClicks = true;

    public ClickBlockingView(Context context) {
        super(context);
        setClickable(true);
    }

    public ClickBlockingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public ClickBlockingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClickable(true);
    }

    public ClickBlockingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setClickable(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true keeps the whole gesture here, and returning false lets dispatch move on.
        // Because super is never called, no click listener or pressed state is ever triggered.
        return isBlockingClicks;
    }

    public boolean isBlockingClicks() {
        return isBlockingClicks;
    }

    public void setIsBlockingClicks(boolean isBlockingClicks) {
        this.isBlockingClicks = isBlockingClicks;
    }
}
