/*
 * Wires a LoginRegisterFragment to its layout. The constructor finds each required view in the
 * source view by resource ID, casts it into the target's matching field, and attaches debounced
 * click listeners that call the target's handler methods. The five clickable views are also kept
 * in private fields so that unbind can detach their listeners later. unbind nulls the target's
 * view fields, clears those listeners and drops the target reference, so a second call throws
 * IllegalStateException.
 */
package com.cytavex.cdmwizard.login;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cytavex.cdmwizard.R;

public class LoginRegisterFragment_ViewBinding<T extends LoginRegisterFragment> implements Unbinder {
  /**
   * The fragment whose fields are filled in. unbind sets it to null, which is how a repeated
   * unbind is detected.
   */
  protected T target;

  /**
   * These listener views are kept only so unbind can remove the click listeners put on them.
   */
  private View forgotPasswordListenerView;

  private View loginListenerView;

  private View registerListenerView;

  /**
   * backToLogin has no field on the target, so this is its only stored reference.
   */
  private View backToLoginListenerView;

  private View createNewAccountListenerView;

  /**
   * findRequiredView throws if the ID is not under source, and castView throws if the view is not
   * of the given class. Binding therefore stops at the first missing or mistyped view, and the
   * description string names the field or method involved.
   */
  public LoginRegisterFragment_ViewBinding(final T target, View source) {
    this.target = target;

    // One variable is reused for every lookup. Each listener field copies it right after its
    // lookup, before it is reassigned.
    View view;
    view = Utils.findRequiredView(source, R.id.loginRegisterEmail, "field 'email'");
    target.email = Utils.castView(view, R.id.loginRegisterEmail, "field 'email'", EditText.class);
    view = Utils.findRequiredView(source, R.id.loginRegisterPassword, "field 'password'");
    target.password = Utils.castView(view, R.id.loginRegisterPassword, "field 'password'", EditText.class);
    view = Utils.findRequiredView(source, R.id.forgot_password, "field 'forgotPassword' and method 'onForgotPasswordClicked'");
    target.forgotPassword = Utils.castView(view, R.id.forgot_password, "field 'forgotPassword'", Button.class);
    forgotPasswordListenerView = view;
    // The debouncing listener ignores clicks that arrive just after one it has handled, so a quick
    // double tap calls onForgotPasswordClicked once.
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onForgotPasswordClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.loginGroup, "field 'loginGroup'");
    target.loginGroup = Utils.castView(view, R.id.loginGroup, "field 'loginGroup'", ViewGroup.class);
    view = Utils.findRequiredView(source, R.id.login, "field 'login' and method 'onLoginButtonClicked'");
    target.login = Utils.castView(view, R.id.login, "field 'login'", Button.class);
    loginListenerView = view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLoginButtonClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.registerGroup, "field 'registerGroup'");
    target.registerGroup = Utils.castView(view, R.id.registerGroup, "field 'registerGroup'", ViewGroup.class);
    view = Utils.findRequiredView(source, R.id.registerName, "field 'name'");
    target.name = Utils.castView(view, R.id.registerName, "field 'name'", EditText.class);
    view = Utils.findRequiredView(source, R.id.registerOrganisation, "field 'organisation'");
    target.organisation = Utils.castView(view, R.id.registerOrganisation, "field 'organisation'", EditText.class);
    view = Utils.findRequiredView(source, R.id.registerOrganizationSizeSpinner, "field 'organizationSize'");
    target.organizationSize = Utils.castView(view, R.id.registerOrganizationSizeSpinner, "field 'organizationSize'", Spinner.class);
    view = Utils.findRequiredView(source, R.id.register, "field 'register' and method 'onRegisterButtonClicked'");
    target.register = Utils.castView(view, R.id.register, "field 'register'", Button.class);
    registerListenerView = view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRegisterButtonClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.communications_opt_in, "field 'communicationsOptIn'");
    target.communicationsOptIn = Utils.castView(view, R.id.communications_opt_in, "field 'communicationsOptIn'", CheckBox.class);
    view = Utils.findRequiredView(source, R.id.agreeWithTos, "field 'agreeWithTos'");
    target.agreeWithTos = Utils.castView(view, R.id.agreeWithTos, "field 'agreeWithTos'", CheckBox.class);
    // backToLogin and createNewAccount are bound only for clicks, and no target field receives
    // them.
    view = Utils.findRequiredView(source, R.id.backToLogin, "method 'onBackToLoginButtonClicked'");
    backToLoginListenerView = view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBackToLoginButtonClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.createNewAccount, "method 'onCreateNewAccountButtonClicked'");
    createNewAccountListenerView = view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCreateNewAccountButtonClicked();
      }
    });
  }

  @Override
  public void unbind() {
    T target = this.target;
    // The last step below nulls this.target, so a second call fails here before it reaches the
    // listener fields, which are already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.email = null;
    target.password = null;
    target.forgotPassword = null;
    target.loginGroup = null;
    target.login = null;
    target.registerGroup = null;
    target.name = null;
    target.organisation = null;
    target.organizationSize = null;
    target.register = null;
    target.communicationsOptIn = null;
    target.agreeWithTos = null;

    // The anonymous listeners capture the target, so removing them stops the views from keeping
    // the fragment reachable.
    forgotPasswordListenerView.setOnClickListener(null);
    forgotPasswordListenerView = null;
    loginListenerView.setOnClickListener(null);
    loginListenerView = null;
    registerListenerView.setOnClickListener(null);
    registerListenerView = null;
    backToLoginListenerView.setOnClickListener(null);
    backToLoginListenerView = null;
    createNewAccountListenerView.setOnClickListener(null);
    createNewAccountListenerView = null;

    this.target = null;
  }
}
