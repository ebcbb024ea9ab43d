package com.vallavio;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ActivityReflector;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The device's web browser app and the system's part around it. install() puts the browser on the
 * device (an activity for http and https links, found by AppAuth's browser lookup); url() is the
 * address it was last asked to show. deliver() hands an intent to an activity already running, as
 * the system does for a singleTask activity (onNewIntent, then back to the front), and resume()
 * brings an activity back to the front when the one above it has gone.
 */
public class BrowserApp extends Activity {
    private static final String PACKAGE = "com.android.browser";
    private static String url;
    private static BrowserApp current;

    public static void install() {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.versionName = "1.0";
        info.signatures = new Signature[] {new Signature(new byte[] {1, 2, 3, 4})};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        packages.installPackage(info);
        ComponentName component = new ComponentName(PACKAGE, BrowserApp.class.getName());
        packages.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        try {
            packages.addIntentFilterForActivity(component, filter);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        url = null;
    }

    /** The address the browser was last opened with. */
    public static String url() {
        return url;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        url = getIntent().getDataString();
        current = this;
    }

    /**
     * The user leaves the browser (it stays in its own task on a device; here it closes). Device
     * hands a result back for every activity that finishes and fails once for an implicit intent it
     * resolved itself (it made the recorded intent explicit); the second settle goes on.
     */
    public static Activity leave(Device device) {
        current.finish();
        try {
            return device.settle();
        } catch (NullPointerException resultForImplicitIntent) {
            return device.settle();
        }
    }

    /** The system's delivery of an intent to a running singleTask activity. */
    public static void deliver(Activity target, Intent intent) {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnNewIntent(target, intent);
        if (!target.isFinishing()) {
            resume(target);
        }
    }

    /** The system bringing a stopped activity back to the front (as Robolectric's controller does). */
    public static void resume(Activity activity) {
        ActivityReflector lifecycle = reflector(ActivityReflector.class, activity);
        lifecycle.performRestart(true);
        lifecycle.performResume(true, "resume()");
    }
}
