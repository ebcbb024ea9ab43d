/*
 * Binds each view field of a FileListAdapter.ViewHolder to the child view with the matching
 * resource id, and later clears those fields. inject looks up all twelve ids through the Finder,
 * which fails with an error naming the field when an id is missing from the row, and casts each
 * view to its field's type. reset nulls the same twelve fields so the holder stops referencing the
 * row's views. ViewHolder's constructor triggers inject through ButterKnife.inject, and the field
 * list here must match the @InjectView fields there.
 */
package com.vallavio.ui.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.vallavio.R;

public class FileListAdapter$ViewHolder$$ViewInjector<T extends FileListAdapter.ViewHolder> implements ButterKnife.Injector<T> {
  /**
   * The third argument of each findRequiredView and castView call is the description used in the
   * failure message, so a bad id or a wrong view type names the field it was meant for.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.mFileNameTextView, "field 'mFileNameTextView'");
    target.mFileNameTextView = finder.castView(view, R.id.mFileNameTextView, "field 'mFileNameTextView'");
    view = finder.findRequiredView(source, R.id.info, "field 'info'");
    target.info = finder.castView(view, R.id.info, "field 'info'");
    view = finder.findRequiredView(source, R.id.mIconImageView, "field 'mIconImageView'");
    target.mIconImageView = finder.castView(view, R.id.mIconImageView, "field 'mIconImageView'");
    view = finder.findRequiredView(source, R.id.mIsOrganizationImageView, "field 'mIsOrganizationImageView'");
    target.mIsOrganizationImageView = finder.castView(view, R.id.mIsOrganizationImageView, "field 'mIsOrganizationImageView'");
    view = finder.findRequiredView(source, R.id.mSecurityLevelImageView, "field 'mSecurityLevelImageView'");
    target.mSecurityLevelImageView = finder.castView(view, R.id.mSecurityLevelImageView, "field 'mSecurityLevelImageView'");
    view = finder.findRequiredView(source, R.id.mSensitivityLevelImageView, "field 'mSensitivityLevelImageView'");
    target.mSensitivityLevelImageView = finder.castView(view, R.id.mSensitivityLevelImageView, "field 'mSensitivityLevelImageView'");
    view = finder.findRequiredView(source, R.id.mOfflineIcon, "field 'mOfflineIcon'");
    // mOfflineIcon is declared as a plain View, so no cast is needed; mFavouriteIcon below is
    // handled the same way.
    target.mOfflineIcon = view;
    view = finder.findRequiredView(source, R.id.mOfflineImageIcon, "field 'mOfflineImageIcon'");
    target.mOfflineImageIcon = finder.castView(view, R.id.mOfflineImageIcon, "field 'mOfflineImageIcon'");
    view = finder.findRequiredView(source, R.id.mFavouriteIcon, "field 'mFavouriteIcon'");
    target.mFavouriteIcon = view;
    view = finder.findRequiredView(source, R.id.mProgressLayout, "field 'mProgressLayout'");
    target.mProgressLayout = finder.castView(view, R.id.mProgressLayout, "field 'mProgressLayout'");
    view = finder.findRequiredView(source, R.id.mProgressBar, "field 'mProgressBar'");
    target.mProgressBar = finder.castView(view, R.id.mProgressBar, "field 'mProgressBar'");
    view = finder.findRequiredView(source, R.id.mProgressText, "field 'mProgressText'");
    target.mProgressText = finder.castView(view, R.id.mProgressText, "field 'mProgressText'");
  }

  /**
   * Nulls every field set by inject, so a detached row's views are no longer reachable through the
   * holder.
   */
  @Override public void reset(T target) {
    target.mFileNameTextView = null;
    target.info = null;
    target.mIconImageView = null;
    target.mIsOrganizationImageView = null;
    target.mSecurityLevelImageView = null;
    target.mSensitivityLevelImageView = null;
    target.mOfflineIcon = null;
    target.mOfflineImageIcon = null;
    target.mFavouriteIcon = null;
    target.mProgressLayout = null;
    target.mProgressBar = null;
    target.mProgressText = null;
  }
}
