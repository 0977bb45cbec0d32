/*
 * Hosts one wizard fragment, built from intent extras on first creation and found again by tag
 * after recreation. Back (when the fragment doesn't consume it), the up button and logout all pass
 * through a draft check that can ask the user to discard unsaved changes before the exit runs. The
 * result stays OK unless the logout path finishes.
 */
package com.cytavex.cdmwizard.wizard;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;

import com.cytavex.cdmwizard.R;
import com.cytavex.cdmwizard.activities.BaseActivity;
import com.cytavex.cdmwizard.model.api.ResponseRegistry;

import rx.functions.Action0;

public class WizardActivity extends BaseActivity implements WizardFragment.InteractionListener {

	private static final String TAG_WIZARD_FRAGMENT = "wizard_fragment";
	private static final String ARG_REGISTRY = "response_registry";
	private static final String ARG_RESPONSE_ID = "response_id";
	private static final String ARG_DRAFT_ID = "draft_id";
	private static final String ARG_INTRO_ONLY = "intro_only";
	/**
	 * The value 2 differs from RESULT_OK (-1) and RESULT_CANCELED (0), so the caller can tell a
	 * logout exit apart.
	 */
	public static final int RESULT_LOGOUT = 2;
	private WizardFragment wizardFragment;


	/**
	 * Null arguments are left out of the intent, so createWizardFragment finds them absent and
	 * passes null on.
	 */
	public static Intent newIntent(Context context, @Nullable ResponseRegistry registry,
	                               @Nullable Integer responseId, @Nullable Integer draftId) {
		Intent intent = new Intent(context, WizardActivity.class);
		intent.putExtra(ARG_INTRO_ONLY, false);
		if(registry != null) {
			intent.putExtra(ARG_REGISTRY, registry);
		}
		if(responseId != null) {
			intent.putExtra(ARG_RESPONSE_ID, responseId);
		}
		if(draftId != null) {
			intent.putExtra(ARG_DRAFT_ID, draftId);
		}
		return intent;
	}

	public static Intent newIntroOnlyIntent(Context context) {
		Intent intent = new Intent(context, WizardActivity.class);
		intent.putExtra(ARG_INTRO_ONLY, true);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);
		setResult(RESULT_OK);
		// After recreation the fragment manager restores the fragment itself, so adding it again
		// would stack a second copy.
		if(savedInstanceState == null) {
			wizardFragment = createWizardFragment();
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, wizardFragment, TAG_WIZARD_FRAGMENT)
					.commit();
		} else {
			wizardFragment = (WizardFragment) getSupportFragmentManager()
					.findFragmentByTag(TAG_WIZARD_FRAGMENT);
		}
	}

	@Override
	public void onBackPressed() {
		// Let the wizard fragment handle back navigation first
		if((wizardFragment != null) && (wizardFragment.onBackPressed())) return;

		// Reached only when the fragment declines the back press; the activity closes at once if
		// the draft is unchanged, otherwise after a dialog choice.
		askDiscardDraft(() -> super.onBackPressed());
	}

	@Override
	public void closeAndLogout() {
		askDiscardDraft(() -> {
			setResult(RESULT_LOGOUT);
			finish();
		});
	}

	/**
	 * Both dialog buttons run the action, and Discard deletes the draft first. Dismissing the
	 * dialog without a button runs nothing.
	 */
	private void askDiscardDraft(Action0 action) {
		if(wizardFragment.draftEqualsOriginal()) {
			action.call();
			return;
		}
		new AlertDialog.Builder(this)
				.setTitle(R.string.discard_draft)
				.setMessage(R.string.would_you_like_to_discard_draft)
				.setPositiveButton(R.string.discard_draft, (d, i) -> {
					wizardFragment.discardDraft();
					action.call();
				})
				.setNegativeButton(R.string.keep_draft, (d, i) -> action.call())
				.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case android.R.id.home:
				askDiscardDraft(() -> finish());
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * The new fragment gets no registry, response or draft, so it starts fresh even if the intent
	 * asked for intro only. Assigning the field inline keeps later draft checks on the new
	 * fragment.
	 */
	@Override
	public void restartWizard() {
		// Replace the fragment with a fresh wizard
		getSupportFragmentManager().beginTransaction()
				.remove(wizardFragment)
				.add(R.id.container, wizardFragment = WizardFragment.newInstance(null, null, null),
						TAG_WIZARD_FRAGMENT)
				.commit();
	}

	private WizardFragment createWizardFragment() {
		if(getIntent().getBooleanExtra(ARG_INTRO_ONLY, false)) {
			return WizardFragment.newIntroOnlyInstance();
		}
		// An int extra can't be read as null, so presence is checked first and the -1 default is
		// never used. With only draftId 7 in the intent, this calls newInstance(null, null, 7).
		return WizardFragment.newInstance(
				getIntent().hasExtra(ARG_REGISTRY) ?
						getIntent().<ResponseRegistry>getParcelableExtra(ARG_REGISTRY) : null,
				getIntent().hasExtra(ARG_RESPONSE_ID) ?
						getIntent().getIntExtra(ARG_RESPONSE_ID, -1) : null,
				getIntent().hasExtra(ARG_DRAFT_ID) ?
						getIntent().getIntExtra(ARG_DRAFT_ID, -1) : null);
	}
}
