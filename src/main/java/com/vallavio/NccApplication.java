/*
 * Sets up crash reporting, network monitoring, certificates, storage and the service endpoint when
 * the process starts, and exposes the results through static fields that other code reads.
 * onCreate runs in a fixed order: ACRA first, then the static context, the connectivity callback,
 * proxy properties, certificates and the request manager. LocalStorage is initialised before the
 * endpoint, the crash flag and the proxy preference are read from it. push and pop keep a static
 * list of activities that finishAll closes. checkLogginTime keeps the login timestamp in a small
 * file so it survives restarts.
 */
package com.vallavio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.support.v4.content.LocalBroadcastManager;

import com.vallavio.cloudprovider.CloudProviderFactory;
import com.vallavio.config.WSConfig;
import com.vallavio.reportsender.NccReportSenderFactory;
import com.vallavio.requestmanager.CloudProviderRequestManager;
import com.vallavio.storage.KeyStorage;
import com.vallavio.storage.LocalStorage;
import com.vallavio.ui.policysync.PolicySync;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.D;
import com.vallavio.util.FileUtil;
import com.vallavio.util.PRNGFixes;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;

import net.danlew.android.joda.JodaTimeAndroid;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.config.ACRAConfiguration;
import org.acra.config.ACRAConfigurationException;
import org.acra.config.ConfigurationBuilder;
import org.acra.sender.ReportSenderFactory;

/**
 * Dialog mode asks the user before a crash report is sent, using these string resources for the
 * texts.
 */
@ReportsCrashes(
        mode = ReportingInteractionMode.DIALOG,
        resDialogText = R.string.acra_dialog_text, // dialog text to inform user about a crash
        resToastText = R.string.acra_toast_text,// optional, displays a Toast message about the crash
        resDialogTitle = R.string.acra_dialog_title,
        resDialogCommentPrompt = R.string.acra_dialog_comment, // optional. When defined, adds a user text field input with this text resource as a label
        resDialogOkToast = R.string.acra_dialog_ok_toast
)
public class NccApplication extends MultiDexApplication {

    /**
     * Built in onCreate; stays null if the builder throws.
     */
    public static ACRAConfiguration config;

    /**
     * Preference key; when it holds true at startup, onCreate clears it and then throws, forcing
     * one crash on that launch.
     */
    public static String CRASH_APP_START = "CRASH_APP_START";

    /**
     * Set in onCreate; getAppContext, loadCertificates, checkLogginTime and the network callbacks
     * all read it, so it is null before onCreate runs.
     */
    private static Context context;

    /**
     * Placeholder until onCreate reads the system Android ID.
     */
    public static String ANDROID_ID = "<Un known>";

    /**
     * Set at class load, then overwritten during onCreate.
     */
    public static long START_TIME = System.currentTimeMillis();



    private static CloudProviderRequestManager requestManager = null;

    /**
     * proxyAddress and proxyPort come from the http.proxyHost and http.proxyPort system
     * properties, and either is null when unset; enableProxy comes from the PREF_PROXY preference.
     */
    public static boolean enableProxy;
    public static String proxyAddress;
    public static String proxyPort;

    /**
     * Filled by loadCertificates: ca from the sfrootca resource and caAPI from cawildcardprod;
     * each stays null if its parse fails.
     */
    public static Certificate ca = null;
    public static Certificate caAPI = null;

    /**
     * The "shares" directory under the files directory, created in onCreate.
     */
    public static File shareFolder;
    /**
     * Both are reset on every onCreate, to false and the current time.
     */
    public static boolean showMonitoredFileDialogOnce;
    public static long monitorFileDialogDisplayedTime;

    public static Bundle googleDriveBundle = null;
    public static boolean getAllFiles = true;
    public static String syncAccountID = "";

    /**
     * Keeps push order; pushing the same activity twice adds two entries, and pop removes only the
     * first match.
     */
    private static List<Activity> mActivityList = new ArrayList<Activity>();

    public Activity currentActivity = null;

    /**
     * Milliseconds since the epoch, kept by checkLogginTime.
     */
    public static long loginTime;

    public static long smallestTimeOut;

    public static Context getAppContext() {
        return NccApplication.context;
    }

    public static CloudProviderRequestManager getRequestManager() {
        return requestManager;
    }

