/*
 * Takes a file handed to the app from outside, either as an intent data URI or as an ACTION_SEND
 * stream or text, and copies it into app storage. It then reads the file's embedded comment and,
 * if the comment is empty, shows open, save and trusted-share buttons right away. Otherwise it
 * runs permission, secure-view, sensitivity and key checks before decrypting. Control runs from
 * GetFileTask or fileActionIsSend into onObtainFile, on to checkFilePermission and its listener,
 * then openEncryptedFile, checkServerForKey or keyIsHere, decrypt, and finally showOpenSaveDialog.
 * Saving goes through a destination picker whose result reaches uploadFile, which copies to a
 * cloud folder through the base class or into the offline store, re-encrypting under the parsed
 * policy when one exists. The fields mMode, mPolicy, mEncryptedFile, mDecryptedFile and
 * mFileToBeDeleted carry state between these asynchronous callbacks.
 */
package com.vallavio.ui.externalfiles;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;
import com.vallavio.NccApplication;
import com.vallavio.app.di.ApplicationGraphHolder;
import com.vallavio.app.di.GlobalComponent;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudProviderFactory;
import com.vallavio.cloudprovider.CloudProviderType;
import com.vallavio.cloudprovider.CloudStorageException;
import com.vallavio.cloudprovider.Properties;
import com.vallavio.cloudprovider.shared.myshares.MySharesCloudProvider;
import com.vallavio.cloudprovider.shared.sharedwithme.SharedWthMeCloudProvider;
import com.vallavio.dao.CloudFileService;
import com.vallavio.dao.IdentityService;
import com.vallavio.dao.OrganizationPolicyManager;
import com.vallavio.model.FileDownloadMode;
import com.vallavio.model.FolderPolicy;
import com.vallavio.model.Identity;
import com.vallavio.model.NccKey;
import com.vallavio.nativelib.NccClientAndroid;
import com.vallavio.operation.vallavio.EncryptOperation;
import com.vallavio.operation.vallavio.KeysFromPolicyOperation;
import com.vallavio.privacypolicy.UserConfirmationManager;
import com.vallavio.privacypolicy.UserConfirmationPresenterDialogImpl;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.storage.KeyStorage;
import com.vallavio.ui.activity.CloseAppActivity;
import com.vallavio.ui.activity.HandleFileActivity;
import com.vallavio.ui.activity.MainActivity;
import com.vallavio.ui.dialog.FileProgressDialog;
import com.vallavio.ui.dialog.MessageDialogFragment;
import com.vallavio.ui.dialog.PromptDialogFragment;
import com.vallavio.ui.dialog.ResolveConflictDialog;
import com.vallavio.ui.dialog.TrustedSharingSuccessDialog;
import com.vallavio.ui.dialog.base.BaseRetainDialog;
import com.vallavio.ui.login.LoginActivity2;
import com.vallavio.ui.targetselector.ChooseSaveToDestinationActivity;
import com.vallavio.util.AccountUtil;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.FileUtil;
import com.vallavio.util.L;
import com.vallavio.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import javax.inject.Inject;

import mobi.ixmerio.ui.WaitView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Overrides many HandleFileActivity hooks (request callbacks, copy completion, secure-view and
 * opening steps) and relies on its helpers for dialogs, execution and file copying. The
 * CloudProvider.OnLinkListener callbacks at the end are empty.
 */
public class DecryptFileActivity extends HandleFileActivity implements CloudProvider.OnLinkListener {
	private static final String TAG = "DecryptFileActivity";

	// use this code to force the login
	private final static int LOGIN_REQUEST = 87;

	/**
	 * Set to "" when the file carries no comment, to the raw comment in onObtainFile, or to the
	 * "param comment" value of a decrypt result.
	 */
	private String mComment = null;
	/**
	 * Parsed policy from the file comment. When non-null, offline saves get a ".zip" name, are
	 * checked with AccountUtil.checkAccesspolicy and are re-encrypted before storing.
	 */
	private FolderPolicy mPolicy = null;
	/**
	 * Starts as DECRYPT. Only the stream branch of fileActionIsSend switches it to
	 * SAVE_OFFLINE_FILE_VIA_SHARE, which changes what the Save button passes on.
	 */
	private Mode mMode = Mode.DECRYPT;
	/**
	 * Both paths are written to the instance state and restored only if the file still exists.
	 * They are cleared on a new intent, and clearTempFiles deletes mDecryptedFile.
	 */
	private File mEncryptedFile, mDecryptedFile;
	/**
	 * Temporary copy built from shared text or from a content URI. It is deleted after a
	 * trusted-sharing result (request code 6) in both branches.
	 */
	private File mFileToBeDeleted = null;

	View mOpenSaveLayout;
	View mWaitLayout;
	WaitView mWaitView;
	View noInternetBar;
	GetFileTask getFileTask;
	/**
	 * Provider chosen in the destination picker result. When it is null, uploadFavFile tags
	 * offline entries with provider type "Shared".
	 */
	private CloudProvider workingProvider = null;
	/**
	 * Local copy offered to the Save button in SAVE_OFFLINE_FILE_VIA_SHARE mode instead of the
	 * path shown by showOpenSaveDialog.
	 */
	private File mFileToSaveOffline;
	/**
	 * Set to true only by GetFileTask when it copies a non-file URI into local storage. In that
	 * case copyingExternalFileIsFinished deletes both the upload temp file and that local copy.
	 */
	private boolean copyFileFromTheOriginPath = false;
	/**
	 * True between copyExternalFile and copyingExternalFileIsFinished, so onStop can warn that an
	 * upload is still running.
	 */
	private boolean uploadingFiles = false;

	@Inject
	OrganizationPolicyManager organizationPolicyManager;

	@Inject
	UserConfirmationManager userConfirmationManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		L.d(TAG, "onCreate");

		// Injection must happen before onStart, which uses userConfirmationManager.
		GlobalComponent injector = ApplicationGraphHolder
				.getInstance(this)
				.getApplicationGraph();
		injector.inject(this);

		setContentView(R.layout.activity_decrypt_file);

		mWaitView = (WaitView) findViewById(R.id.wait_view);
		// The spinner runs until stopWaiting swaps the wait layout for the button layout.
		mWaitView.startWaiting();

		mWaitLayout = findViewById(R.id.wait_layout);
		mOpenSaveLayout = findViewById(R.id.open_save_layout);
		// INVISIBLE rather than GONE, so the buttons keep their layout space until stopWaiting
		// reveals them.
		mOpenSaveLayout.setVisibility(View.INVISIBLE);

		bindData();

		L.d(TAG, "onCreate task id :" + getTaskId());

