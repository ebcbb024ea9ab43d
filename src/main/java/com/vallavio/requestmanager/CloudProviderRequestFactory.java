/*
 * Builds the DataDroid Request objects that the rest of the app hands to the request manager.
 * Every factory method creates a Request with a fixed integer type and fills it with parameters
 * under string keys. Code that reads these parameters must use the same key strings and the same
 * value types, such as boolean, int, long, String, Parcelable or a nested Bundle. Overloads reuse
 * one request type and differ only in which keys they set. LOCAL_REQUEST together with
 * isInternetRequest marks which of these request types need no network.
 */
package com.vallavio.requestmanager;

import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;

import com.foxykeep.datadroid.requestmanager.Request;
import com.vallavio.audit.UserAction;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.model.FileDownloadMode;
import com.vallavio.model.FolderPolicy;
import com.vallavio.model.NccKey;

import java.util.ArrayList;
import java.util.Arrays;

public class CloudProviderRequestFactory {

	// decrypt, encrypt cloud file, send user action
	public static final int[] LOCAL_REQUEST = new int[] { 25
			, 22
			, 28};
	
	static {
		// binarySearch in isInternetRequest needs a sorted array, and the literal order 25, 22, 28
		// is not sorted. This static block runs once when the class loads and turns the array into
		// {22, 25, 28}. Without it, searching for a value could wrongly report it as absent.
		Arrays.sort(LOCAL_REQUEST);
	}

	
	/**
	 * Has nothing to set up, because every member is static and instances hold no state.
	 */
	public CloudProviderRequestFactory(){		
	}
	
	/**
	 * Check that a request is an internet request
	 * @param requestType The request type
	 * @return true if the request type is not a local request.
	 */
	public static boolean isInternetRequest(int requestType){
		// binarySearch returns a negative insertion point for values it does not find. For
		// example, with the sorted {22, 25, 28}, type 22 gives index 0, so the result is false.
		// Type 1 gives -1, so the result is true. Any type outside the array, 42 included, counts
		// as an internet request.
		return Arrays.binarySearch(LOCAL_REQUEST, requestType) < 0;
	}
	
	/**
	 * Type 1 carries one parameter, the CloudFile whose listing is wanted.
	 */
	public static Request getFileListRequest(CloudFile cloudFile) {
		Request request = new Request(1);
		request.put("com.vallavio.operation.cloudprovider.FileListOperation.PARAM_CLOUD_FILE", cloudFile);

		return request;
	}
	
	/**
	 * Type 5 stores all five sign-up strings under SignUpOperation keys that carry the full
	 * package name.
	 */
	public static Request signUp(String name, String email, String password, String firstName, String lastName) {
		 Request request = new Request(5);
		 request.put("com.vallavio.operation.vallavio.SignUpOperation.PARAM_NAME", name);
		 request.put("com.vallavio.operation.vallavio.SignUpOperation.PARAM_EMAIL", email);
		 request.put("com.vallavio.operation.vallavio.SignUpOperation.PARAM_PASSWORD", password);
		 request.put("com.vallavio.operation.vallavio.SignUpOperation.PARAM_FIRST_NAME", firstName);
		 request.put("com.vallavio.operation.vallavio.SignUpOperation.PARAM_LAST_NAME", lastName);
		 return request;
	}
	
	/**
	 * Type 3 uses short "AssociateOperation." keys without the package prefix, so the keys do not
	 * follow the signUp pattern.
	 */
	public static Request login(String email, String password) {
		 Request request = new Request(3);
		 request.put("AssociateOperation.PARAM_EMAIL", email);
		 request.put("AssociateOperation.PARAM_PASSWORD", password);
		 return request;
	}
	
	/**
	 * Gives the same request as validateToken(false). Both overloads use type 4 and the single
	 * "set personal" key.
	 */
	public static Request validateToken() {
		 Request request = new Request(4);
		 request.put("set personal", false);
		 return request;
	}
	
