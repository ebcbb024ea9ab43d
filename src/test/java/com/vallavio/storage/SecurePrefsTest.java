/*
 * Signs in and stores a PIN and an SSO token. It then imitates a fresh process by clearing the
 * storage singletons and the native library's state, initialising them again and relaunching. The
 * values must come back unchanged, and the SSO token must never appear as plain text in the
 * default shared preferences.
 */
package com.vallavio.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.preference.PreferenceManager;

import com.vallavio.Device;
import com.vallavio.SignIn;
import com.vallavio.nativelib.ShadowNccClientAndroid;
import com.vallavio.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SecurePrefsTest {

    @Test
    public void securePrefsSurviveARestartAndStayEncryptedOnDisk() {
        Application app = RuntimeEnvironment.getApplication();
        Device device = new Device();
        assertTrue(SignIn.as(device, "prefs.ann@example.com", "Secret-123") instanceof MainActivity);
        LocalStorage.getInstance().setPin("4321");
        LocalStorage.getInstance().setSSOToken("sso-token-1");
        // Read before the restart so that the value rebuilt from disk can be compared with it.
        String token = LocalStorage.getInstance().getAuthToken();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getAll().toString().contains("sso-token-1"));

        // A new process: the app's singletons and the native library's memory are gone; the
        // application object builds them again (NccApplication.onCreate), then the launcher runs.
        ReflectionHelpers.setStaticField(LocalStorage.class, "mInstance", null);
        ReflectionHelpers.setStaticField(KeyStorage.class, "sInstance", null);
        ShadowNccClientAndroid.reset();
        LocalStorage.init(app);
        KeyStorage.init(app);
        // Launching only after both init calls follows the process start order described above;
        // landing on MainActivity shows the session survived.
        Activity screen = device.launch();

        assertTrue(screen instanceof MainActivity);
        assertEquals("4321", LocalStorage.getInstance().getPin());
        assertEquals("sso-token-1", LocalStorage.getInstance().getSSOToken());
        assertEquals(token, LocalStorage.getInstance().getAuthToken());
    }
}
