/*
 * Settings screen for turning the PIN lock on or off and changing it. Every PIN entry is handed to
 * CentralizedPinActivity, started with an EXTRA_MODE value equal to its request code. PIN state
 * lives in the LocalStorage singleton: the enabled flag, the PIN and the last-pause time.
 * Organization rules come from the injected OrganizationPolicyEngine. onActivityResult turns
 * successful results into the new enabled flag, after which updateSettings retitles the switch.
 * onResume re-prompts after more than ten seconds away and adds or removes the change-PIN entry to
 * match the flag.
 */
package com.vallavio.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;

import com.vallavio.NccApplication;
import com.vallavio.app.di.ApplicationGraphHolder;
import com.vallavio.app.di.GlobalComponent;
import com.vallavio.dao.OrganizationPolicyEngine;
import com.vallavio.storage.LocalStorage;
import com.vallavio.util.L;
import com.vallavio.R;

import javax.inject.Inject;

public class PinSettingsActivity extends AppCompatPreferenceActivity {

    /**
     * Set by injector.inject in onCreate. It is read only in click handlers and in onResume, both
     * of which run after that call.
     */
    @Inject
    OrganizationPolicyEngine organizationPolicyEngine;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        addPreferencesFromResource(R.xml.pin_settings);

        GlobalComponent injector = ApplicationGraphHolder.getInstance(this).getApplicationGraph();
        injector.inject(this);

