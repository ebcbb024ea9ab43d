package com.vallavio.network.ncc;

import com.vallavio.NccApplication;
import com.vallavio.util.L;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

/**
 * The OkHttp client for the company server: fixed timeouts, trust limited to the app's two CAs
 * (loaded by NccApplication from R.raw.cawildcardprod and R.raw.sfrootca), and the HTTP proxy of
 * the settings when it is enabled. All instances share one connection pool.
 */
public class NccHttpClient {

    private static final String TAG = NccHttpClient.class.getSimpleName();

    private static final long CONNECT_TIMEOUT_SECONDS = 60;
    private static final long READ_TIMEOUT_SECONDS = 120;
    private static final long WRITE_TIMEOUT_SECONDS = 120;

    private static OkHttpClient sBaseClient;

    /** The configured client; the proxy follows the current settings. */
    public OkHttpClient instance() {
        OkHttpClient.Builder builder = baseClient().newBuilder();
        builder.proxy(currentProxy());
        return builder.build();
    }

    /**
     * Built once the app's CAs are loaded and kept from then on; before that each call builds a
     * client with the default trust.
     */
    private static synchronized OkHttpClient baseClient() {
        if (sBaseClient == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .connectTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                    .readTimeout(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                    .writeTimeout(WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            if (!applyPinnedCertificates(builder)) {
                return builder.build();
            }
            sBaseClient = builder.build();
        }
        return sBaseClient;
    }

    /**
     * Server certificates must chain to one of the app's CAs, as in SMNetworkConnection. Without
     * loaded CAs the platform's default trust stays in place and false is returned.
     */
    private static boolean applyPinnedCertificates(OkHttpClient.Builder builder) {
        Certificate ca = NccApplication.ca;
        Certificate caAPI = NccApplication.caAPI;
        if (ca == null && caAPI == null) {
            L.w(TAG, "app CAs not loaded, using the default trust");
            return false;
        }
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);
            if (ca != null) {
                keyStore.setCertificateEntry("ca", ca);
            }
            if (caAPI != null) {
                keyStore.setCertificateEntry("ca_api", caAPI);
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            X509TrustManager trustManager = null;
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    trustManager = (X509TrustManager) tm;
                    break;
                }
            }
            if (trustManager == null) {
                throw new IllegalStateException("no X509TrustManager");
            }
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{trustManager}, null);
            builder.sslSocketFactory(context.getSocketFactory(), trustManager);
            return true;
        } catch (Exception e) {
            L.e(TAG, e);
            throw new IllegalStateException("cannot set up TLS", e);
        }
    }

    /** The proxy of the settings, when enabled and both host and port are set. */
    private static Proxy currentProxy() {
        if (NccApplication.enableProxy) {
            String host = NccApplication.proxyAddress;
            String port = NccApplication.proxyPort;
            if (host != null && host.length() != 0 && port != null && port.length() != 0) {
                try {
                    return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, Integer.parseInt(port)));
                } catch (IllegalArgumentException e) {
                    L.e(TAG, e);
                }
            }
        }
        return Proxy.NO_PROXY;
    }
}
