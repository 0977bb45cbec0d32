/*
 * Header above a wizard ViewPager that shows a progress bar and the current section title.
 * setViewPager must come first: it stores the pager, registers this view for page changes and
 * draws the first page. onPageSelected and update read that stored pager, and the adapter must be
 * a WizardFragment.WizardPagerAdapter or the cast fails.
 */
package com.cytavex.cdmwizard.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cytavex.cdmwizard.R;
import com.cytavex.cdmwizard.util.ViewUtils;
import com.cytavex.cdmwizard.wizard.WizardFragment;

public class WizardPagerHeaderView extends LinearLayout implements ViewPager.OnPageChangeListener {

    private ViewPager viewPager;
    private TextView sectionTitleView;
    private ProgressBar wizardProgressBar;

    public WizardPagerHeaderView(Context context) {
        super(context);
        init();
    }

    public WizardPagerHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        LayoutInflater.from(getContext()).inflate(R.layout.viewpagerheader, this);
        wizardProgressBar = (ProgressBar) findViewById(R.id.wizardProgress);
        sectionTitleView = (TextView) findViewById(R.id.sectionTitle);
        // Tapping the header hides the soft keyboard.
        setOnClickListener(e -> ViewUtils.hideKeyboard(this));
    }

    public void setViewPager(ViewPager pager) {
        if (pager.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }

        viewPager = pager;
        // Removing the listener first stops repeated calls from registering this view twice.
        pager.removeOnPageChangeListener(this);
        pager.addOnPageChangeListener(this);

        // Fills in the first page only when the adapter has pages.
        if (pager.getAdapter().getCount() > 0) {
            onPageSelected(0);
        }
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Uses getRealCount rather than getCount to size the progress bar.
        final int itemCount = ((WizardFragment.WizardPagerAdapter) viewPager.getAdapter()).getRealCount();
        // The maximum is count minus one, so the last page fills the bar. Example: 5 pages give a
        // maximum of 4, and position 4 shows a full bar.
        wizardProgressBar.setMax(itemCount - 1);
        wizardProgressBar.setProgress(position);

        final CharSequence pageTitle = viewPager.getAdapter().getPageTitle(position);
        // A null title hides the view so it takes no space.
        sectionTitleView.setVisibility(pageTitle == null ? View.GONE : View.VISIBLE);
        sectionTitleView.setText(pageTitle);
    }

    /**
     * Call this when this pager header should update its internal state explicitly. To be used whenever the probably still current page might change.
     */
    public void update() {
        // Redraws from the pager's current page; it needs setViewPager to have run first.
        onPageSelected(viewPager.getCurrentItem());
    }
}