        Preference switchPreference = findPreference("pin_settings_user_switch");
        switchPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                LocalStorage localStorage = LocalStorage.getInstance();
                boolean always = localStorage.isPinEnabled();
                String pin = localStorage.getPin();
                // When the PIN is on, the switch tries to turn it off with request 4. When it is
                // off, the switch turns it on with request 1 if a PIN is already stored, or
                // request 2 if none is.
                if (always) {
                    // A non-null company name means the organization enforces a PIN, so turning it
                    // off is refused and the dialog naming the company is shown instead.
                    String companyEnforcePIN = organizationPolicyEngine.getForcePINEnabledCompany();
                    if (companyEnforcePIN == null) {
                        Intent intent = new Intent(PinSettingsActivity.this, CentralizedPinActivity.class);
                        intent.putExtra("EXTRA_MODE", 4);
                        startActivityForResult(intent, 4);
                    } else {
                        PinSettingsActivity.this.showEnforceDlg(companyEnforcePIN);
                    }
                } else {
                    if (pin.length() > 0) {
                        Intent intent = new Intent(PinSettingsActivity.this, CentralizedPinActivity.class);
                        intent.putExtra("EXTRA_MODE", 1);
                        startActivityForResult(intent, 1);
                    } else {
                        Intent intent = new Intent(PinSettingsActivity.this, CentralizedPinActivity.class);
                        intent.putExtra("EXTRA_MODE", 2);
                        startActivityForResult(intent, 2);
                    }
                }
                // Returning false leaves the click unconsumed, so the preference's default
                // handling still runs.
                return false;
            }
        });

        Preference changePinPreference = findPreference("pin_settings_change_passcode");
        changePinPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(PinSettingsActivity.this, CentralizedPinActivity.class);
                intent.putExtra("EXTRA_MODE", 3);
                startActivityForResult(intent, 3);
                return false;
            }
        });

        // Sets the initial switch title from the stored flag. Later changes go through
        // changePinStatus.
        updateSettings();

        getWindow().setBackgroundDrawableResource(R.drawable.background);
        NccApplication.push(this);

    }

    @SuppressWarnings("deprecation")
    private void showEnforceDlg(String company) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.active_directory);
        // The company name is substituted into the enforce_dlg_pattern format string.
        builder.setMessage(getString(R.string.enforce_dlg_pattern, company));
        builder.setPositiveButton(R.string.ok, null);
        AlertDialog dlg = builder.create();
        dlg.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        NccApplication.pop(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The timeout check runs before the preference list is adjusted, on every resume,
        // including the first one after onCreate.
        checkPIN();

        LocalStorage localStorage = LocalStorage.getInstance();
        boolean always = localStorage.isPinEnabled();
        // The change-PIN entry exists only while the PIN is enabled. The null checks make removal
        // and re-adding idempotent across repeated resumes.
        if (!always) {
            PreferenceScreen screen = getPreferenceScreen();
            Preference changePinPreference = findPreference("pin_settings_change_passcode");
            if (changePinPreference != null) {
                screen.removePreference(changePinPreference);
            }
        } else {
            PreferenceScreen screen = getPreferenceScreen();
            Preference changePinPreference = findPreference("pin_settings_change_passcode");
            if (changePinPreference == null) {
                // A removed entry is rebuilt with the same key, a fixed title and the same mode-3
                // listener that onCreate attached to the XML entry.
                changePinPreference = new Preference(this);
                changePinPreference.setKey("pin_settings_change_passcode");
                changePinPreference.setTitle("Change PIN");
                screen.addPreference(changePinPreference);
                changePinPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent(PinSettingsActivity.this, CentralizedPinActivity.class);
                        intent.putExtra("EXTRA_MODE", 3);
                        startActivityForResult(intent, 3);
                        return false;
                    }
                });
            }
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        LocalStorage localStorage = LocalStorage.getInstance();
        // The pause time is what checkPIN compares against, so every trip to the background
        // restarts the ten-second window.
        localStorage.setPinTime(System.currentTimeMillis());
    }

    private void checkPIN() {
        LocalStorage localStorage = LocalStorage.getInstance();
        boolean always = localStorage.isPinEnabled();
        if (always) {
            long then = localStorage.getPinTime();
            long now = System.currentTimeMillis();
            // Re-prompts only if more than 10000 ms have passed since the stored time. For
            // example, pausing at t and resuming at t+12000 gives 12000 > 10000, so the PIN screen
            // opens with request 5.
            if (now - then > 10000) {
                // The stored time is reset before launching, so a resume right after this prompt
                // does not open a second one.
                localStorage.setPinTime(System.currentTimeMillis());
                Intent intent = new Intent(PinSettingsActivity.this, CentralizedPinActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                startActivityForResult(intent, 5);
            }
        } else {
            checkForcePINPolicy();
        }
    }

    protected void checkForcePINPolicy() {
        // Without a forced-PIN policy, the method routes request 5 through onActivityResult. No
        // case there matches 5, so no stored state changes.
        if (!organizationPolicyEngine.isForcePINEnabled()) {
            L.d("PinSettingsActivity", "enforce-pin-mobile disable");
            onActivityResult(5, RESULT_OK, null);
            return;
        }
        String pin = LocalStorage.getInstance().getPin();
        // Under a forced-PIN policy with the PIN off, the user is sent straight into the enable
        // flow: request 1 with a stored PIN or request 2 without one. A successful result sets the
        // flag.
        if (pin.length() > 0) {
            Intent intent = new Intent(this, CentralizedPinActivity.class);
            intent.putExtra("EXTRA_MODE", 1);
            startActivityForResult(intent, 1);
        } else {
            Intent intent = new Intent(this, CentralizedPinActivity.class);
            intent.putExtra("EXTRA_MODE", 2);
            startActivityForResult(intent, 2);
        }
    }


    private void updateSettings() {
        Preference switchPreference = findPreference("pin_settings_user_switch");
        LocalStorage localStorage = LocalStorage.getInstance();
        boolean always = localStorage.isPinEnabled();
        if (always) {
            switchPreference.setTitle("Turn PIN off");
        } else {
            switchPreference.setTitle("Turn PIN on");

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean processed = true;

        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                break;
            }
            default: {
                processed = super.onOptionsItemSelected(item);
            }
        }
        return processed;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results change anything. Requests 1 and 2 enable the PIN and 4 disables
        // it, while 3 (change) and 5 (re-lock) leave the flag alone.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 2:
                    changePinStatus(true);
                    break;
                case 1:
                    changePinStatus(true);
                    break;
                case 4:
                    changePinStatus(false);
                    break;
            }
        }
    }

    private void changePinStatus(boolean pinStatus) {
        LocalStorage.getInstance().setPinEnabled(pinStatus);
        // Turning the PIN off also clears the fingerprint flag, so that option is never left on
        // while the PIN is off.
        if(!pinStatus)
        {
            LocalStorage.getInstance().setFingerPrintEnabled(false);
        }
        updateSettings();
    }
}
