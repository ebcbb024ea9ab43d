/*
 * Creates a trusted share of one cloud file through the server API and records the attempt for
 * audit. execute builds an audit action from the request, then calls performTrustedSharing. That
 * method fetches the provider hash with a GET and builds a TSRequest from the request's values:
 * recipients, options and a single item. It serializes the request with LoganSquare, sends it to
 * the collaborations endpoint and checks the reply's error_code. The audit action is always ended
 * and sent in a finally block, marked successful only when no exception escaped. mContext is set
 * at the start of execute and read by getProviderHash for its toast, so execute must run before
 * that method.
 */
package com.vallavio.operation.vallavio;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.bluelinelabs.logansquare.LoganSquare;
import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;
import com.bluelinelabs.logansquare.typeconverters.TypeConverter;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.vallavio.audit.TrustedShareAction;
import com.vallavio.audit.UserAction;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudProviderFactory;
import com.vallavio.cloudprovider.CloudProviderType;
import com.vallavio.cloudprovider.Properties;
import com.vallavio.cloudprovider.box.BoxUtils;
import com.vallavio.config.WSConfig;
import com.vallavio.dao.IdentityService;
import com.vallavio.exception.NccRequestException;
import com.vallavio.model.Identity;
import com.vallavio.network.ncc.ConnectionResult;
import com.vallavio.operation.vallavio.base.BaseOperation;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.FileUtil;
import com.vallavio.util.L;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Operation to create a new trusted share
 */
public class NewTrustedShareOperation extends BaseOperation {

	public static final String TAG = NewTrustedShareOperation.class.getSimpleName();

	/**
	 * Holds the context of the latest execute call; getProviderHash uses it to show a toast.
	 */
	private Context mContext;

	/**
	 * TrustedSharing Request
	 */
	@JsonObject
	static class TSRequest {

		/**
		 * Stays 0 when the incoming policy id is -1, and is still written as 0 because it is a
		 * primitive.
		 */
		@JsonField
		public int sharing_policy_id;

		/**
		 * performTrustedSharing always fills this with exactly one item.
		 */
		@JsonField
		public Item[] items;

		@JsonField
		public Options options;

		@JsonField
		public String share_name;

		/**
		 * Left null, and so left out of the JSON, when the recipients bundle has no list.
		 */
		@JsonField
		public List<String> recipients;

		@JsonObject
		static class Options {

			@JsonField
			public boolean one_time_link;

			@JsonField
			public boolean login_required;

			@JsonField
			public String message;

			@JsonField
			public boolean watermark;

			/**
			 * Only positive values reach the JSON; 0 or less leaves the field out.
			 */
			@JsonField(typeConverter = ExpirationTypeConverter.class)
			public long expiration;

			@JsonField
			public boolean can_create;

			@JsonField
			public boolean can_delete;

			@JsonField
			public boolean can_download;

			@JsonField
			public boolean can_edit;

			@JsonField
			public boolean can_read;

			/**
			 * Set only when upload_restrictions is "named_subfolder_only".
			 */
			@JsonField
			public String[] upload_directory_names;

			/**
			 * One of "root_only", "subfolders_only" or "named_subfolder_only", or null when none
			 * was chosen.
			 */
			@JsonField
			public String upload_restrictions;

			/**
			 * Non-null only when an access code was required.
			 */
			@JsonField
			public String pin;

			@JsonField
			public boolean send_pin_on_email;

			@JsonField
			public boolean require_terms_of_use;

			@JsonField
			public boolean show_terms_once;

			@JsonField
			public boolean secure_conversation_enabled;

			@JsonField
			public boolean only_message_owner;
		}

		@JsonObject
		static class Item {

			@JsonField
			public NccMeta ncc_meta;

			@JsonField
			public String cloud_provider;

			@JsonField
			public String name;

			/**
			 * prepareShareItem sets this to null, so it never appears in the JSON sent from here.
			 */
			@JsonField
			public Date last_modified;

			@JsonField
			public String rev;

			@JsonField
			public String original_name;

			@JsonField
			public String provider_hash;

			@JsonField
			public String mime_type;

			@JsonField
			public boolean is_folder;

			@JsonField
			public boolean is_secure;

			@JsonField
			public boolean is_shared;

			@JsonField
			public long size;

			/**
			 * For Box this is an id built by BoxUtils rather than the file path.
			 */
			@JsonField
			public String full_path;

			/**
			 * "Folder" for directories and "File" otherwise.
			 */
			@JsonField
			public String type;
		}

