/*
 * Checks two device conditions. isDeviceRooted returns true if NccApplication.ANDROID_ID equals
 * one fixed value, if the build tags contain test-keys, or if the ExecShell su check returns a
 * non-null result. The || operators short-circuit, so the shell command runs only when the first
 * two checks fail. isFilesystemEncrypted reads the storage encryption status from
 * DevicePolicyManager, and which status codes count as encrypted depends on the API level.
 */
package com.vallavio.util;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.Build;

import com.vallavio.NccApplication;

public class Root {
    private static String LOG_TAG = Root.class.getName();

    public static boolean isDeviceRooted() {
        return "bab7f6636c98944b".equals(NccApplication.ANDROID_ID) || checkRootMethod1() ||
                checkRootMethod3();
    }

    public static boolean checkRootMethod1() {
        String buildTags = Build.TAGS;
        // A null Build.TAGS counts as not rooted.
        return buildTags != null && buildTags.contains("test-keys");
    }

    public static boolean checkRootMethod3() {
        ExecShell shellExecutor = new ExecShell();
        // Any non-null result from the command counts as root found.
        return shellExecutor.executeCommand(ExecShell.SHELL_CMD.check_su_binary) != null;
    }

    public static boolean isFilesystemEncrypted(Context mContext) {
        // Stays 0, DevicePolicyManager's unsupported status, below Honeycomb or when the service
        // is unavailable, and 0 matches none of the accepted codes below, so the method returns
        // false.
        int status = 0;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            DevicePolicyManager dpm = (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (dpm != null) {
                status = dpm.getStorageEncryptionStatus();
            }
        }
        
        // The set of accepted statuses grows with the API level: N also accepts per-user
        // encryption, M also accepts the default-key status, and older levels accept only ACTIVE.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            switch (status) {
            case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE:
            case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_DEFAULT_KEY:
            case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_PER_USER:
                return true;
            default:
                return false;
            }
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            switch (status) {
            case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE:
            case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_DEFAULT_KEY:
                return true;
            default:
                return false;
            }
        }

        switch (status) {
        case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE:
            return true;
        default:
            return false;
        }
    }    
}