		noInternetBar = findViewById(R.id.no_internet_bar);
		mProgressHandler = new MainActivity.ProgressHandle(this);
	}

	@Override
	protected void onUninitialized() {
		// The login result returns under LOGIN_REQUEST and is handled by handleAuthentication.
		startActivityForResult(new Intent(this, LoginActivity2.class), LOGIN_REQUEST);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The presenter is attached here and reset in onStop, so confirmation prompts attach to
		// this activity only while it is started.
		userConfirmationManager.setUserConfirmationPresenter(
				new UserConfirmationPresenterDialogImpl(this));
	}

	@Override
	protected void onStop() {

		// The flag is cleared after the warning, so a later stop does not repeat it unless a new
		// copy has begun.
		if (uploadingFiles)
			Toast.makeText(this, "The file is still being uploaded!", Toast.LENGTH_LONG).show();

		uploadingFiles = false;
		super.onStop();
		userConfirmationManager.resetUserConfirmationPresenter();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// A restored path whose file has since vanished is dropped, so later steps see null rather
		// than a dangling File.
		if (savedInstanceState.containsKey("encrypted file path")) {
			mEncryptedFile = new File(savedInstanceState.getString("encrypted file path"));
			if (!mEncryptedFile.exists()) {
				mEncryptedFile = null;
			}
		}
		if (savedInstanceState.containsKey("decrypted file path")) {
			mDecryptedFile = new File(savedInstanceState.getString("decrypted file path"));
			if (!mDecryptedFile.exists()) {
				mDecryptedFile = null;
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mEncryptedFile != null) {
			outState.putString("encrypted file path", mEncryptedFile.getPath());
		}
		if (mDecryptedFile != null) {
			outState.putString("decrypted file path", mDecryptedFile.getPath());
		}

	}

	private void bindData() {
		FileUtil.initialize(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		L.d(TAG, "onNewIntent");
		// Replacing the stored intent makes obtainFile read the new data. Nulling both files lets
		// the request-code-255 branch validate the token again for the new file.
		super.setIntent(intent);
		mEncryptedFile = null;
		mDecryptedFile = null;
	}

	@Override
	protected void onResume() {
		L.d(TAG, "onResume");
		openedFileIsExternal = true;

		// On an unlinked device the error dialog's button finishes the activity through
		// finishActivity, so no file is fetched.
		if (!isDeviceLinked()) {
			showMessage(getString(R.string.title_error_numeric), getString(R.string.device_not_linked));
			super.onResume();
		} else {
			L.d(TAG, "file URI: " + getIntent().getData());
			super.onResume();
			// When no providers are registered, the MYSHARES and SHAREDWITHME providers are
			// created and registered. A link failure is only printed, and that provider is then
			// not added.
			if (CloudProviderFactory.myCloudProvidersSize() == 0) {
				//Create and register e-Share Cloud provider too
				MySharesCloudProvider mProviderShares = (MySharesCloudProvider) CloudProviderFactory.createCloudProvider(CloudProviderType.MYSHARES);
				if (!CloudProviderFactory.isCloudProviderLinked(mProviderShares)) {
					try {
						mProviderShares.onLinkSuccessful();
						CloudProviderFactory.addMyCloudProvider(mProviderShares);
					} catch (ConnectionException e) {
						e.printStackTrace();
					} catch (CloudStorageException e) {
						e.printStackTrace();
					}
				}
				//Create and register Shared with me Cloud provider
				SharedWthMeCloudProvider mProviderSharedWithMe = (SharedWthMeCloudProvider) CloudProviderFactory.createCloudProvider(CloudProviderType.SHAREDWITHME);
				if (!CloudProviderFactory.isCloudProviderLinked(mProviderSharedWithMe)) {
					try {
						mProviderSharedWithMe.onLinkSuccessful();
						CloudProviderFactory.addMyCloudProvider(mProviderSharedWithMe);
					} catch (ConnectionException e) {
						e.printStackTrace();
					} catch (CloudStorageException e) {
						e.printStackTrace();
					}
				}
			}
			// Fetching starts here only for an intent marked by handleAuthentication after login.
			// Elsewhere it is triggered by request type 4 finishing or failing on connection.
			if (getIntent().getBooleanExtra("ACTIVITY_RESTARTED", false)) {
				obtainFile();
			}

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		L.d(TAG, "onActivityResult code" + requestCode + "  res " + resultCode + "  " + data);
		switch (requestCode) {
			case LOGIN_REQUEST: {
				handleAuthentication(resultCode);
				break;
			}
			// A non-OK result closes the app. An OK result validates the token only while still in
			// DECRYPT mode with no file obtained and a linked device.
			case 255: {
				if (Activity.RESULT_OK != resultCode) {
					CloseAppActivity.call(this);
					finish();
				} else {
					if (mMode == Mode.DECRYPT && mEncryptedFile == null && isDeviceLinked()) {
						sendValidateToken();
					}
				}

				break;
			}
			case 5: {

				if (Activity.RESULT_OK != resultCode) {
					CloseAppActivity.call(this);
					finish();
				} else {
					// The cache directory is emptied before the decrypt request is queued with it
					// as "cache folder". Output from an earlier run is therefore removed, and
					// clearTempFiles empties the same directory later.
					Request requestDecrypt = CloudProviderRequestFactory.decrypt(data.getBundleExtra("param bundle").getString("param path"), null);
					File cacheDirectory = getExternalCacheDir();
					FileUtil.clearDir(cacheDirectory);
					requestDecrypt.put("cache folder", cacheDirectory.getPath());
					execute(requestDecrypt);
				}

				break;
			}
			case 1001: {

				if (Activity.RESULT_OK == resultCode) {

					// Result from ChooseSaveToDestinationActivity started by startSave. It carries
					// the destination kind as locationID, plus folder, file, URI and the account
					// used to resolve workingProvider.
					int locationID = data.getIntExtra("param location", 0);
					final String fileName = data.getStringExtra("param file name");
					final CloudFile folder = (CloudFile) data.getParcelableExtra("param folder");
					final Uri uri = data.getParcelableExtra("param uri");
					final CloudFile file = data.getParcelableExtra("param file");
					String accountType = data.getStringExtra("param account type");
					String accountId = data.getStringExtra("param account id");

					workingProvider = CloudProviderFactory.getCloudProvider(accountType, accountId);

					// Posting defers the access check and the upload to the UI queue after
					// onActivityResult returns, so any dialog it opens is shown from a resumed
					// activity.
					mWaitView.post(new Runnable() {

						@Override
						public void run() {


							if (folder != null && !folder.canAccess()) {
								MessageDialogFragment dlg = MessageDialogFragment.newInstance("e-Share",
										"You do not have the right to access this folder");
								dlg.show(DecryptFileActivity.this);

							} else {

								// The URI's path is used as the local source path. startSave built
								// it with Uri.fromFile, so it is a filesystem path.
								uploadFile(folder, fileName, locationID, uri.getPath(), file);
							}
						}
					});
				}

				break;
			}

			// Trusted-sharing result. The temporary copy in mFileToBeDeleted is removed whether
			// sharing succeeded (inside showTrustedSharingSuccess) or not.
			case 6: {
				if (Activity.RESULT_OK == resultCode) {
					showTrustedSharingSuccess();
				} else {
					if (mFileToBeDeleted != null) {
						FileUtil.delete(mFileToBeDeleted);
					}
				}
				break;
			}

			case 789: {
				if (Activity.RESULT_OK == resultCode) {
					checkPIN();
				}
				break;
			}

		}
	}

	/**
	 * Deletes the temporary shared copy before showing the success dialog.
	 */
	private void showTrustedSharingSuccess() {
		if (mFileToBeDeleted != null) {
			FileUtil.delete(mFileToBeDeleted);
		}
		TrustedSharingSuccessDialog dlg = TrustedSharingSuccessDialog.newInstance();
		dlg.show(this, null);
	}

	/**
	 * Both branches finish this instance. On success, the same intent is relaunched with
	 * ACTIVITY_RESTARTED, so the new instance's onResume calls obtainFile.
	 */
	private void handleAuthentication(int resultCode) {
		if (resultCode != Activity.RESULT_OK) {
			finish();
		} else {
			finish();
			Intent intent = getIntent();
			intent.putExtra("ACTIVITY_RESTARTED", true);
			startActivity(intent);
		}
	}

	/**
	 * locationID is a string resource id naming the destination kind. The cloud kinds go through
	 * name-conflict resolution and then copyExternalFile. The offline kind stores the file locally
	 * through uploadFavFile. Any other id throws UnsupportedOperationException.
	 */
	private void uploadFile(CloudFile cloudFolder, String fileName, int locationID, String localPath, CloudFile cloudFile) {
		switch (locationID) {
			case R.string.title_palm_cloud:
			case R.string.title_private_dropbox:
			case R.string.title_private_drive:
			case R.string.title_dropbox:
			case R.string.title_motorola_cloud:
			case R.string.drive: {

				// Copying into a folder flagged isFolderOffline is refused with a toast, and the
				// activity stays open.
				if (cloudFolder.isFolderOffline) {
					Toast.makeText(this, "You are not allowed to copy a file into an offline folder", Toast.LENGTH_SHORT).show();

				} else {

					// The listener receives a candidate free name and whether the original name
					// clashed. Without a clash, the original fileName is used.
					resolveConflictName(cloudFile, cloudFolder, false, new ConflictListener() {

						@Override
						public void onFinished(final String newName, boolean conflicted) {

							final String dialogName1 = FileUtil.modifyFileName(cloudFile);
							// dialogName2 formats newName with the boxed flag of either the file
							// or the target folder, so it reflects the destination's naming.
							final String dialogName2 = FileUtil.modifyFileName(newName, cloudFile.isNCryptedBox() || cloudFolder.isNCryptedBox());

							if (conflicted) {
								final ResolveConflictDialog dlg = ResolveConflictDialog.newInstance(getString(R.string.dlg_attention),
										getString(R.string.name_conflict_fmt, dialogName1, dialogName2));
								dlg.setmCallback(new ResolveConflictDialog.ConflictCallback() {

									@Override
									public void onRenameSelected() {
										// Rename stores newName on cloudFile before copying.
										// Replace keeps the picked fileName. Cancel does nothing
										// and leaves the activity waiting on its buttons.
										cloudFile.setName(newName);
										copyExternalFile(cloudFolder, newName, locationID, localPath, cloudFile);
									}

									@Override
									public void onReplaceSelected() {
										copyExternalFile(cloudFolder, fileName, locationID, localPath, cloudFile);
									}

									@Override
									public void onCancel() {

									}
								});

								dlg.show(DecryptFileActivity.this);

							} else {
								copyExternalFile(cloudFolder, fileName, locationID, localPath, cloudFile);
							}
						}
					});
				}
				break;
			}
			case R.string.title_offline_files: {
				try {
					cloudFile.setName(fileName);
					// With a policy the stored file will be encrypted, so its name gets ".zip":
					// "report.pdf" becomes "report.pdf.zip", while "a.zip" is left unchanged.
					if (mPolicy != null) {
						if (!cloudFile.getName().endsWith(".zip")) {
							String fName = cloudFile.getName();
							cloudFile.setName(fName + ".zip");
						}
					}
					// The offline path is computed after renaming, so the existence check uses the
					// final name.
					final File favFile = FileUtil.getOfflineFile(this, cloudFile);
					boolean myFile = true;
					if (mPolicy != null) {
						// Without a policy the file counts as the user's own. With one,
						// AccountUtil.checkAccesspolicy decides whether saving is allowed.
						myFile = AccountUtil.checkAccesspolicy(this, mPolicy);
					}
					if (myFile) {
						// An existing offline file needs confirmation. Yes deletes it and stores
						// the new one. The neutral Cancel button closes only the dialog, and
						// setCancelable(false) prevents dismissing it any other way.
						if (favFile.exists()) {
							AlertDialog.Builder builder = new AlertDialog.Builder(this);
							builder.setMessage(getString(R.string.file_exists_replace_fmt, cloudFile.getFriendlyName()));
							builder.setNeutralButton(R.string.cancel, null);
							builder.setPositiveButton(R.string.dlg_yes, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {

									// delete the previous file
									favFile.delete();
									uploadFavFile(localPath, cloudFile);
								}

							});
							builder.setCancelable(false);
							Dialog d = builder.create();
							d.show();
						} else {
							uploadFavFile(localPath, cloudFile);
						}
					} else {
						// Refused saves remove the decrypted file and the cache contents before
						// closing.
						Toast.makeText(this, R.string.save_not_allowed, Toast.LENGTH_LONG).show();
						clearTempFiles();
						finish();
					}
				} catch (IOException e) {
					L.e(TAG, e);
				}
				break;
			}

			default: {
				throw new UnsupportedOperationException("Not Implemented");

			}
		}

	}

	@Override
	protected void copyExternalFile(CloudFile cloudFolder, String fileName, int locationID, String localPath, CloudFile cloudFile) {
		// The flag is set before delegating, so onStop warns if the user leaves during the copy.
		uploadingFiles = true;
		super.copyExternalFile(cloudFolder, fileName, locationID, localPath, cloudFile);


	}

	/**
	 * @param filePath temporary path file to be uploaded
	 * @param localPath original external uri file path, this path can be deleted.
	 */
	@Override
	protected void copyingExternalFileIsFinished(String filePath, String localPath) {
		// Called by the base class once the copy ends. It resets the upload flag and then removes
		// temporary files.
		uploadingFiles = false;

		if (copyFileFromTheOriginPath) {
			FileUtil.delete(new File(filePath));
			FileUtil.delete(new File(localPath));
		}

		clearTempFiles();

	}

	/**
	 * Registers cloudFile as an offline entry pointing at localPath and then copies the bytes into
	 * its offline location. With a policy, keys are fetched and the file is encrypted on a worker
	 * thread first, and the offline entry is removed if any step throws.
	 */
	private void uploadFavFile(String localPath, CloudFile cloudFile) {
		// One GUID serves as both the local and the offline revision, so both start out equal.
		String guid = UUID.randomUUID().toString();
		cloudFile.setLocalRevision(guid);
		cloudFile.offlineRevision = guid;
		if (workingProvider == null) {
			cloudFile.setProviderType("Shared");
		} else {
			cloudFile.setAccountId(workingProvider.getAccountId());
			cloudFile.setProviderType(workingProvider.getCloudProviderType().name());
		}
		cloudFile.setPath(localPath);
		// File ids get an "external_" prefix followed by a generated GUID, with parent id -1.
		cloudFile.setFileId("external_" + CommonUtil.generateGUIDForFiles());
		File file = new File(localPath);
		CloudFile parentFile = new CloudFile(file.getParent());
		parentFile.setFileId("external_" + CommonUtil.generateGUIDForFiles());
		parentFile.setId(-1L);
		cloudFile.setParentId(-1L);
		try {
			// If this fails, offlineFilePath stays unset but the entry is still saved and copied.
			cloudFile.offlineFilePath = FileUtil.getOfflineFile(this, cloudFile).getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
		}
		//save to offlinefolder
		CloudFileService.from(DecryptFileActivity.this).addToOfflines(cloudFile);
		CloudFileService.from(DecryptFileActivity.this).save(cloudFile);
		// Without a policy the plain file is copied on the calling thread.
		if (mPolicy == null) {

			copyFileToTheNewLocation(cloudFile, localPath);
		} else {
			// KeysFromPolicyOperation and EncryptOperation are executed synchronously here, so
			// they run on their own thread rather than the UI thread.
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						Request getKeysRequest = CloudProviderRequestFactory.getKeysFromPolicy(mPolicy);
						KeysFromPolicyOperation getKeysOperation = new KeysFromPolicyOperation();
						Bundle resBundle = getKeysOperation.execute(DecryptFileActivity.this, getKeysRequest);
						// "target key" is the key to encrypt to; "active recovery keys" are passed
						// along so the encrypted result also carries them.
						final NccKey key = resBundle.getParcelable("target key");
						final ArrayList<NccKey> activeRecoveryKeys = resBundle.getParcelableArrayList("active recovery keys");

						Request encryptRequest = CloudProviderRequestFactory.getEncrypt(localPath, mPolicy, key, activeRecoveryKeys);
						EncryptOperation encryptOperation = new EncryptOperation();
						Bundle resultBundle = encryptOperation.execute(DecryptFileActivity.this, encryptRequest);
						final String resultPath = resultBundle.getString("resultPath");
						// The encrypted output is what gets stored; the plaintext source at
						// localPath is deleted afterwards.
						copyFileToTheNewLocation(cloudFile, resultPath);
						FileUtil.delete(new File(localPath));

					} catch (ConnectionException e) {
						e.printStackTrace();
						CloudFileService.from(DecryptFileActivity.this).removeFromOfflines(cloudFile);
						reportSaveFailure();
					} catch (DataException e) {
						e.printStackTrace();
						CloudFileService.from(DecryptFileActivity.this).removeFromOfflines(cloudFile);
						reportSaveFailure();
					} catch (CustomRequestException e) {
						e.printStackTrace();
						CloudFileService.from(DecryptFileActivity.this).removeFromOfflines(cloudFile);
						reportSaveFailure();
					}
				}
			}).start();
		}
	}

	/**
	 * Streams localPath into the offline file derived from cloudFile in 8192-byte chunks. It is
	 * called both from the UI thread and from uploadFavFile's worker thread.
	 */
	private void copyFileToTheNewLocation(CloudFile cloudFile, String localPath) {

		try {
			File favFile = FileUtil.getOfflineFile(this, cloudFile);
			File local = new File(localPath);
			// Nested try/finally blocks close both streams even when the read or write throws.
			FileOutputStream os = new FileOutputStream(favFile);
			try {
				FileInputStream is = new FileInputStream(local);
				try {
					byte[] inbuf = new byte[8192];
					int n;
					while ((n = is.read(inbuf, 0, inbuf.length)) != -1) {
						os.write(inbuf, 0, n);
					}
				} finally {
					is.close();
				}
			} finally {
				os.close();
			}

			// The toast is posted to the main looper because this method may be running on the
			// worker thread.
			new Handler(getMainLooper()).post(new Runnable() {
				@Override public void run() {
					String msg = getString(R.string.processing_fmt, cloudFile.getFriendlyName());
					showCentreToast(msg);
				}
			});
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			reportSaveFailure();
		} catch (IOException e) {
			e.printStackTrace();
			reportSaveFailure();
		}finally {
			// finish runs after success and after failure alike. On failure, reportSaveFailure's
			// posted runnable calls finish a second time.
			finish();
		}
	}

	/**
	 * Posts the toast and finish to the main looper, so it can be called from uploadFavFile's
	 * worker thread.
	 */
	private void reportSaveFailure() {
		new Handler(getMainLooper()).post(new Runnable() {
			@Override public void run() {
				showCentreToast("The file could not be saved");
				finish();
			}
		});
	}

	@Override
	protected void postFileOpenedAction() {}

	/**
	 * Reveals the buttons and binds them to path, which is either the unencrypted original or the
	 * decrypted output, and to cloudFile. Each handler reads mMode when clicked, not when bound.
	 */
	private void showOpenSaveDialog(final String path, final CloudFile cloudFile) {
		stopWaiting();

		findViewById(R.id.btn_open).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (mMode) {
					case DECRYPT:
					case SAVE_OFFLINE_FILE_VIA_SHARE:
						openFile(cloudFile, null, path, new File(path), false, false);
						break;
					default:
						break;
				}
			}
		});

		findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// In share mode Save uses the stored copy mFileToSaveOffline rather than path.
				switch (mMode) {
					case DECRYPT:
						startSave(path);
						break;
					case SAVE_OFFLINE_FILE_VIA_SHARE:
						startSave(mFileToSaveOffline.getAbsolutePath());
						break;

					default:
						break;
				}
			}
		});

		findViewById(R.id.btn_trusted_share).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (mMode) {
					case DECRYPT:
					case SAVE_OFFLINE_FILE_VIA_SHARE:
						// Trusted sharing prefers the decrypted output, renamed to the original
						// file's name. Without a decrypted file, cloudFile itself is shared.
						if (mDecryptedFile != null) {
							final CloudFile decryptedFile = new CloudFile(mDecryptedFile);
							decryptedFile.setName(cloudFile.getName());
							pickIdentityForTS(new PickIdentity() {

								@Override
								public void onSelected(Identity identity) {
									TSForExternalFilesActivity.start(DecryptFileActivity.this, decryptedFile, identity.getIdentityId());
								}
							});
						} else {
							pickIdentityForTS(new PickIdentity() {

								@Override
								public void onSelected(Identity identity) {
									TSForExternalFilesActivity.start(DecryptFileActivity.this, cloudFile, identity.getIdentityId());
								}
							});
						}
						break;
					default:
						break;
				}
			}

		});
	}

	/**
	 * With no registered providers, Save only shows the "file saved" toast. Otherwise the
	 * destination picker opens with the file URI, and its answer returns under request code 1001.
	 */
	private void startSave(String path) {
		if (CloudProviderFactory.myCloudProvidersSize() == 0) {
			Toast.makeText(DecryptFileActivity.this, getString(R.string.file_saved), Toast.LENGTH_LONG).show();
		} else {
			Intent intent = new Intent(this, ChooseSaveToDestinationActivity.class);
			Uri uri = Uri.fromFile(new File(path));
			intent.setData(uri);
			startActivityForResult(intent, 1001);
		}
	}

	/**
	 * Also hides the trusted-share button and its label when hasIdentityForTS finds no identity,
	 * since sharing then needs one.
	 */
	private void stopWaiting() {
		mWaitView.stopWaiting();
		mWaitLayout.setVisibility(View.GONE);
		mOpenSaveLayout.setVisibility(View.VISIBLE);

		Identity identity = hasIdentityForTS();
		if (identity == null) {
			findViewById(R.id.btn_trusted_share).setVisibility(View.INVISIBLE);
			findViewById(R.id.trusted_share_label).setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Records the file, then on a worker thread copies it to the path FileUtil.getFilePath gives
	 * unless it is already there, and reads its comment through the native client. An empty
	 * comment goes straight to keyIsHere. Otherwise the policy is parsed and a permission check
	 * runs on the main thread.
	 */
	private void onObtainFile(final CloudFile file) {
		L.d(TAG, "obtain file :" + file);
		mEncryptedFile = file.getFile();

		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					File favFile = FileUtil.getFilePath(file.getName(), file, true);
					File local = file.getFile();
					// Skipping the copy when source and target are the same path avoids opening
					// one file for reading and writing at once.
					if (!favFile.getAbsolutePath().equals(local.getAbsolutePath())) {
						FileOutputStream os = new FileOutputStream(favFile);
						try {
							FileInputStream is = new FileInputStream(local);
							try {
								byte[] inbuf = new byte[8192];
								int n;
								while ((n = is.read(inbuf, 0, inbuf.length)) != -1) {
									os.write(inbuf, 0, n);
								}
							} finally {
								is.close();
							}
						} finally {
							os.close();
						}
					}
					// These fields update only after a successful copy. On an IOException the file
					// keeps its original path, and the comment is read from there.
					file.setPath(favFile.getPath());
					mEncryptedFile = file.getFile();
					mFileToSaveOffline = file.getFile();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				String comment = NccClientAndroid.getFileComment(file.getPath());
				if (TextUtils.isEmpty(comment)) {
					new Handler(getMainLooper()).post(new Runnable() {

						@Override
						public void run() {
							// Passing null for the key id and recovery keys is fine because
							// keyIsHere never reads them when the comment is empty.
							keyIsHere(file, null, comment, null);
						}
					});
				} else {
					// mComment and mPolicy are written from this worker thread and read later by
					// UI-thread handlers.
					file.getProperties().setPolicy(comment);
					file.parsePolicy(DecryptFileActivity.this);
					mComment = comment;
					mPolicy = file.getProperties().getParsedPolicy();

					new Handler(Looper.getMainLooper()).post(new Runnable() {

						@Override
						public void run() {
							// The bundle keys match what openEncryptedFile reads, so the comment
							// reaches it by either route.
							final Bundle bundle = new Bundle();
							bundle.putString("IsFileEncryptedOperation/file comment", comment);
							bundle.putBoolean("IsFileEncryptedOperation/is encrypt", file.isNCryptedBox());
							bundle.putParcelable("IsFileEncryptedOperation/file policy", file.getProperties().getParsedPolicy());

							// A true result opens the file at once. Otherwise the listener drives
							// the next step: executeOnView with a null bundle finishes, with a
							// bundle it runs the secure-view check, and prepareFileOnView leads to
							// prepareFileOpening.
							if (file.checkFilePermission(DecryptFileActivity.this, file.getProperties().getParsedPolicy(),
									comment, file.isNCryptedBox(), organizationPolicyManager, bundle, new CloudFile.CloudFileInformViewRequestListener() {
										@Override
										public void executeOnView(Bundle viewBundle, Bundle resultData) {
											if (viewBundle != null) {
												DecryptFileActivity.this.prepareForSecureViewCheck(file, viewBundle, resultData);
											} else {
												DecryptFileActivity.this.finish();
											}
										}

										@Override
										public void prepareFileOnView(boolean isEncryptedFile, String comment, Bundle resultData) {
											DecryptFileActivity.this.prepareFileOpening(file, isEncryptedFile, comment,
													resultData, true);
										}

										@Override
										public void onRequestFinished(Request request, Bundle resultData, String key, int position) { }

										@Override
										public void onRequestConnectionError(Request request, int statusCode, String key, int position) {}

										@Override
										public void onRequestDataError(Request request, String key, int position) { }

										@Override
										public void onRequestCustomError(Request request, Bundle resultData, String key, int position) {}

									})) {
								DecryptFileActivity.this.openEncryptedFile(bundle, file);
							}
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Reads the comment, override flag and encrypted flag from viewBundle. getTargetKeyID also
	 * fills recoveryKeys, which the secure-view check needs.
	 */
	@Override
	protected void prepareForSecureViewCheck(final CloudFile cloudFile, Bundle viewBundle, final Bundle resultData) {
		final String comment = viewBundle.getString("file_comment");
		boolean webkitBlockDownloads = viewBundle.getBoolean("file_override");
		final boolean isEncryptedFile = viewBundle.getBoolean("file_isencrypted");

		List<NccKey> recoveryKeys = new ArrayList<>(3);
		FolderPolicy.getTargetKeyID(comment, recoveryKeys);

		final String webKitBlockIdentityName = checkSecureViewExternalFiles(cloudFile, recoveryKeys, comment);
		// A null identity name means no identity blocks local opening. The override flag then
		// decides: false ends with "download blocked", true asks the user whether to open. A
		// non-null name ends with a toast naming that identity.
		if (webKitBlockIdentityName == null) {
			if (!webkitBlockDownloads) {
				Toast.makeText(this, getString(R.string.download_blocked), Toast.LENGTH_SHORT).show();
				finish();
			} else {
				new Handler(Looper.getMainLooper()).post(new Runnable() {

					@Override
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(DecryptFileActivity.this);
						builder.setMessage(getString(R.string.open_protected_file_question));
						builder.setPositiveButton(R.string.dlg_yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								DecryptFileActivity.this.prepareFileOpening(cloudFile, isEncryptedFile, comment,
										resultData, false);
							}
						});

						builder.setNegativeButton(R.string.dlg_no, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								DecryptFileActivity.this.finish();
							}
						});

						builder.setCancelable(false);
						Dialog d = builder.create();
						d.show();
					}
				});
			}
		} else {

			Toast.makeText(this, "In order to comply with "+webKitBlockIdentityName+" policies, this file cannot be opened from your device's local memory", Toast.LENGTH_SHORT).show();

			finish();
		}
	}

	/**
	 * Only cloudFile and resultData are used, so resultData must carry the comment under
	 * "IsFileEncryptedOperation/file comment".
	 */
	@Override
	protected void prepareFileOpening(CloudFile cloudFile, boolean isEncryptedFile, String comment, Bundle resultData,
	                                  boolean respectSettingsForFileOpeningMethod) {
		openEncryptedFile(resultData, cloudFile);
	}

	/**
	 * Decides how a file with a comment proceeds: blocked by secure-view, refused when it is an
	 * organization file of TOP or HIGH sensitivity, sent to the server key check when a non-owner
	 * opens a PRIVATE_SHARED file, and otherwise handed to keyIsHere.
	 */
	private void openEncryptedFile(Bundle resultData, final CloudFile cloudFile) {
		String comment = resultData.getString("IsFileEncryptedOperation/file comment");
		List<NccKey> recoveryKeys = new ArrayList<>(3);
		final String targetKeyId = FolderPolicy.getTargetKeyID(comment, recoveryKeys);
		boolean ownFile = CloudFile.isUserFileOwner(this, comment);

		String webKitBlockIdentityName = checkSecureViewExternalFiles(cloudFile, recoveryKeys, comment);

		if (webKitBlockIdentityName != null) {

			Toast.makeText(this, "In order to comply with "+webKitBlockIdentityName+" policies, this file cannot be opened from your device's local memory", Toast.LENGTH_SHORT).show();
			finish();

		} else {

			// HIGH counts as top-sensitive here too, so both levels share one path.
			boolean isTopSensitive = (Properties.getSensitivityFromComment(comment) == Properties.Sensitivity.TOP) || (Properties.getSensitivityFromComment(comment) == Properties.Sensitivity.HIGH);
			if (cloudFile.getProperties().isOrganization() &&
					isTopSensitive) {
				Toast.makeText(DecryptFileActivity.this, getString(R.string.cannot_open_file_fmt, FileUtil.modifyFileName(cloudFile)), Toast.LENGTH_LONG).show();
				finish();
			} else if (!ownFile && cloudFile.getProperties().getSecurityLevel() == Properties.SecurityLevel.PRIVATE_SHARED) {
				checkServerForKey(cloudFile, targetKeyId, comment, recoveryKeys);
			} else {
				keyIsHere(cloudFile, targetKeyId, comment, recoveryKeys);
			}
		}
	}

	/**
	 * Asks the server whether the key for this file is available, sending the action, policy and
	 * file with the request. Only a positive parseServerResponseForKeyAvail continues to
	 * keyIsHere. The error callbacks are empty, so on failure the screen stays on the wait view.
	 */
	private void checkServerForKey(final CloudFile cloudFile, final String targetKeyId, final String comment, final List<NccKey> recoveryKeys) {
		Request getKeyRequest = CloudProviderRequestFactory.getKey(targetKeyId, cloudFile.getFileId(), false);
		getKeyRequest.put("param action", Intent.ACTION_VIEW);
		getKeyRequest.put("param policy", comment);
		getKeyRequest.put("param file", cloudFile);
		NccApplication.getRequestManager().execute(getKeyRequest, new RequestManager.RequestListener() {

			@Override
			public void onRequestFinished(Request request, Bundle resultData) {
				String policy = request.getString("param policy");
				if (DecryptFileActivity.this.parseServerResponseForKeyAvail(cloudFile.isDirectory(), request, resultData, policy)) {
					keyIsHere(cloudFile, targetKeyId, comment, recoveryKeys);
				}
			}


			@Override
			public void onRequestConnectionError(Request request, int statusCode) { }


			@Override
			public void onRequestDataError(Request request) { }


			@Override
			public void onRequestCustomError(Request request, Bundle resultData) { }
		});
	}

	/**
	 * Final gate before decryption. An empty comment shows the buttons for the original file.
	 * Otherwise a usable local key is required, and TOP or HIGH sensitivity first needs identity
	 * verification for personal files or ends the activity for organization files.
	 */
	private void keyIsHere(final CloudFile cloudFile, final String targetKeyId, String comment, List<NccKey> recoveryKeys) {
		dialogDismissContactingServer();
		String filePath = cloudFile.getPath();

		if (TextUtils.isEmpty(comment)) {
			mComment = "";
			showOpenSaveDialog(filePath, cloudFile);
		} else {
			// Checks the recovery keys and target key id parsed from the comment against the local
			// key store.
			boolean valid = KeyStorage.getInstance().findValidKeys(recoveryKeys, targetKeyId);
			if (valid) {
				if (Properties.getSensitivityFromComment(comment) == Properties.Sensitivity.TOP || (Properties.getSensitivityFromComment(comment) == Properties.Sensitivity.HIGH)) {
					if (!cloudFile.getProperties().isOrganization()) {
						dissmisProgessDialog();
						// After verification, request type 50 returns to onLoginVerified, which
						// calls decrypt with the file stored in the request bundle.
						verifyIdentityDialog("", filePath, cloudFile, FileDownloadMode.DECRYPT, false);
					} else {
						dissmisProgessDialog();
						Toast.makeText(this, getString(R.string.cannot_open_file_fmt, FileUtil.modifyFileName(cloudFile)), Toast.LENGTH_LONG).show();
						finish();
					}

				} else {
					decrypt(cloudFile);
				}
			} else {
				// With no usable key, the comment's owner identity chooses the message. A disabled
				// identity names its recovery key label; a missing or enabled identity gets the
				// generic "key not available" text.
				IdentityService identityService = IdentityService.from(this);
				String identityID = FolderPolicy.ownerIdentityIdFromComment(comment);
				Identity identity = identityService.getIdentityByID(identityID);

				if (identity != null && !identity.isEnable()) {
					showMessage(getString(R.string.title_error_numeric), getString(R.string.no_key_access_fmt, identity.getRecoveryKeyLabel()));
				} else {
					showMessage(getString(R.string.title_error_numeric), getString(R.string.key_not_available));
				}

			}
		}
	}

	/**
	 * Decrypts into the favorite-decrypt directory. Success records the output in mDecryptedFile
	 * and mComment and shows the buttons for it. A result carrying a key-request id asks the user
	 * to request the key instead.
	 */
	private void decrypt(final CloudFile cloudFile) {

		final String decryptPath = FileUtil.getFavoriteDecryptDirectory().getPath();
		cloudFile.decryptFile(cloudFile.getPath(), false, decryptPath, new CloudFile.CloudFileRequestListener() {


			@Override
			public void onRequestFinished(Request request, Bundle resultData, String key, int pos) {

				// This key, including its trailing space, must match exactly the one read in
				// showRequestKeyDialog.
				if (resultData.containsKey("request key id ")) {
					DecryptFileActivity.this.showRequestKeyDialog(resultData, R.string.request_key_file_fmt);
				} else {

					String filePath = resultData.getString("local path to decrypt file");
					// Recording the output lets clearTempFiles delete it and lets trusted sharing
					// use it.
					mDecryptedFile = new File(filePath);
					mComment = resultData.getString("param comment");

					showOpenSaveDialog(filePath, cloudFile);

				}
			}


			@Override
			public void onRequestConnectionError(Request request, int statusCode, String key, int pos) {

			}


			@Override
			public void onRequestDataError(Request request, String key, int pos) {

			}


			@Override
			public void onRequestCustomError(Request request, Bundle resultData, String key, int pos) {
				// Only error code 1019 opens dialog 7. Other custom errors and connection or data
				// errors leave the screen as it is.
				if (resultData.getInt("com.foxykeep.datadroid.requestmanager.RequestManager.KEY_ERROR_CODE", 0) == 1019) {
					DecryptFileActivity.this.showDialog(7);
				}
			}
		});
	}


	@Override
	public void onRequestFinished(Request request, Bundle resultData) {
		L.d(TAG, "onRequestFinished:" + request.getRequestType() + " data :" + resultData);
		// A successful internet request hides the offline bar that onRequestConnectionError
		// showed.
		if (noInternetBar.getVisibility() == View.VISIBLE && CloudProviderRequestFactory.isInternetRequest(request.getRequestType())) {
			noInternetBar.setVisibility(View.INVISIBLE);
		}
		// The base class handles the result before the type-specific handling below.
		super.onRequestFinished(request, resultData);

		switch (request.getRequestType()) {
			case 50: {
				onLoginVerified(request, resultData);
				break;
			}
			case 51: {
				onReAuthenticate(request);
				break;
			}
			// In every outcome a toast is shown and the activity finishes. Only a failure whose
			// JSON holds error-details code 13 gets "key not available"; every other failure,
			// including unparsable JSON, gets "request failed".
			case 29: {
				boolean status = false;
				status = resultData.getBoolean("result success");
				if (!status) {
					String resultJsonString = resultData.getString("result json");
					try {
						JSONObject jsonObject = new JSONObject(resultJsonString);
						JSONObject errorDetail = jsonObject.getJSONObject("error-details");
						int code = errorDetail.getInt("code");

						if (code == 13) {
							Toast.makeText(this, R.string.key_not_available, Toast.LENGTH_SHORT).show();
						} else
							Toast.makeText(this, status ? R.string.request_sent : R.string.request_failed, Toast.LENGTH_SHORT).show();
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(this, !status ? R.string.request_failed : R.string.request_sent, Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(this, !status ? R.string.request_failed : R.string.request_sent, Toast.LENGTH_SHORT).show();
				}
				finish();
				break;
			}
			// Operation done: removes the decrypted output and cache, then closes.
			case 22: {
				showCentreToast(R.string.operation_completed);
				clearTempFiles();
				finish();
				break;
			}

			case 4: {
				obtainFile();
				break;
			}
		}
	}

	/**
	 * Removes every plaintext or intermediate copy this screen produced: the decrypted file and
	 * the whole external cache directory, which decrypt requests use as their cache folder.
	 */
	private void clearTempFiles() {
		dissmisProgessDialog();
		if (mDecryptedFile != null && mDecryptedFile.exists()) {
			L.d(TAG, "delete decrypted file :" + mDecryptedFile);
			mDecryptedFile.delete();
		}
		File cacheDir = getExternalCacheDir();
		FileUtil.clearDir(cacheDir);
	}

	/**
	 * A data URI is fetched off the UI thread by GetFileTask. Without one, the intent is treated
	 * as a possible ACTION_SEND.
	 */
	private void obtainFile() {
		if (getIntent().getData() != null) {
			getFileTask = new GetFileTask();
			getFileTask.execute(getIntent().getData());
		} else {
			fileActionIsSend();
		}
	}

	private void fileActionIsSend() {
		// Any action other than ACTION_SEND, or none, ends with the "no file received" message,
		// which finishes the activity.
		if (!TextUtils.isEmpty(getIntent().getAction()) && getIntent().getAction().equals(Intent.ACTION_SEND)) {
			Uri uri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
			L.d(TAG, "ACTION_SEND: " + uri);
			// With no stream, shared text is saved as "file_<yyyyMMdd>_<HHmmss>.txt" and offered
			// only for trusted sharing. The activity finishes once an identity is picked.
			if (uri == null) {
				// see if there is text string
				String url = getIntent().getExtras().getString(Intent.EXTRA_TEXT);
				if (url == null) {
					showMessage(getString(R.string.title_error_numeric), getString(R.string.no_file_received));
				} else {
					stopWaiting();
					long now = Calendar.getInstance().getTimeInMillis();
					String dateString = DateFormat.format("yyyyMMdd", now).toString();
					String hourString = DateFormat.format("HHmmss", now).toString();
					final String filename = "file_" + dateString + "_" + hourString + ".txt";
					mFileToBeDeleted = FileUtil.getFilePath(filename, null, true);
					try {
						FileOutputStream tmp = new FileOutputStream(mFileToBeDeleted);
						// String.getBytes() encodes with the platform default charset.
						byte[] urlBytes = url.getBytes();
						tmp.write(urlBytes, 0, urlBytes.length);
						tmp.close();
					} catch (FileNotFoundException e1) {
						e1.printStackTrace();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					final CloudFile cloudFile = new CloudFile(mFileToBeDeleted);
					cloudFile.setName(filename);
					if (mDecryptedFile != null) {
						final CloudFile decryptedFile = new CloudFile(mDecryptedFile);
						decryptedFile.setName(cloudFile.getName());
						pickIdentityForTS(new PickIdentity() {

							@Override
							public void onSelected(Identity identity) {
								TSForExternalFilesActivity.start(DecryptFileActivity.this, decryptedFile, identity.getIdentityId());
								finish();
							}
						});
					} else {
						pickIdentityForTS(new PickIdentity() {

							@Override
							public void onSelected(Identity identity) {
								TSForExternalFilesActivity.start(DecryptFileActivity.this, cloudFile, identity.getIdentityId());
								finish();
							}
						});
					}
				}
			} else {
				// The real filesystem path is preferred; the URI's own path is the fallback. The
				// display name is reduced by baseFileName to its last segment.
				String path = FileUtil.getRealPathFromUri(this, uri);
				String filename = null;
				if (uri != null) {
					ArrayList<String> names = FileUtil.getFileNameFromUri(this, uri);
					if (names.size() > 0) {
						filename = baseFileName(names.get(0));
					}
				}
				if (path == null) {
					path = uri.getPath();
				}
				File file = new File(path);
				// A missing, unreadable or unwritable file is copied through the content resolver.
				// The name comes from the display name, then from the path's last segment, then
				// from a timestamp "file_<yyyyMMdd>_<HHmmss>" with no extension.
				if (!file.exists() || !file.canRead() || !file.canWrite()) {

					// copy the file to the cache directory
					try {
						InputStream is = getContentResolver().openInputStream(uri);
						if (is != null) {
							if (filename == null) {
								filename = baseFileName(file.getName());
							}
							if (filename == null) {
								long now = Calendar.getInstance().getTimeInMillis();
								String dateString = DateFormat.format("yyyyMMdd", now).toString();
								String hourString = DateFormat.format("HHmmss", now).toString();
								filename = "file_" + dateString + "_" + hourString;
							}
							file = FileUtil.getFilePath(filename, null, true);
							try {
								FileOutputStream tmp = new FileOutputStream(file);
								try {
									byte[] buffer = new byte[1024];
									int n;
									while ((n = is.read(buffer, 0, buffer.length)) != -1) {
										tmp.write(buffer, 0, n);
									}
								} finally {
									tmp.close();
								}
							} finally {
								is.close();
							}
						}

					} catch (FileNotFoundException e1) {
						e1.printStackTrace();
					} catch (IOException e1) {
						e1.printStackTrace();
					}

					// If the file is still missing after the copy attempt, the message finishes
					// the activity and nothing further runs.
					if (!file.exists()) {
						// nothing to open
						showMessage(getString(R.string.title_error_numeric), getString(R.string.no_file_received));
						return;
					}
				}
				mFileToSaveOffline = file;

				// Share mode makes Save use mFileToSaveOffline. The origin-path flag is cleared,
				// so the copy is not deleted after upload.
				mMode = Mode.SAVE_OFFLINE_FILE_VIA_SHARE;
				copyFileFromTheOriginPath = false;
				CloudFile resFile = new CloudFile(file);
				resFile.setName(file.getName());
				onObtainFile(resFile);
			}
		} else {
			showMessage(getString(R.string.title_error_numeric), getString(R.string.no_file_received));
		}
	}

	/**
	 * The action defaults to "action open". Only "action store" acts: it looks up the offline file
	 * whose id is in "param path" and stores mDecryptedFile under it through uploadFavFile.
	 */
	private void onReAuthenticate(Request request) {
		String action = "action open";
		if (request.contains("param action")) {
			action = request.getString("param action");
		}
		String localFilePath = null;
		String dstFilePath = null;

		if ("action open".equals(action)) {

			localFilePath = request.getString("param comment");
			dstFilePath = request.getString("param path");
		}

		if ("action store".equals(action)) {
			dstFilePath = request.getString("param path");
			CloudFile favFile = CloudFileService.from(this).findFileByFileId(dstFilePath);
			uploadFavFile(mDecryptedFile.getPath(), favFile);
		}
	}

	/**
	 * A validated login continues with decrypt on the file carried in the request's "param
	 * bundle". A failed one shows the invalid-password message, which finishes the activity.
	 */
	private void onLoginVerified(Request request, Bundle resBundle) {
		if (resBundle.getBoolean("AuthenticateOperation/result validated")) {

			Bundle bundle = request.getBundle("param bundle");

			boolean forMail = bundle.getBoolean("for mail");
			CloudFile cloudFile = bundle.getParcelable("param file");
			decrypt(cloudFile);
		} else {
			showMessage(getString(R.string.title_error_numeric), getString(R.string.verify_invalid_password));
		}
	}

	/**
	 * The dialog cannot be cancelled and its button finishes the activity, so every error reported
	 * this way ends the screen.
	 */
	@Override
	public void showMessage(String title, String message) {
		MessageDialogFragment dlg = MessageDialogFragment.newInstance(title, message);
		dlg.setmOnClickListener(finishActivity);
		dlg.setCancelable(false);
		dlg.show(this, "MessageDialogFragment");

	}

	/**
	 * Formats the given string resource with the request's friendly name. OK sends a key request
	 * for "request key id " and Cancel finishes.
	 */
	@Override
	protected void showRequestKeyDialog(final Bundle data, final int key_folder_file_Id) {

		final String name = data.getString("request friendly name");

		String message = getString(key_folder_file_Id, name);

		PromptDialogFragment dlg = PromptDialogFragment.newInstance(getString(R.string.title_error_numeric), message);
		dlg.setmCallback(new BaseRetainDialog.DialogCallback() {

			@Override
			public void onOkay(String selectedValue) {
				String key = data.getString("request key id ");
				Request requestKey = CloudProviderRequestFactory.requestKey(key);
				execute(requestKey);
			}


			@Override
			public void onCancel(String selectedValue) {
				DecryptFileActivity.this.finish();
			}
		});

		dlg.show(this);
	}

	/**
	 * Shared click handler that closes this activity; showMessage attaches it to every message
	 * dialog.
	 */
	DialogInterface.OnClickListener finishActivity = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			DecryptFileActivity.this.finish();

		}
	};

	/**
	 * The progress dialog is dismissed first. Error code 3000 reveals the buttons; any other code
	 * is handled by request type.
	 */
	@Override
	public void onRequestCustomError(Request request, Bundle resultData) {
		super.onRequestCustomError(request, resultData);
		dissmisProgessDialog();
		int errorCode = resultData.getInt("com.foxykeep.datadroid.requestmanager.RequestManager.KEY_ERROR_CODE", 0);

		switch (errorCode) {
			case 3000: {
				stopWaiting();
				break;
			}
			default: {
				L.d(TAG, "onRequestCustomError :" + errorCode + " type:" + request.getRequestType());
				switch (request.getRequestType()) {

					case 4: {
						Toast.makeText(DecryptFileActivity.this, R.string.title_error_numeric, Toast.LENGTH_SHORT).show();
						finish();
						break;
					}
					case 29: {
						Toast.makeText(DecryptFileActivity.this, R.string.title_error_numeric, Toast.LENGTH_SHORT).show();
						finish();
						break;
					}
					// Only the listed codes get feedback, and unlisted codes show nothing. No
					// branch here finishes the activity directly; the two showMessage codes do so
					// through their dialog button.
					case 22: {
						switch (errorCode) {
							case 1006: {
								showMessage(getString(R.string.title_error_numeric), getString(R.string.keys_not_available));
								break;
							}
							case 1011: {
								showCentreToast(R.string.download_cancelled);
								break;
							}
							case 1012: {
								showCentreToast(R.string.download_failed);
								break;
							}
							case 1014: {
								showCentreToast(R.string.upload_cancelled);
								break;
							}
							case 1015: {
								showCentreToast(R.string.encryption_cancelled);
								break;
							}
							case 1033: {
								showMessage(getString(R.string.title_error_numeric), getString(R.string.keys_not_available));
								break;
							}
						}
						break;
					}

					// For types 50 and 51, only error code 10 shows the invalid-password message.
					case 50:
					case 51: {
						int code = resultData.getInt("com.foxykeep.datadroid.requestmanager.RequestManager.KEY_ERROR_CODE");
						switch (code) {
							case 10: {
								showMessage(getString(R.string.title_error_numeric), getString(R.string.verify_invalid_password));
								break;
							}
						}
						break;

					}

					// Any other request type reports "open failed" and, through showMessage,
					// finishes.
					default: {
						showMessage(getString(R.string.title_error_numeric), getString(R.string.open_failed));
					}
				}

			}
		}
	}

	@Override
	public void onRequestDataError(Request request) {
		// Every data error ends in the "open failed" message, which finishes the activity.
		showMessage(getString(R.string.title_error_numeric), getString(R.string.open_failed));
	}

	@Override
	public void onRequestConnectionError(Request request, int statusCode) {
		// Calls requestFinished on the base class rather than the onRequestConnectionError
		// override.
		super.requestFinished(request);
		L.d(TAG, "onRequestConnectionError  type:" + request.getRequestType());
		try {
			// Timed-out identities are reported first and stop further handling. For tokens A and
			// B the list becomes "A","B" after the trailing comma is removed, and the plural word
			// is used when there are two or more.
			List<String> disiabledTokens = IdentityService.from(this).checkIdentityTimeOut();
			if (disiabledTokens.size() > 0) {
				String identStr = getString((disiabledTokens.size() == 1) ? R.string.identity_word : R.string.identities_word);
				StringBuilder builder = new StringBuilder();
				for (String token : disiabledTokens) {
					builder.append("\"").append(token).append("\",");
				}

				builder.deleteCharAt(builder.length() - 1);
				showMessage(getString(R.string.dlg_attention), getString(R.string.disabled_identities_fmt, identStr, builder.toString()));
				return;
			}
		} catch (IllegalAccessException e) {
			L.e(TAG, e);
			unlink();
		}

		switch (request.getRequestType()) {
			case 22: {
				CloudFile file = (CloudFile) request.getParcelable("from");
				// A source file still marked "need upload" gets the "upload pending" message
				// instead of the generic one.
				if ("need upload".equals(file.getLocalRevision())) {
					showMessage(getString(R.string.title_error_numeric), getString(R.string.upload_pending));
				} else {
					showMessage(getString(R.string.title_error_numeric), getString(R.string.something_wrong));
				}
				clearTempFiles();
				break;
			}
			// A type-4 connection failure still calls obtainFile, the same step its success
			// triggers.
			case 4: {
				obtainFile();
				break;
			}
		}
		// Reached for every request type unless the identity-timeout message returned early.
		noInternetBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Detaches all request listeners before asking about diagnostics, so no further results reach
	 * this activity.
	 */
	private void unlink() {
		mRequestManager.removeAllListeners();
		askUserToUploadDiagnosticsBeforeUnlinkingDevice();
	}

	@Override
	protected void preUnlinkTask() {

	}

	@Override
	protected void postUnlinkTask() {
		setTitle(R.string.app_name);
		setSupportProgressBarIndeterminateVisibility(false);
		super.postUnlinkTask();
	}

	private void sendValidateToken() {
		// Shown with progress; the result arrives through the request callbacks above.
		Request validate = CloudProviderRequestFactory.validateToken();
		executeWithProgress(validate);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Keeps only the last path segment. "../../x/report.pdf" becomes "report.pdf", while null, "",
	 * "." and ".." give null, so callers fall back to their own default name.
	 */
	private static String baseFileName(String name) {
		if (name == null) {
			return null;
		}
		String base = new File(name).getName();
		if (base.isEmpty() || ".".equals(base) || "..".equals(base)) {
			return null;
		}
		return base;
	}

	private enum Mode {
		DECRYPT, SAVE_OFFLINE_FILE_VIA_SHARE
	}

	private class GetFileTask extends AsyncTask<Uri, Void, CloudFile> {

		@Override
		protected CloudFile doInBackground(Uri... params) {
			Uri uri = params[0];
			CloudFile file;
			// A plain prefix check: any URI string starting with "file" takes the in-place branch.
			if (uri.toString().startsWith("file")) {
				copyFileFromTheOriginPath = false;
				file = new CloudFile(uri.getPath());
			} else {
				//obtaining the file path on the cache
				String path = FileUtil.getRealPathFromUri(DecryptFileActivity.this, uri);
				String fileName = "attachment.zip";
				File localFile = null;
				if (path == null) {
					//obtaining the file name, taking care that the content of the returned cursor can be null
					Cursor c = getContentResolver().query(uri, null, null, null, null);
					if (c != null) {
						c.moveToFirst();
						String displayName = baseFileName(c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
						if (displayName != null) {
							fileName = displayName;
						}
						c.close();
					}
				} else {
					File f = new File(path);
					String baseName = baseFileName(f.getName());
					if (baseName != null) {
						fileName = baseName;
					}
				}

				localFile = FileUtil.getFilePath(fileName, null, false);
				try {
					// Set before the stream opens, so it is already true if opening or copying
					// fails.
					copyFileFromTheOriginPath = true;
					InputStream attachmentStream = getContentResolver().openInputStream(uri);
					// A null stream is only logged, and localFile is returned without being
					// written.
					if (attachmentStream == null) {
						Log.e("onCreate", "cannot access mail attachment");
					} else {
						// copy it to temp folder
						localFile = FileUtil.getFilePath(fileName, null, false);
						try {
							FileOutputStream tmp = new FileOutputStream(localFile);
							try {
								byte[] buffer = new byte[1024];
								int n;
								// The loop stops at the first read that returns 0 or less.
								while ((n = attachmentStream.read(buffer)) > 0)
									tmp.write(buffer, 0, n);
							} finally {
								tmp.close();
							}
						} finally {
							attachmentStream.close();
						}
					}
				} catch (FileNotFoundException e) {
					L.e(TAG, e);
					return null;
				} catch (IOException e) {
					L.e(TAG, e);
					return null;
				}
				// When an active provider exists, it builds its own CloudFile for the local copy.
				if (CloudProviderFactory.getActiveCloudProvider() != null)
					file = CloudProviderFactory.getActiveCloudProvider().getInstanceCloudFile(localFile);
				else
					file = new CloudFile(localFile);
				// The local copy is recorded so the trusted-sharing result can delete it.
				mFileToBeDeleted = localFile;

			}
			return file;
		}

		@Override
		protected void onPostExecute(CloudFile result) {
			// A failed or missing result falls back to fileActionIsSend, which shows "no file
			// received" unless the intent is an ACTION_SEND.
			if (result == null || !result.exists()) {
				fileActionIsSend();
				return;
			}
			File file = result.getFile();
			if (file != null) {
				// The name comes from the local file, so copied content URIs use the name picked
				// above.
				result.setName(file.getName());
			}
			onObtainFile(result);
		}
	}

	@Override
	public void onLinkSuccessful() {}

	@Override
	public void onLinkFailed() { }

	/**
	 * Forwards progress to the "FileProgressDialog" fragment if one is attached and only logs when
	 * it is not.
	 */
	@Override
	public void setFileProgress(int progress){
		FileProgressDialog dlg = (FileProgressDialog) getSupportFragmentManager().findFragmentByTag("FileProgressDialog");
		if(dlg!=null){
			dlg.setProgress(progress);
		}else{
			L.d("FileProgressDialog", "dlg=null");
		}
	}
}