		@JsonObject
		static class NccMeta {

			/**
			 * Always set to an empty string by prepareNccMeta.
			 */
			@JsonField
			public String owner;

			@JsonField
			public boolean is_encrypted;

			@JsonField
			public boolean is_shared;
		}
	}

	@Override
	public Bundle execute(Context context, Request request) throws ConnectionException, DataException,
			CustomRequestException {
		mContext = context;
		CloudFile cloudFile = (CloudFile) request
				.getParcelable("NewTrustedShareOperation.PARAM_CLOUD_FILE");
		L.d(TAG, "cloudFile: " + cloudFile);
		String operatorIdentityId = request.getString("NewTrustedShareOperation.OPERATOR_IDENTITY");
		String sharingRuleName = request.getString("NewTrustedShareOperation.PARAM_RULE_SET_NAME");
		int sharingRuleId = request.getInt("NewTrustedShareOperation.PARAM_RULE_SET_ID");
		long identityId = request.getLong("NewTrustedShareOperation.PARAM_IDENTITY_ID");
		// Built before the sharing attempt, so the start of the action is recorded even if the
		// request then fails; if this call itself throws, no sharing is attempted.
		TrustedShareAction action = getActionForAudit(context, cloudFile,
				operatorIdentityId, sharingRuleName, sharingRuleId, identityId);
		boolean success = false;
		// success stays false unless performTrustedSharing returns normally, so any thrown
		// exception is recorded as a failed action and still reaches the caller.
		try {
			performTrustedSharing(context, request, cloudFile);
			success = true;
		} finally {
			action.endAction(success);
			sendAction(action, context);

		}
		// Nothing is returned to the caller; an error is reported only through the exceptions
		// thrown.
		return null;
	}

	private void performTrustedSharing(final Context context, final Request request, final CloudFile cloudFile) throws ConnectionException,
			DataException, NccRequestException {

		final CloudProvider cloudProvider = CloudProviderFactory.getCloudProvider(cloudFile);
		final String cloudProviderType = cloudProvider.getCloudProviderTypeForTS();
		final String shareName = request.getString("NewTrustedShareOperation.PARAM_SHARE_NAME");
		// Read from the same key as sharingRuleId in execute, so the audited policy and the sent
		// policy agree.
		final int sharePolicyId = request.getInt("NewTrustedShareOperation.PARAM_RULE_SET_ID");

		// Fetched before the request is built; a failure here throws, and nothing is sent to the
		// collaborations endpoint.
		String providerHash = getProviderHash(cloudProvider, cloudProviderType);

		// Create the Request
		TSRequest requestParams = new TSRequest();

		// -1 marks custom sharing without a saved policy.
		if (sharePolicyId != -1) {
			requestParams.sharing_policy_id = sharePolicyId;
		}

		// PARAM_SHARE_NAME must be present; an empty name leaves share_name null, so it is left
		// out of the JSON.
		if (shareName.length() != 0) {
			requestParams.share_name = shareName;
		}

		// Add recipients
		requestParams.recipients = prepareRecipients(request);

		// Add options
		requestParams.options = prepareShareOptions(request);

		//Add File details
		TSRequest.Item item = prepareShareItem(cloudFile, cloudProviderType, providerHash);
		requestParams.items = new TSRequest.Item[]{item};

		try {
			String requestBody = LoganSquare.serialize(requestParams);
			String url = WSConfig.BASE + "collaborations/api/v1/collaborations/";
			// The auth token comes from local storage on every call; the reply body is handled as
			// a JSONObject.
			JSONObject json = executeAPICall(context, url, requestBody, getLocalStorage().getAuthToken());
			handleResponse(json);
		} catch (JSONException | IOException e) {
			// Both a bad reply body and a serialization failure reach the caller as DataException.
			throw new DataException(e);
		}
	}

	/**
	 * Invoked when we get JSON reply
	 *
	 * @param json
	 * @throws JSONException
	 * @throws NccRequestException
	 * @throws DataException
	 */
	private void handleResponse(final JSONObject json) throws JSONException, NccRequestException, DataException {
		// A reply without error_code throws JSONException, which performTrustedSharing turns into
		// DataException; 0 means success.
		int errorCode = json.getInt("error_code");
		if (errorCode != 0) {
			// Simply add the exception code and message to an exception
			throw new NccRequestException(errorCode, 0, json.getString("message"));
		}
	}

