/*
 * Copies a list of cloud files into one target folder, one file at a time, and reports the outcome
 * through a callback. Each file goes through a chain of asynchronous requests: fetch its comment,
 * prepare the upload, optionally fetch a key, resolve a free name, then copy. The copy is either a
 * direct provider copy or an encrypting copy, depending on whether source and target policies
 * differ. Each step ends by calling transferNextFile or failedToTransferFile, which advance the
 * shared index filesProgress. A finish reached before a callback is set is held and delivered by
 * setCallback.
 */
package com.vallavio.service.CopyMultiItems;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;
import com.vallavio.NccApplication;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudProviderFactory;
import com.vallavio.cloudprovider.CloudStorageException;
import com.vallavio.cloudprovider.Properties;
import com.vallavio.dao.CloudFileService;
import com.vallavio.dao.IdentityService;
import com.vallavio.model.FolderPolicy;
import com.vallavio.model.Identity;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.ui.activity.HandleFileActivity;
import com.vallavio.util.AccountUtil;
import com.vallavio.util.FileUtil;
import com.vallavio.util.L;

import java.util.ArrayList;

/**
 * Not thread-safe: the request callbacks and the Runnables posted to the main looper drive all
 * state changes, so the chain relies on them running one at a time.
 */
public class CopyFile {

	/**
	 * Holds its own copy of the list passed in, so later changes to the caller's list do not
	 * affect the run.
	 */
	private ArrayList<CloudFile> files = new ArrayList<>();
	private CloudFile targetFolder;
	protected CloudFile workingFile;
	/**
	 * Index of the file being worked on. It starts at -1 so that the first increment in
	 * transferNextFile selects index 0.
	 */
	protected int filesProgress;
	/**
	 * Checked at each asynchronous step. When set, the current step jumps to transferNextFile,
	 * which then finishes with a null list instead of starting another file.
	 */
	public boolean downloadIsCanceled;
	private CopyService copyService;
	/**
	 * Files whose transfer failed at any step. This same list object is handed to onFinish.
	 */
	protected ArrayList<CloudFile> notTransferredFiles = new ArrayList<>();
	private String topSensitiveidentityID;
	/**
	 * True only until the first prepare-upload response arrives, so only the first file's
	 * prepareUploadConfirmation request is built with confirmation set.
	 */
	private boolean confirmation;
	private int numberOfFilesToBeTransferred = 0;
	/**
	 * Counts files that were started, not files that succeeded. It is incremented before each
	 * transfer, so failed files are counted too. It starts from the constructor argument.
	 */
	private int numberOfFilesThatAreTransferred = 0;
	private CopyFileInterface callback;
	/**
	 * Set when the run ends while callback is still null. setCallback then delivers the held
	 * result once and clears the flag.
	 */
	private boolean finishPending;
	private ArrayList<CloudFile> pendingNotTransferredFiles;


	/**
	 * Setting a callback after the run has already ended triggers onFinish immediately with the
	 * held list, which is null for a cancelled run.
	 */
	public void setCallback(CopyFileInterface callback) {
		this.callback = callback;
		if (callback != null && finishPending) {
			finishPending = false;
			callback.onFinish(pendingNotTransferredFiles, numberOfFilesThatAreTransferred);
		}
	}

	public CopyFile(CopyService context, ArrayList<CloudFile> _files,
					CloudFile _target, String _topSensitiveidentityID,
					boolean _downloadIsCanceled,int _numberOfFilesToBeTransferred,int _numberOfFilesThatAreTransferred) {

		if (_files != null) {
			files.addAll(_files);
		}
		filesProgress = -1;
		downloadIsCanceled = _downloadIsCanceled;
		copyService = context;
		targetFolder = _target;
		topSensitiveidentityID = _topSensitiveidentityID;
		confirmation = true;
		numberOfFilesThatAreTransferred = _numberOfFilesThatAreTransferred;
		numberOfFilesToBeTransferred =  _numberOfFilesToBeTransferred;
		// The first transfer starts inside the constructor, before setCallback can run. With an
		// empty list, the end is held and reported once setCallback runs.
		transferNextFile();

	}

