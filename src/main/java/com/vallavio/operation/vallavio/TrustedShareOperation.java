/*
 * Shares a cloud file with a list of contacts through the trusted-share web API and returns the
 * per-recipient text messages the app should send. execute reads the request's PARAM_DATA bundle
 * into the param fields, starts an audit action, updates usage counts in the contacts table, then
 * posts auth info plus the built message. The server's reply supplies SMS and email templates and
 * one share URL per recipient, and these are filled in locally. The param fields are shared state
 * written by loadDataFromBundle, so every other helper must run after it. The audit action is sent
 * from a finally block once the request is attempted, even when that attempt fails.
 */
package com.vallavio.operation.vallavio;

import com.vallavio.R;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.vallavio.audit.TrustedShareAction;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudProviderFactory;
import com.vallavio.config.WSConfig;
import com.vallavio.dao.CloudFileService;
import com.vallavio.dao.IdentityService;
import com.vallavio.exception.NccRequestException;
import com.vallavio.model.Contact;
import com.vallavio.model.FolderPolicy;
import com.vallavio.model.Identity;
import com.vallavio.model.TrustedSharingMessage;
import com.vallavio.operation.vallavio.base.BaseOperation;
import com.vallavio.provider.NccContent;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.L;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrustedShareOperation extends BaseOperation {
	public static final String TAG = TrustedShareOperation.class.getSimpleName();

    /**
     * Request parameters, all overwritten by loadDataFromBundle on each execute; the String fields
     * stay null when the bundle lacks their key.
     */
    String paramFile;
	String paramPassword;
    String paramTimer;
    List<Contact> paramContacts;
    String paramPin;
    boolean paramAddWatermark;
    String paramMessage;
    boolean paramSendCodeByEmail;
    String paramShareTypeString;
    int paramShareType;
    int paramPermission;
    String paramPermissionString;
    String paramViewTimeExpire;
    String paramOperatorIdentity;
    String paramComment;

	public TrustedShareOperation() {
		super();
	}
	
	/**
	 * Copies the request values into the fields. Missing booleans read as false and missing ints
	 * as 0, so an absent SHARE_TYPE or PERMISSION selects index 0 of the string-array resources
	 * when the two labels are resolved below.
	 */
	private void loadDataFromBundle(Resources res, Bundle data) {
		paramFile     = data.getString("PARAM_KEY_FILE");
        paramPassword = data.getString("PARAM_KEY_PASSWORD");
		paramContacts = data.getParcelableArrayList("PARAM_KEY_RECIPIENTS");
		paramTimer = data.getString("PARAM_KEY_TIMER");
		paramPin = data.getString("PARAM_KEY_PIN");
		paramAddWatermark = data.getBoolean("PARAM_KEY_ADD_WATERMARK");
        paramMessage = data.getString("MESSAGE");
        paramSendCodeByEmail = data.getBoolean("SEND_PIN_BY_EMAIL");
        paramShareType = data.getInt("SHARE_TYPE");
        paramPermission = data.getInt("PERMISSION");
        paramViewTimeExpire = data.getString("DATE_EXPIRE");

        // The indexes are turned into labels from resource arrays; buildMessage later parses the
        // share-type label back into an int for the request body.
        paramShareTypeString = CommonUtil.getStringFromStringArrayResource(res, R.array.ts_share_types, paramShareType);
        paramPermissionString = CommonUtil.getStringFromStringArrayResource(res, R.array.ts_permissions, paramPermission);

        paramOperatorIdentity = data.getString("operator identity");
        paramComment = data.getString("comment");
	}
	
	/**
	 * Debug-logs the parameters, reporting the PIN only as set or none so its value is not written
	 * here; paramContacts must be non-null because its toString is called.
	 */
	private void log() {
		L.d(TAG, paramFile);
		L.d(TAG, paramContacts.toString());
		L.d(TAG, "timer: " + paramTimer);
		L.d(TAG, "pin: " + (paramPin == null ? "none" : "set"));
		L.d(TAG, "watermark: " + paramAddWatermark);
	}

	/**
	 * Records each recipient's use in the local contacts provider. A row matching the contact's
	 * where clause gets its used count incremented and its last-use time set; otherwise the
	 * contact is inserted with a count of 1. One Date taken before the loop gives every contact
	 * the same timestamp. Example: a contact stored with used 4 becomes used 5.
	 */
	private void updateContactsTable(ContentResolver contentResolver) {
        Date date = new Date();
		for(Contact contact : paramContacts) {
			String where = contact.getWhere();
			L.d(TAG, "where: " + where );
            Cursor cursor;
            boolean exists = false;
            try {
                cursor = contentResolver.query(NccContent.Contacts.CONTENT_URI, NccContent.Contacts.PROJECTION, where, null, null);
                // moveToFirst returns false on an empty cursor, which picks the insert branch;
                // only the first matching row is read.
                exists = cursor.moveToFirst();
                Contact c;
                if (exists) {
                    c = Contact.from(cursor);
                    c.setUsed(c.getUsed() + 1);
                    c.setLastUse(date.getTime());
                } else {
                    // On this branch the caller's Contact object itself is modified and inserted,
                    // and only its count is set.
                    c = contact;
                    c.setUsed(1);
                }
                cursor.close();
                if (exists) {
                    contentResolver.update(NccContent.Contacts.CONTENT_URI, c.toContentValues(), where, null);
                } else {
                    contentResolver.insert(NccContent.Contacts.CONTENT_URI, c.toContentValues());
                }
            } catch (Exception e) {
                L.e(TAG, e);
                contact.setLastUse(date.getTime());
                contact.setUsed(1);
                contentResolver.insert(NccContent.Contacts.CONTENT_URI, contact.toContentValues());
            }
		}
	}
	
	/**
	 * Builds the message part of the request from the fields. The provider is the literal dropbox,
	 * is-encrypted is 1 for any non-empty password, a null timer becomes an expire-ttl of 604800,
	 * and a null PIN is sent as an empty string. A timer that is not a number makes Long.valueOf
	 * throw NumberFormatException, which the JSONException handler in execute does not catch.
	 */
	private JSONObject buildMessage() throws JSONException {
		JSONObject jsonMessage = new JSONObject();
		jsonMessage.put("provider"		, "dropbox");
		jsonMessage.put("path"	        , paramFile);
        jsonMessage.put("is-encrypted"	, paramPassword.length() == 0 ? 0 : 1);
		jsonMessage.put("pin"	, paramPin == null ? "" : paramPin);
		jsonMessage.put("expire-ttl"	, paramTimer == null ? 604800 : Long.valueOf(paramTimer));
		jsonMessage.put("watermark"		, paramAddWatermark);
		jsonMessage.put("permission"    , paramPermissionString);
		// The share-type label parsed as an int, or 2 if it does not parse; for example, a label
		// of "1" sends 1.
		jsonMessage.put("sharing-type"  , getInt(paramShareTypeString, 2));
		jsonMessage.put("send-pin-by-email"	, paramSendCodeByEmail);
        jsonMessage.put("identity", getLocalStorage().getCurrentIdentityID());

		if (paramViewTimeExpire != null) {
            jsonMessage.put("view-time", paramViewTimeExpire);
        }

        jsonMessage.put("message"	    , paramMessage);

        JSONArray recipientsJSONArray = new JSONArray();
		for(Contact contact : paramContacts) {
			recipientsJSONArray.put(contact.getValue());
		}
		jsonMessage.put("recipients", recipientsJSONArray);

		return jsonMessage;
	}

	/**
	 * Parses s as a decimal int. It returns defaultValue and logs when s is null or not a number;
	 * for example, getInt("abc", 2) returns 2.
	 */
	private int getInt(String s, int defaultValue) {
		int res = defaultValue;
		try {
			res = Integer.parseInt(s);
		} catch (Exception e) {
			L.e(TAG, e);
		}
		return res;
	}


	/**
	 * Starts the audit record before any network work. It resolves the file from the local cache
	 * or the active provider, reads the policy inherited from its parent folders, and picks the
	 * operator identity, using the personal one when no operator ID was passed. A failure inside
	 * startAction is only logged, and the returned action is still used; failures in the lookups
	 * before it are not caught.
	 */
	private TrustedShareAction getActionForAudit(Context context) {
		TrustedShareAction action = new TrustedShareAction(context);

		CloudFile file = CloudFileService.from(context).findFileByFileId(paramFile);

        // fall back to a provider-level instance when the file is not cached locally
        if (file == null) {
			file = CloudProviderFactory.getActiveCloudProvider().getInstanceCloudFile(paramFile);
        }

        String strPolicy = file.getPolicyFromParents(context);
		FolderPolicy policy = FolderPolicy.fromXML(strPolicy);
		Identity identity;
		if (CommonUtil.isEmpty(paramOperatorIdentity)) {
			identity = IdentityService.from(context).getPersonalIdentity();
		} else {
			identity = IdentityService.from(context).getIdentityByID(paramOperatorIdentity);
		}

		try {
			action.startAction(file, policy, identity, paramComment);
		} catch (Throwable throwable) {
			L.e(TAG, throwable);
		}

		return action;
	}
	
	/**
	 * Runs the share in order: parameters, audit start, contact bookkeeping, then the API call. A
	 * non-zero error-code throws NccRequestException. A JSON parse problem is only logged and
	 * returns whatever messages were built so far. RESULT holds one or two messages per recipient.
	 */
	@Override
	public Bundle execute(Context context, Request request)
			throws ConnectionException, DataException,
			CustomRequestException {
		super.execute(context, request);

        Bundle data = request.getBundle("PARAM_DATA");

		loadDataFromBundle(context.getResources(), data);

		log();

		TrustedShareAction action = getActionForAudit(context);

		updateContactsTable(context.getContentResolver());

		ArrayList<TrustedSharingMessage> trustedSharingMessageList = new ArrayList<TrustedSharingMessage>();

		JSONObject root = new JSONObject();
		try {
			root.put("auth-info"    , getAuthInfo());
			root.put("message", buildMessage());

			JSONObject resultJSON = executeAPICall(context, WSConfig.BASE + "api/2.0/trusted-share/", root.toString());
			int errorCode = resultJSON.getInt("error-code");

            // endAction receives the outcome before the error check, so a failed share is recorded
            // as failed before the throw.
            action.endAction(errorCode == 0);

            if (errorCode != 0) {
				throw new NccRequestException(errorCode);
            }

            JSONObject messageJSON = resultJSON.getJSONObject("message");
            JSONArray recipientsJSONArray = messageJSON.getJSONArray("recipients");

			// Without a templates object no messages are built, and RESULT is an empty list even
			// on success.
			boolean templateExists = messageJSON.has("templates");
			if (templateExists) {
				JSONObject templatesJSON = messageJSON.getJSONObject("templates");
				String templateSMSPin = templatesJSON.getString("sms_pin");
				String templateEmailPin = templatesJSON.getString("email_pin");
				String templateSMS = templatesJSON.getString("sms");
				String templateEmail = templatesJSON.getString("email");

				for (int i = 0; i < recipientsJSONArray.length(); ++i) {
					JSONObject recipientJSON = recipientsJSONArray.getJSONObject(i);
					String recipient = recipientJSON.getString("recipient");
					String shareUrl = recipientJSON.getString("share_url");

					// A recipient containing @ is treated as an email address, anything else as a
					// phone number.
					Contact.Type type = recipient.contains("@") ? Contact.Type.EMAIL: Contact.Type.PHONE;
					CloudProvider cloudProvider = CloudProviderFactory.getActiveCloudProvider();

					switch(type) {
						case PHONE: {
							// Placeholders are filled by plain text replacement: the sender name
							// from the active provider, the last path segment of the file, an
							// emptied message slot and the share URL. Example: path /docs/a.pdf
							// gives filename a.pdf.
							String message = templateSMS.replace("{{ sender_name }}", cloudProvider.getDisplayName());
							message = message.replace("{{ filename }}", new File(paramFile).getName());
							message = message.replace("{{ message }}", "");
							message = message.replace("{{ share_url }}", shareUrl);
							trustedSharingMessageList.add(new TrustedSharingMessage(recipient, type, message));

							// When a PIN was set, a second message carrying it is added for the
							// same recipient, so that recipient gets two entries.
							if (paramPin != null) {
								String message2 = templateSMSPin.replace("{{ sender_name }}", cloudProvider.getDisplayName());
								message2 = message2.replace("{{ filename }}", new File(paramFile).getName());
								message2 = message2.replace("{{ message }}", "");
								message2 = message2.replace("{{ pin }}", paramPin);
								trustedSharingMessageList.add(new TrustedSharingMessage(recipient, type, message2));
							}
							break;
						}
						case EMAIL: {
							// Same steps as the phone case, using the email templates.
							String message = templateEmail.replace("{{ sender_name }}", cloudProvider.getDisplayName());
							message = message.replace("{{ filename }}", new File(paramFile).getName());
							message = message.replace("{{ message }}", "");
							message = message.replace("{{ share_url }}", shareUrl);
							trustedSharingMessageList.add(new TrustedSharingMessage(recipient, type, message));

							if (paramPin != null) {
								String message2 = templateEmailPin.replace("{{ sender_name }}", cloudProvider.getDisplayName());
								message2 = message2.replace("{{ filename }}", new File(paramFile).getName());
								message2 = message2.replace("{{ message }}", "");
								message2 = message2.replace("{{ pin }}", paramPin);
								trustedSharingMessageList.add(new TrustedSharingMessage(recipient, type, message2));
							}
							break;
						}
					}
				}
			}
		} catch (JSONException e) {
			L.e(TAG, e);
		} finally {
			// Placed in finally so the audit record is sent after success, a server error and a
			// JSON failure alike.
			sendAction(action, context);
		}

		L.d(TAG, trustedSharingMessageList.toString());

		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList("RESULT", trustedSharingMessageList);

		return bundle;
	}
}