    /**
     * Registers a callback with a default NetworkRequest and sends a local ACTION_NETWORK
     * broadcast on each gain or loss. NETWORK_STATUS carries overall availability from CommonUtil,
     * not the state of the one network that changed.
     */
    private void createChangeConnectivityMonitor() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            connectivityManager.registerNetworkCallback(
                    new NetworkRequest.Builder().build(),
                    new ConnectivityManager.NetworkCallback() {
                        @Override
                        public void onAvailable(Network network) {
                            Intent networkIntent = new Intent("ACTION_NETWORK");
                            networkIntent.putExtra("NETWORK_STATUS",  CommonUtil.isNetworkAvailable(NccApplication.context));
                            LocalBroadcastManager.getInstance(NccApplication.context).sendBroadcast(networkIntent);
                        }

                        @Override
                        public void onLost(Network network) {
                            // Losing one network can leave another connected, so availability is
                            // recomputed here instead of being reported as false.
                            Intent networkIntent = new Intent("ACTION_NETWORK");
                            networkIntent.putExtra("NETWORK_STATUS",  CommonUtil.isNetworkAvailable(NccApplication.context));
                            LocalBroadcastManager.getInstance(NccApplication.context).sendBroadcast(networkIntent);
                        }
                    });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // A raw array is used because Java cannot create generic arrays; it lists the single
        // custom sender factory.
        Class<? extends ReportSenderFactory>[] myReportSenderFactoryClasses= new Class[]{NccReportSenderFactory.class};
        // Sets a default endpoint before anything else runs; it is replaced once LocalStorage has
        // been read below.
        WSConfig.BASE = "https://www.vaultsync.example/";

        // If the configuration fails to build, the stack trace is printed and startup continues
        // without ACRA.
        try {
            config = new ConfigurationBuilder(this)
                    // provide the SharedPreferences properties you want to exclude from application reports
                    .setExcludeMatchingSettingsKeys(LocalStorage.getKeys())
                    .setReportSenderFactoryClasses(myReportSenderFactoryClasses)
                    .setDeleteOldUnsentReportsOnApplicationStart(false)
                    .setDeleteUnapprovedReportsOnApplicationStart(false)
                    .build();
            ACRA.init(this,config);
        } catch (ACRAConfigurationException e) {
            e.printStackTrace();
        }

        // Must come before the connectivity callback and loadCertificates, which read the static
        // context.
        context = getApplicationContext();

        // The callback is registered only on API 24 (N) and later.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            createChangeConnectivityMonitor();
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            try {
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        proxyAddress = System.getProperty("http.proxyHost");
        proxyPort = System.getProperty("http.proxyPort");

        // Requires context to be set already, because it opens the raw resources through
        // getAppContext.
        loadCertificates();

        showMonitoredFileDialogOnce = false;
        monitorFileDialogDisplayedTime = System.currentTimeMillis();



        requestManager = new CloudProviderRequestManager(getApplicationContext());

        PRNGFixes.apply();

        JodaTimeAndroid.init(this);

        START_TIME = System.currentTimeMillis();

        // Must run before the getInstance calls below, which supply the endpoint, the crash flag
        // and the proxy preference.
        LocalStorage.init(this);

        // QA and production-debug states take the stored endpoint; every other state uses the
        // fixed default and clears the stored value.
        if (D.getState() == D.State.RELEASE_FOR_QA  || D.getState() == D.State.DEBUG_PRODUCTION) {
            WSConfig.BASE = LocalStorage.getInstance().getUrl();
        } else {
            WSConfig.BASE = "https://www.vaultsync.example/";
            LocalStorage.getInstance().setUrl("");
        }

        // With no stored URL, getUrl gives null, so this restores the default endpoint.
        if (WSConfig.BASE ==null)
        {
            WSConfig.BASE = "https://www.vaultsync.example/";
        }

        KeyStorage.init(this);
        FileUtil.initialize(this);

        ANDROID_ID = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);

        CloudProviderFactory.setConfig(this);
        PolicySync.with(this);

        // The flag is cleared before throwing, so only this launch crashes and the next start runs
        // normally.
        if(LocalStorage.getInstance() != null) {
            boolean crashAppNow = LocalStorage.getInstance().getBool(CRASH_APP_START, false);

            if (crashAppNow) {
                LocalStorage.getInstance().setBool(CRASH_APP_START,false);
                throw new RuntimeException("This is a crash");
            }
        }