	public static Request validateToken(boolean isSettingPersonal) {
		 Request request = new Request(4);
		 request.put("set personal", isSettingPersonal);
		 return request;
	}
	
	/**
	 * Type 7 with a caller-chosen mode and no folder key. Compare the overload below, which forces
	 * the mode to ENCRYPT.
	 */
	public static Request downloadFile(CloudFile cloudFile, Messenger p, FileDownloadMode mode) {
		 Request request = new Request(7);
		 request.put("cDownloadFileOperation.PARAM_CLOUD_FILE", cloudFile);
		 request.put("DownloadFileOperation.PARAM_MESSENGER", p);
		 request.put("DownloadFileOperation.PARAM_MODE", mode);
		 return request;
	}
	
	/**
	 * Uses the same type 7 and the same three keys as the overload above. It always stores
	 * FileDownloadMode.ENCRYPT and adds the target local folder under the PARAM_FOLDER key.
	 */
	public static Request downloadFile(CloudFile cloudFile, Messenger p, CloudFile localFolder) {
		Request request = new Request(7);
		request.put("cDownloadFileOperation.PARAM_CLOUD_FILE", cloudFile);
		request.put("DownloadFileOperation.PARAM_MESSENGER", p);
		request.put("DownloadFileOperation.PARAM_MODE", FileDownloadMode.ENCRYPT);
		request.put("DownloadFileOperation.PARAM_FOLDER", localFolder);
		return request;
	}
	
	/**
	 * Type 8. The boolean goes under the PARAM_MAIL key, and no identity key is set.
	 */
	public static Request getKey(String extId, String fileId, boolean isForSharing) {
		 Request request = new Request(8);
		 request.put("com.vallavio.operation.vallavio.GetKeyOperation.PARAM_KEY_ID", extId);
		 request.put("com.vallavio.operation.vallavio.GetKeyOperation.PARAM_FILE", fileId);
		 request.put("com.vallavio.operation.vallavio.GetKeyOperation.PARAM_MAIL", isForSharing);
		 return request;
	}
	
	/**
	 * The identity variant of type 8. It stores false under PARAM_MAIL and adds identityId under
	 * the PARAM_IDENITY key as spelled.
	 */
	public static Request getKey(String extId, String fileId, String identityId) {
		 Request request = new Request(8);
		 request.put("com.vallavio.operation.vallavio.GetKeyOperation.PARAM_KEY_ID", extId);
		 request.put("com.vallavio.operation.vallavio.GetKeyOperation.PARAM_FILE", fileId);
		 request.put("com.vallavio.operation.vallavio.GetKeyOperation.PARAM_MAIL", false);
		 request.put("com.vallavio.operation.vallavio.GetKeyOperation.PARAM_IDENITY", identityId);
		 return request;
	}

	/**
	 * Type 9 stores the file under the bare key "PARAM_FILE", which has no operation prefix.
	 */
	public static Request checkFileAccess(CloudFile file){
		Request request = new Request(9);
		request.put("PARAM_FILE", file);
		return request;
	}
	
	/**
	 * Type 11, keyed by file ID and the CloudFile. This overload sets no file-name key.
	 */
	public static Request delete(String fileID, boolean isForMail, CloudFile cloudFile) {
		 Request request = new Request(11);
		 request.put("DeleteFileOperation.PARAM_PATH", fileID);
		 request.put("DeleteFileOperation is folder", isForMail);
		 request.put("DeleteFileOperation.CLOUDFILE", cloudFile);
		 return request;
	}
	
	/**
	 * Type 11, keyed by ID and name, with no CloudFile. The overload below builds on this one.
	 */
	public static Request delete(String id, String name, boolean isForMail) {
		 Request request = new Request(11);
		 request.put("DeleteFileOperation.PARAM_PATH", id);
		 request.put("DeleteFileOperation.PARAM_FILE_NAME", name);
		 request.put("DeleteFileOperation is folder", isForMail);
		 return request;
	}
	
