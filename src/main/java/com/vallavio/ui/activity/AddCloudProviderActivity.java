/*
 * Lets the user pick a cloud provider from a grid, runs that provider's link flow, and on success
 * registers it and returns its type and account id to the caller. The flow is split across
 * callbacks: a grid tap creates the provider and calls link, the external auth result comes back
 * through onActivityResult or a static bundle on NccApplication, onResume hands it to the
 * provider, and the provider reports through the OnLinkListener methods. onLinkSuccessful finishes
 * the handshake on a background thread, then either warns that the account is already linked or
 * adds it. mCloudProvider is the state tying these steps together, and only its type survives
 * recreation.
 */
package com.vallavio.ui.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.vallavio.NccApplication;
import com.vallavio.R;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudProviderFactory;
import com.vallavio.cloudprovider.CloudProviderType;
import com.vallavio.cloudprovider.CloudStorageException;
import com.vallavio.dao.IdentityService;
import com.vallavio.storage.KeyStorage;
import com.vallavio.storage.LocalStorage;
import com.vallavio.ui.activity.base.BaseDataDroidActivity;
import com.vallavio.ui.adapter.AddCloudProvidersAdapter;
import com.vallavio.ui.dialog.ProgressDialogFragment;
import com.vallavio.util.L;
import com.vallavio.util.OldVersionUninstallHelper;

public class AddCloudProviderActivity extends BaseDataDroidActivity implements CloudProvider.OnLinkListener {

    /**
     * Extras from the auth screen's result, held from onActivityResult until the next onResume
     * passes them to the provider and clears them, so each bundle is delivered once.
     */
    private Bundle authBundle = null;


    /**
     * Provider currently being linked; null until a grid tap or restored state creates one.
     */
    protected CloudProvider mCloudProvider;


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (mCloudProvider != null) {
            // Only the enum name is saved; restoreState rebuilds a fresh provider from it, so no
            // other in-flight provider state is carried across recreation.
            outState.putString("providerType", mCloudProvider.getCloudProviderType().name());
        }

        super.onSaveInstanceState(outState);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults the result to cancelled, so leaving by back, up or the already-linked alert
        // reports no provider; only providerIsAdded switches it to RESULT_OK.
        setResult(Activity.RESULT_CANCELED);


