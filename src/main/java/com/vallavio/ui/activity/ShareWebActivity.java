/*
 * Shows HTML passed in the intent in a full-screen, zoomable WebView with caching turned off, and
 * loads every followed link in the same WebView. NccClient remembers the host of the latest
 * navigation, and onDestroy detaches the view, clears its history, form data and cache, destroys
 * it, and then removes that host's cookies.
 */
package com.vallavio.ui.activity;

import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.ui.activity.base.BaseCheckPinDDActivity;
import com.vallavio.util.CookieCleaner;
import com.vallavio.util.L;

import java.net.MalformedURLException;
import java.net.URL;

public class ShareWebActivity extends BaseCheckPinDDActivity {

    WebView mWebView;
    /**
     * Holds only the host of the most recent parsable navigation; earlier hosts are overwritten,
     * and it stays null when no link was followed.
     */
    private String mCookiesToRemove;
    private CloudFile cloudFile = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        cloudFile = getIntent().getParcelableExtra("param file");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new NccClient());
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        // setDisplayZoomControls is available only from Honeycomb (API 11) onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mWebView.getSettings().setDisplayZoomControls(true);
        }
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setAppCacheEnabled(false);
        mWebView.getSettings().setAppCacheMaxSize(1);
        setContentView(mWebView);
        if (getIntent().hasExtra("HTML_STRING")) {
            String data = getIntent().getStringExtra("HTML_STRING");
            // With a null MIME type, WebView treats the data as text/html; without the extra, the
            // view stays blank.
            mWebView.loadData(data, null, null);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onDestroy() {
        // Views are removed from the window before the WebView is cleared and destroyed, so it is
        // already detached.
        ViewGroup rootView = (ViewGroup) getWindow().getDecorView();
        rootView.removeAllViews();
        super.onDestroy();
        mWebView.clearHistory();
        mWebView.clearFormData();
        mWebView.clearCache(true);
        mWebView.destroy();
        if (mCookiesToRemove != null) {
            CookieCleaner.from(this).clearCookieByUrl(mCookiesToRemove);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;

        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            ret = true;
            break;

        default:
            ret = super.onOptionsItemSelected(item);
            break;
        }

        return ret;
    }

    private class NccClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                // A malformed URL is only logged and leaves the previous host in place, but the
                // URL is still loaded.
                URL urlO = new URL(url);
                String host = urlO.getHost();
                mCookiesToRemove = host;
            } catch (MalformedURLException e) {
                L.e("WebKitActivity", e);
            }
            L.d("WebKitActivity", "shouldOverrideUrlLoading: " + url);
            mWebView.loadUrl(url);
            return true;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            showSslErrorWarning(handler, error);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Clears the cache after every page load, in addition to LOAD_NO_CACHE.
            view.clearCache(true);
        }
    }
}