	/**
	 * Starts from the id/name request and adds the provider type name and account ID. The type
	 * argument is dereferenced right away, so it must not be null.
	 */
	public static Request delete(String id, String name, CloudProvider type, boolean isForMail) {
		Request request = delete(id, name, isForMail);
		request.put("DeleteFileOperation.cp type", type.getCloudProviderType().name());
		request.put("DeleteFileOperation.cp account", type.getAccountId());
		request.put("DeleteFileOperation is folder", isForMail);
		return request;
	}

	/**
	 * Type 12 uses the bare "PARAM_EMAIL" key. verifyLogin and addOrganizationIdentity use the
	 * same key.
	 */
	public static Request requestSSOToken(String user) {
		 Request request = new Request(12);
		 request.put("PARAM_EMAIL", user);
		 return request;
	}
	
	/**
	 * Type 13 has a single boolean under its own key. The flag has the same meaning as in
	 * validateToken(boolean), but the key is different.
	 */
	public static Request validateSSOToken(boolean isSettingPersonal) {
		 Request request = new Request(13);
		 request.put("ValidateSSOTokenOperation/param associate", isSettingPersonal);
		 return request;
	}
	
	/**
	 * Type 14. The organization ID is stored as an int, and userId goes under "PARAM_EMAIL".
	 */
	public static Request addOrganizationIdentity(int oid, String userId, String ssoToken) {
		 Request request = new Request(14);
		 request.put("PARAM_ORGANIZATION_ID", oid);
		 request.put("PARAM_EMAIL", userId);
		 request.put("PARAM_SSO_TOKEN", ssoToken);
		 return request;
	}
	
	/**
	 * Type 15 has no parameters, so the type alone selects the work. It is separate from
	 * getCentralizePin, which uses type 43.
	 */
	public static Request setCentralizedPin(){
		return new Request(15);
	}

	/**
	 * Type 16. The size is stored as a long, so a reader must fetch it as a long.
	 */
	public static Request getLogUploadKey(String name, String description, long size){
		Request req = new Request(16);
		req.put("GetLogUploadKeyOperation.PARAM_NAME", name);
		req.put("GetLogUploadKeyOperation.PARAM_DESCRIPTION", description);
		req.put("GetLogUploadKeyOperation.PARAM_SIZE", size);
		return req;
	}
	
	/**
	 * Type 17. The key, the policy and the local path are stored directly.
	 */
	public static Request getEncrypt(String localPath, FolderPolicy policy, NccKey key, ArrayList<NccKey> backupKeys){
		Request req = new Request(17);
		req.put("local", localPath);
		req.put("policy", policy);
		req.put("target key", key);
		// The backup key list goes into a nested Bundle as a parcelable list, and that Bundle is
		// stored under the same "backup keys" key. A reader must get the Bundle first and then the
		// list inside it.
		Bundle keysBundle = new Bundle();
		keysBundle.putParcelableArrayList("backup keys", backupKeys);
		req.put("backup keys", keysBundle);
		return req;
	}
		
	/**
	 * Type 18. The provider type and account ID come as plain strings. The parameter order here
	 * differs from the order of the puts.
	 */
	public static Request uploadFile(String localFilePath, String providerType, String accountId, String cloudPathToFile, String fileName, Messenger p) {
		Request request = new Request(18);
		request.put("providerType", providerType);
		request.put("accountId", accountId);
		request.put("local path", localFilePath);
		request.put("cloud path", cloudPathToFile);
		request.put("cloud file name", fileName);
		request.put("messenger", p);
		return request;
	}
	
	/**
	 * Type 19. It shares the "name" and "is private" keys with types 45 and 46 below.
	 */
	public static Request newFolder(String cloudPath, String name, CloudFile parentFile, boolean isPrivate) {
		Request request = new Request(19);
		request.put("path", cloudPath);
		request.put("name", name);
		request.put("parent", parentFile);
		request.put("is private", isPrivate);
		return request;
	}
	