	/**
	 * Extract Recipients for share.
	 *
	 * @param request
	 * @return
	 */
	private ArrayList<String> prepareRecipients(Request request) {
		// PARAM_TO must hold a bundle; the list inside it may be null, which leaves recipients out
		// of the JSON.
		Bundle toBundle = request.getBundle("NewTrustedShareOperation.PARAM_TO");
		ArrayList<String> to = toBundle.getStringArrayList(
				"NewTrustedShareOperation.PARAM_RECIPIENTS_BUNDLE_TO");
		L.d(TAG, "to: " + to);
		return to;
	}

	/**
	 * Extract share options from request
	 *
	 * @param request
	 * @return
	 */
	private TSRequest.Options prepareShareOptions(Request request) {
		String customMessage = request.getString("NewTrustedShareOperation.PARAM_CUSTOM_MESSAGE");
		boolean view = request.getBoolean("NewTrustedShareOperation.PARAM_VIEW");
		boolean download = request.getBoolean("NewTrustedShareOperation.PARAM_DOWNLOAD");
		boolean delete = request.getBoolean("NewTrustedShareOperation.PARAM_DELETE");
		boolean upload = request.getBoolean("NewTrustedShareOperation.PARAM_UPLOAD");
		boolean watermark = request.getBoolean("NewTrustedShareOperation.PARAM_WATERMARK");
		boolean canEdit = request.getBoolean("NewTrustedShareOperation.PARAM_CAN_EDIT");
		boolean requireLogin = request.getBoolean("NewTrustedShareOperation.PARAM_REQUIRE_LOGIN");
		boolean requireAccessCode = request.getBoolean("NewTrustedShareOperation.PARAM_REQUIRE_ACCESS_CODE");
		String accessCode = request.getString("NewTrustedShareOperation.PARAM_ACCESS_CODE");
		boolean emailAccessCode = request.getBoolean("NewTrustedShareOperation.PARAM_EMAIL_ACCESS_CODE");
		boolean oneTimeLink = request.getBoolean("NewTrustedShareOperation.PARAM_ONE_TIME_LINK");
		long expireShareAfter = request.getLong("NewTrustedShareOperation.PARAM_EXPIRE_SHARE_AFTER");
		boolean requireTou = request.getBoolean("NewTrustedShareOperation.PARAM_REQUIRE_TOU");
		boolean touOnce = request.getBoolean("NewTrustedShareOperation.PARAM_TOU_ONCE");
		boolean secure_conversation_enabled = request.getBoolean(
				"NewTrustedShareOperation.PARAM_RULE_REPLY_SECURELY");
		boolean only_message_owner = request.getBoolean(
				"NewTrustedShareOperation.PARAM_RULE_MESSAGE_OWNER");
		boolean rootOnly = request.getBoolean("NewTrustedShareOperation.PARAM_ROOT_ONLY");
		boolean rootSub = request.getBoolean("NewTrustedShareOperation.PARAM_ROOT_SUB");
		String folderName = request.getString("NewTrustedShareOperation.PARAM_SELECTED_FOLDER");
		// Log the params for debugging purpose
		L.d(TAG, "customMessage: " + customMessage);
		L.d(TAG, "view: " + view);
		L.d(TAG, "download: " + download);
		L.d(TAG, "upload: " + upload);
		L.d(TAG, "watermark: " + watermark);
		L.d(TAG, "canedit: " + canEdit);
		L.d(TAG, "requireLogin: " + requireLogin);
		L.d(TAG, "requireAccessCode: " + requireAccessCode);
		// The access code is written to the log only as a placeholder, never in clear text.
		L.d(TAG, "accessCode: " + (accessCode != null ? "<hidden>" : null));
		L.d(TAG, "emailAccessCode: " + emailAccessCode);
		L.d(TAG, "expireShareAfter: " + expireShareAfter);
		L.d(TAG, "requireTOU: " + requireTou);
		L.d(TAG, "touOnce: " + touOnce);

		TSRequest.Options options = new TSRequest.Options();
		options.message = customMessage;
		options.one_time_link = oneTimeLink;
		options.login_required = requireLogin;
		options.watermark = watermark;
		options.can_edit = canEdit;
		options.can_read = view;
		options.can_download = download;
		options.can_delete = delete;
		options.can_create = upload;
		// Checked in this order: root-only wins over subfolders, which wins over a named folder;
		// with none of them, no upload restriction is sent.
		if (rootOnly) {
			options.upload_restrictions = "root_only";
		} else if (rootSub) {
			options.upload_restrictions = "subfolders_only";
		} else if (folderName != null) {
			options.upload_restrictions = "named_subfolder_only";
			// The folder string holds several names joined by "&&_&&"; "A&&_&&B" becomes ["A",
			// "B"].
			options.upload_directory_names = folderName.split("&&_&&");
		}
		// Set pin only when requireAccessCode is true
		options.pin = requireAccessCode ? accessCode : null;
		options.send_pin_on_email = emailAccessCode;
		// Passed through unchanged; ExpirationTypeConverter drops values that are not positive
		// when writing.
		options.expiration = expireShareAfter;
		options.require_terms_of_use = requireTou;
		options.show_terms_once = touOnce;
		options.secure_conversation_enabled = secure_conversation_enabled;
		options.only_message_owner = only_message_owner;
		return options;
	}

