/*
 * Resolves the folder's target key plus the backup and recovery keys that grant access to it,
 * working from a folder policy given as XML or already parsed. The target key comes from one of
 * two places. Legacy policies look it up in local key storage, and entropy-based policies derive
 * it from the policy fields. When both that key and an organization recovery key are local, or the
 * policy has no folder ID, the backup keys are collected locally. Otherwise GetKeyOperation is
 * asked for the key and its JSON reply is parsed into a GetKeyMessageResponse. Either path fills
 * mOperatorIdentity, which ends up in the result bundle.
 */
package com.vallavio.operation.vallavio;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.vallavio.dao.IdentityService;
import com.vallavio.exception.NccRequestException;
import com.vallavio.model.FolderPolicy;
import com.vallavio.model.Identity;
import com.vallavio.model.NccKey;
import com.vallavio.nativelib.NccClientAndroid;
import com.vallavio.operation.vallavio.base.BaseOperation;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.storage.KeyStorage;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.L;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KeysFromPolicyOperation extends BaseOperation {

    /**
     * Holds the identity ID reported as "identity used". The local path sets it from the policy's
     * identity, and requestKeysFromServer sets it from the server reply.
     */
    private String mOperatorIdentity;
    
    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException,
            CustomRequestException {

        FolderPolicy mFolderPolicy = null;
        // The raw XML "policy" takes precedence over "parsed policy". An empty XML string, or a
        // request with neither parameter, fails with 1002.
        if (request.contains("policy")) {
            String mStrPolicy = request.getString("policy");
            if (CommonUtil.isEmpty(mStrPolicy)) {
                throw new NccRequestException(1002);
            }
            mFolderPolicy = FolderPolicy.fromXML(mStrPolicy);
        } else if(request.contains("parsed policy")) {
            mFolderPolicy = (FolderPolicy) request.getParcelable("parsed policy");
        } else {
            throw new NccRequestException(1002);
        }

        // This is reached when the XML could not be turned into a policy or the parcelable was
        // null.
        if(mFolderPolicy == null) throw new NullPointerException(
                "folder policy should be supplied into this operation as parameter");

        // A policy counts as entropy-based when it has a non-empty fmk or folderEntropy. Only when
        // both are empty is it treated as an old policy.
        boolean useEntropyKey = !TextUtils.isEmpty(mFolderPolicy.fmk) || !TextUtils.isEmpty(mFolderPolicy.folderEntropy);
        boolean useLegacyKeys = !useEntropyKey; // old policy
        /**
         * shifrootu klu4
         */
        NccKey key;
		// Legacy lookup prefers the policy's targetID and falls back to its recoveryKeyID when
		// targetID is empty. The result may be null if storage lacks the key.
		if (useLegacyKeys) {
            if (!TextUtils.isEmpty(mFolderPolicy.targetID)) {
                key = KeyStorage.getInstance().getKey(mFolderPolicy.targetID);
            } else {
                key = KeyStorage.getInstance().getKey(mFolderPolicy.recoveryKeyID);
            }
        } else {
            key = NccClientAndroid.deriveFolderKey(
                    mFolderPolicy.fmk, mFolderPolicy.folderEntropy, mFolderPolicy.folderKey); //derive folder key from policy
        }

        /**
         * query za klu4ovete
         */
        //spisuk ot backuploovete za dostup do faila
        ArrayList<NccKey> backUpKeyList = new ArrayList<NccKey>(3);
        ArrayList<NccKey> recoveryKeyList = new ArrayList<NccKey>(2);
        {
			IdentityService service = IdentityService.from(context);
            // This must run before the branch because the branch condition depends on whether the
            // organization recovery key is stored locally.
            NccKey orgRecoveryKey = getOrganizationRecoveryKey(mFolderPolicy, service);

            // && binds tighter than ||. For example, with a null key but an empty folderID, the
            // local branch is still taken. With a non-null key, a non-null org key and a non-empty
            // folderID, it is also local. A null org key with a non-empty folderID goes to the
            // server.
            if(key != null && orgRecoveryKey != null || TextUtils.isEmpty(mFolderPolicy.folderID)) { //opiti lokalno s kluchove
				Identity identity = service.getIdentityByRecoveryKey(mFolderPolicy.identity.getActiveRecoveryKeyId());
                // The owner's identity must be known locally unless the policy has a folder ID.
                // Only the combination of an unknown identity and an empty folderID fails with
                // 1033.
                if(identity == null && CommonUtil.isEmpty(mFolderPolicy.folderID)) {
					throw new NccRequestException(1033);
                }
                // The private-key fallback applies only to legacy policies. A derived key that
                // came back null stays null and later fails with 1005.
                if (key == null && useLegacyKeys) key = KeyStorage.getInstance().getPrivateKey();
                if(orgRecoveryKey != null) {
                    backUpKeyList.add(orgRecoveryKey);
                    recoveryKeyList.add(orgRecoveryKey);
                }
                mOperatorIdentity = mFolderPolicy.identity.getIdentityId();
                
                String identityRecKeyID = mFolderPolicy.identity.getActiveRecoveryKeyId();
                // The owner's active recovery key is added only when its ID differs from the
                // policy's recovery key ID and the key is found in local key storage.
                if(!mFolderPolicy.recoveryKeyID.equals(identityRecKeyID)) {
                    NccKey ownerKey = KeyStorage.getInstance().getKey(identityRecKeyID);
                    if (ownerKey != null) {
                        backUpKeyList.add(ownerKey);
                        recoveryKeyList.add(ownerKey);
                    }
                }
            } else {
                // ask the server for the target key, or for the recovery key when there is no target
                final GetKeyMessageResponse keyResponse;
                // As with the legacy lookup, targetID wins over recoveryKeyID. The empty string is
                // passed as the identity.
                if (!TextUtils.isEmpty(mFolderPolicy.targetID)) {
                    keyResponse = requestKeysFromServer(context, mFolderPolicy.targetID, "");
                } else {
                    keyResponse = requestKeysFromServer(context, mFolderPolicy.recoveryKeyID, "");
                }
                // A null response comes from unparsable JSON, an empty key-id or owner-id, or a
                // key type other than "0".
                if (keyResponse == null) throw new NccRequestException(1003);
                key = keyResponse.getSharedKey();
                // All of the server's recovery keys become backup keys. The owner and organization
                // keys are looked up by ID in the same map and are null if absent.
                backUpKeyList.addAll(keyResponse.getRecoveryKeys().values());
                recoveryKeyList.add(keyResponse.getOwnerRecoveryKey());
                recoveryKeyList.add(keyResponse.getOwnerOrganizationRecoveryKey());
            }
        }

        // Validate result keys
        if (key == null) throw new NccRequestException(1005);
        // Access needs at least one backup key. On the local path, this list stays empty when
        // neither the organization key nor the owner's differing recovery key is stored.
        if (backUpKeyList.size() == 0) throw new NccRequestException(1006);

        // "target key" is never null here, and "backup keys" is never empty. "active recovery
        // keys" may contain nulls on the server path.
        Bundle result = new Bundle();
        result.putParcelable("target key", key);
        result.putParcelableArrayList("backup keys", backUpKeyList);
        result.putParcelableArrayList("active recovery keys", recoveryKeyList);
        result.putParcelable("parsed policy", mFolderPolicy);
        result.putString("identity used", mOperatorIdentity);
        return result;
    }

    /*
     * Transforms a recovery key ID from the policy to something identity aware
     */
    private NccKey getOrganizationRecoveryKey(FolderPolicy mFolderPolicy, IdentityService service) {
        // If a local identity owns the policy's recovery key ID, that identity's current active
        // recovery key is used instead. For example, a policy naming an identity's older key R1
        // resolves to that identity's active key R2. The returned key is null when storage lacks
        // it.
        Identity identity = service.getIdentityByRecoveryKey(mFolderPolicy.recoveryKeyID);
        final String recoveryKeyId;
        if (identity == null) { // no local identity for this recovery key
            recoveryKeyId = mFolderPolicy.recoveryKeyID;
        } else {
            recoveryKeyId = identity.getActiveRecoveryKeyId();
        }
        NccKey orgRecoveryKey = KeyStorage.getInstance().getKey(recoveryKeyId);
        return orgRecoveryKey;
    }


    /**
     * Error 13 is the only error code inspected here. Any other outcome is treated as data to
     * parse.
     */
    private GetKeyMessageResponse requestKeysFromServer(Context context, String keyID, String identity)
            throws ConnectionException, DataException, CustomRequestException {
        Request request = CloudProviderRequestFactory.getKey(keyID, "KeysFromPolicy", identity);
        GetKeyOperation operation = new GetKeyOperation();
        Bundle bundle = operation.execute(context, request);
        int errCode = bundle.getInt("com.vallavio.operation.vallavio.GetKeyOperation.RESULT_ERRORCODE", 0);
        // Error 13 splits into 1033 when the server flags a private file and 1043 otherwise.
        if(errCode == 13) {
            boolean isPrivate = bundle.getBoolean("com.vallavio.operation.vallavio.GetKeyOperation.RESULT_PRIVATEFILE", false);
            if (isPrivate) throw new NccRequestException(1033);
            throw new NccRequestException(1043);
        }
        // The operator identity is taken before key parsing, so it is set even when parsing later
        // fails. A missing field yields the empty string through optString.
        String jsonString = bundle.getString("com.vallavio.operation.vallavio.GetKeyOperation.RESULT_DATA");
        mOperatorIdentity = getOperatorIdentityFromJson(jsonString);
        GetKeyMessageResponse keys = null;
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            JSONObject message = jsonObject.getJSONObject("message");
            // JSON errors are swallowed here and a null result is returned, which the caller turns
            // into error 1003.
            keys = geKeysFromJSON(message);
        } catch (JSONException e) {
        }
        return keys;
    }

    private String getOperatorIdentityFromJson(String jsonString) {
        String operatorIdentityId = null;
        if (!CommonUtil.isEmpty(jsonString)) {
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                JSONObject message = jsonObject.getJSONObject("message");
                operatorIdentityId = message.optString("operator-identity-id");
            } catch (JSONException e) {
                L.e("KeysFromPolicy", e);
            }
        }
        return operatorIdentityId;
    }
    
    /**
     * getString throws JSONException for a missing key-id, owner-id, key-label, key-data or
     * owner-recovery-key-id. Those exceptions are then caught in requestKeysFromServer.
     */
    private GetKeyMessageResponse geKeysFromJSON(JSONObject jobj) throws JSONException {
		GetKeyMessageResponse keysResponse = null;
        NccKey key = new NccKey();
        key.ID = jobj.getString("key-id");
        key.ownerid = jobj.getString("owner-id");
        
        // An empty key ID or owner ID yields null rather than a partial key.
        if(CommonUtil.isEmpty(key.ID) || CommonUtil.isEmpty(key.ownerid)) {
            return keysResponse;
        }

        key.name = jobj.getString("key-label");
        // The plain key-type field is read first, and v2:key-type is used only when the plain
        // field is absent.
        String typ = CommonUtil.getStringfromJson(jobj, "key-type");
        if(typ == null) {
            typ = CommonUtil.getStringfromJson(jobj, "v2:key-type");
        }
        // Only type "0" builds a response. Any other value, including "1", leaves the result null.
        if("0".equals(typ)) {
            // storage key
            key.type = "storage";
            
            key.value = NccClientAndroid.getStorageKeyValue(jobj.getString("key-data"));
            
            key.ownerbackupkey = CommonUtil.getStringfromJson(jobj, "owner-backup-key");

            String identityID = CommonUtil.getStringfromJson(jobj, "operator-identity-id");
            Map<String, NccKey> recoveryKeys;
            String recoveryKey = jobj.getString("owner-recovery-key-id");
            String orgRecoveryKey = null;
            // The organization recovery key ID is read only when recovery-keys is present. Map
            // entries are keyed by each parsed key's ID, so a duplicate ID keeps the last entry.
            if(jobj.has("recovery-keys")) {// with a recovery-keys list the owner-backup-key is not used
                orgRecoveryKey = jobj.getString("owner-organization-recovery-key-id");
                JSONArray keysJson = jobj.getJSONArray("recovery-keys");
                recoveryKeys = new HashMap<String, NccKey>(keysJson.length());
                for(int i = 0, len = keysJson.length(); i < len; i++) {
                    NccKey obKey = KeyStorage.parseBackupKey(keysJson.getJSONObject(i).getString("key-value"));
                    obKey.owneridentityid = identityID;
                    recoveryKeys.put(obKey.ID, obKey);
                }
            } else { // only the owner's backup key, so exactly 1 recovery key
                // The single backup key parsed from owner-backup-key becomes the only map entry.
                // With the organization ID left null, its lookup finds nothing unless a parsed key
                // has a null ID.
                NccKey obKey = KeyStorage.parseBackupKey(key.ownerbackupkey);
                obKey.owneridentityid = identityID;
                recoveryKeys = new HashMap<String, NccKey>(1);
                recoveryKeys.put(obKey.ID, obKey);
            }
            keysResponse = new GetKeyMessageResponse(key, orgRecoveryKey, recoveryKey, recoveryKeys);
        } else if("1".equals(typ)) {
            // key type 1 is not handled here
        }
        return keysResponse;
    }

    /**
     * Bundles the shared key with a map of recovery keys by ID. The owner and organization keys
     * are resolved on demand from their stored IDs.
     */
    private static class GetKeyMessageResponse {
        private final NccKey sharedKey;
        private final String ownerOrganizationRecoveryKeyId;
        private final String ownerRecoveryKeyId;
        private final Map<String, NccKey> recoveryKeys;

        private GetKeyMessageResponse(NccKey sharedKey,
                                      String ownerOrganizationRecoveryKeyId,
                                      String ownerRecoveryKeyId,
                                      Map<String, NccKey> recoveryKeys) {
            this.sharedKey = sharedKey;
            this.ownerOrganizationRecoveryKeyId = ownerOrganizationRecoveryKeyId;
            this.ownerRecoveryKeyId = ownerRecoveryKeyId;
            this.recoveryKeys = recoveryKeys;
        }

        public NccKey getSharedKey() {
            return sharedKey;
        }

        public Map<String, NccKey> getRecoveryKeys() {
            return recoveryKeys;
        }

        public NccKey getOwnerRecoveryKey() {
            return recoveryKeys.get(ownerRecoveryKeyId);
        }

        public NccKey getOwnerOrganizationRecoveryKey() {
            return recoveryKeys.get(ownerOrganizationRecoveryKeyId);
        }
    }
}