	/**
	 * Type 45 uses a CloudFile folder under its own key, plus the shared "name" and "is private"
	 * keys.
	 */
	public static Request checkParentFolderStatus(CloudFile folder, String name, boolean isPrivate) {
		Request request = new Request(45);
		request.put("CheckParentFolderStatusOperation/param folder", folder);
		request.put("name", name);
		request.put("is private", isPrivate);
		return request;
	}
	
	/**
	 * Type 46 stores a String prefix, not a CloudFile, under the "param folder" key.
	 */
	public static Request getParentFolder(String prefix,String name, boolean isPrivate) {
		Request request = new Request(46);
		request.put("GetParentFolderOperation/param folder", prefix);
		request.put("name", name);
		request.put("is private", isPrivate);
		return request;
	}
	
	/**
	 * Type 21 carries only the parsed policy.
	 */
	public static Request getKeysFromPolicy(FolderPolicy policy){
		Request req = new Request(21);
		req.put("parsed policy", policy);
		return req;
	}
	
	/**
	 * Type 22 is in LOCAL_REQUEST, so isInternetRequest returns false for it. isRetry is stored
	 * under the "overwrite" key. Both the new policy and the original target policy travel with
	 * the request.
	 */
	public static Request encryptCloudFile(CloudFile from, CloudFile to, Messenger progressCallback, FolderPolicy policy,FolderPolicy originalTargetPolicy, boolean isRetry) {
		Request request = new Request(22);
		request.put("from", from);
		request.put("to", to);
		request.put("policy", policy);
		request.put("original policy", originalTargetPolicy);
		request.put("messenger", progressCallback);
		request.put("overwrite", isRetry);
		return request;
	}
	
	/**
	 * Type 23 has no parameters.
	 */
	public static Request dropboxServerToken(){
		return new Request(23);
	}
	
	/**
	 * Type 24 stores srtFolder under "param action". sendAction and loadFolderPolicy use that same
	 * key for other values.
	 */
	public static Request getFileComment(CloudFile file, String srtFolder){
		Request request = new Request(24);
		request.put("IsFileEncryptedOperation/param file", file);
		request.put("param action", srtFolder);
		return request;
	}
	
	/**
	 * @param localPath Local Path
	 * @param file File
	 * @param forMail forMail
	 * @return request
	 */
	public static Request decrypt(String localPath, CloudFile file, boolean forMail){
		// Type 25 is in LOCAL_REQUEST, so isInternetRequest treats decryption as local.
		Request req = new Request(25);
		req.put("local path to file", localPath);
		req.put("param file", file);
		req.put("for mail", forMail);
		return req;
	}
	
	/**
	 * Same as decrypt(localPath, file, false).
	 */
	public static Request decrypt(String localPath, CloudFile file){
		return decrypt(localPath, file, false);
	}
	
	/**
	 * Type 28 is local as well. The action's toString() text is stored along with its date and ID
	 * fields, so action must not be null.
	 */
	public static Request sendAction(UserAction action){
		Request req = new Request(28);
		req.put("param date", action.date);
		req.put("param action", action.toString());
		req.put("param ID", action.id);
		return req;
	}
	
	/**
	 * Type 29 stores the user ID under the "param key" key.
	 */
	public static Request requestKey(String userId){
		Request req = new Request(29);
		req.put("param key", userId);
		return req;
	}
	
	/**
	 * Type 30 with the policy-confirmation flag fixed to true.
	 */
	public static Request prepareUpload(CloudFile file, CloudFile parent){
		Request req = new Request(30);
		req.put("PrepareUploadOperation/param folder", parent);
		req.put("PrepareUploadOperation/param file", file);
		req.put("PrepareUploadOperation/param_ask_policy_confirmation", true);
		return req;
	}
	
