package com.vallavio;

import android.app.Activity;

import com.vallavio.app.di.ApplicationGraphHolder;
import com.vallavio.cloudprovider.CloudProviderFactory;
import com.vallavio.dao.CloudFileService;
import com.vallavio.dao.DaoFolderOperation;
import com.vallavio.dao.DaoNCryptedBox;
import com.vallavio.dao.DaoPolicyService;
import com.vallavio.dao.IdentityService;
import com.vallavio.nativelib.ShadowNccClientAndroid;
import com.vallavio.storage.KeyStorage;
import com.vallavio.storage.LocalStorage;
import com.vallavio.ui.policysync.PolicySync;
import com.vallavio.util.Contacts;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * The app's process ends and a new one starts on the same device: the screens and dialogs close,
 * everything the process held in memory (the app's singletons, the native library's open keystore,
 * the login time) is gone, and NccApplication.onCreate runs again. What survives is what the app
 * wrote to preferences, files and its database.
 */
public final class Restart {
    private Restart() {
    }

    public static void app(Device device) {
        for (Activity screen = device.front(); screen != null; screen = device.front()) {
            screen.finish();
            device.settle();
        }
        ShadowDialog.reset();
        process();
    }

    /**
     * Starts a new process: drops what the app's classes hold in memory and runs
     * NccApplication.onCreate again. Robolectric keeps static fields from one test to the next, so
     * a test that must not see an earlier test's singletons starts with this too.
     */
    public static void process() {
        for (Class<?> type : new Class<?>[]{IdentityService.class, DaoPolicyService.class, CloudFileService.class,
                DaoNCryptedBox.class, DaoFolderOperation.class, ApplicationGraphHolder.class}) {
            ReflectionHelpers.setStaticField(type, "instance", null);
        }
        ReflectionHelpers.setStaticField(LocalStorage.class, "mInstance", null);
        ReflectionHelpers.setStaticField(KeyStorage.class, "sInstance", null);
        ReflectionHelpers.setStaticField(Contacts.class, "sInstance", null);
        ReflectionHelpers.setStaticField(PolicySync.class, "singleton", null);
        ReflectionHelpers.<Map<?, ?>>getStaticField(CloudProviderFactory.class, "instances").clear();
        NccApplication.loginTime = 0;
        NccApplication.smallestTimeOut = 0;
        ShadowNccClientAndroid.reset();
        RuntimeEnvironment.getApplication().onCreate();
    }
}
