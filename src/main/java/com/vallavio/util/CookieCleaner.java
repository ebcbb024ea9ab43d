/*
 * Deletes the WebView cookies sent to one url by overwriting each of them with an already expired
 * cookie of the same name. clearCookieByUrl normalises the url, reads the cookie header and splits
 * it into names; expireCookie then writes expired copies under every likely domain and path
 * attribute. Finally the change is flushed, or synced on releases before Lollipop.
 */
package com.vallavio.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.util.ArrayList;
import java.util.List;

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
        // Older releases need the sync manager created before the final sync() can get its
        // instance.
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
            // A fragment without '=' is taken whole as the name.
            String name = (eq >= 0 ? cookie.substring(0, eq) : cookie).trim();
            if (name.length() > 0) {
                expireCookie(cookieManager, url, name);
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.flush();
        } else {
            CookieSyncManager.getInstance().sync();
        }
    }

    private static void expireCookie(CookieManager cookieManager, String url, String name) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        String path = uri.getEncodedPath();
        if (path == null || path.length() == 0) {
            path = "/";
        }
        // The empty entry targets a host-only cookie; then each suffix follows, so "a.example.com"
        // gives "a.example.com", "example.com" and "com".
        List<String> domains = new ArrayList<>();
        domains.add("");
        if (host != null) {
            String d = host;
            while (d.length() > 0) {
                domains.add("; Domain=" + d);
                int dot = d.indexOf('.');
                if (dot < 0) {
                    break;
                }
                d = d.substring(dot + 1);
            }
        }
        List<String> paths = new ArrayList<>();
        // For "/a/b" this yields "/", "/a/", "/a" and then "/a/b", because the path attribute a
        // cookie was set with is not known.
        for (int i = path.indexOf('/'); i >= 0; i = path.indexOf('/', i + 1)) {
            paths.add(path.substring(0, i + 1));
            if (i > 0) {
                paths.add(path.substring(0, i));
            }
        }
        paths.add(path);
        // A stored cookie is replaced only when name, domain and path all match, hence every
        // combination is written.
        String expired = name + "=; Expires=Thu, 01 Jan 1970 00:00:00 GMT";
        for (String domain : domains) {
            for (String p : paths) {
                cookieManager.setCookie(url, expired + domain + "; Path=" + p);
            }
        }
    }
}