	/**
	 * Moves to the next file or ends the run. With two files, calls move filesProgress from -1 to
	 * 0, then to 1, then to 2. The third call hits 2 >= size and reports onFinish with the
	 * failures.
	 */
	protected void transferNextFile() {

		if (!downloadIsCanceled) {
			filesProgress++;
			if (filesProgress < files.size()) {
				numberOfFilesThatAreTransferred++;
				workingFile = files.get(filesProgress);
				transferFile();
			} else {
				if(callback != null)
					callback.onFinish(notTransferredFiles,numberOfFilesThatAreTransferred);
				else {
					finishPending = true;
					pendingNotTransferredFiles = notTransferredFiles;
				}
			}
		} else {
			if(callback != null)
				callback.onFinish(null,numberOfFilesThatAreTransferred);
			else {
				finishPending = true;
				pendingNotTransferredFiles = null;
			}
		}
	}

	/**
	 * Sends the quoted display name as message 3, using oldName when present, then the
	 * "Transferring n of m" text as message 2, and "0" as message 4 before any request starts.
	 */
	private void transferFile() {
		if (workingFile != null) {
			if (workingFile.oldName == null) {
				copyService.sendMessage(3,
						"\"" + FileUtil.modifyFileName(workingFile) + "\"");
			} else {
				copyService.sendMessage(3, "\""
						+ FileUtil
						.modifyFileName(workingFile.oldName,
								workingFile.isNCryptedBox())
						+ "\"");
			}

		}

		copyService.sendMessage(2, "Transferring "+numberOfFilesThatAreTransferred+" of "+numberOfFilesToBeTransferred);
		copyService.sendMessage(4, "0");
		// get comment of the file to be uploaded.
		Request getCommentRequest = CloudProviderRequestFactory.getFileComment(
				workingFile,"Get file comment");

		NccApplication.getRequestManager().execute(getCommentRequest,
				new RequestManager.RequestListener() {

					// A non-empty comment is parsed into Properties and attached to workingFile,
					// so the later policy checks in copyFile see it.
					@Override
					public void onRequestFinished(Request request,
												  Bundle resultData) {

						if (downloadIsCanceled) {
							transferNextFile();
						} else {
							String comment = resultData
									.getString("IsFileEncryptedOperation/file comment");

							if (comment != null && comment.length() != 0) {
								Properties properties = new Properties();
								properties.setPolicy(comment);
								properties.parseFromComment(NccApplication
										.getAppContext());

								workingFile.setProperties(properties);
							}

							// prepare confirmation parameters, store/retrieve file from server
							Request prepareUploadRequest = CloudProviderRequestFactory
									.prepareUploadConfirmation(workingFile,
											targetFolder, confirmation);

							NccApplication
									.getRequestManager()
									.execute(prepareUploadRequest,
											new RequestManager.RequestListener() {

												@Override
												public void onRequestFinished(
														Request request,
														Bundle resBundle) {

													if( downloadIsCanceled ){
														transferNextFile();
													}else{
													// parse confirmation
													confirmation = false;
													// exists is read but does not change the path taken
													// below.
													boolean exists = resBundle
															.getBoolean("exists");
													final CloudFile file = (CloudFile) request
															.getParcelable("PrepareUploadOperation/param file");
													
													final CloudFile folder = (CloudFile) request
															.getParcelable("PrepareUploadOperation/param folder");
													final FolderPolicy targetPolicy = (FolderPolicy) resBundle
															.getParcelable("policy2");
													final FolderPolicy originalTargetPolicy = (FolderPolicy) resBundle
															.getParcelable("original policy");

													boolean accessGranted = true;

													// Access is denied only when an original target
													// policy exists, is not public, and the account
													// check fails. Because of short-circuiting,
													// originalTargetPolicy is non-null whenever
													// accessGranted is false.
													if (originalTargetPolicy != null
															&& !originalTargetPolicy
																	.isPublicPolicy()
															&& !AccountUtil
																	.checkAccesspolicy(
																			copyService,
																			originalTargetPolicy)) {

														accessGranted = false;

													}

													// A key is fetched only for denied access on a
													// policy whose shared access is not OPEN. Otherwise
													// the name is resolved straight away.
													if (!accessGranted
															&& originalTargetPolicy.sharedAccess != Properties.SharedAccess.OPEN) {

														// get key
														Request keyRequest = CloudProviderRequestFactory
																.getKey(targetPolicy.targetID,
																		folder.getFileId(),
																		false);
														NccApplication
																.getRequestManager()
																.execute(keyRequest,
																		new RequestManager.RequestListener() {
																			@Override
																			public void onRequestFinished(
																					Request request,
																					Bundle resultData) {
																				// The view action is put on the request before its
																				// response is checked.
																				request.put(
																						"param action",
																						Intent.ACTION_VIEW);

																				boolean shouldProceed = parseServerResponseForKeyAvail(
																						true,
																						request,
																						resultData,
																						originalTargetPolicy);

																				if (shouldProceed) {
																					resolveNameAndCopy(
																							file,
																							folder,
																							targetPolicy,
																							originalTargetPolicy);
																				} else {
																					failedToTransferFile();
																				}
																			}

																			@Override
																			public void onRequestDataError(
																					Request request) {
																				failedToTransferFile();
																			}

																			@Override
																			public void onRequestCustomError(
																					Request request,
																					Bundle resultData) {
																				failedToTransferFile();
																			}

																			@Override
																			public void onRequestConnectionError(
																					Request request,
																					int statusCode) {
																				failedToTransferFile();
																			}
																		});
													} else {

														// resolveName
														resolveNameAndCopy(
																file, folder,
																targetPolicy,
																originalTargetPolicy);

													}
												}
												}

												@Override
												public void onRequestDataError(
														Request request) {
													failedToTransferFile();
												}

												// Unlike the other error paths, this one reports
												// onCancel and does not call transferNextFile. The
												// chain stops here: no further file starts and
												// onFinish is not called.
												@Override
												public void onRequestCustomError(
														Request request,
														final Bundle resultData) {
													if(callback != null)
														callback.onCancel(numberOfFilesThatAreTransferred);
												}

												@Override
												public void onRequestConnectionError(
														Request request,
														int statusCode) {
													failedToTransferFile();
												}

											});
						}

					}

					@Override
					public void onRequestDataError(Request request) {
						failedToTransferFile();
					}

					@Override
					public void onRequestCustomError(Request request,
													 Bundle resultData) {
						failedToTransferFile();
					}

					@Override
					public void onRequestConnectionError(Request request,
														 int statusCode) {
						failedToTransferFile();
					}
				});
	}

