package com.vallavio.cloudprovider.onedrive;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.vallavio.util.L;

/**
 * Watches the account chooser page for its redirect to https://localhost:777. The redirect carries
 * the account kind ("account_type", MSA or AAD) and the address the user typed ("user_email"),
 * which go to the callback before the dialog closes.
 */
public class DisambiguationWebView extends WebViewClient {

    private static final String TAG = DisambiguationWebView.class.getSimpleName();

    private static final String REDIRECT_AUTHORITY = "localhost:777";

    private final DisambiguationDialog mDialog;
    private final DisambiguationDialog.DisambiguationDialogCallback mCallback;

    /**
     * Set once a result has been reported, so a reload of the redirect URL does not report twice.
     */
    private boolean mDone = false;

    public DisambiguationWebView(DisambiguationDialog dialog, DisambiguationDialog.DisambiguationDialogCallback callback) {
        mDialog = dialog;
        mCallback = callback;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        Uri uri = Uri.parse(url);
        if (mDone || uri.getAuthority() == null || !REDIRECT_AUTHORITY.equalsIgnoreCase(uri.getAuthority())) {
            return;
        }
        mDone = true;
        // The redirect target does not exist, so it is never loaded.
        view.stopLoading();
        OneDriveType type = OneDriveType.fromRepresentation(uri.getQueryParameter("account_type"));
        String email = uri.getQueryParameter("user_email");
        L.d(TAG, "account chooser returned " + type);
        mDialog.dismiss();
        if (type != null) {
            mCallback.onSuccess(type, email);
        } else {
            mCallback.onFailed(0, "Unknown account type");
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        // The redirect itself fails to load once stopped; only errors before it count.
        if (mDone) {
            return;
        }
        mDone = true;
        mDialog.dismiss();
        mCallback.onFailed(errorCode, description != null ? description : "");
    }
}
