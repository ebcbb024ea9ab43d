package com.vallavio.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Instrumentation;
import android.app.KeyguardManager;
import android.hardware.fingerprint.FingerprintManager;
import android.support.v7.app.AlertDialog;
import android.widget.CompoundButton;

import androidx.test.platform.app.InstrumentationRegistry;

import com.vallavio.Device;
import com.vallavio.R;
import com.vallavio.SignIn;
import com.vallavio.storage.LocalStorage;
import com.vallavio.ui.login.LoginActivity2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import standin.server.Server;

@RunWith(RobolectricTestRunner.class)
public class PinTest {

    private static final int[] DIGITS = {R.id.button_0, R.id.button_1, R.id.button_2, R.id.button_3, R.id.button_4,
            R.id.button_5, R.id.button_6, R.id.button_7, R.id.button_8, R.id.button_9};

    /**
     * Signs in; the company then starts enforcing a PIN, so the next start asks for a new one,
     * 1234 (and, when asked, fingerprint use).
     */
    static void signInWithCompanyPin(Device device, String email, boolean fingerprint) {
        SignIn.as(device, email, "Secret-1");
        Server.addOrganization("Acme", null);
        Server.addMember("Acme", email);
        Server.setPolicyRule("Acme", "corporate", "enforce-pin-mobile", "true", false);
        assertTrue(device.launch() instanceof MainActivity);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Activity pin = device.settle();
        ((CompoundButton) pin.findViewById(R.id.fingerPrintCheck)).setChecked(fingerprint);
        enter(device, pin, "1234");
        enter(device, pin, "1234");
        assertTrue(device.front() instanceof MainActivity);
        assertTrue(LocalStorage.getInstance().isPinEnabled());
        assertEquals(fingerprint, LocalStorage.getInstance().isFingerPrintEnabled());
    }

    /**
     * The user leaves the app (home) for longer than the PIN's 10 s grace (the app reads the wall
     * clock) and comes back to it; returns the screen in front.
     */
    static Activity comeBackLater(Device device) throws InterruptedException {
        Activity screen = device.front();
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        host.callActivityOnPause(screen);
        host.callActivityOnStop(screen);
        Thread.sleep(10100);
        return resume(device, screen);
    }

    /** Brings a stopped screen back to the front (Device does not resume the screen under one that finishes). */
    static Activity resume(Device device, Activity screen) {
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        host.callActivityOnRestart(screen);
        host.callActivityOnStart(screen);
        host.callActivityOnResume(screen);
        return device.settle();
    }

    static void enter(Device device, Activity pinScreen, String pin) {
        for (char c : pin.toCharArray()) {
            pinScreen.findViewById(DIGITS[c - '0']).performClick();
        }
        device.settle();
    }

    @Test
    public void companyPinThenRightPinOrFingerprintUnlocksAndFiveWrongUnlink() throws Exception {
        Device device = new Device();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        ShadowFingerprintManager fingerprints = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);

        // The company starts enforcing a PIN: the next start asks for a new one (and fingerprint use).
        signInWithCompanyPin(device, "pin@example.com", true);

        // Locked: a wrong PIN is counted, the right one lets the app on.
        Activity pin = comeBackLater(device);
        assertTrue(pin instanceof CentralizedPinActivity);
        enter(device, pin, "1111");
        assertEquals(pin.getString(R.string.centralized_incorrect) + " 4 attempts left", ShadowToast.getTextOfLatestToast());
        enter(device, pin, "1234");
        assertTrue(pin.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
        assertTrue(device.front() instanceof MainActivity);

        // Locked again: the fingerprint unlocks.
        pin = comeBackLater(device);
        assertTrue(pin instanceof CentralizedPinActivity);
        fingerprints.authenticationSucceeds();
        device.settle();
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
        assertTrue(device.front() instanceof MainActivity);

        // Five wrong PINs unlink the device.
        pin = comeBackLater(device);
        for (int i = 0; i < 5; i++) {
            enter(device, pin, "9999");
        }
        // The unlink runs in an AsyncTask, which the device loop does not wait for.
        for (int i = 0; i < 100 && !(device.front() instanceof LoginActivity2); i++) {
            Thread.sleep(50);
            device.settle();
        }
        assertTrue(device.front() instanceof LoginActivity2);
        assertFalse(LocalStorage.getInstance().hasAuthToken());
    }
}
