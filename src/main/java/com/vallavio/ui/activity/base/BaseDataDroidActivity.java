package com.vallavio.ui.activity.base;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.webkit.SslErrorHandler;
import android.widget.Toast;

import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;
import com.vallavio.NccApplication;
import com.vallavio.R;
import com.vallavio.reportsender.NccReportSender;
import com.vallavio.requestmanager.CloudProviderRequestManager;
import com.vallavio.storage.LocalStorage;
import com.vallavio.ui.activity.SplashActivity;
import com.vallavio.ui.dialog.MessageDialogFragment;
import com.vallavio.ui.dialog.ProgressDialogFragment;
import com.vallavio.ui.widget.AppCompatProgressDialog;
import com.vallavio.util.AccountUtil;
import com.vallavio.util.L;

import org.acra.sender.ReportSenderException;

/**
 * Base of every screen that runs DataDroid requests. It owns the request manager listener, the
 * cursor loaders, the progress/message dialogs (shown through the pause-safe NccDialogFragment),
 * the device unlink and the diagnostics upload.
 */
public abstract class BaseDataDroidActivity extends AppCompatActivity
        implements RequestManager.RequestListener, LoaderManager.LoaderCallbacks<Cursor> {

    public static final String TAG = "BaseDataDroidActivity";

    private static final String TAG_CONTACTING_SERVER = "DIALOG_FRAGMENT_TAG_CONTACTING_SERVER";

    protected CloudProviderRequestManager mRequestManager;

    /**
     * True between onPause and onResume. NccDialogFragment and NccAlertBuilder hold their dialogs
     * back while it is set.
     */
    protected boolean pause;

    /**
     * Whether the running unlink also tells the server. Set by unlinkDevice (true) and by the
     * forced unlink after the diagnostics prompt (false).
     */
    protected boolean unlinkFromServer;

    /**
     * The server refused the auth token (error 11; BaseOperation sends the local "Unlink"
     * broadcast): this device was removed from the account, so it is unlinked without telling the
     * server, and the login screen says why (UNLINK_HAPPENS_TOKENS).
     */
    private boolean tokenRefused;

    private final BroadcastReceiver mTokenRefusedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            unlinkFromServer = false;
            tokenRefused = true;
            new UnlinkTask(true).execute();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRequestManager = NccApplication.getRequestManager();
    }

    @Override
    protected void onResume() {
        super.onResume();
        pause = false;
        LocalBroadcastManager.getInstance(this).registerReceiver(mTokenRefusedReceiver, new IntentFilter("Unlink"));
        // Wakes the dialogs that were queued while the screen was paused.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("Activity is Running"));
    }

    @Override
    protected void onPause() {
        pause = true;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mTokenRefusedReceiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mRequestManager != null) {
            mRequestManager.removeRequestListener(this);
        }
    }

    public boolean appIsPaused() {
        return pause;
    }

    public LocalStorage getLocalStorage() {
        return LocalStorage.getInstance();
    }

    //==============================================================================================
    // Requests
    //==============================================================================================

    public void execute(Request request) {
        mRequestManager.execute(request, this);
    }

    public void executeWithProgress(Request request) {
        setSupportProgressBarIndeterminateVisibility(true);
        execute(request);
    }

    /**
     * Called for every answer of a request started here. The progress indicator goes away once
     * the request manager has no request left (hasRunningRequests() is true for an empty map).
     */
    protected void requestFinished(Request request) {
        L.d(TAG, "requestFinished type: " + request.getRequestType());
        if (mRequestManager.hasRunningRequests()) {
            setSupportProgressBarIndeterminateVisibility(false);
        }
    }

    @Override
    public void onRequestFinished(Request request, Bundle resultData) {
        requestFinished(request);
    }

    @Override
    public void onRequestConnectionError(Request request, int statusCode) {
        L.d(TAG, "onRequestConnectionError type: " + request.getRequestType() + " status: " + statusCode);
        requestFinished(request);
        dialogDismissContactingServer();
        dialogShowConnectionError();
    }

    @Override
    public void onRequestDataError(Request request) {
        L.d(TAG, "onRequestDataError type: " + request.getRequestType());
        requestFinished(request);
    }

    @Override
    public void onRequestCustomError(Request request, Bundle resultData) {
        L.d(TAG, "onRequestCustomError type: " + request.getRequestType());
        requestFinished(request);
    }

    //==============================================================================================
    // Loaders
    //==============================================================================================

    /**
     * Starts the loader anew, so a call after a change always queries again.
     */
    protected void startLoader(int id, Bundle args) {
        getSupportLoaderManager().restartLoader(id, args, this);
    }

    protected void destroyLoader(int id) {
        getSupportLoaderManager().destroyLoader(id);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    //==============================================================================================
    // Dialogs and toasts
    //==============================================================================================

    public void showMessage(String title, String message) {
        dialogShowMessage(title, message, null);
    }

    public void dialogShowMessage(String title, String message) {
        dialogShowMessage(title, message, null);
    }

    public void dialogShowMessage(String title, String message, DialogInterface.OnClickListener onClickListener) {
        MessageDialogFragment dlg = MessageDialogFragment.newInstance(title, message);
        dlg.setmOnClickListener(onClickListener);
        dlg.show(this);
    }

    public void dialogShowConnectionError() {
        dialogShowMessage(getString(R.string.title_error), getString(R.string.connection_error));
    }

    public void dialogShowUnknownError() {
        dialogShowMessage(getString(R.string.title_error), getString(R.string.ui_unknown_error));
    }

    public void dialogShowContactingServer(String message) {
        dialogShowContactingServer(message, true, null);
    }

    public void dialogShowContactingServer(String message, boolean cancelable) {
        dialogShowContactingServer(message, cancelable, null);
    }

    /**
     * One "contacting server" dialog at a time: an older one is dismissed first.
     */
    public void dialogShowContactingServer(String message, boolean cancelable, DialogInterface.OnCancelListener onCancelListener) {
        dialogDismissContactingServer();
        ProgressDialogFragment dlg = ProgressDialogFragment.newInstance(null, message);
        dlg.setCancelable(cancelable);
        dlg.setOnCancelListener(onCancelListener);
        dlg.show(this, TAG_CONTACTING_SERVER);
    }

    public void dialogDismissContactingServer() {
        dismissDialog(TAG_CONTACTING_SERVER);
    }

    /**
     * Dismisses the dialog fragment shown under the tag, if any. Pending adds are run first, so a
     * dialog shown in the same turn is found too.
     */
    public void dismissDialog(String tag) {
        try {
            getSupportFragmentManager().executePendingTransactions();
        } catch (IllegalStateException e) {
            L.d(TAG, "dismissDialog: transactions not executed now");
        }
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment instanceof android.support.v4.app.DialogFragment) {
            ((android.support.v4.app.DialogFragment) fragment).dismissAllowingStateLoss();
        }
    }

    public void showCentreToast(int resId) {
        showCentreToast(getString(resId));
    }

    public void showCentreToast(String message) {
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * The page's certificate is not trusted: the user decides whether the load goes on.
     */
    public void showSslErrorWarning(final SslErrorHandler handler, SslError error) {
        L.d(TAG, "SSL error: " + error);
        new AlertDialog.Builder(this)
                .setTitle(R.string.ui_ssl_error_title)
                .setMessage(R.string.ui_ssl_error_message)
                .setPositiveButton(R.string.ui_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.proceed();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        handler.cancel();
                    }
                })
                .show();
    }

    /**
     * Ids used with showDialog: 1 unlink progress, 5 no access to the file, 6 the folder key is
     * forbidden, 7 the key could not be fetched (error 1019).
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 1: {
                AppCompatProgressDialog dialog = new AppCompatProgressDialog(this);
                dialog.setTitle(getString(R.string.ui_please_wait));
                dialog.setMessage(getString(R.string.ui_unlinking));
                dialog.setIndeterminate(true);
                dialog.setCancelable(false);
                return dialog;
            }
            case 5:
                return createErrorDialog(getString(R.string.ui_no_access_to_file));
            case 6:
                return createErrorDialog(getString(R.string.ui_forbidden_key));
            case 7:
                return createErrorDialog(getString(R.string.ui_key_not_fetched));
        }
        return super.onCreateDialog(id);
    }

    private Dialog createErrorDialog(String message) {
        return new AlertDialog.Builder(this)
                .setTitle(R.string.title_error)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .create();
    }

    //==============================================================================================
    // Unlink and diagnostics
    //==============================================================================================

    /**
     * The user unlinks this device: the server is told, then every local account, key and file is
     * removed.
     */
    public void unlinkDevice() {
        unlinkFromServer = true;
        new UnlinkTask(false).execute();
    }

    /**
     * The local data is unusable, so the device must be unlinked. The user may first send a
     * diagnostics report; the unlink starts once it has been sent (or refused).
     */
    public void askUserToUploadDiagnosticsBeforeUnlinkingDevice() {
        unlinkFromServer = false;
        new AlertDialog.Builder(this)
                .setTitle(R.string.ui_unlink_diagnostics_title)
                .setMessage(R.string.ui_unlink_diagnostics_message)
                .setCancelable(false)
                .setPositiveButton(R.string.ui_upload, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new UploadTask() {
                            @Override
                            protected void onPostExecute(Boolean result) {
                                super.onPostExecute(result);
                                new UnlinkTask(true).execute();
                            }
                        }.execute();
                    }
                })
                .setNegativeButton(R.string.ui_skip, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new UnlinkTask(true).execute();
                    }
                })
                .show();
    }

    /**
     * Runs on the unlink's worker thread before the local data is wiped (it may use the network).
     */
    protected void preUnlinkTask() {
    }

    /**
     * Runs on the main thread after the wipe: the app starts over at the splash screen.
     */
    protected void postUnlinkTask() {
        Intent intent = new Intent(this, SplashActivity.class);
        intent.putExtra("UnlinkStatus", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    protected void preUploadDiagnosticsTask() {
    }

    /**
     * @param result true when the report was sent
     */
    protected void proUploadDiagnosticsTask(Boolean result) {
        showCentreToast(result ? R.string.ui_diagnostics_sent : R.string.ui_diagnostics_not_sent);
    }

    /**
     * Wipes the local data off the main thread. The progress is dialog 1 when the user asked for
     * the unlink; a forced unlink shows the "contacting server" progress instead, since screens
     * that download files use dialog 1 for a download error.
     */
    private class UnlinkTask extends AsyncTask<Void, Void, Void> {

        private final boolean mForced;

        UnlinkTask(boolean forced) {
            mForced = forced;
        }

        @Override
        protected void onPreExecute() {
            if (mForced) {
                dialogShowContactingServer(getString(R.string.ui_unlinking), false);
            } else {
                showDialog(1);
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            preUnlinkTask();
            L.d(TAG, "unlink device, from server: " + unlinkFromServer);
            AccountUtil.unlink(BaseDataDroidActivity.this, unlinkFromServer);
            if (tokenRefused) {
                getLocalStorage().setBool("UNLINK_HAPPENS_TOKENS", true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (mForced) {
                dialogDismissContactingServer();
            } else {
                try {
                    dismissDialog(1);
                } catch (IllegalArgumentException e) {
                    L.d(TAG, "unlink dialog was not shown");
                }
            }
            postUnlinkTask();
        }
    }

    /**
     * Sends the diagnostics report (device info, logs and settings) to the server.
     */
    public class UploadTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            preUploadDiagnosticsTask();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                new NccReportSender(BaseDataDroidActivity.this).sendPackage();
                return true;
            } catch (ReportSenderException e) {
                L.e(TAG, e);
            } catch (RuntimeException e) {
                L.e(TAG, e);
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            proUploadDiagnosticsTask(result);
        }
    }
}
