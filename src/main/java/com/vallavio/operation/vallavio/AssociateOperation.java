/*
 * Signs the user in and sets up local account state. It clears existing local data, reinitializes
 * file storage, runs VerifyLoginOperation with the given email and password, and tells the
 * caller's Messenger that login finished. The login response supplies the auth token, account
 * name, a backup private key, other keys and organization policies, which are written to
 * LocalStorage and KeyStorage under a class-wide lock. A token validation, optional forced-PIN
 * settings and the choice of a default corporate identity follow. The returned Bundle says whether
 * an account name was obtained and carries the auth token.
 */
package com.vallavio.operation.vallavio;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.vallavio.app.di.ApplicationGraphHolder;
import com.vallavio.app.di.GlobalComponent;
import com.vallavio.dao.IdentityService;
import com.vallavio.dao.OrganizationPolicy;
import com.vallavio.dao.OrganizationPolicyEngine;
import com.vallavio.dao.OrganizationPolicyManager;
import com.vallavio.model.Identity;
import com.vallavio.model.NccKey;
import com.vallavio.operation.vallavio.base.BaseOperation;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.storage.KeyStorage;
import com.vallavio.storage.LocalStorage;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.FileUtil;
import com.vallavio.util.L;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssociateOperation extends BaseOperation {

    public static final String TAG = AssociateOperation.class.getSimpleName();

    /**
     * Result keys: KEY_RESULT holds a boolean that is true only when the login response yielded a
     * username, and KEY_AUTH_TOKEN holds the token string, or null if it could not be parsed.
     */
    public static final String KEY_RESULT = "AssociateOperation.KEY_RESULT";
    public static final String KEY_AUTH_TOKEN = "AssociateOperation.KEY_AUTH_TOKEN";

    public static final String PARAM_EMAIL = "AssociateOperation.PARAM_EMAIL";
    public static final String PARAM_PASSWORD = "AssociateOperation.PARAM_PASSWORD";
    public static final String PARAM_MESSENGER = "AssociateOperation.PARAM_MESSENGER";

    /**
     * Both fields stay null until the injector call in execute runs, so anything that uses them
     * must come after it.
     */
    @Inject
    OrganizationPolicyManager organizationPolicyManager;
    @Inject
    OrganizationPolicyEngine organizationPolicyEngine;

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException, CustomRequestException {
        super.execute(context, request);

        // The unlink and initialize calls run before any network request, so they happen even if
        // the verification below throws.
        L.d(TAG, "unlink");
        FileUtil.unlink(context);

        L.d(TAG, "login start");
        FileUtil.initialize(context.getApplicationContext());

        String email = request.getString(PARAM_EMAIL);
        String password = request.getString(PARAM_PASSWORD);

        Request verifyLoginReq = CloudProviderRequestFactory.verifyLogin(email,password);
        VerifyLoginOperation verifyLoginOp = new VerifyLoginOperation();
        // An exception from verification propagates out of execute, so the Messenger is not
        // notified and no storage is written.
        Bundle resultOfVerifyLogin = verifyLoginOp.execute(context, verifyLoginReq);
        String loginResponse = resultOfVerifyLogin.getString("PARAM_RESULT");

        //notify the caller's messenger that login finished
        sendLoginSuccessed(request);

        // Injection must come before the JSON parsing, which calls organizationPolicyManager, and
        // before the forced-PIN and default-identity steps, which use organizationPolicyEngine.
        GlobalComponent injector = ApplicationGraphHolder.getInstance(context).getApplicationGraph();
        injector.inject(this);

        String accountName = null;
        String keysStr = "";
        String privateKeyID = "";

        List<NccKey> keys = new ArrayList<>();

        String authToken = null;

        // A missing or malformed field only logs the JSONException. Values parsed so far are kept,
        // the rest keep their defaults (null token and account name, empty backup-key strings, a
        // partial key list), and the storage steps below still run with them.
        try {

            JSONObject json = new JSONObject(loginResponse);
            JSONObject message = json.getJSONObject("message");
            authToken = message.getString("authtoken");
            accountName = message.getString("username");
            JSONArray keysAry = message.getJSONArray("keys");
            for (int j = 0; j < keysAry.length(); j++) {
                JSONObject jk = keysAry.getJSONObject(j);
                // optInt yields 0 when the flag is absent, so only entries marked exactly 1 count
                // as the backup private key, and if several are marked the last one's id and data
                // win. Every other entry is parsed as a regular NccKey and dropped when fromJSON
                // returns null.
                if (jk.optInt("key-backupkey") == 1) {
                    privateKeyID = jk.getString("key-id");
                    keysStr = jk.getString("key-data");
                    // Falls back to the PEM field when key-data is empty.
                    if (keysStr == null || CommonUtil.isEmpty(keysStr))
                        keysStr = jk.getString("key-data-pem");
                } else {
                    NccKey key = NccKey.fromJSON(jk);
                    if (key != null)
                        keys.add(key);
                }
            }

            JSONArray policyAry = message.getJSONArray("policies");
            organizationPolicyManager.handleNewOrganizationPolicies(policyAry);

        } catch (JSONException e) {
            L.e(TAG, e);
        }


        String res = "";

        // Locks on the class object so concurrent associations cannot interleave their writes to
        // LocalStorage and KeyStorage. KeyStorage is set up with the account, password and backup
        // key first, then the other keys are added, and save is called last.
        synchronized (AssociateOperation.class) {
            getLocalStorage().setComputerName("Android - " + CommonUtil.getDeviceName());
            getLocalStorage().setEmail(email);
            getLocalStorage().setAccountName(accountName);

            KeyStorage.getInstance().setup(context, accountName, password, keysStr, privateKeyID);

            for (int i = 0; i < keys.size() ; i++) {
                KeyStorage.getInstance().addKeyToStorage(keys.get(i));
            }
            KeyStorage.getInstance().save();



            getLocalStorage().setAuthToken(authToken);
        }

        // After storage is written, the offline-unlinking flag is cleared and the new token is
        // checked by ValidateTokenOperation. Its result bundle is ignored, but an exception from
        // it ends execute.
        LocalStorage.getInstance().setBool("offline_unlinking_account", false);
        Request reqValidateToken = CloudProviderRequestFactory.validateToken(true);
        ValidateTokenOperation validateTokenOperation = new ValidateTokenOperation();
        validateTokenOperation.execute(context, reqValidateToken);

        // Example: a response without message.username leaves accountName null, so KEY_RESULT is
        // false even though storage was written.
        boolean result = (accountName != null);


        // When the policy engine reports a forced PIN, the unlink-after-failures setting is
        // enabled and 5 is stored as the failed-attempts value.
        if (organizationPolicyEngine.isForcePINEnabled()) {

            LocalStorage.getInstance().setUnlinkAfter5Fails(true);
            LocalStorage.getInstance().setPinFailedAttempts(5);
        }

        setDefaultIdentity(context);

        Bundle bundle = new Bundle();
        bundle.putBoolean(KEY_RESULT, result);
        bundle.putString(KEY_AUTH_TOKEN, authToken);

        return bundle;
    }

    /**
     * Sends an empty Message with what set to 0 to the Messenger passed in PARAM_MESSENGER. With
     * no Messenger it does nothing, and a RemoteException is logged, not thrown.
     */
    public void sendLoginSuccessed(Request request) {
        Messenger messenger = (Messenger) request.getParcelable(PARAM_MESSENGER);
        if (messenger != null) {
            Message msg = Message.obtain();
            msg.what = 0;
            try {
                messenger.send(msg);
            } catch (RemoteException e) {
                L.e(TAG, e);
            }
        }
    }

    /**
     * Walks the default corporate policies in order and makes the first one whose corporate
     * identity exists and is enabled the current identity. A null or empty list, or no matching
     * identity, leaves the current identity unchanged.
     */
    private void setDefaultIdentity(Context context) {

        List<OrganizationPolicy> polices = organizationPolicyEngine.getDefaultCorporatePolicy();
        if (polices == null || polices.size() == 0)
            return;

        for (OrganizationPolicy organizationPolicy : polices) {

            Identity identity = IdentityService.from(context).getIdentityByCorporateID(organizationPolicy.getOrganizationIdentityId());

            if (identity != null && identity.isEnable()) {

                String currentIdentityID = identity.getIdentityId();

                LocalStorage.getInstance().setCurrentIdentity(currentIdentityID);

                break;
            }

        }

    }
}
