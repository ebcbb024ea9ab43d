/*
 * Shares one cloud file with outside recipients by gathering the screen's switches into a list of
 * options and handing the job to SingleFileService, which the activity both starts and binds. Once
 * bound, it registers its own Messenger so the service can post numbered status messages back. The
 * handler uses them to drive a progress dialog, build the audit record, store the collaboration
 * id, and end with either a result or an error toast. Audit records are completed and posted on a
 * background thread. Closing the dialog while paused is put off until the next resume.
 */
package com.vallavio.ui.externalfiles;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.widget.Toast;

import com.foxykeep.datadroid.requestmanager.Request;
import com.vallavio.audit.AuditNode;
import com.vallavio.audit.UserAction;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.dao.IdentityService;
import com.vallavio.model.Identity;
import com.vallavio.operation.vallavio.SaveActionOperation;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.service.TrustedSharing.SingleFileService;
import com.vallavio.ui.activity.TrustedSharingActivity;
import com.vallavio.ui.dialog.MessageDialogFragment;
import com.vallavio.ui.dialog.ProgressDialogWithSubtitle;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.L;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class TSForExternalFilesActivity extends TrustedSharingActivity {

    /**
     * Rebuilt from scratch by createOptionsList on every share and sent to the service as an
     * extra, so the service sees the switch states at the moment Share was pressed.
     */
    protected ArrayList<OptionObj> optionsList = new ArrayList<>();

    /**
     * Stays null until the service sends message 2; while it is null, finishing or failing a share
     * posts no audit record.
     */
    private TSForExternalAction auditAction;

    /**
     * Filled by message 8 and read when the audit node is built, so it holds whatever id last
     * arrived, or null if none has come yet.
     */
    private String sharedID;

    protected ProgressDialogWithSubtitle fileProgressDialog;

    /**
     * The operator id extra uses the same key that getIdentity and share read back later; the
     * result comes back to the caller under request code 6.
     */
    public static void start(Activity context, CloudFile cloudFile, String operatorIdentityId) {
        Intent intent = new Intent(context, TSForExternalFilesActivity.class);
        intent.putExtra("TrustedSharingActivity.PARAM_CLOUD_FILE", cloudFile);
        intent.putExtra("TrustedSharingActivity.OPERATOR_IDENTITY", operatorIdentityId);
        context.startActivityForResult(intent, 6);
    }

    /**
     * Set when hideProgressDialog is called while paused, so that onResume can dismiss the dialog
     * later.
     */
    private boolean shouldDestroyProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        shouldDestroyProgressDialog = false;
    };

    @Override
    protected Identity getIdentity() {
        IdentityService dao = IdentityService.from(this);
        // Looks up the identity fresh from the intent's operator id on each call, rather than
        // caching it.
        Identity identity = dao.getIdentityByID(getIntent().getStringExtra("TrustedSharingActivity.OPERATOR_IDENTITY"));
        return identity;
    }

    @Override
    protected void setPageViewer() {
        // The pager holds a single page, fileInfoFirst; asking for any position other than 0
        // throws.
        mViewPager.setAdapter(new FragmentPagerAdapter(this.getSupportFragmentManager()) {

            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return fileInfoFirst;
                    default:
                        throw new RuntimeException("impossible position: " + position);
                }
            }

            @Override
            public int getCount() {
                return 1;
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Completes a dismissal that was put off while paused, then clears the flag so the next
        // resume does nothing.
        if (shouldDestroyProgressDialog) {
            hideProgressDialog();
        }
        shouldDestroyProgressDialog = false;
    }

    /**
     * Each entry pairs a switch's current state with a label and a key. Entries whose fifth
     * argument is "pin" or "expiration" are tied to the access-code or expiry entry with that key.
     */
    protected void createOptionsList() {
        optionsList.clear();
        optionsList.add(new OptionObj(watermark.isChecked(), "Watermark", "watermark", new String[]{"can_edit"}, null, false));
        optionsList.add(new OptionObj(view.isChecked(), "Can View", "can_read", null, null, false));
        optionsList.add(new OptionObj(download.isChecked(), "Can Download", "can_download", null, null, false));
        optionsList.add(new OptionObj(delete.isChecked(), "Can Delete", "can_delete", null, null, false));
        optionsList.add(new OptionObj(edit.isChecked(), "Can Edit", "can_edit", new String[]{"watermark"}, null, false));
        optionsList.add(new OptionObj(cuSwitch.isChecked(), "Can Upload", "can_create", null, null, false));
        optionsList.add(new OptionObj(requireLogin.isChecked(), "Require Login", "login_required", null, null, false));
        optionsList.add(new OptionObj(requireAccessCode.isChecked(), "Require Access Code", "pin", null, null, true));
        // This entry is checked together with "Require Access Code", and its value holds the typed
        // access code.
        OptionObj so = new OptionObj(requireAccessCode.isChecked(), "Enter Access Code", "accessCode", null, "pin", false);
        so.value = enterAccessCode.getText().toString();
        optionsList.add(so);
        optionsList.add(new OptionObj(emailAccessCode.isChecked(), "email code to recipient", "send_pin_on_email", null, "pin", false));
        optionsList.add(new OptionObj(touSwitch.isChecked(), "Display Terms of Use", "require_terms_of_use", null, null, true));
        optionsList.add(new OptionObj(this.mTouOnceRadioButton.isChecked(), "Only Once", "show_terms_once", null, "require_terms_of_use", false));
        optionsList.add(new OptionObj(expireShareAfter.isChecked(), "Expire Link After", "expiration", null, null, true));
        // The four expiry choices (first, day, week, other) are radio buttons under the Expire
        // Link After switch, and each lists other choices' keys in its array argument.
        optionsList.add(new OptionObj(this.mFirstAccessRadioButton.isChecked(), "First Access", "first", new String[]{"day", "week"}, "expiration", false));
        optionsList.add(new OptionObj(this.mOneDayRadioButton.isChecked(), "One Day", "day", new String[]{"first", "week"}, "expiration", false));
        optionsList.add(new OptionObj(this.mOneWeekRadioButton.isChecked(), "One Week", "week", new String[]{"first", "day"}, "expiration", false));
        OptionObj so1 = new OptionObj(this.mOtherRadioButton.isChecked(), "Other", "other", new String[]{"first", "day"}, "expiration", false);
        // The custom expiry is sent as text; for example, an expiration of 3600 becomes the value
        // "3600".
        so1.value = "" + expiration;
        optionsList.add(so1);
    }

    @Override
    protected void share() {
        // A null result from checkForShare means the share cannot go ahead, so no options are
        // built and no service is started.
        ArrayList<String> to = checkForShare();
        if (to != null) {

            createOptionsList();

            fileProgressDialog =
                    ProgressDialogWithSubtitle.newInstance("Uploading...", "Preparing file",
                            false, false);

            // The dialog can't be cancelled, so it stays up until the service reports through the
            // handler or the activity hides it.
            fileProgressDialog.setCancelable(false);
            fileProgressDialog.show(this);

            Intent intent = new Intent(this, SingleFileService.class ).
                    putExtra(SingleFileService.SE_CLOUD, mCloudFile).
                    putExtra(SingleFileService.SE_OPTIONS, optionsList).
                    putExtra(SingleFileService.SE_EMAIL, to).
                    putExtra(SingleFileService.SE_IDENTITY, getIntent().getStringExtra("TrustedSharingActivity.OPERATOR_IDENTITY")).
                    putExtra(SingleFileService.SE_MESSAGE, customMessage.getText().toString()).
                    putExtra(SingleFileService.SE_NAME, fileInfoFirst.name.getText().toString()).
                    putExtra(SingleFileService.SE_CUSTOM_PRESET, shareOptionRuleSet.isCustomPreset).
                    putExtra(SingleFileService.SE_OPTION_ID, shareOptionRuleSet.id) ;

            // From Android O on, a service started this way must be started with
            // startForegroundService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                this.startForegroundService(intent);
            } else {
                this.startService(intent);
            }
            // Binding is what triggers onServiceConnected, which sends the reply Messenger;
            // without it, no progress or finish messages would reach this activity.
            this.bindService(intent, boundServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * An empty error string means every file was shared, so the result is OK and the activity
     * closes at once. A non-empty string lists the files left out; it is shown in a dialog, and
     * the result is still OK when the user dismisses it.
     */
    protected void shareIsFinished(String error) {

        hideProgressDialog();
        hideKeyboard();
        if (error.length() == 0) {
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            MessageDialogFragment dlg = MessageDialogFragment.newInstance("e-Share",
                    "Share is created, but the following file(s) are not shared: " + error);
            dlg.setmOnClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            });
            dlg.show(this);
        }
        // The audit action is closed as successful even when some files were left out.
        if (auditAction != null) {
            auditAction.endAction(true);
            sendAction(auditAction, this);
        }
    }

    /**
     * The error text may be a JSON body. For example, {"detail":"Not allowed"} shows a toast
     * reading "Not allowed", while plain text that fails to parse is shown as it is.
     */
    private void sharedFailed(String error) {
        hideProgressDialog();

        try {
            JSONObject jsonObject = new JSONObject(error);
            if (jsonObject.has("detail")) {
                Toast.makeText(this, jsonObject.getString("detail"), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        }
        if (auditAction != null) {
            auditAction.endAction(false);
            sendAction(auditAction, this);
        }
    }

    /**
     * Records the share's options and its collaboration id in an audit node, then starts a
     * TSForExternalAction for the file and operator.
     */
    private TSForExternalAction getActionForAudit(Context ctx, CloudFile file, String identityID, ArrayList<String>  recipientsToList) {

        AuditNode mColaboration = new AuditNode(null, "CollaborationID");
        mColaboration.put("CollaborationID", sharedID);
        mColaboration.put("Watermark", watermark.isChecked());
        mColaboration.put("PinProtected", requireAccessCode.isChecked());
        mColaboration.put("CanEdit", edit.isChecked());
        mColaboration.put("CanDownload", download.isChecked());
        mColaboration.put("SingleView", expireShareAfter.isChecked() && mFirstAccessRadioButton.isChecked());
        // Expiry offsets are in seconds: first access adds 1, one day adds 86400, one week adds
        // 604800, and other adds expiration. A one-week share therefore records now plus 604800
        // seconds in the given pattern.
        if (expireShareAfter.isChecked()) {
            int day = 24 * 60 * 60;
            int expire = 0;
            if (mFirstAccessRadioButton.isChecked()) {
                expire = 1;
            } else if (mOneDayRadioButton.isChecked()) {
                expire = day;
            } else if (mOneWeekRadioButton.isChecked()) {
                expire = 7 * day;
            } else if (mOtherRadioButton.isChecked()) {
                expire = expiration;
            }

            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.SECOND, expire);
            mColaboration.put("Expire", CommonUtil.getDate(calendar.getTime(), "yyyy'-'MM'-'dd'T'HH':'mm':'ss'Z'"));
        }
        mColaboration.put("CanRead", view.isChecked());
        mColaboration.put("CanCreate", cuSwitch.isChecked());
        // Only the first recipient goes into the audit node.
        mColaboration.put("Email",  recipientsToList.get(0));

        TSForExternalAction action = new TSForExternalAction(ctx);
        action.mColaborations.put(mColaboration);

        // The raw policy is read before parsePolicy and is passed on only for encrypted files that
        // are not folders. Unencrypted files get no policy at all, and encrypted folders get only
        // the parsed one.
        String rawPolicy = file.getProperties().getPolicy();
        file.parsePolicy(ctx);
        IdentityService identityService = IdentityService.from(ctx);
        Identity operatorIdentity = identityService.getIdentityByID(identityID);

        if (!file.isNCryptedBox()) {
            action.startAction(file, null, operatorIdentity, null);
        } else if (file.isDirectory()) {
            action.startAction(file, file.getProperties().getParsedPolicy(), operatorIdentity, null);
        } else {
            action.startAction(file, file.getProperties().getParsedPolicy(), operatorIdentity, rawPolicy);
        }

        // For a named preset, the operator's id and the preset's name and id are attached; custom
        // presets attach nothing.
        if(!shareOptionRuleSet.isCustomPreset ) {
            Identity identity = getIdentity();
            action.setSharingPolicy(identity.getId(),
                    shareOptionRuleSet.name,
                    shareOptionRuleSet.id);
        }

        return action;
    }

    private void sendAction(UserAction action, final Context context) {
        // Runs the request off the UI thread; failures are only logged, so a failed audit never
        // affects the share flow.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Request sendActionRequest = CloudProviderRequestFactory.sendAction(action);
                try {
                    new SaveActionOperation().execute(context, sendActionRequest);
                } catch (Exception e) {
                    L.e("BaseCheckPinDDActivity", e);
                }
            }
        }).start();
    }

    private SingleFileService boundService = null;
    /**
     * Messenger for the service's binder, used to send the registration message.
     */
    protected Messenger mService = null;
    /**
     * Wraps IncomingHandler; it is handed to the service so the service can post status messages
     * back.
     */
    Messenger clientService = null;

    // Receives status messages from SingleFileService
    private class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Builds the audit action, calling checkForShare again to get the recipient list.
                case 2: // start audit
                    auditAction = getActionForAudit(TSForExternalFilesActivity.this, mCloudFile, getIntent().getStringExtra("TrustedSharingActivity.OPERATOR_IDENTITY"), checkForShare());
                    break;
                case 5: // progress percent
                    String num = (String) msg.obj;
                    // Progress changes are dropped while paused, so the dialog is not touched in
                    // the background. The percent arrives as text, so "42" sets 42.
                    if (!pause) {
                        fileProgressDialog.setProgress(Integer.parseInt(num));
                    }
                    break;
                case 3: // progress title
                    String text = (String) msg.obj;
                    if (!pause) {
                        fileProgressDialog.setMessage(text);
                    }
                    break;
                case 4: // progress subtitle
                    if (!pause) {
                        fileProgressDialog.setSubTitle((String) msg.obj);
                    }
                    break;
                case 7: // share failed
                    String error = (String) msg.obj;
                    sharedFailed(error);
                    break;
                case 6: // share finished
                    shareIsFinished((String) msg.obj);
                    break;
                case 8: // collaboration id
                    // Stores the collaboration id for the next audit node built.
                    sharedID = (String) msg.obj;
                    break;
                case 9: // canceling
                    if (!pause) {
                        fileProgressDialog.setMessage("Canceling...");
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }

        }
    }

    public ServiceConnection boundServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            mService = new Messenger(binder);
            clientService = new Messenger(new IncomingHandler());
            // register this client with the service
            Message msg = Message.obtain(null, 1, clientService);
            try {
                mService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        public void onServiceDisconnected(ComponentName className) {

            // Clears only boundService; mService keeps the messenger from the last connection.
            boundService = null;
        }

    };

    @Override
    protected void hideProgressDialog() {
        // While paused, the dialog stays up and the flag hands the work to onResume. Once the
        // dialog is dismissed, the field is set to null so later calls do nothing.
        if (!pause) {
            if (fileProgressDialog != null) {
                fileProgressDialog.dismiss();
                fileProgressDialog = null;
            }
        } else {
            shouldDestroyProgressDialog = true;
        }
    }

}
