/*
 * Fills the splash activity's image and progress bar fields from the inflated view by their ids,
 * and sets them back to null on unbind.
 */
package com.cytavex.cdmwizard.activities;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cytavex.cdmwizard.R;

public class SplashActivity_ViewBinding<T extends SplashActivity> implements Unbinder {
    protected T target;

    public SplashActivity_ViewBinding(T target, View source) {
        this.target = target;

        // findRequiredViewAsType throws if the id is missing or the view has a different type, so
        // both views must exist in the layout.
        target.splashView = Utils.findRequiredViewAsType(source, R.id.splash, "field 'splashView'", ImageView.class);
        target.splashProgress = Utils.findRequiredViewAsType(source, R.id.splash_progress, "field 'splashProgress'", ProgressBar.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        // Bindings can be cleared only once; a second unbind throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.splashView = null;
        target.splashProgress = null;

        this.target = null;
    }
}
