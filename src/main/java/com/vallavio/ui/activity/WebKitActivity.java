/*
 * Shows one web page from the "url" extra in a WebView built in code, with JavaScript and zoom on,
 * no HTTP cache and no saved form data. The host of that first URL is kept in mHost, and NccClient
 * compares each later navigation with it to decide whether mHeaders are attached. onDestroy
 * detaches, clears and destroys the view, then removes the cookies of that same host. Certificate
 * errors are passed to the base screen's warning dialog, where the user chooses to proceed or
 * cancel.
 */
package com.vallavio.ui.activity;

import android.net.http.SslError;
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
import java.util.HashMap;
import java.util.Map;

/**
 * Shows a file's online view: loads the "url" extra, sending the "addtoken" headers (the auth
 * token) with every page of the same host. Nothing is cached, and the host's cookies are removed
 * when the screen closes.
 */
public class WebKitActivity extends BaseCheckPinDDActivity {

    WebView mWebView;
    private CloudFile cloudFile = null;
    /**
     * Starts as an empty map, so loadUrl always gets a non-null header map even when the
     * "addtoken" extra is absent.
     */
    private Map<String, String> mHeaders = new HashMap<String, String>();
    /**
     * Stays null when the "url" extra is missing or cannot be parsed. Then no navigation matches
     * it, so no headers are sent and no cookies are cleared on destroy.
     */
    private String mHost;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the file passed by the caller under the "param file" extra.
        cloudFile = getIntent().getParcelableExtra("param file");
        if (getIntent().hasExtra("addtoken")) {
            // The extra must be a HashMap of String to String, because the unchecked cast only
            // holds for that type.
            mHeaders = (HashMap<String, String>) getIntent().getSerializableExtra("addtoken");
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            if (cloudFile != null) {
                getSupportActionBar().setTitle(cloudFile.getFriendlyName());
            }
        }
        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new NccClient());
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setDisplayZoomControls(false);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setSaveFormData(false);
        setContentView(mWebView);

        String url = getIntent().getStringExtra("url");
        if (url != null) {
            // The host is taken before the first load, so that shouldOverrideUrlLoading can
            // already compare against it.
            mHost = hostOf(url);
            mWebView.loadUrl(url, mHeaders);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onDestroy() {
        if (mWebView != null) {
            // The WebView is removed from the window's view tree before the activity is torn down
            // and before destroy() is called on it.
            ViewGroup rootView = (ViewGroup) getWindow().getDecorView();
            rootView.removeAllViews();
        }
        super.onDestroy();
        if (mWebView != null) {
            mWebView.clearHistory();
            mWebView.clearFormData();
            mWebView.clearCache(true);
            mWebView.destroy();
        }
        if (mHost != null) {
            CookieCleaner.from(this).clearCookieByUrl(mHost);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private static String hostOf(String url) {
        try {
            return new URL(url).getHost();
        } catch (MalformedURLException e) {
            L.e("WebKitActivity", e);
            return null;
        }
    }

    private class NccClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            L.d("WebKitActivity", "shouldOverrideUrlLoading: " + url);
            // The auth headers go only to the host the viewer was opened for.
            String host = hostOf(url);
            if (host != null && host.equals(mHost)) {
                view.loadUrl(url, mHeaders);
            } else {
                view.loadUrl(url);
            }
            // Returns true because the URL was already loaded above; otherwise the WebView would
            // load it a second time without headers.
            return true;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            showSslErrorWarning(handler, error);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Clears the cache after every page as well, on top of LOAD_NO_CACHE.
            view.clearCache(true);
        }
    }
}
