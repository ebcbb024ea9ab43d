/*
 * Installs a package named com.vallavio into Robolectric's package manager, then launches the app.
 * It checks that the login screen shows the dialog fragment tagged "uninstall_old" with its
 * message, and that the positive button starts an ACTION_DELETE intent for that package.
 */
package com.vallavio.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import com.vallavio.Device;
import com.vallavio.R;
import com.vallavio.ui.fragment.UninstallOldNccDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OldVersionTest {

    @Test
    public void theOldAppInstalledIsOfferedForUninstall() {
        // Only the package name is set, because that is all the check needs; it is installed
        // before the Device launches so it is present when the login screen starts.
        PackageInfo old = new PackageInfo();
        old.packageName = "com.vallavio";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(old);

        Device device = new Device();
        Activity login = device.launch();
        UninstallOldNccDialogFragment prompt = (UninstallOldNccDialogFragment)
                ((FragmentActivity) login).getSupportFragmentManager().findFragmentByTag("uninstall_old");
        AlertDialog dialog = (AlertDialog) prompt.getDialog();
        assertTrue(dialog.isShowing());
        assertTrue(Device.texts(login).contains(login.getString(R.string.uninstall_old_ncc_from_login)));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the main looper's pending work lets the click's effects finish before the
        // started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records the intent rather than opening another app, so it can be inspected
        // here.
        Intent uninstall = shadowOf(login.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.vallavio", uninstall.getDataString());
    }
}
