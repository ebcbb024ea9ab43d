/*
 * Sends one HTTPS request per instance and reports the outcome to an SMNetworkConnectionCallback
 * on the main thread. The constructor stores method, body and headers, then at once calls
 * startWithRequest. If a network is connected, startWithRequest launches a DownloadUrlTask on the
 * shared thread pool. If not, it reschedules itself on a main-looper Handler every 300 ms until
 * one is. The task's background step builds a TLS context from two app certificates, optionally
 * routes through the configured HTTP proxy, writes the body and reads the response into fields
 * that onPostExecute turns into connectionFinished or connectionFailed.
 */
package com.vallavio.cloudprovider.shared.generic.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.vallavio.NccApplication;
import com.vallavio.util.CommonUtil;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class SMNetworkConnection {

    /**
     * Assigned in the background step and read again in the error path to fetch the error stream
     * and status code.
     */
    public HttpsURLConnection communicationCon;
    private Map<String, List<String>> headerFields;
    /**
     * Stays 0 when the request failed before a response code was read, and that 0 is what
     * connectionFailed then receives.
     */
    private int statusCode;
    /**
     * Starts empty so a failure report always has a non-null message to build on; replaced by the
     * exception message when the request throws.
     */
    private String errorMessage = "";
    private boolean success;
    /**
     * Bound to the main looper, so the offline retries run on the UI thread.
     */
    Handler comHandler = new Handler(Looper.getMainLooper());
    Runnable comRunnable;
    private SMNetworkConnectionCallback mCallback;

    private int tag;
    private String method;
    private byte[] httpBody;
    private HashMap<String, String> httpProperties;
    /**
     * True only once the body was read without an IOException; onPostExecute uses it to choose
     * between connectionFinished and connectionFailed.
     */
    private boolean requestHasSuccessfullyFinished;
    private DownloadUrlTask connectionTask;
    /**
     * Null before the first attempt, false once the offline toast was shown, true once constructed
     * while online; it limits the warning toast to the first offline attempt.
     */
    Boolean checkNetWork;

    /**
     * The request starts inside the constructor, before any callback can be set; a null or empty
     * body string becomes a null body, so no output stream is written.
     */
    public SMNetworkConnection(URL req, String body, HashMap<String, String> prop, String requestMethod) {
        method = requestMethod;

        if (body == null || body.length() == 0) {
            httpBody = null;
        } else {
            httpBody = body.getBytes();
        }

        httpProperties = prop;
        startWithRequest(req);
        // startWithRequest has already run, so this only fills the flag when the first attempt
        // found the network up.
        if (checkNetWork == null) {
            checkNetWork = true;
        }
    }

    /**
     * Unlike the string constructor, a zero-length array is kept and still written, since only
     * null skips the output step.
     */
    public SMNetworkConnection(URL req, byte[] body, HashMap<String, String> prop, String requestMethod) {
        method = requestMethod;

        httpBody = body;

        httpProperties = prop;
        startWithRequest(req);
        if (checkNetWork == null) {
            checkNetWork = true;
        }

    }

    /**
     * The request is already running when this is called; it must be set before onPostExecute runs
     * on the main thread, or the result is dropped because every report checks for null.
     */
    public void setmCallback(SMNetworkConnectionCallback mCallback) {
        this.mCallback = mCallback;
    }

    public void startWithRequest(final URL req) {
        Context context = NccApplication.getAppContext();
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        success = false;
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, so both checks are needed.
        if (networkInfo != null && networkInfo.isConnected()) {
            success = true;
            connectionTask = new DownloadUrlTask();
            requestHasSuccessfullyFinished = false;
            // The thread-pool executor lets several requests run in parallel instead of queuing on
            // AsyncTask's default serial executor.
            connectionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, req);
        } else {
            final int delay = 300; //milliseconds
            // Only the first offline attempt shows the toast; later retries find the flag false,
            // so the user sees one warning rather than one every 300 ms.
            if (checkNetWork == null || checkNetWork) {
                checkNetWork = false;
                Toast.makeText(context, "Please check your network!", Toast.LENGTH_LONG).show();
            }
            comRunnable = null;
            comRunnable = new Runnable() {
                public void run() {
                    startWithRequest(req);
                }
            };
            if (comHandler == null) {
                comHandler = new Handler(Looper.getMainLooper());
            }
            // There is no retry limit: the request keeps rescheduling itself until a network is
            // connected.
            comHandler.postDelayed(comRunnable, delay);
        }
    }

    private class DownloadUrlTask extends AsyncTask<URL, String, byte[]> {


        @Override
        protected byte[] doInBackground(URL... param) {
            byte[] returnStream = null;
            try {
                try {
                    Proxy proxy = Proxy.NO_PROXY;
                    // The proxy is used only when enabled and both host and port are non-empty;
                    // "8080" parses to 8080, and a non-numeric port throws into the outer
                    // Throwable catch.
                    if (NccApplication.enableProxy) {
                        String host = NccApplication.proxyAddress;
                        String port = NccApplication.proxyPort;
                        if (host != null && host.length() != 0 && port != null && port.length() != 0) {
                            proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, Integer.parseInt(port)));
                        }
                    }

                    KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                    keyStore.load(null, null);

                    Certificate ca = NccApplication.ca;
                    Certificate caAPI = NccApplication.caAPI;
                    keyStore.setCertificateEntry("ca", ca);
                    keyStore.setCertificateEntry("ca_api", caAPI);
                    // Create a TrustManager that trusts the CAs in our KeyStore
                    String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                    TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                    tmf.init(keyStore);
                    SSLContext context = SSLContext.getInstance("TLS");
                    context.init(null, tmf.getTrustManagers(), null);

                    communicationCon = (HttpsURLConnection) param[0].openConnection(proxy);

                    // For this one token URL the platform's default socket factory is kept; every
                    // other URL gets the factory built from the two app certificates.
                    if (!param[0].toString().contains("https://login.microsoftonline.com/common/oauth2/token")) {
                        communicationCon.setSSLSocketFactory(context.getSocketFactory());
                    }

                    // 900000 ms is 15 minutes.
                    communicationCon.setConnectTimeout(900000);
                    communicationCon.setDoInput(true);

                    communicationCon.setRequestMethod(method);

                    // Headers are applied before getOutputStream, because writing the body starts
                    // the request and properties cannot be changed after that.
                    if (httpBody != null || httpProperties != null) {
                        // Set request properties
                        if (httpProperties != null && httpProperties.size() > 0) {
                            String[] keys = httpProperties.keySet().toArray(new String[httpProperties.size()]);
                            for (int i = 0; i < keys.length; i++) {
                                communicationCon.setRequestProperty(keys[i], httpProperties.get(keys[i]));
                            }
                        }

                        if (httpBody != null) {
                            communicationCon.setDoOutput(true);
                            DataOutputStream wr = new DataOutputStream(communicationCon.getOutputStream());
                            wr.write(httpBody);
                            wr.flush();
                            wr.close();
                        }
                    }

                    // This is a process-wide system property, so it affects every later HTTP
                    // connection in the app, not only this one.
                    System.setProperty("http.keepAlive", "false");

                    communicationCon.connect();

                    // getInputStream throws IOException for error statuses such as 404, which
                    // sends control to the catch block where the error body is read instead.
                    returnStream =   CommonUtil.convertInputStreamToByte(communicationCon.getInputStream());
                    statusCode = communicationCon.getResponseCode();
                    headerFields = communicationCon.getHeaderFields();


                    requestHasSuccessfullyFinished = true;
                    communicationCon.disconnect();
                } catch (IOException exception) {
                    errorMessage = exception.getMessage();
                    // The error body becomes the result, so onPostExecute reports a failure with
                    // the server's error text appended to the exception message.
                    returnStream =  CommonUtil.convertInputStreamToByte(communicationCon.getErrorStream());
                    Log.e("Error", "Uncaught exception -  Net");
                    requestHasSuccessfullyFinished = false;
                    statusCode = communicationCon.getResponseCode();
                }
            } catch (Throwable exception) {
                Log.e("Error", "Request failed - Net", exception);
                errorMessage = exception.getMessage();
            }

            return returnStream;
        }

        /**
         * Reports the result of the request to the callback.
         */
        @Override
        protected void onPostExecute(byte[] result) {
            // A null result means no body was read. It is reported as "Did not get an answer" with
            // the last known status code and the error message.
            if (result != null) {
                if (requestHasSuccessfullyFinished) {
                    if (mCallback != null) {
                        mCallback.connectionFinished(tag, result);
                    }
                } else {
                    if (mCallback != null) {
                        if (result == null) {
                            mCallback.connectionFailed(tag, statusCode, errorMessage);
                        } else {
                            // The exception text and the error body are joined with one space; the
                            // body is decoded with the platform default charset.
                            mCallback.connectionFailed(tag, statusCode, errorMessage + " " + new String(result));
                        }
                    }
                }
            } else {
                if (mCallback != null)
                    mCallback.connectionFailed(tag, statusCode, "Did not get an answer: " + errorMessage);
            }
        }
    }

}
