/*
 * Wraps a ViewPager with a header and a back/next/skip button bar to step through a paged
 * questionnaire. Moving between pages passes over pages that ModelUtils.isEmpty reports as empty
 * for the current enabledQuestions set. Next first validates the current QuestionSection with
 * ResponseValidator, and when no later non-empty page exists it runs the submit action instead of
 * paging. The next button is swapped between a plain layout and a submit layout by re-inflating it
 * into the button bar and rebinding with ButterKnife. Any change to the observed enabled-question
 * set calls update(). Back and next cast the adapter to WizardFragment.WizardPagerAdapter, so
 * setAdapter must be given one before either is used.
 */
package com.cytavex.cdmwizard.views;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Optional;

import com.cytavex.cdmwizard.R;
import com.cytavex.cdmwizard.model.api.ResponseRegistry;
import com.cytavex.cdmwizard.model.api.input.Question;
import com.cytavex.cdmwizard.model.api.input.QuestionSection;
import com.cytavex.cdmwizard.model.api.validation.ResponseValidator;
import com.cytavex.cdmwizard.model.api.validation.Violation;
import com.cytavex.cdmwizard.util.ModelUtils;
import com.cytavex.cdmwizard.util.collection.ObservableSet;
import com.cytavex.cdmwizard.wizard.WizardFragment;

public class WizardPagerWrapper extends RelativeLayout {

    /**
     * Bundle key under which saveState and restoreState keep the current page index.
     */
    private static final String PAGE_NO = "page_no";

    @BindView(R.id.header) protected WizardPagerHeaderView headerView;
    @BindView(R.id.viewPager) protected ViewPager viewPager;

    @BindView(R.id.back) protected Button back;
    @BindView(R.id.next) protected Button next;
    @Nullable @BindView(R.id.skip) protected Button skip;
    @BindView(R.id.buttonBar) protected ViewGroup buttonBar;


    /**
     * Passed to ResponseValidator on every validation; it stays null until setRegistry is called.
     */
    private ResponseRegistry registry;
    /**
     * Text for the next button while it acts as submit; setSubmitTextResource replaces it.
     */
    private int submitTextResource = R.string.generateReport;
    private Runnable submitAction, firstPageBackAction;
    /**
     * Starts as an empty set rather than null, so the first setEnabledQuestions can remove the
     * observer without a null check.
     */
    private ObservableSet<Question> enabledQuestions = ObservableSet.empty();
    /**
     * Kept in a field so the same instance that was added can later be removed; any change to the
     * set refreshes buttons and header.
     */
    private final ObservableSet.Observer<Question> progressUpdateObserver = changed -> update();


    public WizardPagerWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WizardPagerWrapper(Context context) {
        super(context);
        init();
    }

    /**
     * Detaching from the old set first means changes to it no longer trigger update() on this
     * view.
     */
    public void setEnabledQuestions(ObservableSet<Question> enabledQuestions) {
        this.enabledQuestions.removeObserver(progressUpdateObserver);
        this.enabledQuestions = enabledQuestions;
        this.enabledQuestions.addObserver(progressUpdateObserver);
    }

    public void setRegistry(ResponseRegistry registry) {
        this.registry = registry;
    }

    /**
     * Binding must follow inflation because the bound views live in the inflated layout; with no
     * adapter yet the current item is 0, so back starts disabled unless a first-page action is
     * already set.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.viewpagerwrapper, this);
        ButterKnife.bind(this);
        applyBackButtonVisibility();
    }

    /**
     * The header is given the pager only after it has an adapter. The next button gets the submit
     * style when the current index is the last one, e.g. with 3 pages and the pager on page 0 it
     * stays plain.
     */
    public void setAdapter(PagerAdapter adapter) {
        viewPager.setAdapter(adapter);
        headerView.setViewPager(viewPager);
        applyBackButtonVisibility();
        applyNextButtonStyle(viewPager.getCurrentItem() == adapter.getCount() - 1);
    }

    /**
     * On page 0 back only delegates to firstPageBackAction. Otherwise it steps back over empty
     * pages but never below 0, e.g. from page 3 with pages 2 and 1 empty it lands on page 0
     * whether or not page 0 is empty.
     */
    @OnClick(R.id.back)
    public void back() {
        int currentItem = viewPager.getCurrentItem();
        if (currentItem == 0) {
            if (firstPageBackAction != null) {
                firstPageBackAction.run();
            }
        } else {
            final WizardFragment.WizardPagerAdapter adapter = (WizardFragment.WizardPagerAdapter) viewPager.getAdapter();

            int prev = currentItem - 1;
            while (ModelUtils.isEmpty(adapter.getDisplayedItem(prev), enabledQuestions) && prev > 0) {
                prev -= 1;
            }
            viewPager.setCurrentItem(prev, true);
            applyBackButtonVisibility();
            applyNextButtonStyle(false);
        }
    }

    /**
     * Returns null when the item is not a QuestionSection or has no violation; otherwise shows the
     * violation and returns the offending question.
     */
    @Nullable
    private Question validateData(Object data) {
        if (!(data instanceof QuestionSection)) return null;
        Violation violation = ResponseValidator.validate((QuestionSection) data, registry, enabledQuestions);
        if (violation == null) {
            return null;
        }
        ResponseValidator.displayViolation(violation, getContext());
        return violation.question();
    }

    /**
     * Submit style applies when nextPageNumber reports no later non-empty page, i.e. it returns
     * the current page.
     */
    private void updateSubmitStyle() {
        final int c = viewPager.getCurrentItem();
        applyNextButtonStyle(nextPageNumber(c) == c);
    }