	/**
	 * Same type 30 and keys as prepareUpload, but the confirmation flag comes from accepted.
	 * Passing true gives a request identical to prepareUpload's.
	 */
	public static Request prepareUploadConfirmation(CloudFile file, CloudFile parent, boolean accepted){
		Request req = new Request(30);
		req.put("PrepareUploadOperation/param folder", parent);
		req.put("PrepareUploadOperation/param file", file);
		req.put("PrepareUploadOperation/param_ask_policy_confirmation", accepted);
		return req;
	}
	
	/**
	 * Type 31 makes a folder private. Compare makeFolderShare, which uses type 39 with the same
	 * two parameters.
	 */
	public static Request makeFolderPrivateWithPolicy(CloudFile folder, FolderPolicy pfp){
		Request req = new Request(31);
		req.put("MakeFolderPrivateOperation/param folder", folder);
		req.put("MakeFolderPrivateOperation/param policy", pfp);
		return req;
	}
	
	/**
	 * Type 32 uses the bare PARAM_EMAIL and PARAM_PASSWORD keys, not the AssociateOperation keys
	 * that login uses.
	 */
	public static Request verifyLogin(String login, String password){
		Request req = new Request(32);
		req.put("PARAM_EMAIL", login);
		req.put("PARAM_PASSWORD", password);
		return req;
	}
	
	/**
	 * Type 33 carries only a local path.
	 */
	public static Request getCommentFromLocalFile(String localPath){
		Request req = new Request(33);
		req.put("local path", localPath);
		return req;
	}
	
	/**
	 * Type 34 has no parameters.
	 */
	public static Request updatePolicy(){
		Request req = new Request(34);
		return req;
	}
	
	/**
	 * Type 35. The dir string goes under "param action".
	 */
	public static Request loadFolderPolicy(CloudFile folder, String dir){
		Request req = new Request(35);
		req.put("LoadNcryptedBoxOperation/folder", folder);
		req.put("param action", dir);
		return req;
	}
	
	/**
	 * Type 36. The Handler is wrapped in a new Messenger, so messages sent back arrive on that
	 * handler's thread.
	 */
	public static Request getNestedFilesRequest(String path, Handler callback) {
		 Request request = new Request(36);
		 request.put("path", path);
		 request.put("messenger", new Messenger(callback));
		 return request;
	}
	/**
	 * @param path the path to the folder
	 * @param onlyContent
	 * @param renameConflict
	 * @param callback
	 * @return
	 */
	public static Request changeFolderPolicy(String path, boolean onlyContent, boolean renameConflict, Handler callback) {
		// Type 37. The replace-conflicts flag is always false here, and the Handler is wrapped in
		// a Messenger.
		Request request = new Request(37);
		request.put("FolderPolicyOperation/only content", onlyContent);
		request.put("FolderPolicyOperation/rename conflicts", renameConflict);
		request.put("FolderPolicyOperation/replace conflicts", false);
		request.put("FolderPolicyOperation/path", path); 
		request.put("FolderPolicyOperation/messenger", new Messenger(callback));
		return request;
	}
	
	/**
	 * Delegates with renameConflict false, then adds the operation ID key.
	 */
	public static Request changeFolderPolicy(String path, String operationId, boolean onlyContent, Handler callback) {
		Request request = changeFolderPolicy(path, onlyContent, false, callback);
		request.put("FolderPolicyOperation/operation id", operationId);
		return request;
	}
		
	/**
	 * Also type 37, like changeFolderPolicy, but it sets only-content and shared to true and puts
	 * no rename or replace keys.
	 */
	public static Request shareSecurityFolder(String path, Handler callback) {
		Request request = new Request(37);
		request.put("FolderPolicyOperation/only content", true);
		request.put("FolderPolicyOperation/shared", true);
		request.put("FolderPolicyOperation/path", path); //the path to the folder
		request.put("FolderPolicyOperation/messenger", new Messenger(callback));
		return request;
	}
	
