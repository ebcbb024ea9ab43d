package com.vallavio.util;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.vallavio.ui.fragment.UninstallOldNccDialogFragment;

public class OldVersionUninstallHelper {

    // check for older version and ask to uninstall it
    // return true if older version found
    static public boolean checkOldVersion(FragmentManager fm, PackageManager pm, boolean fromLogin) {

        // The dialog tag doubles as a marker, so repeated calls return true without querying the
        // package manager or stacking a second dialog.
        Fragment uninstallOld = fm.findFragmentByTag("uninstall_old");
        if (null == uninstallOld) {
            try {
                PackageInfo pi = pm.getPackageInfo("com.vallavio", 33280);

                if (null != pi) {
                    UninstallOldNccDialogFragment.newInstance(fromLogin).show(fm, "uninstall_old");
                    return true;
                }
            } catch(PackageManager.NameNotFoundException e) {
                // can't find, no old version installed
            }
        } else {
            // old version notification already displayed
            return true;
        }
        return false;            
    }    
}
