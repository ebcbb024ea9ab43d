package com.vallavio;

import android.app.Activity;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The browser's part of a sign-in page: loads a page, fills in its form and submits it, and
 * returns where the page redirects to (which the WebView would then be asked to load).
 */
public final class Browser {
    private String page;

    /** Loads the page at url; returns its HTML. */
    public String open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) URI.create(url.replace(" ", "%20")).toURL().openConnection();
        connection.setInstanceFollowRedirects(false);
        page = read(connection);
        return page;
    }

    /**
     * Submits the page's form with its hidden fields and the given ones; returns the redirect
     * address, or null when the answer is a page (kept as the current page).
     */
    public String submit(Map<String, String> fields) throws IOException {
        Matcher form = Pattern.compile("<form method=\"(\\w+)\" action=\"([^\"]+)\"").matcher(page);
        if (!form.find()) {
            throw new IllegalStateException("no form on the page: " + page);
        }
        Map<String, String> values = new LinkedHashMap<>();
        Matcher hidden = Pattern.compile("<input type=\"hidden\" name=\"([^\"]+)\" value=\"([^\"]*)\">").matcher(page);
        while (hidden.find()) {
            values.put(hidden.group(1), unescape(hidden.group(2)));
        }
        values.putAll(fields);
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> e : values.entrySet()) {
            query.append(query.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), "UTF-8"))
                    .append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        boolean post = "post".equalsIgnoreCase(form.group(1));
        String action = unescape(form.group(2));
        HttpURLConnection connection = (HttpURLConnection) URI.create(post ? action : action + "?" + query).toURL().openConnection();
        connection.setInstanceFollowRedirects(false);
        if (post) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(query.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        String body = read(connection);
        if (connection.getResponseCode() / 100 == 3) {
            return connection.getHeaderField("Location");
        }
        page = body;
        return null;
    }

    /**
     * The system's part once a screen finishes: waits (up to 10 s, as its last request may still
     * run on OkHttp's threads) until the activity finishes, then restarts and resumes the screens
     * that come to the front, which the device loop leaves stopped. Returns the screen in front.
     */
    public static Activity back(Device device, Activity finishing) throws InterruptedException {
        for (int i = 0; i < 100 && device.settle() == finishing; i++) {
            Thread.sleep(100);
        }
        Activity front;
        while ((front = device.front()) != null && Boolean.TRUE.equals(ReflectionHelpers.getField(front, "mStopped"))) {
            ReflectionHelpers.callInstanceMethod(Activity.class, front, "performRestart", ClassParameter.from(boolean.class, true));
            ReflectionHelpers.callInstanceMethod(Activity.class, front, "performResume",
                    ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "back"));
            device.settle();
        }
        return device.front();
    }

    public String page() {
        return page;
    }

    private static String read(HttpURLConnection connection) throws IOException {
        InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream stream = in) {
                stream.transferTo(out);
            }
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    private static String unescape(String s) {
        return s.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }
}