	/**
	 * Copies with overwrite always true. When the name conflicts, the file is renamed to the free
	 * name first, and rename=true makes the copy request carry that destination name.
	 */
	private void resolveNameAndCopy(final CloudFile file,
									final CloudFile moveToFolder,
									final FolderPolicy policy,
									final FolderPolicy originalTargetPolicy) {
		String fileName = file.getName();

		resolveConflictName(file, moveToFolder, false,
				new HandleFileActivity.ConflictListener() {
					@Override
					public void onFinished(String name, boolean conflicted) {

						String modifiedFileName = FileUtil
								.modifyFileName(file);
						String nonModifiedFileName = FileUtil
								.modifyFileName(name,
										file.isNCryptedBox()
												|| moveToFolder
												.isNCryptedBox());

						if (conflicted) {

							file.setName(name);

							copyFile(file, moveToFolder, true, policy,
									originalTargetPolicy, true);
						} else {
							copyFile(file, moveToFolder, true, policy,
									originalTargetPolicy, false);
						}
					}
				});
	}

	/**
	 * Runs its lookups on a new background thread and reports back through the main looper. When
	 * changeFilePolicy is false, the folder's policy is first read from the provider; read errors
	 * are printed and the check continues with the folder as it was.
	 */
	protected void resolveConflictName(final CloudFile file,
									   final CloudFile folder, final boolean changeFilePolicy,
									   final HandleFileActivity.ConflictListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {

				CloudFileService cfs = CloudFileService
						.from(copyService);
				final long parentId = folder.getId();

				CloudProvider provider = CloudProviderFactory
						.getCloudProvider(folder);

				if (!changeFilePolicy) {
					// get folder policy if copied to folder
					try {
						String folderPolicyStr = provider
								.getNCryptedBoxFileContent(folder
										.getFileId());

						if (!TextUtils.isEmpty(folderPolicyStr)) {
							folder.parsePolicy(copyService,
									folderPolicyStr);
						}
					} catch (CloudStorageException e1) {
						e1.printStackTrace();
					} catch (ConnectionException e1) {
						e1.printStackTrace();
					}
				}

				// Both the plain name and the name with ".zip" added are checked. A file named
				// "a.txt" is tested as "a.txt" and "a.txt.zip".
				String name = FileUtil.modifyFileName(file);
				String altName = name + ".zip";

				boolean isConflict = false;

				if (changeFilePolicy) {
					isConflict = isConflict(cfs, parentId, name, altName,
							provider, !file.isNCryptedBox(), changeFilePolicy);
				} else {
					isConflict = isConflict(cfs, parentId, name, altName,
							provider, folder.isNCryptedBox(), changeFilePolicy);
				}

				// Records whether the first candidate conflicted, before the loop changes
				// isConflict. The listener receives this initial result.
				final boolean finalIsConflict = isConflict;

				// Both names are incremented together and rechecked until neither (or the relevant
				// one) is taken. The loop ends only when a free pair is found.
				while (isConflict) {
					name = FileUtil.incrementFileName(name);
					altName = FileUtil.incrementFileName(altName);
					// Make sure no conflict
					if (changeFilePolicy) {
						isConflict = isConflict(cfs, parentId, name,
								altName, provider, !file.isNCryptedBox(),
								changeFilePolicy);
					} else {
						isConflict = isConflict(cfs, parentId, name,
								altName, provider, folder.isNCryptedBox(),
								changeFilePolicy);
					}
				}
				final String finalAltName = altName;
				final String finalName = name;

				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (listener != null) {
							// The ".zip" form is chosen when the file is not an encrypted box
							// under changeFilePolicy, or when the target folder is one otherwise.
							if (changeFilePolicy) {
								if (!file.isNCryptedBox())
									listener.onFinished(finalAltName,
											finalIsConflict);
								else
									listener.onFinished(finalName,
											finalIsConflict);
							} else {
								if (!folder.isNCryptedBox())
									listener.onFinished(finalName,
											finalIsConflict);
								else
									listener.onFinished(finalAltName,
											finalIsConflict);
							}
						}
					}
				});
			}
		}).start();
	}

	/**
	 * With changeFilePolicy, only the name matching the desired encryption is checked: altName
	 * when encrypted, name when not. Without it, a match on either name counts as a conflict.
	 */
	protected boolean isConflict(CloudFileService cfs, long parentId,
								 String name, String altName, CloudProvider provider,
								 boolean desiredEncrypted, boolean changeFilePolicy) {

		if (changeFilePolicy) {
			if ((desiredEncrypted && cfs.findFileByParentIdAndName(parentId,
					altName, provider) != null)
					|| (!desiredEncrypted && cfs.findFileByParentIdAndName(
					parentId, name, provider) != null)) {
				return true;
			}
		} else {
			if (cfs.findFileByParentIdAndName(parentId, altName, provider) != null
					|| cfs.findFileByParentIdAndName(parentId, name,
					provider) != null) {
				return true;
			}
		}

		return false;
	}

	private void copyFile(final CloudFile file,
						  final CloudFile moveToFolder, final boolean overwrite,
						  final FolderPolicy policy,
						  final FolderPolicy originalTargetPolicy,final boolean rename) {

		// Re-checks cancellation because name resolution ran asynchronously.
		if( downloadIsCanceled ){
			transferNextFile();
		}else{
			file.parsePolicy(copyService);
			moveToFolder.parsePolicy(copyService);

			// check for different policies in source and target
			FolderPolicy policyFolder = moveToFolder.getProperties()
					.getParsedPolicy();
			FolderPolicy policyFile = file.getProperties()
					.getParsedPolicy();

			Properties checkProp = file.getProperties();

			// TopHigh sensitive file check
			if (checkProp != null
					&& (checkProp.getSensetivity() == Properties.Sensitivity.TOP || checkProp
					.getSensetivity() == Properties.Sensitivity.HIGH)
					&& !checkProp.getParsedPolicy().identity
					.getIdentityId().equals(topSensitiveidentityID)) {
				L.d("TrustedShareFile",
						"Top/High Sensitive file with different identity : "
								+ workingFile.getName());
				failedToTransferFile();
			} else if (!(policyFolder != null && policyFile != null && policyFolder
					.toXmlForComparison().equals(
							policyFile.toXmlForComparison()))
					&& !(policyFolder == null && policyFile == null && policy == null)) {

				// Progress from the encrypt request comes back through this Messenger to
				// MyHandler. MyHandler binds to the looper of the thread that creates it.
				Messenger msg = new Messenger(new MyHandler());

				if (policy != null && !policy.isPublicPolicy()
						|| file.isNCryptedBox()
						|| file.getName().endsWith(".zip")) {

					// An identity whose disable reason is -1 or -2 fails the file and returns
					// before any request is built, because failedToTransferFile has already
					// advanced the chain.
					if (policy != null && policy.identity != null) {
						Identity identity = IdentityService.from(
								copyService).getIdentityByID(
								policy.identity.getIdentityId());

						if (identity != null
								&& (identity.getDisableReason() == -1
								|| identity.getDisableReason() == -2)) {
							failedToTransferFile();
							return;
						}
					}

					Request downEncrUpRequest = CloudProviderRequestFactory
							.encryptCloudFile(file, moveToFolder, msg,
									policy, originalTargetPolicy,
									overwrite);
					if(rename)
						downEncrUpRequest.put("param file dest name", file.getName());

					executeRequest(downEncrUpRequest);

				} else {

					Request downEncrUpRequest = CloudProviderRequestFactory
							.encryptCloudFile(file, moveToFolder, msg,
									policy, originalTargetPolicy,
									overwrite);
					if(rename)
						downEncrUpRequest.put("param file dest name", file.getName());

					executeRequest(downEncrUpRequest);

				}
			} else {
				// The direct copy blocks, so it runs off the main thread. The outcome is posted
				// back to the service's main looper so that the chain advances there.
				new Thread(
						new Runnable() {
							@Override
							public void run() {
								boolean success = false;
								CloudProvider providerSource = CloudProviderFactory
										.getCloudProvider(file);
								CloudProvider providerDestination = CloudProviderFactory
										.getCloudProvider(moveToFolder);

								String pathFrom = file.getFileId();
								String pathTo = moveToFolder.getFileId();
								try {
									// Different source and target providers use the cross-provider
									// copy overload, which is passed the source provider.
									// Otherwise the single-provider copy is used.
									if (!providerSource
											.equals(providerDestination))
										providerDestination
												.copy(pathFrom,
														providerSource,
														pathTo,
														file.getName());
									else
										providerDestination.copy(pathFrom,
												pathTo, file.getName());
									success = true;
								} catch (CloudStorageException e1) {
									e1.printStackTrace();
								} catch (ConnectionException e1) {
									e1.printStackTrace();
								} finally {
									// This runs in finally, so the chain advances even when the
									// copy throws.
									final boolean finalSuccess = success;

									new Handler(copyService.getMainLooper())
											.post(new Runnable() {
												@Override
												public void run() {
													if (!finalSuccess)
														failedToTransferFile();
													else
														transferNextFile();
												}
											});
								}
							}
						}).start();
			}
		}
	}

	/**
	 * The result depends only on the error code. A missing code reads as 0 and proceeds; only 13
	 * stops.
	 */
	private boolean parseServerResponseForKeyAvail(final boolean isFolder,
												   Request request, Bundle resultData, Object policyObj) {
		boolean shouldProceed = true;
		int errorCode = resultData
				.getInt("com.vallavio.operation.vallavio.GetKeyOperation.RESULT_ERRORCODE",
						0);

		// 13: no key available
		if (errorCode == 13) {
			shouldProceed = false;
		}

		return shouldProceed;
	}

	/**
	 * Any completed response moves on to the next file. Every error path records the current file
	 * as failed.
	 */
	private void executeRequest(Request request) {
		NccApplication.getRequestManager().execute(request,
				new RequestManager.RequestListener() {

					@Override
					public void onRequestFinished(Request request,
												  Bundle resultData) {
						transferNextFile();
					}

					@Override
					public void onRequestDataError(Request request) {
						failedToTransferFile();
					}

					@Override
					public void onRequestCustomError(Request request,
													 Bundle resultData) {
						failedToTransferFile();
					}

					@Override
					public void onRequestConnectionError(Request request,
														 int statusCode) {
						failedToTransferFile();
					}
				});
	}

	/**
	 * Only what == 3 is handled: its arg1 progress value is forwarded to the service as message 4.
	 * Other message codes are ignored.
	 */
	protected void handleFileDownloadingMessage(Message message) {
		switch (message.what) {

			// file progress
			case 3: {

				copyService.sendMessage(4, "" + message.arg1);
				break;

			}

		}
	}

	class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			handleFileDownloadingMessage(msg);
		}

	}

	/**
	 * Records the current file as failed and continues with the next one, so a single failure
	 * never ends the run.
	 */
	private void failedToTransferFile() {
		notTransferredFiles.add(workingFile);
		transferNextFile();
	}

	/**
	 * onFinish receives null instead of a list when the run was cancelled. onCancel is only sent
	 * for a custom error during upload preparation.
	 */
	public interface CopyFileInterface {
		 void onFinish(ArrayList<CloudFile> notTransferredFiles,int numberOfFilesThaTransferred);
		 void onCancel(int numberOfFilesThaTransferred);
	}
}
