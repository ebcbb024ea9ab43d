package com.vallavio.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.vallavio.Device;
import com.vallavio.R;
import com.vallavio.SignIn;
import com.vallavio.cloudprovider.CloudFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A TOP/HIGH-sensitivity file, which only a linked cloud provider lists, is what makes the app
 * ask; here the copy of such a file is started where the app asks, at
 * HandleFileActivity.checkLoginTypeBeforeVerifyDialog, on the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class VerifyTest {

    private static void startCopy(Device device, MainActivity main) {
        CloudFile folder = new CloudFile("/Offline");
        folder.isFolderOffline = true;
        Bundle copy = new Bundle();
        copy.putString("param action", "action_copy");
        copy.putParcelable("param file", new CloudFile("/report.docx"));
        copy.putParcelable("param folder", folder);
        main.checkLoginTypeBeforeVerifyDialog(copy, false);
        device.settle();
    }

    /** Answers the verify dialog with the password; returns the dialog in front afterwards. */
    private static Dialog verify(Device device, String password) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("pat@example.com", ((EditText) dialog.findViewById(R.id.login)).getText().toString());
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        device.settle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void accountIsVerifiedByItsPasswordBeforeTheActionGoesOn() {
        Device device = new Device();
        MainActivity main = (MainActivity) SignIn.as(device, "pat@example.com", "Secret-1");

        startCopy(device, main);
        Dialog answer = verify(device, "wrong");
        assertTrue(answer.isShowing());
        assertTrue(Device.texts(main).contains(main.getString(R.string.invalid_password)));
        ((AlertDialog) answer).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        startCopy(device, main);
        verify(device, "Secret-1");
        assertEquals("You are not allowed to copy a file into an offline folder", ShadowToast.getTextOfLatestToast());
    }
}
