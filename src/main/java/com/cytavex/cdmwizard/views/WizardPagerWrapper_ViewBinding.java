/*
 * Assigns WizardPagerWrapper's view fields from views found under a source view and routes clicks
 * on back, next and skip to the matching methods. Header, pager, back, next and the button bar are
 * looked up as required views, while skip uses a plain findViewById and may be null, in which case
 * it gets no listener. unbind clears every field and detaches the listeners, and it can run once
 * per binding.
 */
package com.cytavex.cdmwizard.views;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cytavex.cdmwizard.R;

public class WizardPagerWrapper_ViewBinding<T extends WizardPagerWrapper> implements Unbinder {
    protected T target;

    /**
     * Clicked views are held here so unbind can detach their listeners after the target's fields
     * are cleared.
     */
    private View view2131230747;
    private View view2131230849;
    private View view2131230905;

    public WizardPagerWrapper_ViewBinding(final T target, View source) {
        this.target = target;

        View view;
        target.headerView = Utils.findRequiredViewAsType(source, R.id.header, "field 'headerView'", WizardPagerHeaderView.class);
        target.viewPager = Utils.findRequiredViewAsType(source, R.id.viewPager, "field 'viewPager'", ViewPager.class);
        view = Utils.findRequiredView(source, R.id.back, "field 'back' and method 'back'");
        target.back = Utils.castView(view, R.id.back, "field 'back'", Button.class);
        view2131230747 = view;
        // DebouncingOnClickListener drops further clicks arriving in quick succession, so one tap
        // triggers back() once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.back();
            }
        });
        view = Utils.findRequiredView(source, R.id.next, "field 'next' and method 'next'");
        target.next = Utils.castView(view, R.id.next, "field 'next'", Button.class);
        view2131230849 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.next();
            }
        });
        // Skip is optional, so a missing view leaves target.skip null instead of failing.
        view = source.findViewById(R.id.skip);
        target.skip = Utils.castView(view, R.id.skip, "field 'skip'", Button.class);
        if (view != null) {
            view2131230905 = view;
            view.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View p0) {
                    target.skip();
                }
            });
        }
        target.buttonBar = Utils.findRequiredViewAsType(source, R.id.buttonBar, "field 'buttonBar'", ViewGroup.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        // A second unbind throws because the first one cleared target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.headerView = null;
        target.viewPager = null;
        target.back = null;
        target.next = null;
        target.skip = null;
        target.buttonBar = null;

        view2131230747.setOnClickListener(null);
        view2131230747 = null;
        view2131230849.setOnClickListener(null);
        view2131230849 = null;
        // The skip view is only held when it was found at bind time.
        if (view2131230905 != null) {
            view2131230905.setOnClickListener(null);
            view2131230905 = null;
        }

        this.target = null;
    }
}