    /**
     * Returns false when the current page fails validation, after asking that page's section view,
     * if one exists, to focus the offending question.
     */
    public boolean validateAndFocusInvalid() {
        final WizardFragment.WizardPagerAdapter adapter = (WizardFragment.WizardPagerAdapter) viewPager.getAdapter();
        final int c = viewPager.getCurrentItem();
        Object data = adapter.getDisplayedItem(c);

        Question violator = validateData(data);

        if (violator != null) {
            QuestionSectionView quv = adapter.getCurrentQuestionSectionView(c);
            if (quv != null) {
                quv.focus(violator);
            }
            return false;
        } else return true;
    }

    @OnClick(R.id.next)
    public void next() {
        final int c = viewPager.getCurrentItem();

        // Invalid input stops here, leaving the page and button style unchanged.
        if (!validateAndFocusInvalid()) {
            return;
        }

        final int next = nextPageNumber(c);

        // Checked before paging, so on the last non-empty page next submits rather than moving.
        if (isReadyForSubmit(c)) {
            runSubmitAction();
        } else if (next != c) {
            viewPager.setCurrentItem(next, true);
            applyBackButtonVisibility();
        }
        updateSubmitStyle();
    }

    /**
     * Clamps to the last index, then walks forward over empty pages. With 5 pages and current page
     * 1, if pages 2 and 3 are empty it returns 4; if page 4 is empty too, it returns 1. On the
     * last page it returns that page when it is non-empty.
     */
    private int nextPageNumber(int currentPage) {
        final WizardFragment.WizardPagerAdapter adapter = (WizardFragment.WizardPagerAdapter) viewPager.getAdapter();

        int last = adapter.getCount() - 1;
        int next = Math.min(currentPage + 1, last);
        while (next < last && ModelUtils.isEmpty(adapter.getDisplayedItem(next), enabledQuestions)) {
            next++;
        }
        if (!ModelUtils.isEmpty(adapter.getDisplayedItem(next), enabledQuestions)) {
            return next;
        } else {
            return currentPage;
        }
    }

    private boolean isReadyForSubmit(int pageNumber) {
        return nextPageNumber(pageNumber) == pageNumber
                && validateData(((WizardFragment.WizardPagerAdapter) viewPager.getAdapter()).getDisplayedItem(pageNumber)) == null;
    }

    /**
     * The existing next button is removed and a replacement inflated into buttonBar; rebinding
     * repoints the next field at the new button. The layout pair depends on whether a skip button
     * is currently bound.
     */
    private void applyNextButtonStyle(boolean submit) {
        final int nextButtonRes = (skip != null) ? R.layout.next_button : R.layout.next_button_noskip;
        final int nextSubmitButtonRes = (skip != null) ? R.layout.next_button_submit : R.layout.next_button_noskip_submit;

        if (submit) {
            buttonBar.removeView(next);
            LayoutInflater.from(getContext()).inflate(nextSubmitButtonRes, buttonBar);
            ButterKnife.bind(this);
        } else {
            buttonBar.removeView(next);
            LayoutInflater.from(getContext()).inflate(nextButtonRes, buttonBar);
            ButterKnife.bind(this);
        }
        // Text is set after rebinding so it lands on the newly inflated button.
        next.setText(submit ? submitTextResource : R.string.next);
    }

    @OnClick(R.id.skip)
    @Optional
    public void skip() {
        runSubmitAction();
    }

    private void runSubmitAction() {
        if (submitAction != null) {
            submitAction.run();
        }
    }

    public void setFirstPageBackAction(Runnable firstPageBackAction) {
        this.firstPageBackAction = firstPageBackAction;
    }

    public void setSubmitAction(Runnable submitAction) {
        this.submitAction = submitAction;
    }

    public void setSubmitTextResource(@StringRes int submitTextResource) {
        this.submitTextResource = submitTextResource;
    }

    /**
     * Back is possible on any page after the first, and on the first only when a first-page action
     * exists.
     */
    public boolean canGoBack() {
        return viewPager.getCurrentItem() > 0 || firstPageBackAction != null;
    }

    public void saveState(Bundle bundle) {
        bundle.putInt(PAGE_NO, viewPager.getCurrentItem());
    }

    public void restoreState(Bundle bundle) {
        // Restores without animation and falls back to page 0 when nothing was saved.
        viewPager.setCurrentItem(bundle.getInt(PAGE_NO, 0), false);
        applyBackButtonVisibility();
    }

    private void applyBackButtonVisibility() {
        back.setEnabled(canGoBack());
    }

    // Updates the skip button's visibility, then swaps in the button bar layout matching whether skip is active
    public void setSkipButtonActive(boolean isSkipActive) {
        if (skip != null) {
            skip.setVisibility(isSkipActive ? View.VISIBLE : Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 ? View.GONE : View.INVISIBLE);
        }
        if (isSkipActive && skip == null) {
            inflateButtonBar(R.layout.button_bar);
        } else if (!isSkipActive && skip != null) {
            inflateButtonBar(R.layout.button_bar_noskip);
        }
    }

    /**
     * The whole bar is cleared, so rebinding refreshes back, next and skip, and skip ends up null
     * when the new layout has no skip view; back's enabled state is reapplied to the new button.
     */
    private void inflateButtonBar(@LayoutRes int buttonBarRes) {
        buttonBar.removeAllViews();
        LayoutInflater.from(getContext()).inflate(buttonBarRes, buttonBar);
        ButterKnife.bind(this);
        applyBackButtonVisibility();
    }

    /**
     * Called whenever the enabled-question set changes, since emptiness of pages, and so the
     * submit style, back state and header, depend on it.
     */
    public void update() {
        updateSubmitStyle();
        applyBackButtonVisibility();
        headerView.update();
    }
}