	/**
	 * The shared-folder request plus an operation ID key.
	 */
	public static Request shareSecurityFolder(String path, String operationId, Handler callback) {
		Request request = shareSecurityFolder(path, callback);
		request.put("FolderPolicyOperation/operation id", operationId);
		return request;
	}
	
	/**
	 * Type 38 stores the key object and four strings. keyId goes under the "param folder id" key,
	 * and mappedName under "param folder path".
	 */
	public static Request sendShareFolderKey(NccKey keyData, String keyId, String mappedName, String label, String idenityId) {
		Request request = new Request(38);
		request.put("SendShareFolderKeyOperation/param key", keyData);
		request.put("SendShareFolderKeyOperation/param folder id", keyId);
		request.put("SendShareFolderKeyOperation/param folder path", mappedName);
		request.put("SendShareFolderKeyOperation/label", label);
		request.put("SendShareFolderKeyOperation/identity id", idenityId);
		return request;
	}
	
	/**
	 * Type 39 is the shared counterpart of makeFolderPrivateWithPolicy's type 31.
	 */
	public static Request makeFolderShare(CloudFile folder, FolderPolicy pfp){
		Request req = new Request(39);
		req.put("MakeFolderSecureShareOperation/param folder", folder);
		req.put("MakeFolderSecureShareOperation/param policy", pfp);
		return req;
	}
	
	public static Request applyPolicy(String path, FolderPolicy pfp,
			Messenger callback, boolean skipFilesCheck,
			boolean renameConflict, boolean replaceConflicts) {
		// Type 40 takes a ready-made Messenger, not a Handler. skipFilesCheck is stored under the
		// "policy updated" key.
		Request req = new Request(40);
		req.put("ApplyPolicyOperation/param policy", pfp);
		req.put("ApplyPolicyOperation/param path", path);
		req.put("ApplyPolicyOperation/param messenger", callback);
		req.put("ApplyPolicyOperation/policy updated", skipFilesCheck);
		req.put("ApplyPolicyOperation/rename conflicts", renameConflict);
		req.put("ApplyPolicyOperation/replace conflicts", replaceConflicts);
		return req;
	}
	
	/**
	 * Type 42 has no parameters and is not in LOCAL_REQUEST, so isInternetRequest(42) is true. The
	 * single-action sendAction uses local type 28.
	 */
	public static Request sendActions(){
		Request req = new Request(42);
		return req;
	}
	
	/**
	 * Type 43 has no parameters. It is a separate request type from setCentralizedPin's 15.
	 */
	public static Request getCentralizePin(){
		Request req = new Request(43);
		return req;
	}

	/**
	 * Type 44 carries the file whose URL is wanted.
	 */
	public static Request getFileURL(CloudFile file) {
		Request req = new Request(44);
		req.put("GetFileURLOperation/param file", file);
		return req;
	}
	
	/**
	 * Type 50 stores the login and password under AuthenticateOperation keys.
	 */
	public static Request authenticate(String email, String password) {
		Request req = new Request(50);
		req.put("AuthenticateOperation/param login", email);
		req.put("AuthenticateOperation/param pass", password);

		return req;
	}
	
	/**
	 * Type 52 carries the file whose revision is refreshed.
	 */
	public static Request refreshFileRevision(CloudFile file) {
		Request req = new Request(52);
		req.put("GetRevisionOperation/param file", file);
		return req;
	}
	
	/**
	 * Type 53 has no parameters.
	 */
	public static Request checkFavoriteFiles(){
		Request req = new Request(53);	
		return req;		
	}
	
	/**
	 * Type 51 uses its own ReAuthenticateOperation keys, separate from authenticate's.
	 */
	public static Request reAuthenticate(String login, String password) {
		Request req = new Request(51);
		req.put("ReAuthenticateOperation/param login", login);
		req.put("ReAuthenticateOperation/param password", password);
		return req;
	}
	