        // With no stored auth token, and only if reloading the key storage also fails, the user is
        // sent to SplashActivity and this screen closes without building its UI.
        if (!getLocalStorage().hasAuthToken() && !KeyStorage.getInstance().loadKeyStorageAndAuthToken(getApplicationContext())) {
            Intent intent=new Intent(this,SplashActivity.class);
            startActivity(intent);
            finish();
        }
        else {
            // Restored before the UI so that onResume, which follows onCreate, already sees the
            // provider and can hand it a pending auth result.
            restoreState(savedInstanceState);
            setContentView(R.layout.activity_add_cloud_provider);
            getWindow().setBackgroundDrawableResource(R.drawable.bg_edittext);
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            setTitle( R.string.describe_select_cloud_provider );

            GridView gridview = (GridView) findViewById(R.id.cloudproviders_gridview);

            final CloudProviderType[] cloudProviderTypes = CloudProviderType.getAvailProviders();
            gridview.setAdapter(new AddCloudProvidersAdapter(this, cloudProviderTypes));

            gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // The position indexes the same array given to the adapter, so the tapped cell
                    // and the provider type always match.
                    CloudProviderType providerType = cloudProviderTypes[position];
                    // Only for DROPBOX can checkOldVersion block the link; when it returns true
                    // the tap does nothing further.
                    boolean interfereWithOldVersion = providerType == CloudProviderType.DROPBOX && OldVersionUninstallHelper.checkOldVersion(getSupportFragmentManager(), getPackageManager(), false);

                    if (!interfereWithOldVersion) {
                        if (providerType.getIsSupported()) {
                            // Each tap builds a new provider that replaces any earlier one; the
                            // listener is set before link so the outcome reaches this activity.
                            mCloudProvider = CloudProviderFactory.createCloudProvider(providerType);
                            mCloudProvider.setOnLinkListener(AddCloudProviderActivity.this);
                            mCloudProvider.link(AddCloudProviderActivity.this);
                        } else {
                            Toast.makeText(AddCloudProviderActivity.this, R.string.cloud_provider_not_implemented, Toast.LENGTH_SHORT).show();
                        }
                    }

                }
            });
        }
    }

    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey("providerType")) {
            // valueOf throws IllegalArgumentException if the saved name matches no
            // CloudProviderType constant.
            mCloudProvider = CloudProviderFactory.createCloudProvider(CloudProviderType.valueOf(savedInstanceState.getString("providerType")));
            mCloudProvider.setOnLinkListener(this);
        }
    }

    @Override
    public void onLinkSuccessful() {
        // The dialog is dismissed in both outcomes, either by onLinkFailed or in the success
        // branch of onPostExecute.
        showProgressDialogFragment("Add cloud provider", "connecting");
        AsyncTask<Void, Void, Throwable> task = new AsyncTask<Void, Void, Throwable>() {

            @Override
            protected Throwable doInBackground(Void... params) {
                try {
                    mCloudProvider.onLinkSuccessful();
                    return null;
                } catch (ConnectionException e) {
                    L.e(TAG, e);
                    return e;
                } catch (CloudStorageException e) {
                    L.e(TAG, e);
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Throwable result) {
                // Success also needs a non-empty account id; a provider that finished without an
                // exception but has no id still goes to onLinkFailed.
                if (result != null || mCloudProvider == null || TextUtils.isEmpty(mCloudProvider.getAccountId())) {
                    if (result != null) {
                        L.d("cloud provider authentication result : failed", "error : " + result.getMessage());
                    }
                    onLinkFailed();
                } else {
                    L.d("cloud provider authentication result : " + mCloudProvider.getCloudProviderType().getTitle(), "succeeded");
                    dismissProgressDialogFragment();

                    IdentityService.from(AddCloudProviderActivity.this).getAllForSelect().size();

                    // already linked
                    if (CloudProviderFactory.isCloudProviderLinked(mCloudProvider)) {
                        // An account already among the linked providers only gets an alert whose
                        // button closes the screen, leaving the result RESULT_CANCELED.
                        new AlertDialog.Builder(AddCloudProviderActivity.this)
                                .setMessage(Html.fromHtml(String.format(getString(R.string.provider_already_linked), "<b>" + mCloudProvider.getDisplayName() + "</b>")))
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        finish();
                                    }
                                })

                                .show();
                    } else {
                        // The name variant computed by LocalStorage becomes the provider's display
                        // name in providerIsAdded.
                        String correctName = LocalStorage.getInstance().getCorrectNameVariant(mCloudProvider);
                        providerIsAdded(correctName);
                    }
                }
            }
        };

        // From API 11 on, execute runs AsyncTasks one at a time on a shared serial queue, so the
        // thread pool executor lets this task run alongside others; older versions take the plain
        // execute path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } else {
            task.execute(new Void[0]);
        }
    }

    private void providerIsAdded(String personalName) {
        mCloudProvider.setDisplayName(personalName);
        // The provider is both added to the linked providers and made the active one before the
        // result intent is built.
        CloudProviderFactory.addMyCloudProvider(mCloudProvider);
        CloudProviderFactory.setActiveCloudProvider(mCloudProvider);

        setProviderLinkedFirstTime();

        Intent retIntent = new Intent();
        // The caller identifies the new provider by these two extras; the keys are literal
        // strings, so both sides must spell them identically.
        retIntent.putExtra("com.vallavio.pro.provider type", mCloudProvider.getCloudProviderType().name());
        retIntent.putExtra("com.vallavio.pro.provider account id", mCloudProvider.getAccountId());

        setResult(Activity.RESULT_OK, retIntent);
        NccApplication.getAllFiles=true;
        finish();
    }

    private void setProviderLinkedFirstTime() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();

        // Records that a provider has been linked at least once; apply writes the change
        // asynchronously.
        editor.putBoolean("keyProviderLinked",true);

        editor.apply();
    }

    @Override
    public void onLinkFailed() {
        // Also reached from onPostExecute, and dismissProgressDialogFragment does nothing when no
        // dialog is showing, so repeated calls are harmless.
        dismissProgressDialogFragment();
        Toast.makeText(this, "Failed to link provider", Toast.LENGTH_SHORT).show();

        if (mCloudProvider != null) {
            L.d("cloud provider authentication result : " + mCloudProvider.getCloudProviderType().getTitle(), "failed");
        } else {
            L.d("cloud provider authentication result : ", "failed");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mCloudProvider != null) {

            // A Google Drive auth flow leaves its result in the static
            // NccApplication.googleDriveBundle instead of an activity result; it is taken and
            // cleared only when the current provider is GOOGLE_DRIVE or GOOGLE_TEAMDRIVE,
            // otherwise it stays for a later resume.
            if(NccApplication.googleDriveBundle !=null) {
                if(mCloudProvider.getCloudProviderType().getTitle().equals(CloudProviderType.GOOGLE_DRIVE.getTitle())
                        || mCloudProvider.getCloudProviderType().getTitle().equals(CloudProviderType.GOOGLE_TEAMDRIVE.getTitle())) {
                authBundle = NccApplication.googleDriveBundle;
                NccApplication.googleDriveBundle = null;
                }
            }

            // DROPBOX resumes even with a null bundle, while other providers resume only once a
            // result bundle has arrived; any other resume, such as the first one after onCreate,
            // is logged as a cancel.
            if (authBundle != null || mCloudProvider.getCloudProviderType().getTitle().equals(CloudProviderType.DROPBOX.getTitle())) {
                mCloudProvider.onResume(authBundle);
                authBundle = null;
            } else {
                L.d("cloud provider authentication result : " + mCloudProvider.getCloudProviderType().getTitle(), "User canceled");
            }
        } else {
            L.d("cloud provider authentication result : ", "User canceled");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are inspected: request codes 100, 325 and 489 store their extras
        // for onResume, and a successful result with any other code throws
        // UnsupportedOperationException.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {

                case 100:
                case 325:
                case 489:
                    authBundle = data.getExtras();
                    break;
                default:
                    throw new UnsupportedOperationException("not implemented");
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }




    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {

            // The action bar's up arrow takes the same path as the back key, including the
            // no-provider dialog.
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        // With no provider linked the screen does not just close; the dialog offers to unlink the
        // device, stay here, or open settings.
        if (CloudProviderFactory.myCloudProvidersSize() == 0) {
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.must_add_provider))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(R.string.disconnect, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {
                            unlinkDevice();
                        }
                    })
                    .setNegativeButton(android.R.string.no, null)
                    .setNeutralButton("Settings", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(AddCloudProviderActivity.this, SettingsFragmentActivity.class));
                        }
                    })
                    .show();
        } else {
            finish();
        }
    }

    @Override
    protected void preUnlinkTask() {

    }

    ////////////////////////////
    //PROGRESS DIALOG
    ///////////////////////////

    private void showProgressDialogFragment(String title, String message) {
        // Looking up the tag first prevents stacking a second dialog if linking starts again while
        // one is already showing.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("TAG_PROGRESS_DIALOG_FRAGMENT");
        if (fragment == null) {
            ProgressDialogFragment dialogFragment = ProgressDialogFragment.newInstance(title, message);
            dialogFragment.show(this, "TAG_PROGRESS_DIALOG_FRAGMENT");
        }
    }

    private void dismissProgressDialogFragment() {
        // The cast relies on showProgressDialogFragment being the only code here that uses this
        // tag, and it always adds a ProgressDialogFragment.
        ProgressDialogFragment fragment = (ProgressDialogFragment) getSupportFragmentManager().findFragmentByTag("TAG_PROGRESS_DIALOG_FRAGMENT");
        if (fragment != null) {
            fragment.dismiss();
        }
    }
}
