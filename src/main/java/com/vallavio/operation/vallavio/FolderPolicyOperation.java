/*
 * Applies a folder policy change described by a stored CloudFolderOperation. execute finds the
 * operation by its id, or by file id when no id is given, and registers a cancel receiver. Between
 * steps it checks the inherited cancel flag, so a cancel aborts the run with NccRequestException.
 * When the request's "only content" flag is set, ApplyNewFolderPolicyByFileId re-secures the
 * folder itself as shared or private, writes the resulting policy back to the operation record,
 * and records and saves an audit action. If the operation lists content, the resulting policy is
 * then handed to ApplyPolicyOperation, whose bundle becomes the result; otherwise the result is
 * null.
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
import com.vallavio.audit.SetPolicyAction;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudProviderFactory;
import com.vallavio.dao.CloudFileService;
import com.vallavio.dao.DaoFolderOperation;
import com.vallavio.dao.DaoNCryptedBox;
import com.vallavio.dao.IdentityService;
import com.vallavio.exception.NccRequestException;
import com.vallavio.model.CloudFolderOperation;
import com.vallavio.model.FolderPolicy;
import com.vallavio.model.Identity;
import com.vallavio.operation.cloudprovider.BaseFileOperation;
import com.vallavio.operation.vallavio.base.BaseOperation;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.L;
import com.vallavio.util.Utils;

public class FolderPolicyOperation extends BaseFileOperation {

	public static final String TAG = FolderPolicyOperation.class.getSimpleName();

	/**
	 * Holds the caller's messenger from the request; execute assigns it before
	 * ApplyNewFolderPolicyByFileId runs, which reports through updateProgress.
	 */
	Messenger mMessenger;

	@Override
	public Bundle execute(Context context, Request request) throws ConnectionException, DataException, CustomRequestException {
		String path = request.getString("FolderPolicyOperation/path");
		String fileId = request.getString("FolderPolicyOperation/path");
		String policyOperationId = request.getString("FolderPolicyOperation/operation id");
		CloudFolderOperation op;
		// An explicit operation id takes priority and the file id lookup is the fallback; if
		// neither finds an operation, nothing runs and null is returned.
		if (policyOperationId != null) {
			op = DaoFolderOperation.getInstance().getOperationById(context, policyOperationId);
		} else {
			op = DaoFolderOperation.getInstance().getOperationByFileId(context, fileId);
		}
		Bundle result = null;
		if (op != null) {
			// Registered only once an operation exists; the finally block below unregisters it
			// even when a step throws or a cancel is detected.
			super.registerCancelReceiver(context);
			CloudProvider cp = CloudProviderFactory.getCloudProvider(op.cloudProviderType, op.cloudProviderAccountId);
			try {

				mMessenger = (Messenger) request.getParcelable("FolderPolicyOperation/messenger");
				boolean applyPolicyTo = request.getBoolean("FolderPolicyOperation/only content");
				boolean renameOnConflict = request.getBoolean("FolderPolicyOperation/rename conflicts");
				boolean replaceOnConflict = request.getBoolean("FolderPolicyOperation/replace conflicts");

				// Starts from the policy stored on the operation; the folder step may replace it
				// with the policy it actually applied.
				FolderPolicy policyTo = FolderPolicy.fromXML(op.policyTo);
				boolean sharedDestination = false;
				// The shared flag is read only when present, so a request without it is treated as
				// a non-shared destination.
				if (request.contains("FolderPolicyOperation/shared")) {
					sharedDestination = request.getBoolean("FolderPolicyOperation/shared");
				}

				// Cancel checks sit on both sides of the folder step, so a cancel that arrives
				// during it stops the run before any content is processed.
				checkCancel();

				if (applyPolicyTo) {
					policyTo = ApplyNewFolderPolicyByFileId(context, cp, fileId, op, policyTo, sharedDestination);
				} else if (!CommonUtil.isEmpty(op.policyTo)) {
					policyTo = FolderPolicy.fromXML(op.policyTo);
				}

				checkCancel();

				// Content is processed only when the content list is non-empty; with an empty list
				// the result stays null even if the folder step has run.
				if (op.content.size() > 0) {
					Request applyPolicyRequest = CloudProviderRequestFactory.applyPolicy(path, policyTo, mMessenger,
							applyPolicyTo, renameOnConflict, replaceOnConflict);
					result = new ApplyPolicyOperation().execute(context, applyPolicyRequest);
				}
			} finally {
				unregisterCancelReceiver(context);
			}
		}
		return result;
	}

	/**
	 * Reads the inherited mCancel flag and throws NccRequestException(1032) when it is set, which
	 * unwinds execute through its finally block.
	 */
	private void checkCancel() throws NccRequestException {
		L.d("FolderPolicyService", "check cancel" + String.valueOf(mCancel.get()));
		if (mCancel.get()) {
			throw new NccRequestException(1032);
		}
	}

	/**
	 * Applies the new policy to the folder, records an audit action and stores the folder.
	 *
	 * @return the resulting destination policy
	 */
	private FolderPolicy ApplyNewFolderPolicyByFileId(Context context, CloudProvider cloudProvider, String fileId,
	                                                  CloudFolderOperation op, FolderPolicy policyTo, boolean sharedDestination)
		throws ConnectionException, DataException, CustomRequestException {

		// Only the shared branch replaces this value; in the private branch, and when neither
		// branch runs, the policy passed in is returned unchanged.
		FolderPolicy destPolicy = policyTo;

		SetPolicyAction setPolicyAction = new SetPolicyAction(context);
		boolean success = true;

		CloudFile cloudFile;
		// Without a provider the file is looked up by id alone; the provider used after this point
		// comes from the found file, not from the argument.
		if (cloudProvider == null) {
			cloudFile = CloudFileService.from(context).findFileByFileId(fileId);
		} else {
			cloudFile = CloudFileService.from(context).findFileByFileId(fileId, cloudProvider);
		}

		// Audit setup
		IdentityService dbService = IdentityService.from(context);
		// Auditing starts before any change, so the action records the folder's previous policy
		// and identity.
		startAuditingAction(op, setPolicyAction, cloudFile, dbService);

		CloudProvider cp = CloudProviderFactory.getCloudProvider(cloudFile);

		// Existing system files and the box record for this folder are removed before the new
		// policy is applied.
		BaseOperation.removeSysNCryptedFiles(context, fileId, cp);
		DaoNCryptedBox.getInstance(context).removeByFileId(fileId, cp);

		cloudFile.parsePolicy(context, null);

		try {
			// A shared destination takes priority; otherwise the folder is made private only when
			// the operation carries a target policy. In either case the policy string returned by
			// the operation replaces op.policyTo.
			if (sharedDestination) {
				Request request = CloudProviderRequestFactory.makeFolderShare(cloudFile, policyTo);
				Bundle res = new MakeFolderSecureShareOperation().execute(context, request);
				op.policyTo = res.getString("MakeFolderSecureShareOperation/result policy");
				destPolicy = cloudFile.getProperties().getParsedPolicy();
			} else if (!CommonUtil.isEmpty(op.policyTo)) {
				Request request = CloudProviderRequestFactory.makeFolderPrivateWithPolicy(cloudFile, policyTo);
				Bundle res = new MakeFolderPrivateOperation().execute(context, request);
				op.policyTo = res.getString("MakeFolderPrivateOperation/result policy");
			}
			// Runs after either branch, so the stored operation receives op.policyTo whether or
			// not it changed.
			DaoFolderOperation.getInstance().updatePolicyTo(context, op.id, op.policyTo);

			// The audit destination is attributed to the operation's identity, falling back to the
			// personal identity when that id is not found.
			Identity identity = dbService.getIdentityByID(op.identityID);
			if (identity == null) {
				identity = dbService.getPersonalIdentity();
			}

			setPolicyAction.addDestinationPath(Utils.preparePath(context, cp, cloudFile), destPolicy, identity, null);
		} catch (ConnectionException e) {
			success = false;
			throw e;
		} catch (DataException e) {
			success = false;
			throw e;
		} catch (CustomRequestException e) {
			success = false;
			throw e;
		} finally {
			// The action is ended and sent on every path, failed or not; an error while saving it
			// is swallowed, so the original outcome or exception still propagates.
			setPolicyAction.endAction(success);

			Request request = CloudProviderRequestFactory.sendAction(setPolicyAction);
			try {
				new SaveActionOperation().execute(context, request);
			} catch (Exception e) {
				// Saving the audit action is best effort
			}
		}

		// Reached only when no exception was thrown, so a failed share or private step skips both
		// the database write and the progress message.
		updateDB(context, cloudFile);
		// Sends a message with what 101 and arg1 -1 to the caller's messenger.
		updateProgress(101, -1);
		return destPolicy;
	}

	/**
	 * Starts the audit action with the folder's previous policy and identity.
	 */
	private void startAuditingAction(CloudFolderOperation op, SetPolicyAction setPolicyAction, CloudFile cloudFile, IdentityService dbService) {
		// A null parsed policy or a public one is attributed to the personal identity; otherwise
		// the policy's own identity is used, falling back to the personal one when it is not found
		// locally.
		FolderPolicy fromPolicy = FolderPolicy.fromXML(op.policyFrom);
		Identity identity;
		if (fromPolicy == null || fromPolicy.isPublicPolicy()) {
			identity = dbService.getPersonalIdentity();
		} else {
			identity = dbService.getIdentityByID(fromPolicy.identity.getIdentityId());
			if (identity == null) {
				identity = dbService.getPersonalIdentity();
			}
		}
		setPolicyAction.startAction(cloudFile, fromPolicy, identity, null);
	}

	private void updateDB(Context context, CloudFile cloudFile) {
		CloudFileService fileDaoService = CloudFileService.from(context);
		// An id above 0 means the file already has a row: for example, id 12 is updated, while id
		// 0 is inserted as new.
		if (cloudFile.getId() > 0) {
			fileDaoService.updateByID(cloudFile);
		} else {
			fileDaoService.insertNew(cloudFile);
		}
	}

	/**
	 * Posts a pooled Message with what and arg1 set; a RemoteException is logged and not rethrown.
	 */
	public void updateProgress(int what, int fileNumber) {
		Message msg = Message.obtain();
		msg.what = what;
		msg.arg1 = fileNumber;

		try {
			mMessenger.send(msg);
		} catch (RemoteException e) {
			L.e(TAG, e);
		}
	}

	@Override
	public void onCancelOperation() {
		L.d("FolderPolicyService", "CANCEL ЕПТА!!");
	}

}