        enableProxy = LocalStorage.getInstance().getBool("PREF_PROXY", false);


        File rootFile = context.getFilesDir();

        // Each directory is created only when absent, and the result of mkdirs is ignored.
        if (!rootFile.exists()) {
            rootFile.mkdirs();
        }

        shareFolder = new File(rootFile, "shares");
        if(!shareFolder.exists()) {
            shareFolder.mkdirs();
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed in attachBaseContext so the secondary dex files are loaded before
        // onCreate runs.
        MultiDex.install(this);
    }

    public static void push(Activity activity){
        mActivityList.add(activity);
    }

    public static void pop(Activity activity){
        mActivityList.remove(activity);
    }

    /**
     * Calls finish on each listed activity but leaves the list unchanged; entries are removed only
     * through pop.
     */
    public static void finishAll(){
        for (Activity activity:mActivityList){
            activity.finish();
        }
    }

    /**
     * Keeps loginTime in step with login.txt in the files directory; reset deletes the file first.
     * With no file, loginTime becomes now unless unlinked is set, and it is written out only when
     * saveIfNotExists is set. With a file, its text is parsed as a long: a file holding "12345"
     * sets loginTime to 12345, and unparsable text resets loginTime to now, rewriting the file if
     * saveIfNotExists is set.
     */
    public static void checkLogginTime(boolean saveIfNotExists, boolean reset, boolean unlinked) {
        File f = new File(context.getFilesDir(), "login.txt");
        if (reset) {
            f.delete();
        }
        if (!f.exists()) {
            // When unlinked is set, the file can still be written, using whatever loginTime
            // already holds.
            if (!unlinked) {
                loginTime = System.currentTimeMillis();
            }
            if(saveIfNotExists) {
                try {
                    FileOutputStream fis;
                    fis = new FileOutputStream(f);
                    // Writes plain decimal text, so the branch below can parse it back with
                    // Long.parseLong.
                    fis.write(String.format("%d", loginTime).getBytes());
                    fis.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            try {
                StringBuffer fileContent = new StringBuffer("");

                byte[] buffer = new byte[1024];

                FileInputStream fis;

                fis = new FileInputStream(f);

                int n;

                // Reads in 1024-byte chunks until end of stream, decoding each chunk with the
                // default charset.
                while ((n = fis.read(buffer)) != -1)
                {
                    fileContent.append(new String(buffer, 0, n));
                }
                fis.close();

                try {
                    // An empty file or any text that is not a number ends up in the catch below.
                    loginTime = Long.parseLong(fileContent.toString());
                } catch (Exception e) {
                    loginTime = System.currentTimeMillis();
                    if(saveIfNotExists) {
                        try {
                            FileOutputStream fiss;
                            fiss = new FileOutputStream(f);
                            fiss.write(String.format("%d", loginTime).getBytes());
                            fiss.close();
                        } catch (FileNotFoundException e1) {
                            e.printStackTrace();
                        } catch (IOException e1) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Parses two X.509 certificates from raw resources into the static caAPI and ca fields. Each
     * block has its own factory and stream, so a failure in one leaves the other field unaffected.
     * A parse failure prints the stack trace and leaves that field null.
     */
    private void loadCertificates() {
        // Load CAs from an InputStream
        // (could be from a resource or ByteArrayInputStream or ...)
        {
            CertificateFactory cf = null;
            InputStream caInput = null;
            try {
                cf = CertificateFactory.getInstance("X509");
                caInput = new BufferedInputStream(NccApplication.getAppContext().getResources().openRawResource(R.raw.cawildcardprod));
                caAPI = cf.generateCertificate(caInput);
            } catch (CertificateException e) {
                e.printStackTrace();
            } finally {
                try {
                    caInput.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        {
            CertificateFactory cf = null;
            InputStream caInput = null;
            try {
                cf = CertificateFactory.getInstance("X509");
                caInput = new BufferedInputStream(NccApplication.getAppContext().getResources().openRawResource(R.raw.sfrootca));
                ca = cf.generateCertificate(caInput);
            } catch (CertificateException e) {
                e.printStackTrace();
            } finally {
                try {
                    caInput.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
