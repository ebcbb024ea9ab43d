/*
 * Binds the registration fragment's views by resource id and connects their listeners to the
 * fragment's handler methods, using ButterKnife's Finder and Injector. inject looks up each
 * required view in source, assigns it to the matching field through castView, and then attaches
 * listeners that forward to target. The name fields and the password field forward only their
 * onTextChanged events. The email field also passes on its current text. The password field gets
 * an editor-action listener, the visibility toggle a checked-change listener, and the three
 * buttons get debouncing click listeners. reset nulls every view field that inject assigned.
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

import com.vallavio.R;

public class RegistrationFragment$$ViewInjector<T extends com.vallavio.ui.login.RegistrationFragment> implements ButterKnife.Injector<T> {
  /**
   * target is final so the anonymous listeners can call its methods after inject returns. Each
   * description string names the field or method that needs the id, and is used in the error
   * raised when source lacks that view.
   */
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The local view is reused for every lookup. The listener calls that follow each lookup must
    // therefore stay directly after it, so they attach to the view just found.
    view = (View) finder.findRequiredView(source, R.id.et_first_name, "field 'firstName' and method 'onFirstNameTextChanged'");
    target.firstName = finder.castView(view, R.id.et_first_name, "field 'firstName'");
    ((TextView) view).addTextChangedListener(new TextWatcher() {
      // Only onTextChanged forwards, and beforeTextChanged and afterTextChanged do nothing.
      // onFirstNameTextChanged takes no arguments, so the new text itself is dropped here.
      @Override public void onTextChanged(
          CharSequence p0,
          int p1,
          int p2,
          int p3
      ) {
        target.onFirstNameTextChanged();
      }
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }
      @Override public void afterTextChanged(Editable s) {
      }
    });
    view = (View) finder.findRequiredView(source, R.id.tv_first_name_error, "field 'firstNameValidationError'");
    target.firstNameValidationError = finder.castView(view, R.id.tv_first_name_error, "field 'firstNameValidationError'");
    view = (View) finder.findRequiredView(source, R.id.et_last_name, "field 'lastName' and method 'onLastNameTextChanged'");
    target.lastName = finder.castView(view, R.id.et_last_name, "field 'lastName'");
    ((TextView) view).addTextChangedListener(new TextWatcher() {
      @Override public void onTextChanged(
          CharSequence p0,
          int p1,
          int p2,
          int p3
      ) {
        target.onLastNameTextChanged();
      }
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }
      @Override public void afterTextChanged(Editable s) {
      }
    });
    view = (View) finder.findRequiredView(source, R.id.tv_last_name_error, "field 'lastNameValidationError'");
    target.lastNameValidationError = finder.castView(view, R.id.tv_last_name_error, "field 'lastNameValidationError'");
    view = (View) finder.findRequiredView(source, R.id.et_email, "field 'email' and method 'onEmailTextChanged'");
    target.email = finder.castView(view, R.id.et_email, "field 'email'");
    ((TextView) view).addTextChangedListener(new TextWatcher() {
      @Override public void onTextChanged(
          CharSequence p0,
          int p1,
          int p2,
          int p3
      ) {
        // Unlike the name and password watchers, the email watcher passes p0, the field's whole
        // current text, on to the handler.
        target.onEmailTextChanged(p0);
      }
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }
      @Override public void afterTextChanged(Editable s) {
      }
    });
    view = (View) finder.findRequiredView(source, R.id.tv_email_error, "field 'emailValidationError'");
    target.emailValidationError = finder.castView(view, R.id.tv_email_error, "field 'emailValidationError'");
    // passwordContainer is declared as a plain View, so the found view is assigned directly,
    // without castView.
    view = (View) finder.findRequiredView(source, R.id.lyt_password_container, "field 'passwordContainer'");
    target.passwordContainer = view;
    // Three bindings share this one view: the password field, its editor-action handler and its
    // text-change handler.
    view = (View) finder.findRequiredView(source, R.id.et_password, "field 'password', method 'onDonePressed', and method 'onPasswordTextChanged'");
    target.password = finder.castView(view, R.id.et_password, "field 'password'");
    ((TextView) view).setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override public boolean onEditorAction(TextView p0, int p1, KeyEvent p2) {
        // p1 is the IME action id and p2 the KeyEvent, which may be null. The handler's boolean
        // return tells the TextView whether the action was consumed.
        return target.onDonePressed(p1, p2);
      }
    });
    ((TextView) view).addTextChangedListener(new TextWatcher() {
      @Override public void onTextChanged(
          CharSequence p0,
          int p1,
          int p2,
          int p3
      ) {
        target.onPasswordTextChanged();
      }
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }
      @Override public void afterTextChanged(Editable s) {
      }
    });
    view = (View) finder.findRequiredView(source, R.id.tv_password_error, "field 'passwordValidationError'");
    target.passwordValidationError = finder.castView(view, R.id.tv_password_error, "field 'passwordValidationError'");
    view = (View) finder.findRequiredView(source, R.id.tgl_password_visible, "field 'passwordVisibilityToggle' and method 'onPasswordVisibilityChanged'");
    target.passwordVisibilityToggle = finder.castView(view, R.id.tgl_password_visible, "field 'passwordVisibilityToggle'");
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override public void onCheckedChanged(CompoundButton p0, boolean p1) {
        // p1 is the toggle's new checked state, which the handler maps to a visible or hidden
        // password input type.
        target.onPasswordVisibilityChanged(p1);
      }
    });
    // The three buttons have no fields, so only their clicks are wired. ButterKnife's
    // DebouncingOnClickListener ignores further clicks that arrive before the first one has been
    // handled.
    view = (View) finder.findRequiredView(source, R.id.btn_terms, "method 'terms'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.terms();
        }
      });
    view = (View) finder.findRequiredView(source, R.id.btn_privacy, "method 'privacy'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.privacy();
        }
      });
    view = (View) finder.findRequiredView(source, R.id.btn_register, "method 'register'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.register();
        }
      });
  }

  /**
   * Clears only the ten view fields. The listeners set in inject stay attached to the views
   * themselves.
   */
  @Override public void reset(T target) {
    target.firstName = null;
    target.firstNameValidationError = null;
    target.lastName = null;
    target.lastNameValidationError = null;
    target.email = null;
    target.emailValidationError = null;
    target.passwordContainer = null;
    target.password = null;
    target.passwordValidationError = null;
    target.passwordVisibilityToggle = null;
  }
}
