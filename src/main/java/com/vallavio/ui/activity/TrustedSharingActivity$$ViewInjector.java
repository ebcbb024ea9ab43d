/*
 * Binds the views of a trusted-sharing screen into the fields of a TrustedSharingActivity and
 * connects some of those views to the activity's handler methods. inject looks up each id through
 * the ButterKnife Finder on the given source, casts the view to the field's type and assigns it on
 * the target. Views that also have a handler get a debounced click listener, a checked-change
 * listener or a text watcher that forwards to the target. reset sets back to null every field that
 * inject assigned, so inject has to run before the activity reads these fields. The description
 * string passed with each lookup only names the field or method in the error raised when a
 * required view is missing or has the wrong type.
 */
package com.vallavio.ui.activity;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.vallavio.R;

/**
 * The type parameter lets the same injector fill TrustedSharingActivity or any subclass of it.
 * Because fields are written directly, they must be visible from this package and cannot be
 * private.
 */
public class TrustedSharingActivity$$ViewInjector<T extends TrustedSharingActivity> implements ButterKnife.Injector<T> {
  /**
   * source is the object the Finder searches for ids. The single local view variable is reused for
   * every lookup, so each listener is attached right after its own lookup and before the variable
   * is reassigned.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws when the id is absent, so a layout missing any of these ids fails
    // during inject instead of leaving a null field for later.
    view = finder.findRequiredView(source, R.id.viewpager, "field 'mViewPager'");
    // castView converts the found view to the declared field type. A view of the wrong class fails
    // here with the field name in the message.
    target.mViewPager = finder.castView(view, R.id.viewpager, "field 'mViewPager'");
    view = finder.findRequiredView(source, R.id.indicator, "field 'mViewPagerIndicator'");
    target.mViewPagerIndicator = finder.castView(view, R.id.indicator, "field 'mViewPagerIndicator'");
    view = finder.findRequiredView(source, R.id.searchView, "field 'mContactsCompletionView'");
    target.mContactsCompletionView = finder.castView(view, R.id.searchView, "field 'mContactsCompletionView'");
    view = finder.findRequiredView(source, R.id.requireLogin, "field 'requireLogin'");
    target.requireLogin = finder.castView(view, R.id.requireLogin, "field 'requireLogin'");
    view = finder.findRequiredView(source, R.id.requireAccessCode, "field 'requireAccessCode'");
    target.requireAccessCode = finder.castView(view, R.id.requireAccessCode, "field 'requireAccessCode'");
    view = finder.findRequiredView(source, R.id.expire_share_after, "field 'expireShareAfter'");
    target.expireShareAfter = finder.castView(view, R.id.expire_share_after, "field 'expireShareAfter'");
    view = finder.findRequiredView(source, R.id.replySecurely, "field 'replySecurely'");
    target.replySecurely = finder.castView(view, R.id.replySecurely, "field 'replySecurely'");
    view = finder.findRequiredView(source, R.id.messageOwer, "field 'messageOwer'");
    target.messageOwer = finder.castView(view, R.id.messageOwer, "field 'messageOwer'");
    view = finder.findRequiredView(source, R.id.cuSwitch, "field 'cuSwitch'");
    target.cuSwitch = finder.castView(view, R.id.cuSwitch, "field 'cuSwitch'");
    view = finder.findRequiredView(source, R.id.cuLayout, "field 'cuLayout'");
    target.cuLayout = finder.castView(view, R.id.cuLayout, "field 'cuLayout'");
    view = finder.findRequiredView(source, R.id.cuRadioGroup, "field 'cuRadioGroup'");
    target.cuRadioGroup = finder.castView(view, R.id.cuRadioGroup, "field 'cuRadioGroup'");
    // The description names both the field and the handler method, so an error for a missing view
    // reports that both depend on this id.
    view = finder.findRequiredView(source, R.id.mCUAllRadioButton, "field 'mCUAllRadioButton' and method 'onCUAllClicked'");
    target.mCUAllRadioButton = finder.castView(view, R.id.mCUAllRadioButton, "field 'mCUAllRadioButton'");
    // DebouncingOnClickListener ignores further clicks until the current one has been handled, so
    // a fast double tap calls onCUAllClicked only once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          // The clicked view p0 is dropped because onCUAllClicked takes no arguments.
          target.onCUAllClicked();
        }
      });
    // Each of the four cu radio buttons is kept in a field and also routes clicks to its own
    // handler. Because these are click listeners, only taps and performClick reach the handlers,
    // not setChecked calls from code.
    view = finder.findRequiredView(source, R.id.mCURootOnlyRadioButton, "field 'mCURootOnlyRadioButton' and method 'onCURootOnlyClicked'");
    target.mCURootOnlyRadioButton = finder.castView(view, R.id.mCURootOnlyRadioButton, "field 'mCURootOnlyRadioButton'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onCURootOnlyClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.mCURootSubRadioButton, "field 'mCURootSubRadioButton' and method 'onCURootSubClicked'");
    target.mCURootSubRadioButton = finder.castView(view, R.id.mCURootSubRadioButton, "field 'mCURootSubRadioButton'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onCURootSubClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.mCUSelectRadioButton, "field 'mCUSelectRadioButton' and method 'onCUSelectClicked'");
    target.mCUSelectRadioButton = finder.castView(view, R.id.mCUSelectRadioButton, "field 'mCUSelectRadioButton'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onCUSelectClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.share_after, "field 'shareAfter'");
    target.shareAfter = finder.castView(view, R.id.share_after, "field 'shareAfter'");
    view = finder.findRequiredView(source, R.id.accessCodeEditText, "field 'enterAccessCode'");
    target.enterAccessCode = finder.castView(view, R.id.accessCodeEditText, "field 'enterAccessCode'");
    view = finder.findRequiredView(source, R.id.touSwitch, "field 'touSwitch'");
    target.touSwitch = finder.castView(view, R.id.touSwitch, "field 'touSwitch'");
    view = finder.findRequiredView(source, R.id.touRadioGroup, "field 'touRadioGroup'");
    target.touRadioGroup = finder.castView(view, R.id.touRadioGroup, "field 'touRadioGroup'");
    view = finder.findRequiredView(source, R.id.customMessage, "field 'customMessage'");
    target.customMessage = finder.castView(view, R.id.customMessage, "field 'customMessage'");
    view = finder.findRequiredView(source, R.id.view, "field 'view'");
    target.view = finder.castView(view, R.id.view, "field 'view'");
    view = finder.findRequiredView(source, R.id.edit, "field 'edit'");
    target.edit = finder.castView(view, R.id.edit, "field 'edit'");
    // download is the only checkbox-style option here with a handler. The handler is attached as a
    // checked-change listener rather than a click listener.
    view = finder.findRequiredView(source, R.id.download, "field 'download' and method 'onDownloadCheckedChanged'");
    target.download = finder.castView(view, R.id.download, "field 'download'");
    ((CompoundButton) view).setOnCheckedChangeListener(
      new CompoundButton.OnCheckedChangeListener() {
        @Override public void onCheckedChanged(
          android.widget.CompoundButton p0,
          boolean p1
        ) {
          // onCheckedChanged runs on every change of checked state, including setChecked from
          // code, and is not debounced. Only the new state p1 is forwarded; the button itself is
          // dropped.
          target.onDownloadCheckedChanged(p1);
        }
      });
    view = finder.findRequiredView(source, R.id.watermark, "field 'watermark'");
    target.watermark = finder.castView(view, R.id.watermark, "field 'watermark'");
    view = finder.findRequiredView(source, R.id.delete, "field 'delete'");
    target.delete = finder.castView(view, R.id.delete, "field 'delete'");
    view = finder.findRequiredView(source, R.id.emailAccessCode, "field 'emailAccessCode'");
    target.emailAccessCode = finder.castView(view, R.id.emailAccessCode, "field 'emailAccessCode'");
    // Because the new state is forwarded, onFirstAccessClicked also runs with false when this
    // radio button loses its check to another button in its group.
    view = finder.findRequiredView(source, R.id.mFirstAccessRadioButton, "field 'mFirstAccessRadioButton' and method 'onFirstAccessClicked'");
    target.mFirstAccessRadioButton = finder.castView(view, R.id.mFirstAccessRadioButton, "field 'mFirstAccessRadioButton'");
    ((CompoundButton) view).setOnCheckedChangeListener(
      new CompoundButton.OnCheckedChangeListener() {
        @Override public void onCheckedChanged(
          android.widget.CompoundButton p0,
          boolean p1
        ) {
          target.onFirstAccessClicked(p1);
        }
      });
    // mOneDayRadioButton and mOneWeekRadioButton only get fields and no listener. The activity
    // must read their state itself.
    view = finder.findRequiredView(source, R.id.mOneDayRadioButton, "field 'mOneDayRadioButton'");
    target.mOneDayRadioButton = finder.castView(view, R.id.mOneDayRadioButton, "field 'mOneDayRadioButton'");
    view = finder.findRequiredView(source, R.id.mOneWeekRadioButton, "field 'mOneWeekRadioButton'");
    target.mOneWeekRadioButton = finder.castView(view, R.id.mOneWeekRadioButton, "field 'mOneWeekRadioButton'");
    // Unlike mFirstAccessRadioButton, this button uses a click listener, so
    // onOtherExpirationClicked runs on taps but not when its checked state is changed from code.
    view = finder.findRequiredView(source, R.id.mOtherRadioButton, "field 'mOtherRadioButton' and method 'onOtherExpirationClicked'");
    target.mOtherRadioButton = finder.castView(view, R.id.mOtherRadioButton, "field 'mOtherRadioButton'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onOtherExpirationClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.mTouOnceRadioButton, "field 'mTouOnceRadioButton'");
    target.mTouOnceRadioButton = finder.castView(view, R.id.mTouOnceRadioButton, "field 'mTouOnceRadioButton'");
    view = finder.findRequiredView(source, R.id.mTouEveryTimeRadioButton, "field 'mTouEveryTimeRadioButton'");
    target.mTouEveryTimeRadioButton = finder.castView(view, R.id.mTouEveryTimeRadioButton, "field 'mTouEveryTimeRadioButton'");
    view = finder.findRequiredView(source, R.id.mShareOptionTextView, "field 'mShareOptionTextView'");
    target.mShareOptionTextView = finder.castView(view, R.id.mShareOptionTextView, "field 'mShareOptionTextView'");
    view = finder.findRequiredView(source, R.id.mShareOptionImageView, "field 'mShareOptionImageView'");
    target.mShareOptionImageView = finder.castView(view, R.id.mShareOptionImageView, "field 'mShareOptionImageView'");
    view = finder.findRequiredView(source, R.id.mOptionsLayout, "field 'mOptionsLayout'");
    target.mOptionsLayout = finder.castView(view, R.id.mOptionsLayout, "field 'mOptionsLayout'");
    // The whole layout is clickable and calls onSelectOptionLayoutClicked. The field keeps the
    // lowercase s of its id as it stands.
    view = finder.findRequiredView(source, R.id.mselectOptionLayout, "field 'mselectOptionLayout' and method 'onSelectOptionLayoutClicked'");
    target.mselectOptionLayout = finder.castView(view, R.id.mselectOptionLayout, "field 'mselectOptionLayout'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onSelectOptionLayoutClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.mCustomPresentLayout, "field 'mCustomPresentLayout'");
    target.mCustomPresentLayout = finder.castView(view, R.id.mCustomPresentLayout, "field 'mCustomPresentLayout'");
    // The text watcher forwards only onTextChanged and passes no text. onCustomPresentTextChanged
    // therefore runs on every edit, including setText from code, and must read the field to get
    // the current value.
    view = finder.findRequiredView(source, R.id.mCustomPresentEditText, "field 'mCustomPresentEditText' and method 'onCustomPresentTextChanged'");
    target.mCustomPresentEditText = finder.castView(view, R.id.mCustomPresentEditText, "field 'mCustomPresentEditText'");
    ((TextView) view).addTextChangedListener(
      new TextWatcher() {
        @Override public void onTextChanged(
          CharSequence p0,
          int p1,
          int p2,
          int p3
        ) {
          target.onCustomPresentTextChanged();
        }

        // TextWatcher requires all three callbacks. beforeTextChanged and afterTextChanged are
        // left empty, so nothing runs before an edit or after it is applied.
        @Override public void beforeTextChanged(
          CharSequence p0,
          int p1,
          int p2,
          int p3
        ) {
        }

        @Override public void afterTextChanged(
          Editable p0
        ) {
        }
      });
    view = finder.findRequiredView(source, R.id.mSavePresetButton, "field 'mSavePresetButton' and method 'onSavePresetButton'");
    target.mSavePresetButton = finder.castView(view, R.id.mSavePresetButton, "field 'mSavePresetButton'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onSavePresetButton();
        }
      });
    // customizeImageButton, addContacts and showHideAccessCodeLabel get a click listener but no
    // field. The activity only reaches these views through their handlers.
    view = finder.findRequiredView(source, R.id.customizeImageButton, "method 'onCustomizeImageButtonClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onCustomizeImageButtonClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.addContacts, "method 'onAddContactsClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onAddContactsClick();
        }
      });
    view = finder.findRequiredView(source, R.id.showHideAccessCodeLabel, "method 'onShowHideAccessCodeClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          // This is the only click handler that receives the clicked view, passed through as p0.
          target.onShowHideAccessCodeClick(
            p0
          );
        }
      });
    // listOf wraps the single found view in a list, because these fields hold groups of views.
    // Each of the three lists has exactly one element here.
    target.accessCode = finder.listOf(
        (android.view.View) finder.findRequiredView(source, R.id.accessCode, "field 'accessCode'")
    );
    target.shareAfterContainer = finder.listOf(
        (android.view.View) finder.findRequiredView(source, R.id.shareAfterContainer, "field 'shareAfterContainer'")
    );
    target.touLinearLayout = finder.listOf(
        (android.view.View) finder.findRequiredView(source, R.id.touLinearLayout, "field 'touLinearLayout'")
    );
  }

  /**
   * Sets each field assigned by inject back to null, including the three lists. It does not touch
   * the views, so the listeners attached in inject stay on them.
   */
  @Override public void reset(T target) {
    target.mViewPager = null;
    target.mViewPagerIndicator = null;
    target.mContactsCompletionView = null;
    target.requireLogin = null;
    target.requireAccessCode = null;
    target.expireShareAfter = null;
    target.replySecurely = null;
    target.messageOwer = null;
    target.cuSwitch = null;
    target.cuLayout = null;
    target.cuRadioGroup = null;
    target.mCUAllRadioButton = null;
    target.mCURootOnlyRadioButton = null;
    target.mCURootSubRadioButton = null;
    target.mCUSelectRadioButton = null;
    target.shareAfter = null;
    target.enterAccessCode = null;
    target.touSwitch = null;
    target.touRadioGroup = null;
    target.customMessage = null;
    target.view = null;
    target.edit = null;
    target.download = null;
    target.watermark = null;
    target.delete = null;
    target.emailAccessCode = null;
    target.mFirstAccessRadioButton = null;
    target.mOneDayRadioButton = null;
    target.mOneWeekRadioButton = null;
    target.mOtherRadioButton = null;
    target.mTouOnceRadioButton = null;
    target.mTouEveryTimeRadioButton = null;
    target.mShareOptionTextView = null;
    target.mShareOptionImageView = null;
    target.mOptionsLayout = null;
    target.mselectOptionLayout = null;
    target.mCustomPresentLayout = null;
    target.mCustomPresentEditText = null;
    target.mSavePresetButton = null;
    target.accessCode = null;
    target.shareAfterContainer = null;
    target.touLinearLayout = null;
  }
}
