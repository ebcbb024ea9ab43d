package com.vallavio.util;

import android.content.Context;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

/**
 * Removes the WebView cookies of one site, for example the session of a login page once the
 * page is done with.
 */
public class CookieCleaner {

    private final Context mContext;

    private CookieCleaner(Context context) {
        mContext = context;
    }

    public static CookieCleaner from(Context context) {
        return new CookieCleaner(context);
    }

    /**
     * Expires every cookie sent to the url. A bare host name ("www.example.com") is taken as an
     * https url of that host.
     */
    @SuppressWarnings("deprecation")
    public void clearCookieByUrl(String url) {
        if (url == null || url.length() == 0) {
            return;
        }
        if (!url.contains("://")) {
            url = "https://" + url;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(mContext);
        }
        CookieManager cookieManager = CookieManager.getInstance();
        String cookies = cookieManager.getCookie(url);
        if (cookies == null) {
            return;
        }
        for (String cookie : cookies.split(";")) {
            int eq = cookie.indexOf('=');
            String name = (eq >= 0 ? cookie.substring(0, eq) : cookie).trim();
            if (name.length() > 0) {
                cookieManager.setCookie(url, name + "=; Expires=Thu, 01 Jan 1970 00:00:00 GMT");
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.flush();
        } else {
            CookieSyncManager.getInstance().sync();
        }
    }
}
