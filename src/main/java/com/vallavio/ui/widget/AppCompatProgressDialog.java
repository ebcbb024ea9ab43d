/*
 * Builds its content in onCreate from the style chosen beforehand, then lets AlertDialog build the
 * rest. Every setter stores its value in a field and also pushes it to the views once they exist,
 * so it works both before and after show. onProgressChanged refreshes the count and percentage
 * texts, and only the horizontal style has them. The style has to be set before the dialog is
 * first created, because the layout is chosen only once in onCreate.
 */
package com.vallavio.ui.widget;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.NumberFormat;

/**
 * The platform ProgressDialog on top of the AppCompat AlertDialog, so it takes the app's dialog
 * theme. Style 0 is a spinner beside the message, style 1 a horizontal bar with the count and
 * percentage under it.
 */
public class AppCompatProgressDialog extends AlertDialog {

    public static final int STYLE_SPINNER = 0;
    public static final int STYLE_HORIZONTAL = 1;

    /**
     * Read in onCreate and onProgressChanged; changing it after creation does not rebuild the
     * layout.
     */
    private int mProgressStyle = STYLE_SPINNER;
    private ProgressBar mProgress;
    private TextView mMessageView;
    private TextView mProgressNumber;
    private TextView mProgressPercent;

    private CharSequence mMessage;
    private int mMax = 100;
    private int mProgressVal;
    private boolean mIndeterminate;
    /**
     * String.format pattern applied to (progress, max). With 7 of 9 it gives "7/ 9", because %2d
     * pads the max to two characters.
     */
    private String mProgressNumberFormat = "%1d/%2d";
    /**
     * Its fraction digits are set to zero in the constructor, so a ratio of 1/3 shows as a whole
     * percent, "33%" in a US locale.
     */
    private NumberFormat mProgressPercentFormat = NumberFormat.getPercentInstance();

    public AppCompatProgressDialog(Context context) {
        super(context);
        mProgressPercentFormat.setMaximumFractionDigits(0);
    }

    /**
     * Shows a dialog with no progress value that the user cannot dismiss, in the default spinner
     * style.
     */
    public static AppCompatProgressDialog show(Context context, CharSequence title, CharSequence message) {
        AppCompatProgressDialog dialog = new AppCompatProgressDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Context context = getContext();
        // 20dp converted to pixels; it serves as the outer padding and, in the spinner style, as
        // the gap before the message.
        int padding = dp(context, 20);
        if (mProgressStyle == STYLE_HORIZONTAL) {
            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setPadding(padding, padding, padding, padding);
            mMessageView = new TextView(context);
            root.addView(mMessageView);
            mProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
            root.addView(mProgress, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            LinearLayout numbers = new LinearLayout(context);
            numbers.setOrientation(LinearLayout.HORIZONTAL);
            mProgressPercent = new TextView(context);
            // Zero width with weight 1 on both texts splits the row in half: percent on the left,
            // count right-aligned on the right.
            numbers.addView(mProgressPercent, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            mProgressNumber = new TextView(context);
            mProgressNumber.setGravity(Gravity.END);
            numbers.addView(mProgressNumber, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            root.addView(numbers);
            // The view must be set before super.onCreate, which builds the AlertDialog layout
            // around it.
            setView(root);
        } else {
            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.HORIZONTAL);
            root.setGravity(Gravity.CENTER_VERTICAL);
            root.setPadding(padding, padding, padding, padding);
            mProgress = new ProgressBar(context);
            root.addView(mProgress);
            mMessageView = new TextView(context);
            mMessageView.setPadding(padding, 0, 0, 0);
            root.addView(mMessageView);
            setView(root);
        }
        mProgress.setMax(mMax);
        // The spinner is always indeterminate, whatever setIndeterminate was given.
        mProgress.setIndeterminate(mIndeterminate || mProgressStyle == STYLE_SPINNER);
        mProgress.setProgress(mProgressVal);
        if (mMessage != null) {
            mMessageView.setText(mMessage);
        }
        // Fills the count and percent texts from values set before show.
        onProgressChanged();
        super.onCreate(savedInstanceState);
    }

    public void setProgressStyle(int style) {
        mProgressStyle = style;
    }

    /**
     * Before onCreate the value is only stored; onCreate applies it.
     */
    public void setProgress(int value) {
        mProgressVal = value;
        if (mProgress != null) {
            mProgress.setProgress(value);
            onProgressChanged();
        }
    }

    public void setMax(int max) {
        mMax = max;
        if (mProgress != null) {
            mProgress.setMax(max);
            onProgressChanged();
        }
    }

    public void setIndeterminate(boolean indeterminate) {
        mIndeterminate = indeterminate;
        if (mProgress != null) {
            // Unlike setProgress and setMax, this does not refresh the count and percent texts.
            mProgress.setIndeterminate(indeterminate);
        }
    }

    /**
     * Format of the "done/max" text of the horizontal style; null hides it.
     */
    public void setProgressNumberFormat(String format) {
        mProgressNumberFormat = format;
        // Safe before creation, since onProgressChanged returns at once while mProgressNumber is
        // null.
        onProgressChanged();
    }

    @Override
    public void setMessage(CharSequence message) {
        // Stored so a message set before show reaches the own TextView in onCreate; it never goes
        // to AlertDialog's built-in message area.
        mMessage = message;
        if (mMessageView != null) {
            mMessageView.setText(message);
        }
    }

    private void onProgressChanged() {
        // The spinner layout has no number views, so there is nothing to update.
        if (mProgressStyle != STYLE_HORIZONTAL || mProgressNumber == null) {
            return;
        }
        if (mProgressNumberFormat != null && !mIndeterminate) {
            mProgressNumber.setText(String.format(mProgressNumberFormat, mProgressVal, mMax));
        } else {
            mProgressNumber.setText("");
        }
        // The mMax > 0 test avoids dividing by zero. For example, 45 of 90 formats 0.5 as "50%".
        if (!mIndeterminate && mMax > 0) {
            mProgressPercent.setText(mProgressPercentFormat.format((double) mProgressVal / mMax));
        } else {
            mProgressPercent.setText("");
        }
    }

    private static int dp(Context context, int value) {
        // Multiplies by the display density and truncates; at density 2.0, 20dp becomes 40 pixels.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }
}