	/**
	 * Prepare Item details.
	 *
	 * @param cloudFile
	 * @param cloudProviderType
	 * @param providerHash
	 * @return
	 */
	private TSRequest.Item prepareShareItem(final CloudFile cloudFile, final String cloudProviderType, final String providerHash) {
		TSRequest.Item item = new TSRequest.Item();

		item.ncc_meta = prepareNccMeta(cloudFile);
		item.cloud_provider = cloudProviderType;
		// name and original_name differ: name goes through FileUtil.modifyFileName, while
		// original_name keeps the file's own name.
		item.name = FileUtil.modifyFileName(cloudFile);
		item.last_modified = null;
		item.rev = cloudFile.getHash();
		item.original_name = cloudFile.getName();
		item.provider_hash = providerHash;
		// Folders get no mime type, so the field is left out for them.
		item.mime_type = cloudFile.isDirectory() ? null : getFileMimeType(cloudFile);
		item.is_folder = cloudFile.isDirectory();
		item.is_secure = cloudFile.isNCryptedBox();
		item.size = cloudFile.getSize();
		item.full_path = prepareFilePath(cloudFile);
		// Marked as shared only when the security level is PRIVATE_SHARED.
		item.is_shared = cloudFile.getProperties().getSecurityLevel() == Properties.SecurityLevel.PRIVATE_SHARED;
		item.type = cloudFile.isDirectory() ? "Folder" : "File";
		return item;
	}

	/**
	 * Prepare the path to be used for Trusted Share.
	 * Handle the cloud provider specific pecularities here.
	 *
	 * @param cloudFile
	 * @return
	 */
	private String prepareFilePath(final CloudFile cloudFile) {
		String path;
		// Enum.valueOf throws IllegalArgumentException when the provider type string matches no
		// constant name.
		CloudProviderType cloudProviderType = CloudProviderType.valueOf(cloudFile.getProviderType());
		switch(cloudProviderType) {
			case BOX:
				// Box items are sent with an id built by BoxUtils instead of the plain path.
				path = BoxUtils.prepareBoxItemTrustedSharingId(cloudFile);
				break;
			default:
				path = cloudFile.getPath();
				break;
		}
		return path;
	}

	/**
	 * Prepare the vallaVio Meta details.
	 *
	 * @param cloudFile
	 * @return
	 */
	private TSRequest.NccMeta prepareNccMeta(final CloudFile cloudFile) {
		TSRequest.NccMeta nccMeta = new TSRequest.NccMeta();
		nccMeta.owner = "";
		switch (cloudFile.getProperties().getSecurityLevel()) {
			case NONE:
				// An unprotected file counts as encrypted only inside an encrypted box and with a
				// .zip name: "a.zip" gives true and "a.pdf" gives false.
				nccMeta.is_encrypted = cloudFile.isNCryptedBox() && cloudFile.getName().endsWith(
						".zip");
				nccMeta.is_shared = false;
				break;
			case PRIVATE:
				nccMeta.is_encrypted = true;
				nccMeta.is_shared = false;
				break;
			case PRIVATE_SHARED:
				nccMeta.is_encrypted = true;
				nccMeta.is_shared = true;
				break;
			// Any other security level is sent as neither encrypted nor shared.
			default:
				nccMeta.is_encrypted = false;
				nccMeta.is_shared = false;
				break;
		}
		return nccMeta;
	}

