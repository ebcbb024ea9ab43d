/*
 * Saves a shared file either into one of the user's cloud locations or as a local offline copy.
 * saveFile branches on the PARAM_EXTERNAL_FILE flag: external files open
 * ChooseSaveToDestinationActivity under request code 1001, while provider files open
 * ChooseCopyDestinationActivity after a network check. The 1001 result returns in
 * onActivityResult, which rebuilds workingProvider from the returned account and posts uploadFile.
 * uploadFile either records an offline entry and copies the bytes through uploadFavFile and
 * copyFileToTheNewLocation, encrypting first when mPolicy is set, or resolves a name conflict and
 * calls copyExternalFile. The offline path finishes the activity once the copy is attempted.
 */
package com.vallavio.ui.export;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.vallavio.app.di.ApplicationGraphHolder;
import com.vallavio.app.di.GlobalComponent;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudProviderFactory;
import com.vallavio.dao.CloudFileService;
import com.vallavio.model.FolderPolicy;
import com.vallavio.model.NccKey;
import com.vallavio.operation.vallavio.EncryptOperation;
import com.vallavio.operation.vallavio.KeysFromPolicyOperation;
import com.vallavio.privacypolicy.OwnershipEngine;
import com.vallavio.privacypolicy.UserConfirmationManager;
import com.vallavio.privacypolicy.UserConfirmationPresenterDialogImpl;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.ui.activity.HandleFileActivity;
import com.vallavio.ui.activity.HandleTrustedSharingActivity;
import com.vallavio.ui.activity.MainActivity;
import com.vallavio.ui.dialog.MessageDialogFragment;
import com.vallavio.ui.dialog.ResolveConflictDialog;
import com.vallavio.ui.targetselector.ChooseCopyDestinationActivity;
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
import java.util.ArrayList;
import java.util.UUID;

public class SaveASTrustedSharingActivity extends HandleTrustedSharingActivity {

	/**
	 * Intent extra key read in onCreate; true sends saveFile down the external-file path, and a
	 * missing extra counts as false.
	 */
	public static String PARAM_EXTERNAL_FILE = "PARAM_EXTERNAL_FILE";

	/**
	 * Passed as the intent data to the destination chooser in startSaveExternalFile.
	 */
	protected Uri uri = null;

	protected boolean fileIsExternal;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 1001 is handled below; every other code is left to the superclass
		// call.
		super.onActivityResult(requestCode, resultCode, data);
		L.d("BaseCheckPinDDActivity", "onActivityResult code" + requestCode + "  res " + resultCode + "  "+ data);