	public static Request newTrustedShare(CloudFile folder, ArrayList<String> recipientList, String bodyText, 
			String name, boolean canView, boolean canDownload, boolean canDelete, 
			boolean canUpload, boolean subfolders, boolean hierarchy, String selectedFolderPath,
			boolean canSeeWatermark, boolean canEdit, boolean isLogin, boolean isAccessLogin, String accessCode, boolean sendPinCode, boolean isOneTimeLink, long expireShareAfter, 
			boolean tou, boolean tou_only_once, boolean reply_securely, boolean message_owner,
			String identityEmail, String ruleName, int ruleId, long identityId){
		// Type 54 carries every share setting under its own NewTrustedShareOperation key.
		// Booleans, the long expiry, the int rule ID and the long identity ID keep their Java
		// types, so readers must fetch them with matching types.
		Request req = new Request(54);
		req.put("NewTrustedShareOperation.PARAM_CLOUD_FILE", folder);

		// The recipient list goes into a nested Bundle under PARAM_RECIPIENTS_BUNDLE_TO, and that
		// Bundle is stored under PARAM_TO. A reader must unwrap both levels.
		Bundle bundleReceipt = new Bundle();
		bundleReceipt.putStringArrayList("NewTrustedShareOperation.PARAM_RECIPIENTS_BUNDLE_TO", recipientList);
		req.put("NewTrustedShareOperation.PARAM_TO", bundleReceipt);
				
		req.put("NewTrustedShareOperation.PARAM_CUSTOM_MESSAGE", bodyText);
		req.put("NewTrustedShareOperation.PARAM_SHARE_NAME", name);
		req.put("NewTrustedShareOperation.PARAM_VIEW", canView);
		req.put("NewTrustedShareOperation.PARAM_DOWNLOAD", canDownload);
		req.put("NewTrustedShareOperation.PARAM_DELETE", canDelete);
		req.put("NewTrustedShareOperation.PARAM_UPLOAD", canUpload);
		req.put("NewTrustedShareOperation.PARAM_ROOT_ONLY", subfolders);
		req.put("NewTrustedShareOperation.PARAM_ROOT_SUB", hierarchy);
		req.put("NewTrustedShareOperation.PARAM_SELECTED_FOLDER", selectedFolderPath);
		req.put("NewTrustedShareOperation.PARAM_WATERMARK", canSeeWatermark);
		req.put("NewTrustedShareOperation.PARAM_CAN_EDIT", canEdit);
		

		req.put("NewTrustedShareOperation.PARAM_REQUIRE_LOGIN", isLogin);
		req.put("NewTrustedShareOperation.PARAM_REQUIRE_ACCESS_CODE", isAccessLogin);
		req.put("NewTrustedShareOperation.PARAM_ACCESS_CODE", accessCode);
		req.put("NewTrustedShareOperation.PARAM_EMAIL_ACCESS_CODE", sendPinCode);
		
		req.put("NewTrustedShareOperation.PARAM_ONE_TIME_LINK", isOneTimeLink);
		req.put("NewTrustedShareOperation.PARAM_EXPIRE_SHARE_AFTER", expireShareAfter);
		
		req.put("NewTrustedShareOperation.OPERATOR_IDENTITY", identityEmail);

		req.put("NewTrustedShareOperation.PARAM_REQUIRE_TOU", tou);
		req.put("NewTrustedShareOperation.PARAM_TOU_ONCE", tou_only_once);
		req.put("NewTrustedShareOperation.PARAM_RULE_REPLY_SECURELY", reply_securely);
		req.put("NewTrustedShareOperation.PARAM_RULE_MESSAGE_OWNER", message_owner);
		req.put("NewTrustedShareOperation.PARAM_RULE_SET_NAME", ruleName);
		req.put("NewTrustedShareOperation.PARAM_RULE_SET_ID", ruleId);
		req.put("NewTrustedShareOperation.PARAM_IDENTITY_ID", identityId);
		return req;
	}
}
