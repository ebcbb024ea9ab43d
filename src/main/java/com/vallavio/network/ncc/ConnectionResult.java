package com.vallavio.network.ncc;

import java.util.List;
import java.util.Map;

/**
 * The outcome of one request to the company server: the response headers, the body text and the
 * HTTP status code.
 */
public final class ConnectionResult {

    public Map<String, List<String>> headerMap;
    public String body;
    public int code;

    public ConnectionResult(Map<String, List<String>> headers, String body) {
        this.headerMap = headers;
        this.body = body;
    }
}
