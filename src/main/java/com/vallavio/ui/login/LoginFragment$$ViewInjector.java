/*
 * Binds the login screen's views and their event handlers to a LoginFragment. inject looks up each
 * required view in source by its resource id through the Finder, casts it and stores it on the
 * target's field, then attaches listeners that forward editor actions, text changes, checked
 * changes and clicks to the target's handler methods. Handlers fire only on later user input, so
 * every field is set by the time any handler reads it. reset clears the stored view fields so the
 * target stops holding the view hierarchy.
 */
package com.vallavio.ui.login;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

public class LoginFragment$$ViewInjector<T extends LoginFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails rather than returning null when the id is missing; the description
    // names every field and method bound to the view so the failure message says what was being
    // bound.
    view = finder.findRequiredView(source, 2131820970, "field 'form'");
    target.form = finder.castView(view, 2131820970, "field 'form'");
    view = finder.findRequiredView(source, 2131820971, "field 'email', method 'onEmailDonePressed', and method 'onEmailTextChanged'");
    target.email = finder.castView(view, 2131820971, "field 'email'");
    ((TextView) view).setOnEditorActionListener(
      new TextView.OnEditorActionListener() {
        // Only the action id and key event are forwarded; the handler's boolean result tells the
        // TextView whether the action was consumed.
        @Override public boolean onEditorAction(TextView p0, int p1, KeyEvent p2) {
          return target.onEmailDonePressed(p1, p2);
        }
      });
    ((TextView) view).addTextChangedListener(
      new TextWatcher() {
        // Only onTextChanged forwards, passing the current text on every edit so the fragment can
        // clear errors and start a single sign-on check for the address.
        @Override public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
          target.onEmailTextChanged(p0);
        }
        @Override public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
        }
        @Override public void afterTextChanged(Editable p0) {
        }
      });
    view = finder.findRequiredView(source, 2131820972, "field 'emailValidationError'");
    target.emailValidationError = finder.castView(view, 2131820972, "field 'emailValidationError'");
    // The container is stored as a plain View, so it needs no cast.
    view = finder.findRequiredView(source, 2131820973, "field 'passwordContainer'");
    target.passwordContainer = view;
    view = finder.findRequiredView(source, 2131820974, "field 'password', method 'onPasswordDonePressed', and method 'onPasswordTextChanged'");
    target.password = finder.castView(view, 2131820974, "field 'password'");
    ((TextView) view).setOnEditorActionListener(
      new TextView.OnEditorActionListener() {
        @Override public boolean onEditorAction(TextView p0, int p1, KeyEvent p2) {
          return target.onPasswordDonePressed(p1, p2);
        }
      });
    ((TextView) view).addTextChangedListener(
      new TextWatcher() {
        @Override public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
          // The password handler takes no text; it only clears the error state.
          target.onPasswordTextChanged();
        }
        @Override public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
        }
        @Override public void afterTextChanged(Editable p0) {
        }
      });
    view = finder.findRequiredView(source, 2131820976, "field 'passwordValidationError'");
    target.passwordValidationError = finder.castView(view, 2131820976, "field 'passwordValidationError'");
    view = finder.findRequiredView(source, 2131820975, "field 'passwordVisibilityToggle' and method 'onPasswordVisibilityChanged'");
    target.passwordVisibilityToggle = finder.castView(view, 2131820975, "field 'passwordVisibilityToggle'");
    ((CompoundButton) view).setOnCheckedChangeListener(
      new CompoundButton.OnCheckedChangeListener() {
        // p1 is the new checked state, which the fragment treats as whether the password should be
        // shown.
        @Override public void onCheckedChanged(CompoundButton p0, boolean p1) {
          target.onPasswordVisibilityChanged(p1);
        }
      });
    view = finder.findRequiredView(source, 2131820979, "field 'forgotPassword' and method 'handleForgotPasswordClick'");
    target.forgotPassword = view;
    // DebouncingOnClickListener ignores further clicks until it re-enables itself on the main
    // thread, so a double tap leads to one handler call.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.handleForgotPasswordClick();
        }
      });
    view = finder.findRequiredView(source, 2131820977, "field 'login' and method 'login'");
    target.login = finder.castView(view, 2131820977, "field 'login'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.login();
        }
      });
    // The single sign-on button only gets a click handler and no field; the fragment looks it up
    // itself in onCreateView.
    view = finder.findRequiredView(source, 2131820978, "method 'ssologin'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.ssologin();
        }
      });
  }

  /**
   * ssoLogin is not cleared here because it is not bound by inject.
   */
  @Override public void reset(T target) {
    target.form = null;
    target.email = null;
    target.emailValidationError = null;
    target.passwordContainer = null;
    target.password = null;
    target.passwordValidationError = null;
    target.passwordVisibilityToggle = null;
    target.forgotPassword = null;
    target.login = null;
  }
}
