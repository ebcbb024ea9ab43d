/*
 * Binds the settings screen's views to the activity's fields and connects its click handlers.
 * inject looks up each numeric id in source through the Finder, casts the view to the field's type
 * and stores it on target. For views that have a handler, it attaches a listener that calls the
 * matching target method. reset clears only the stored fields and leaves the listeners on the
 * views.
 */
package com.vallavio.ui.activity;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

/**
 * Generated class from Butter Knife. Do not modify!
 */
public class SettingsFragmentActivity$$ViewInjector<T extends SettingsFragmentActivity> implements ButterKnife.Injector<T> {
  /**
   * findRequiredView throws with the description string in its message when an id is absent from
   * source, so every listed view must exist in the layout or injection stops at the first missing
   * one; fields assigned before that failure remain set.
   */
  public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    // One variable serves every lookup, so each listener is attached right after its own lookup,
    // while view still refers to that view.
    View view;
    view = finder.findRequiredView(source, 2131821100, "field 'mAppVersionTextView'");
    // castView casts the found view to the declared field type, TextView here; a view of another
    // type fails with the same description in the message.
    target.mAppVersionTextView = finder.castView(view, 2131821100, "field 'mAppVersionTextView'");
    view = finder.findRequiredView(source, 2131821085, "field 'mPINCheckBox'");
    target.mPINCheckBox = finder.castView(view, 2131821085, "field 'mPINCheckBox'");
    view = finder.findRequiredView(source, 2131821089, "field 'mPROXYCheckBox'");
    target.mPROXYCheckBox = finder.castView(view, 2131821089, "field 'mPROXYCheckBox'");
    view = finder.findRequiredView(source, 2131821087, "field 'mFingerPrintCheckBox'");
    target.mFingerPrintCheckBox = finder.castView(view, 2131821087, "field 'mFingerPrintCheckBox'");
    // A single lookup serves both a field and a click handler, so the description names both; the
    // same view is cast for the field and then given the listener.
    view = finder.findRequiredView(source, 2131821086, "field 'mFingerPrintLayout' and method 'onFingerPrintSettings'");
    target.mFingerPrintLayout = finder.castView(view, 2131821086, "field 'mFingerPrintLayout'");
    // DebouncingOnClickListener ignores clicks that arrive while it is disabled after an earlier
    // click, so a fast double tap reaches onFingerPrintSettings once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onFingerPrintSettings();
        }
      });
    view = finder.findRequiredView(source, 2131821083, "field 'mSharemeCheckBox'");
    target.mSharemeCheckBox = finder.castView(view, 2131821083, "field 'mSharemeCheckBox'");
    view = finder.findRequiredView(source, 2131821092, "field 'mRadioAlways'");
    target.mRadioAlways = finder.castView(view, 2131821092, "field 'mRadioAlways'");
    view = finder.findRequiredView(source, 2131821093, "field 'mRadioAsk'");
    target.mRadioAsk = finder.castView(view, 2131821093, "field 'mRadioAsk'");
    view = finder.findRequiredView(source, 2131821094, "field 'mRadioNever'");
    target.mRadioNever = finder.castView(view, 2131821094, "field 'mRadioNever'");
    view = finder.findRequiredView(source, 2131821097, "field 'mCrashLayout'");
    target.mCrashLayout = finder.castView(view, 2131821097, "field 'mCrashLayout'");
    view = finder.findRequiredView(source, 2131821096, "field 'mRecentItemsLimit'");
    target.mRecentItemsLimit = finder.castView(view, 2131821096, "field 'mRecentItemsLimit'");
    view = finder.findRequiredView(source, 2131821090, "field 'mAwakeLayout'");
    target.mAwakeLayout = finder.castView(view, 2131821090, "field 'mAwakeLayout'");
    // The awake checkbox is the second view that is both stored and clickable; its click only runs
    // onAwakeSettings, and the checkbox's own checked toggle is left to the widget.
    view = finder.findRequiredView(source, 2131821091, "field 'mAwakeCheckBox' and method 'onAwakeSettings'");
    target.mAwakeCheckBox = finder.castView(view, 2131821091, "field 'mAwakeCheckBox'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onAwakeSettings();
        }
      });
    // From here on each view is only a click target: no field is stored, so reset has nothing to
    // clear for these views.
    view = finder.findRequiredView(source, 2131821103, "method 'onUnlink'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onUnlink();
        }
      });
    view = finder.findRequiredView(source, 2131821102, "method 'onUpload'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onUpload();
        }
      });
    view = finder.findRequiredView(source, 2131821101, "method 'onTerms'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onTerms();
        }
      });
    view = finder.findRequiredView(source, 2131821084, "method 'onPinSettings'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onPinSettings();
        }
      });
    view = finder.findRequiredView(source, 2131821088, "method 'onProxySettings'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onProxySettings();
        }
      });
    view = finder.findRequiredView(source, 2131821082, "method 'onSharemeSettings'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onSharemeSettings();
        }
      });
    view = finder.findRequiredView(source, 2131821095, "method 'onRecentItemsLimitSettings'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onRecentItemsLimitSettings();
        }
      });
    view = finder.findRequiredView(source, 2131821098, "method 'onCrashNow'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onCrashNow();
        }
      });
    view = finder.findRequiredView(source, 2131821099, "method 'onCrashStart'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onCrashStart();
        }
      });
  }

  /**
   * Nulls the thirteen fields set in inject so the activity no longer holds view references; the
   * click listeners stay on the views and keep their reference to target.
   */
  @Override public void reset(T target) {
    target.mAppVersionTextView = null;
    target.mPINCheckBox = null;
    target.mPROXYCheckBox = null;
    target.mFingerPrintCheckBox = null;
    target.mFingerPrintLayout = null;
    target.mSharemeCheckBox = null;
    target.mRadioAlways = null;
    target.mRadioAsk = null;
    target.mRadioNever = null;
    target.mCrashLayout = null;
    target.mRecentItemsLimit = null;
    target.mAwakeLayout = null;
    target.mAwakeCheckBox = null;
  }
}