		switch(requestCode){
			case 1001:
				if (resultCode == RESULT_OK) {

					// These keys must match what the chooser puts in its result; a missing
					// location gives 0, which no case in uploadFile matches, so it throws
					// UnsupportedOperationException.
					final int locationID = data.getIntExtra("param location", 0);
					final String fileName = data.getStringExtra("param file name");
					final CloudFile folder = data.getParcelableExtra("param folder");
					// Shadows the field; it must be non-null because run() calls uri.getPath() to
					// get the local source path.
					final Uri uri = data.getParcelableExtra("param uri");
					final CloudFile file = data.getParcelableExtra("param file");
					final String providerType = data.getStringExtra("param account type");
					final String providerAccount = data.getStringExtra("param account id");
					// Set before uploadFile runs, because uploadFavFile reads it to stamp the
					// account id and provider type.
					workingProvider = CloudProviderFactory.getCloudProvider(providerType, providerAccount);
					// A Handler built here uses the current looper, so the check and upload run on
					// a later pass, after onActivityResult has returned.
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							// A null folder skips this check; the offline branch never uses it,
							// but the cloud branches dereference it.
							if(folder != null && !folder.canAccess()) {
								MessageDialogFragment dlg = MessageDialogFragment.newInstance("e-Share","You do not have the right to access this folder");
								dlg.show(SaveASTrustedSharingActivity.this);
							}
							else
								uploadFile(folder, fileName, locationID, uri.getPath(), file);
						}
					});

				}

				break;
		}
	}

	/**
	 * When non-null, offline saves get ".zip", must pass AccountUtil.checkAccesspolicy, and are
	 * encrypted before copying.
	 */
	private FolderPolicy mPolicy = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fileIsExternal = getIntent().getBooleanExtra(PARAM_EXTERNAL_FILE, false);
		mProgressHandler = new MainActivity.ProgressHandle(this);

		// Fills ownershipEngine and userConfirmationManager, which onResume needs, so it must run
		// in onCreate.
		GlobalComponent injector = ApplicationGraphHolder.getInstance(this).getApplicationGraph();
		injector.inject(this);
	}


	@Override protected void onResume() {
		super.onResume();
		// Paired with the reset in onPause, so the presenter holding this activity is set only
		// between onResume and onPause.
		userConfirmationManager.setUserConfirmationPresenter(new UserConfirmationPresenterDialogImpl(this));
	}

	@Override protected void onPause() {
		super.onPause();
		userConfirmationManager.resetUserConfirmationPresenter();
	}

	/**
	 * Stays null until a 1001 result arrives; uploadFavFile then falls back to provider type
	 * "Shared".
	 */
	private CloudProvider workingProvider = null;

	protected void saveFile(){

		  if(fileIsExternal) {
			  startSaveExternalFile();
		  } else {
			  startSaveProviderFiles();
		  }
	}

	private void startSaveExternalFile() {
		// With no cloud providers, only the file_saved toast is shown; no chooser opens and
		// nothing is copied here.
		if(CloudProviderFactory.myCloudProvidersSize() == 0)
			Toast.makeText(this, getString(R.string.file_saved), Toast.LENGTH_LONG).show();
		else {
			Intent intent = new Intent(this, ChooseSaveToDestinationActivity.class);
			intent.setData(uri);
			// The result comes back to onActivityResult under case 1001.
			startActivityForResult(intent, 1001);
		}
	}

	/**
	 * Package-private so the members injector in this package can assign it.
	 */
	OwnershipEngine ownershipEngine;
	UserConfirmationManager userConfirmationManager;

	/**
	 * Dispatches on the chosen location. The offline location (title_offline_files, as ChooseSaveToDestinationActivity returns it) stores a local copy, and the cloud locations
	 * go through name-conflict resolution first. Any other id throws.
	 */
	private void uploadFile(CloudFile folder, final String fileName, int locationId, final String localPath, final CloudFile file) {
		switch (locationId) {
			case R.string.title_offline_files:
				try {
					// Renamed before getOfflineFile is called, so the offline path is looked up
					// for the chosen name.
					file.setName(fileName);
					// Under a policy ".zip" is appended unless the name already ends with it.
					// "a.pdf" becomes "a.pdf.zip", and "a.zip.pdf" becomes "a.zip.pdf.zip".
					if(mPolicy != null && !file.getName().endsWith(".zip")) {
						String fName = file.getName();
						file.setName(fName + ".zip");
					}
					final File favFile = FileUtil.getOfflineFile(this, file);
					boolean myFile = true;
					// Without a policy the save is allowed; with one, a false check shows
					// save_not_allowed and nothing is written.
					if(mPolicy != null) {
						myFile = AccountUtil.checkAccesspolicy(this, mPolicy);
					}
					if(myFile) {
						// Yes deletes the old copy and saves again; Cancel leaves everything as it
						// is. Because the dialog is not cancelable, only these buttons close it.
						if(favFile.exists()) {
							AlertDialog.Builder builder = new AlertDialog.Builder(this);
							builder.setMessage(getString(R.string.file_exists_replace_fmt, file.getFriendlyName()));
							builder.setNeutralButton(R.string.cancel, null);
							builder.setPositiveButton(R.string.dlg_yes, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									favFile.delete();
									uploadFavFile(localPath, file);
								}
							});
							builder.setCancelable(false);
							builder.create().show();
						} else {
							uploadFavFile(localPath, file);
						}
					} else {
						Toast.makeText(this, R.string.save_not_allowed, Toast.LENGTH_LONG).show();
					}
				} catch (IOException e) {
					L.e("BaseCheckPinDDActivity", e);
				}
				break;
			case R.string.title_palm_cloud:
			case R.string.title_private_dropbox:
			case R.string.title_private_drive:
			case R.string.title_dropbox:
			case R.string.title_motorola_cloud:
			case R.string.drive:
				// The folder must be non-null on these cloud paths, since isFolderOffline is read
				// directly.
				if(folder.isFolderOffline) {
					Toast.makeText(this, "You are not allowed to copy a file into an offline folder", Toast.LENGTH_SHORT).show();
					return;
				}
				// Final copies, because the anonymous listener below can capture only final
				// locals.
				final CloudFile cloudFolder = folder;
				final int locationIDTemp = locationId;
				final CloudFile cloudFile = file;

				resolveConflictName(file, folder, false, new HandleFileActivity.ConflictListener() {
					@Override
					public void onFinished(final String newName, boolean conflicted) {
						String dialogName1 = FileUtil.modifyFileName(cloudFile);
						// The second name is formatted as encrypted when either the file or the
						// target folder is an NCrypted box.
						String dialogName2 = FileUtil.modifyFileName(newName, cloudFile.isNCryptedBox() || cloudFolder.isNCryptedBox());

						if(conflicted) {
							ResolveConflictDialog dlg = ResolveConflictDialog.newInstance(getString(R.string.dlg_attention), getString(R.string.name_conflict_fmt, dialogName1, dialogName2));
							dlg.setmCallback(new ResolveConflictDialog.ConflictCallback() {
								@Override
								public void onRenameSelected() {
									// Rename copies under the proposed name; Replace below keeps
									// the chooser's fileName; Cancel does nothing.
									cloudFile.setName(newName);
									copyExternalFile(cloudFolder, newName, locationIDTemp, localPath, cloudFile);
								}

								@Override
								public void onReplaceSelected() {
									copyExternalFile(cloudFolder, fileName, locationIDTemp, localPath, cloudFile);
								}

								@Override
								public void onCancel() {

								}
							});
							dlg.show(SaveASTrustedSharingActivity.this);
						} else
							copyExternalFile(cloudFolder, fileName, locationIDTemp, localPath, cloudFile);
					}
				});
				break;
			default:
				throw new UnsupportedOperationException("Not Implemented");
		}
	}

	private void uploadFavFile(final String localPath, final CloudFile file) {
		// One random GUID serves as both the local and the offline revision, so the two match.
		String guid = UUID.randomUUID().toString();
		file.setLocalRevision(guid);
		file.offlineRevision = guid;
		if(workingProvider == null) {
			file.setProviderType("Shared");
		} else {
			file.setAccountId(workingProvider.getAccountId());
			file.setProviderType(workingProvider.getCloudProviderType().name());
		}
		file.setPath(localPath);
		// The "external_" prefix plus a fresh GUID gives the record an id of its own, and -1 is
		// set as its parent id.
		file.setFileId("external_" + CommonUtil.generateGUIDForFiles());

		File file1 = new File(localPath);
		CloudFile parentFile = new CloudFile(file1.getParent());
		parentFile.setFileId("external_" + CommonUtil.generateGUIDForFiles());
		parentFile.setId(-1);
		file.setParentId(-1);

		try {
			// Uses the same getOfflineFile lookup as the later copy; on IOException the trace is
			// printed and the record is saved without this path.
			file.offlineFilePath = FileUtil.getOfflineFile(SaveASTrustedSharingActivity.this, file).getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// The record is stored before any bytes are copied, so it exists even if encryption or the
		// copy later fails.
		CloudFileService.from(this).addToOfflines(file);
		CloudFileService.from(this).save(file);

		if(mPolicy != null) {
			// The key fetch and encryption run off the main thread. On any caught exception the
			// stack trace is printed, the user is told, the activity finishes and
			// copyFileToTheNewLocation is not reached.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// The key operation returns "target key" and "active recovery keys"; the
						// encrypt result's "resultPath" then replaces localPath as the copy
						// source.
						Request getKeysRequest = CloudProviderRequestFactory.getKeysFromPolicy(mPolicy);
						KeysFromPolicyOperation getKeysOperation = new KeysFromPolicyOperation();
						Bundle resBundle = getKeysOperation.execute(SaveASTrustedSharingActivity.this, getKeysRequest);
						NccKey key = resBundle.getParcelable("target key");
						ArrayList<NccKey> activeRecoveryKeys = resBundle.getParcelableArrayList("active recovery keys");

						Request encryptRequest = CloudProviderRequestFactory.getEncrypt(localPath, mPolicy, key, activeRecoveryKeys);
						EncryptOperation encryptOperation = new EncryptOperation();
						Bundle resultBundle = encryptOperation.execute(SaveASTrustedSharingActivity.this, encryptRequest);
						String localEncrrPath = resultBundle.getString("resultPath");

						// Runs on the worker thread; copyFileToTheNewLocation posts its toast to
						// the main looper.
						copyFileToTheNewLocation(file, localEncrrPath);
					} catch (ConnectionException e) {
						e.printStackTrace();
						reportSaveFailure();
					} catch (DataException e) {
						e.printStackTrace();
						reportSaveFailure();
					} catch (CustomRequestException e) {
						e.printStackTrace();
						reportSaveFailure();
					}
				}
			}).start();
		} else
			copyFileToTheNewLocation(file, localPath);
	}

	/**
	 * Streams the source file over the offline location of file in 8192-byte chunks; the inner
	 * finally closes the input before the outer one closes the output.
	 */
	private void copyFileToTheNewLocation(CloudFile file, String localPath) {
		try {
			File favFile = FileUtil.getOfflineFile(this, file);
			File local = new File(localPath);
			FileOutputStream os = new FileOutputStream(favFile);
			try {
				FileInputStream is = new FileInputStream(local);
				try {
					byte[] inbuf = new byte[8192];
					int n = -1;
					// read returns -1 at end of stream; each pass writes only the n bytes actually
					// read.
					while((n = is.read(inbuf, 0, inbuf.length)) != -1){
						os.write(inbuf, 0, n);
					}
				} finally {
					is.close();
				}
			} finally {
				os.close();
			}

			final CloudFile tmpfile = file;

			// Bound to the main looper because this method may run on the encryption worker
			// thread.
			Handler h = new Handler(getMainLooper());
			h.post(new Runnable() {
				@Override
				public void run() {
					String msg = getString(R.string.processing_fmt, tmpfile.getFriendlyName());
					showCentreToast(msg);
				}
			});

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			reportSaveFailure();
		} catch (IOException e) {
			e.printStackTrace();
			reportSaveFailure();
		} finally {
			// Runs after both success and caught failures, so the activity always finishes here;
			// on failure reportSaveFailure also posts a later finish.
			finish();
		}
	}

	private void reportSaveFailure() {
		// Posting to the main looper lets worker threads call this; the toast is shown before
		// finishing.
		new Handler(getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				showCentreToast("The file could not be saved");
				finish();
			}
		});
	}

	private void startSaveProviderFiles(){

		// Without a network only an error message appears and no chooser opens.
		if(!CommonUtil.isNetworkAvailable(SaveASTrustedSharingActivity.this))
			showMessage(getString(R.string.title_error_numeric), getString(R.string.something_wrong));
		else {
			CloudFile cloudFile = getIntent().getParcelableExtra("param file");
			ChooseCopyDestinationActivity.startForResult(this, cloudFile);
		}
	}

	/**
	 * Provider files are copied by building a prepareUpload request from the file and target
	 * folder and running it through executeWithProgress.
	 */
	@Override protected void initiateFileCopy(CloudFile file, CloudFile moveToFolder, boolean accountIsVerified) {
		Request prepareUpload = CloudProviderRequestFactory.prepareUpload(file, moveToFolder);
		executeWithProgress(prepareUpload);
	}


}
