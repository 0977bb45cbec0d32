/*
 * Binds ProfileActivity's views and click handlers from a layout and later releases them, using
 * Butter Knife's helper calls. The constructor looks up each id in source and stores the view in a
 * field of target. For views with handlers it also attaches a listener that forwards to a method
 * of target, and it keeps those views in its own fields. unbind may run only once after
 * construction: it nulls the target's fields, detaches every listener it attached and drops
 * target.
 */
package com.cytavex.cdmwizard.activities;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cytavex.cdmwizard.R;
import com.cytavex.cdmwizard.views.WorkingSpinner;

public class ProfileActivity_ViewBinding<T extends ProfileActivity> implements Unbinder {
  /**
   * Non-null from construction until unbind; unbind uses null here to detect that bindings are
   * already cleared.
   */
  protected T target;

  /**
   * Only views that carry a listener are kept here, so that unbind can detach their listeners;
   * views without listeners live only in target.
   */
  private View logoUploadView;

  private View logoDeleteView;

  private View signatureUploadView;

  private View signatureDeleteView;

  private View communicationsOptInView;

  private View retryUserRefreshView;

  private View editEmailButtonView;

  private View editPasswordButtonView;

  private View editOrganizationNameButtonView;

  public ProfileActivity_ViewBinding(final T target, View source) {
    this.target = target;

    // Reused for each lookup that needs both a field and a listener, before the view is copied
    // into its own field.
    View view;
    // Throws, naming the field in its message, if the id is missing from source or the view is not
    // a ViewSwitcher.
    target.errorSwitcher = Utils.findRequiredViewAsType(source, R.id.activity_profile_switcher, "field 'errorSwitcher'", ViewSwitcher.class);
    target.logoView = Utils.findRequiredViewAsType(source, R.id.logo, "field 'logoView'", ImageView.class);
    // The view is looked up once and then cast separately, so the same view can become the field
    // and receive the listener.
    view = Utils.findRequiredView(source, R.id.logo_upload, "field 'logoUploadButton' and method 'onResourceUpload'");
    target.logoUploadButton = Utils.castView(view, R.id.logo_upload, "field 'logoUploadButton'", Button.class);
    logoUploadView = view;
    // The listener is the library's debouncing type, so the click reaches onResourceUpload through
    // doClick rather than onClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0
      ) {
        target.onResourceUpload(p0);
      }
    });
    // The delete buttons share onResourceDeletion the same way the upload buttons share
    // onResourceUpload; the handler gets the clicked view.
    view = Utils.findRequiredView(source, R.id.logo_delete, "field 'logoDeleteButton' and method 'onResourceDeletion'");
    target.logoDeleteButton = Utils.castView(view, R.id.logo_delete, "field 'logoDeleteButton'", Button.class);
    logoDeleteView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0
      ) {
        target.onResourceDeletion(p0);
      }
    });
    target.signatureView = Utils.findRequiredViewAsType(source, R.id.signature, "field 'signatureView'", ImageView.class);
    // Signature upload shares onResourceUpload with the logo button; the handler receives the clicked
    // view.
    view = Utils.findRequiredView(source, R.id.signature_upload, "field 'signatureUploadButton' and method 'onResourceUpload'");
    target.signatureUploadButton = Utils.castView(view, R.id.signature_upload, "field 'signatureUploadButton'", Button.class);
    signatureUploadView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0
      ) {
        target.onResourceUpload(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.signature_delete, "field 'signatureDeleteButton' and method 'onResourceDeletion'");
    target.signatureDeleteButton = Utils.castView(view, R.id.signature_delete, "field 'signatureDeleteButton'", Button.class);
    signatureDeleteView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0
      ) {
        target.onResourceDeletion(p0);
      }
    });
    target.emailEditor = Utils.findRequiredViewAsType(source, R.id.editEmail, "field 'emailEditor'", EditText.class);
    target.passwordEditor = Utils.findRequiredViewAsType(source, R.id.editPassword, "field 'passwordEditor'", EditText.class);
    target.organizationNameEditor = Utils.findRequiredViewAsType(source, R.id.editOrganizationName, "field 'organizationNameEditor'", EditText.class);
    // The spinner field is typed as the app's WorkingSpinner, so a layout with a plain Spinner at
    // this id fails the type check.
    target.organizationSizeSpinner = Utils.findRequiredViewAsType(source, R.id.editOrganizationSizeSpinner, "field 'organizationSizeSpinner'", WorkingSpinner.class);
    // Bound with a checked-change listener instead of a click listener, so the handler also runs
    // when the checked state changes in code.
    view = Utils.findRequiredView(source, R.id.communications_opt_in, "field 'communicationsOptIn' and method 'onCommunicationsOptInChanged'");
    target.communicationsOptIn = Utils.castView(view, R.id.communications_opt_in, "field 'communicationsOptIn'", CheckBox.class);
    communicationsOptInView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        // The new checked value p1 is not passed on; the handler must read it from the CheckBox,
        // which is cast from p0 and throws if it is not one.
        target.onCommunicationsOptInChanged(Utils.<CheckBox>castParam(p0, "onCheckedChanged", 0, "onCommunicationsOptInChanged", 0, CheckBox.class));
      }
    });
    // Bound only to a method, so target gets no field for this button; the view is kept here just
    // to detach its listener.
    view = Utils.findRequiredView(source, R.id.retry_user_refresh, "method 'onRetryClicked'");
    retryUserRefreshView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0
      ) {
        target.onRetryClicked();
      }
    });
    // The three edit buttons are method-only bindings whose handlers take no arguments, so the
    // clicked view is discarded.
    view = Utils.findRequiredView(source, R.id.editEmailButton, "method 'onEditEmailButtonClicked'");
    editEmailButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0
      ) {
        target.onEditEmailButtonClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.editPasswordButton, "method 'onEditPasswordButtonClicked'");
    editPasswordButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0
      ) {
        target.onEditPasswordButtonClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.editOrganizationNameButton, "method 'onEditOrganizationNameButtonClicked'");
    editOrganizationNameButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0
      ) {
        target.onEditOrganizationNameButtonClicked();
      }
    });
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second call, or a call after unbind has finished, throws instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Nulls every field the constructor set on target, so that the activity drops its references
    // to these views.
    target.errorSwitcher = null;
    target.logoView = null;
    target.logoUploadButton = null;
    target.logoDeleteButton = null;
    target.signatureView = null;
    target.signatureUploadButton = null;
    target.signatureDeleteButton = null;
    target.emailEditor = null;
    target.passwordEditor = null;
    target.organizationNameEditor = null;
    target.organizationSizeSpinner = null;
    target.communicationsOptIn = null;

    // Listeners are removed before the view references are dropped, so the views no longer call
    // back into target.
    logoUploadView.setOnClickListener(null);
    logoUploadView = null;
    logoDeleteView.setOnClickListener(null);
    logoDeleteView = null;
    signatureUploadView.setOnClickListener(null);
    signatureUploadView = null;
    signatureDeleteView.setOnClickListener(null);
    signatureDeleteView = null;
    ((CompoundButton) communicationsOptInView).setOnCheckedChangeListener(null);
    communicationsOptInView = null;
    retryUserRefreshView.setOnClickListener(null);
    retryUserRefreshView = null;
    editEmailButtonView.setOnClickListener(null);
    editEmailButtonView = null;
    editPasswordButtonView.setOnClickListener(null);
    editPasswordButtonView = null;
    editOrganizationNameButtonView.setOnClickListener(null);
    editOrganizationNameButtonView = null;

    // Cleared last, so that the guard above rejects any later call.
    this.target = null;
  }
}
