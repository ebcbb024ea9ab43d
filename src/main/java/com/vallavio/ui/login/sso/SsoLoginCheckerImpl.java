/*
 * Looks up a domain's SSO settings off the calling thread and posts the outcome as an
 * SsoEnabledEvent on the EventBus. checkDomain answers from a static cache when it can; otherwise
 * it queues a delayed request on a background HandlerThread. The request runs the blocking
 * Retrofit call and sends its SSObj back through mainHandler, whose callback caches successes and
 * posts the event.
 */
package com.vallavio.ui.login.sso;

import static android.os.Process.THREAD_PRIORITY_BACKGROUND;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.vallavio.ui.login.sso.dto.SsoCheckResult;
import com.vallavio.util.L;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Response;

public class SsoLoginCheckerImpl implements SsoLoginChecker {

    /**
     * Static, so all instances share it. It only receives successful results, so a failed domain
     * is asked again next time.
     */
    private final static Map<String, SSObj> ssoInfoCache = new HashMap<>();

    private final static String TAG = SsoLoginCheckerImpl.class.getSimpleName();

    private final static int CHECK_DOMAIN_DELAY = 400;

    private static final int CHECK_SSO_ON_SERVER = 5;
    private static final int CHECK_SSO_RESULT = 10;

    private final HandlerThread worker = new HandlerThread("SSO Checker Theard",
            THREAD_PRIORITY_BACKGROUND);

    private final SsoCheckApi api;
    private final EventBus bus;

    /**
     * Handler(Callback) binds to the Looper of the thread that constructs this object, so results
     * are delivered on that thread.
     */
    private Handler mainHandler = new Handler(new MainCallback());
    private Handler workerHandler;

    public SsoLoginCheckerImpl(SsoCheckApi api, EventBus bus) {
        this.api = api;
        this.bus = bus;
    }

    @Override
    public void checkDomain(String domain) {
        // The worker thread starts lazily on the first call, and initWorker must run only once
        // because a HandlerThread cannot be started twice.
        if (workerHandler == null) {
            initWorker();
        }

        // Cancels any request still waiting, so typing "b.c" and then "b.co" within 400 ms queries
        // only "b.co".
        workerHandler.removeMessages(CHECK_SSO_ON_SERVER);
        if (ssoInfoCache.containsKey(domain)) {
            SSObj ss = ssoInfoCache.get(domain);
            // A cache hit posts its event synchronously on the caller's thread.
            reportSsoStatus(ss, false);

        } else {
            Message msg = workerHandler.obtainMessage(CHECK_SSO_ON_SERVER, domain);
            workerHandler.sendMessageDelayed(msg, CHECK_DOMAIN_DELAY);
        }
    }

    private void initWorker() {
        worker.start();
        workerHandler = new Handler(worker.getLooper(), new WorkerCallback());
    }

    protected void checkDomainOnServer(String domain) {

        // Runs on the worker thread. Dropping undelivered results keeps an older domain's answer
        // from arriving after this one.
        mainHandler.removeMessages(CHECK_SSO_RESULT);
        try {
            Response<SsoCheckResult> result = api.checkSsoEnabled(domain).execute();
            SsoCheckResult ssoCheckResult = result.body();
            // Only a body with errorCode 0 produces a result; a null body or any other code sends
            // nothing.
            if (ssoCheckResult != null && ssoCheckResult.errorCode == 0) {
                SSObj ss = new SSObj();
                ss.domain = domain;
                ss.enabled = ssoCheckResult.enabled;
                ss.onlySSO = ssoCheckResult.allow_only_sso;
                ss.error = false;
                ss.provider = ssoCheckResult.provider;
                ss.type = ssoCheckResult.type;
                mainHandler.obtainMessage(CHECK_SSO_RESULT, ss).sendToTarget();
            }
        } catch (IOException e) {
            e.printStackTrace();
            L.e(TAG, e);
            SSObj ss = new SSObj();
            ss.domain = domain;
            ss.enabled = false;
            ss.onlySSO = false;
            ss.error = true;
            ss.provider = "";
            ss.type = "";
            mainHandler.obtainMessage(CHECK_SSO_RESULT, ss).sendToTarget();
        }
    }

    private void reportSsoStatus(SSObj old, boolean error) {
        SSObj ss = new SSObj();
        if (!error) {
            ss.copyFrom(old);
            ss.error = false;
            ssoInfoCache.put(ss.domain, ss);
        } else {
            // The error object keeps its defaults, so its domain and provider are empty and
            // nothing is cached.
            ss.error = true;
        }
        bus.post(new SsoEnabledEvent(ss));
    }

    private class WorkerCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case CHECK_SSO_ON_SERVER:
                    String domain = (String) msg.obj;
                    checkDomainOnServer(domain);
                    break;
            }
            return false;
        }
    }

    private class MainCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case CHECK_SSO_RESULT:
                    SSObj ss = (SSObj) msg.obj;
                    reportSsoStatus(ss, ss.error);
                    break;
            }
            return false;
        }
    }
}
