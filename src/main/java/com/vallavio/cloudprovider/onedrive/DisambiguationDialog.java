/*
 * Shows a full-screen translucent dialog that holds a WebView with JavaScript on, loading the
 * OneDrive account chooser page. Page navigation is handled by a DisambiguationWebView, which gets
 * both this dialog and the caller's callback. Cancelling the dialog reports onFailed to the same
 * callback.
 */
package com.vallavio.cloudprovider.onedrive;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class DisambiguationDialog extends Dialog implements DialogInterface.OnCancelListener
{
	/**
	 * The two outcomes a chooser run reports: the chosen OneDrive type with a token, or a failure
	 * code with a description.
	 */
	public interface DisambiguationDialogCallback
	{

		void onSuccess(OneDriveType type, String token);

		void onFailed(int code, String description);
	}

	private DisambiguationDialogCallback mCallback;

	public DisambiguationDialog(Context context, DisambiguationDialogCallback callback)
	{
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		mCallback = callback;
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		// A cancel carries no error of its own, so code 0 and an empty description are passed;
		// mCallback must not be null here.
		mCallback.onFailed(0, "");
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Registered in onCreate, so any cancel of this dialog is routed to onCancel above.
		setOnCancelListener(this);

		// Create the layout
		FrameLayout content = new FrameLayout(getContext());
		LinearLayout webViewContainer = new LinearLayout(getContext());
		WebView wv = new WebView(getContext());
		wv.setWebViewClient(new DisambiguationWebView(this, mCallback));
		// JavaScript is switched on for the loaded page; the lint warning for that is suppressed
		// on this method.
		wv.getSettings().setJavaScriptEnabled(true);

		String url = "https://onedrive.live.com/picker/accountchooser?ru=https://localhost:777&load_login=false";
		wv.loadUrl(url);

		// The same match-parent params serve both the WebView and the whole content view added to
		// the dialog.
		ViewGroup.LayoutParams lmp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		wv.setLayoutParams(lmp);
		wv.setVisibility(View.VISIBLE);
		webViewContainer.addView(wv);
		webViewContainer.setVisibility(View.VISIBLE);
		content.addView(webViewContainer);
		content.setVisibility(View.VISIBLE);
		content.forceLayout();

		webViewContainer.forceLayout();

		// addContentView adds this tree to the dialog's content rather than replacing it.
		addContentView(content, lmp);
	}
}