	/**
	 * Get the Provider Hash from CloudWebPortal
	 *
	 * @return
	 * @throws NccRequestException
	 * @throws ConnectionException
	 * @throws DataException
	 */
	private String getProviderHash(final CloudProvider cloudProvider, final String cloudProviderType) throws ConnectionException, DataException, NccRequestException {
		String uid = cloudProvider.getAccountIdForTS();
		String url = WSConfig.BASE + "cloudwebportal/api/v1/providers/" + cloudProviderType + "/uids/" + uid + "/provider_hash/";
		// The hash is looked up from the provider type and the account id for trusted sharing.
		ConnectionResult result = executeGet(url, null);
		switch (result.code) {
			case 200:
				try {
					JSONObject jsonObject = new JSONObject(result.body);
					// A 200 reply must hold data.provider_hash; if it is missing, a DataException
					// is thrown.
					return jsonObject.getJSONObject("data").getString("provider_hash");
				} catch (JSONException e) {
					throw new DataException(e.toString());
				}
			case 400:
				String message = null;
				try {
					JSONObject jsonObject = new JSONObject(result.body);
					// The message is optional; when the body cannot be read it stays null and the
					// exception carries a null message.
					message = jsonObject.getString("message");
				} catch (JSONException e) {
					// Do nothing here, error message might not be there
				}
				// Needs mContext, so it relies on execute having set it first.
				Toast.makeText(mContext, "Cloud provider is not linked", Toast.LENGTH_SHORT).show();
				throw new NccRequestException(result.code, 0, message);
			default:
				// Any other status, such as 500, is reported as a DataException.
				throw new DataException("response.code != 200");
		}
	}

	/**
	 * Get the mime type of the cloud file
	 *
	 * @param cloudFile
	 * @return
	 */
	private String getFileMimeType(final CloudFile cloudFile) {
		// When the file has no mime type of its own, one is guessed from the modified file name,
		// the same name sent as item.name.
		if (CommonUtil.isEmpty(cloudFile.mimeType)) {
			String targetFileName = FileUtil.modifyFileName(cloudFile);
			return FileUtil.getFileMimeType(targetFileName);
		} else {
			return cloudFile.mimeType;
		}
	}

	/**
	 * Writes the expiration only when it is positive.
	 */
	static class ExpirationTypeConverter implements TypeConverter<Long> {

		@Override
		public Long parse(final JsonParser jsonParser) throws IOException {
			// Reading is never needed here: these options are only written to JSON.
			throw new UnsupportedOperationException("not supported");
		}

		@Override
		public void serialize(final Long expiration, final String fieldName,
							  final boolean writeFieldNameForObject, final JsonGenerator jsonGenerator) throws IOException {
			// Unboxing cannot fail here, because the value always comes from the primitive
			// expiration field.
			if (expiration > 0) {
				jsonGenerator.writeNumberField(fieldName, expiration);
			}
		}
	}

	/**
	 * Returns a TrustedShareAction object for audit.
	 *
	 * @return
	 */
	private TrustedShareAction getActionForAudit(Context ctx, CloudFile cloudFile, String identityID,
												 String ruleSetName, int ruleSetID, long identity_id) {
		TrustedShareAction action = new TrustedShareAction(ctx);
		// The raw policy string is read before parsePolicy runs, and is passed on only for
		// encrypted files that are not folders.
		String policyStr = cloudFile.getProperties().getPolicy();
		cloudFile.parsePolicy(ctx);
		IdentityService identityService = IdentityService.from(ctx);
		Identity operatorIdentity = identityService.getIdentityByID(identityID);
		// Three cases: files outside an encrypted box carry no policy, encrypted folders carry
		// only the parsed policy, and encrypted files also carry the raw string.
		if (!cloudFile.isNCryptedBox()) {
			action.startAction(cloudFile, null, operatorIdentity, null);
		} else if (cloudFile.isDirectory()) {
			action.startAction(cloudFile, cloudFile.getProperties().getParsedPolicy(), operatorIdentity, null);
		} else {
			action.startAction(cloudFile, cloudFile.getProperties().getParsedPolicy(), operatorIdentity, policyStr);
		}
		// The user has selected saved rule set, so populate them in the Action
		if (ruleSetName.length() == 0 || ruleSetID == -1) {
			// The user has chosen to do custom sharing. So do not populate any values
		} else {
			action.setSharingPolicy(identity_id, ruleSetName, ruleSetID);
		}
		return action;
	}

	@Override
	protected void sendAction(UserAction trustedShareAction, Context ctx) {
		// Errors are logged and swallowed; since this runs in execute's finally block, a throw
		// here would otherwise replace the sharing exception.
		Request request = CloudProviderRequestFactory.sendAction(trustedShareAction);
		try {
			new SaveActionOperation().execute(ctx, request);
		} catch (Exception e) {
			L.e(TAG, e);
		}

	}
}
